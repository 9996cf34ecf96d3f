/*
 * Restores app data from a backup file inside a retained fragment, and does the work on an
 * AsyncTask so that it outlives activity recreation. runTask starts a RestoreTask. Its
 * doInBackground calls doRestore, which reads the file, takes the Base64 text between the
 * BACKUP-START and BACKUP-END marker lines, decodes it and hands the JSON to
 * restoreFromJSONString. That method checks the meta version and saves each section through
 * Singleton and Helpers. Progress text reaches the attached activity through TaskCallbacks and is
 * also kept in lastStatusString, so it can still be read when no activity was attached at the
 * time.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskFragment extends Fragment {
	
	/**
	 * Set by runTask and cleared at the end of onPostExecute, so it stays true from the start of a
	 * restore until its result has been delivered on the main thread.
	 */
	protected boolean restoreInProgress = false;
	/**
	 * Written both by publishRestoreProgress on the worker thread and by
	 * RestoreTask.onProgressUpdate, and always holds the latest formatted status text.
	 */
	protected String lastStatusString = "";
	/**
	 * Copied from the task's outcome in doInBackground before the final message is published.
	 */
	protected boolean restoreSuccess = false;
	/**
	 * Reset to empty by runTask. restoreFromJSONString sets it when the meta version is missing,
	 * and doInBackground appends it under the failure message.
	 */
	protected String lastRestoreError = "";
	
	/**
	 * Each method is called only while an activity is attached, because every caller checks
	 * mCallbacks for null first.
	 */
	interface TaskCallbacks {
		void onPreExecute();
		void onProgressUpdate(String[] progress);
		void onPostExecute();
		void onCancelled();
	}
	/**
	 * Set to the activity in onAttach and cleared in onDetach. While it is null, progress and
	 * completion events are dropped, and only lastStatusString and restoreInProgress keep the
	 * state.
	 */
	private TaskCallbacks mCallbacks;
	
	private RestoreTask mTask;
	
	// The restore saves through the application context, which stays valid while no activity is
	// attached, for example during a rotation or after the screen was left.
	private Context mContext;
	
	private String RESTORE_PROGRESS_PREFS = null;
	private String RESTORE_PROGRESS_GROUPS = null;
	private String RESTORE_PROGRESS_ACTIVITIES = null;
	private String RESTORE_PROGRESS_DAILY_COMMENTS = null;
	private String RESTORE_PROGRESS_HISTORY_ENTRIES = null;
	private String RESTORE_PROGRESS_HISTORY_ENTRIES_UNIT = null;
	private String RESTORE_PROGRESS_SUCCESS = null;
	private String RESTORE_PROGRESS_FAILED = null;
	private String RESTORE_PROGRESS_HEADER = null;
	
	/**
	 * Starts a restore of the given path. execute() passes no parameters, so doInBackground sees
	 * params.length 0 and falls back to the filename stored in the task. AsyncTask requires this
	 * call on the main thread.
	 */
	protected void runTask(String filename) {
		restoreInProgress = true;
		lastRestoreError = "";
		mTask = new RestoreTask(filename);
    	mTask.execute();		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the hosting activity does not implement TaskCallbacks.
		mCallbacks = (TaskCallbacks) activity;
		mContext = activity.getApplicationContext();
		
		// The fragment instance is retained, so only the first attach loads the labels and later
		// attaches after a rotation reuse them. Checking one field is enough because all nine are
		// assigned together.
		if ( RESTORE_PROGRESS_PREFS == null ) {
			RESTORE_PROGRESS_PREFS = getString(R.string.backup_progress_preferences);
			RESTORE_PROGRESS_GROUPS = getString(R.string.backup_progress_groups);
			RESTORE_PROGRESS_ACTIVITIES = getString(R.string.backup_progress_activities);
			RESTORE_PROGRESS_DAILY_COMMENTS = getString(R.string.backup_progress_daily_comments);
			RESTORE_PROGRESS_HISTORY_ENTRIES = getString(R.string.backup_progress_history_entries);
			RESTORE_PROGRESS_HISTORY_ENTRIES_UNIT = getString(R.string.backup_progress_history_entries_unit);
			RESTORE_PROGRESS_SUCCESS = getString(R.string.backup_restore_success_message);
			RESTORE_PROGRESS_FAILED = getString(R.string.backup_restore_failed_message);
			RESTORE_PROGRESS_HEADER = getString(R.string.backup_progress_header);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, its running task and its fields across activity recreation, while
		// onAttach and onDetach still run for each new activity.
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the reference lets the old activity be released, and later events skip the
		// callbacks until the next onAttach.
		mCallbacks = null;
	}
	
	class RestoreTask extends AsyncTask<String, String, Boolean> {
		
		String filename = null;
		boolean success = false;
		boolean doIt = true;
		
		RestoreTask(String myfilename) {
			filename = myfilename;
		}
		
		@Override
		protected void onPreExecute() {
			
			LogS.d("RestoreTask", "onPreExecute" );
			if ( mCallbacks != null) {
				mCallbacks.onPreExecute();
			}
			
		}
		
		@Override
		protected void onProgressUpdate(String... message) {
			
			LogS.d("RestoreTask", "onProgressUpdate" );
			
			// Only the first message of the batch is kept as the latest status.
			lastStatusString = message[0];
			
			if (mCallbacks != null) {
				mCallbacks.onProgressUpdate(message);
			}
		}
		 
		@Override
		protected Boolean doInBackground(String... params) {
			
			LogS.d("RestoreTask", "doInBackground" );
			
			// Do a simple sanity check
			if ( ! doIt ) {
				LogS.d("doInBackground", "Another restore task seems to be running. Aborting.");
				return false;
			}
			
			success = false;
			String fileName="?";
			
			// A single explicit parameter takes precedence over the constructor's filename. With
			// zero or several parameters the stored filename is used, and if that is null nothing
			// is restored and success stays false.
			if ( params.length == 1 ) {
				fileName = params[0];
				success = doRestore(fileName);
			}
			else {
				if ( filename != null ) {
					success = doRestore(filename);
				}
			}
			
			restoreSuccess = success;
			
			if ( restoreSuccess ) {
				publishRestoreProgress(RESTORE_PROGRESS_SUCCESS, false);
			}
			else {
				// Example: with lastRestoreError set to "Version info not found." the text is the
				// failure label, a newline, then that error. An empty error gives the label alone.
				String outString = "";
				outString = outString + RESTORE_PROGRESS_FAILED;
				if ( lastRestoreError != null && lastRestoreError.length() > 0 ) {
					outString = outString + "\n" + lastRestoreError;
				}
				// Passing false leaves out the header, so the final message is framed only by
				// blank lines.
				publishRestoreProgress(outString, false);
			}
			
			return success;
		}
		
		 @Override
		protected void onPostExecute(Boolean success) {
			 
			LogS.d("RestoreTask", "onPostExecute" );
			 
			// Records when the latest restore finished, set before the callbacks run.
			lastOnPostExecuteTimestamp = new Date();
			 
			if (mCallbacks != null) {
				mCallbacks.onPostExecute();
			}
			
			// Cleared after the callback, so during onPostExecute the host still sees
			// restoreInProgress as true.
			restoreInProgress = false;
		}
	}
	
	/**
	 * Formats a status message and calls the callbacks directly on the calling thread, which
	 * during a restore is the AsyncTask worker thread and not the main thread. Example: with
	 * showPrefix true and message M the text is the header, a blank line, M and a trailing blank
	 * line. With false it starts with two newlines instead of the header.
	 */
	private void publishRestoreProgress(String message, boolean showPrefix) {
		String outString = message;
		if ( showPrefix ) {
			outString = RESTORE_PROGRESS_HEADER + "\n\n" + message + "\n\n";
		}
		else {
			outString = "" + "\n\n" + message + "\n\n";
		}
		
		lastStatusString = outString;

		// Read once, because onDetach on the main thread may clear the field meanwhile.
		TaskCallbacks callbacks = mCallbacks;
		if (callbacks != null) {
			callbacks.onProgressUpdate(new String[]{outString});
		}
	}
	
	/**
	 * Reads a whole file through convertStreamToString and closes the stream even when reading
	 * throws. A missing file throws in the FileInputStream constructor before the try, so no
	 * stream is open then.
	 */
	public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret;
        try {
            ret = convertStreamToString(fin);
        } finally {
            //Make sure you close all streams.
            fin.close();
        }
        return ret;
    }

    /**
     * Reads line by line in the platform default charset and appends a newline after each line. CR
     * LF endings therefore become LF, and any non-empty input ends with a newline. The caller owns
     * and closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }
	
	/**
	 * Set in onPostExecute, and null until the first restore has finished.
	 */
	protected Date lastOnPostExecuteTimestamp = null;
	
	/**
	 * Returns true only when the file is readable, the marker block holds a payload, the payload
	 * decodes and the JSON restore succeeds. Read and decode errors are printed and turn into
	 * false; they are not thrown.
	 */
	boolean doRestore(String completeFilename) {
		boolean success = false;
		
		String input = null;
		
		File file = new File(completeFilename);
		// A missing or unreadable file leaves input null, which skips everything below and returns
		// false.
		if ( file.exists() && file.canRead() ) {
			try {
				input = getStringFromFile(completeFilename);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if ( input != null ) {
			Scanner sc = new Scanner(input);
			int lineCounter = 0;
			String markerBackupStart = "BACKUP-START";
			String markerBackupEnd = "BACKUP-END";
			String base64Chunk = "";

			boolean insidePayload = false;
			boolean gotStartMarker = false;
			boolean gotEndMarker = false;

			// Collect the Base64 payload between the start and end markers
			while (sc.hasNextLine()) {
				lineCounter++;
				String line = sc.nextLine();

				// The end marker is checked first, so the end line itself is never appended, and
				// any lines after it are ignored.
				if ( line.contains(markerBackupEnd) ) {
					gotEndMarker = true;
					break;
				}
				// Appending before the start check keeps the start line out of the payload. Lines
				// are joined without separators, so Base64 wrapped over several lines becomes one
				// string. Example: lines BACKUP-START, AAA, BBB, BACKUP-END give AAABBB.
				if ( insidePayload == true ) {
					base64Chunk = base64Chunk + line;
				}
				if ( line.contains(markerBackupStart) ) {
					insidePayload = true;
					gotStartMarker = true;
				}
			}

			// Both markers and a non-empty payload are required. An end marker before any start
			// marker also fails here, because the payload is still empty.
			if ( base64Chunk.length() == 0 || ! gotStartMarker || ! gotEndMarker ) {
				return false;
			}

			String result=null;

        	byte[] data;
        	try {
	        	// The GZIP option asks the library to also decompress the decoded bytes when they
	        	// are gzip data. A decode error leaves result null and the method returns false.
	        	data = net.iharder.Base64.decode(base64Chunk, net.iharder.Base64.GZIP);
				// The bytes become text in the platform default charset.
				result = new String(data);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if ( result != null ) {

				// The Singleton flag is set for exactly the span of the JSON restore.
				Singleton.getInstance().restoreInProgress = true;
				success = restoreFromJSONString(result);
				Singleton.getInstance().restoreInProgress = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Parses the backup JSON and saves its sections in a fixed order. Preferences come first, then
	 * groups, activities, day comments, history entries and unit history entries, so records
	 * holding an activity_group or activity_id are saved after the records they point to. Returns
	 * false only when the text is not a JSON object or the meta version is missing. A missing
	 * section or a bad record is skipped, and the result stays true.
	 */
	private boolean restoreFromJSONString(String result) {

		JSONObject jObject;
		JSONArray jArrayHistory = null;
		JSONArray jArrayHistoryUnit = null;
		JSONArray jArrayGroups = null;
		JSONArray jArrayActivities = null;
		JSONObject jObjectPrefs = null;
		JSONArray jArrayDailyComments = null; 

		Integer version = null;
		
		try {
			// A parse failure here jumps to the outer catch and returns false before anything is
			// saved.
			jObject = new JSONObject(result);

			try {
				JSONObject meta = jObject.getJSONObject("meta");
				LogS.d("", meta.toString(4));

				String thisKey;
				Iterator<String> metaKeys = meta.keys();
				// The version is only checked for presence. Its value does not change how the
				// sections below are read.
				while( metaKeys.hasNext() ) {
					thisKey = metaKeys.next();

					if ( "version".equals(thisKey) ) {
						if ( ! meta.isNull(thisKey) ) {
							version = meta.getInt(thisKey);
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A missing meta object, a missing version key, a JSON null version or a non-numeric
			// version all end here.
			if ( version == null ) {
				lastRestoreError = "Version info not found.";
				return false;
			}

			// Each section is read in its own try block. A missing or mistyped section leaves its
			// variable null, and only that section is skipped.
			try {
				jArrayHistory = jObject.getJSONArray("history");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {
				jArrayHistoryUnit = jObject.getJSONArray("unit_history");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {
				jArrayGroups = jObject.getJSONArray("activity_groups");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {
				jArrayActivities = jObject.getJSONArray("activities");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {
				jObjectPrefs = jObject.getJSONObject("preferences");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {
				jArrayDailyComments = jObject.getJSONArray("day_comments");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}


		// The progress for each section is published before its records are processed, even when
		// the section is absent from the backup.
		publishRestoreProgress(RESTORE_PROGRESS_PREFS, true);
		if ( jObjectPrefs != null ) {
			String thisKey, thisValue;
			Iterator<String> keys = jObjectPrefs.keys();
			boolean anyPrefIsChanged = false;
			while( keys.hasNext() ) {
				thisKey = keys.next();

				thisValue = null;
				try {
					// Preference values are read as strings. A number or boolean gives its text,
					// and a JSON null gives no value.
					thisValue = jObjectPrefs.isNull(thisKey) ? null : jObjectPrefs.getString(thisKey);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if ( thisValue != null ) {

					// Only these three keys are restored, and any other preference key in the
					// backup is ignored.
					if ( "current_group".equals(thisKey) ) {
						Singleton.getInstance().setPref(thisKey, thisValue);
						anyPrefIsChanged = true;
					}
					if ( "allow_only_one_running_activity".equals(thisKey) ) {
						Singleton.getInstance().setPref(thisKey, thisValue);
						anyPrefIsChanged = true;
					}
					if ( "mail_report_recipient".equals(thisKey) ) {
						Singleton.getInstance().setPref(thisKey, thisValue);
						anyPrefIsChanged = true;
					}
				}

			}

			// A single save after the loop writes all changed preferences together. Nothing is
			// written if none of the three keys had a value.
			if ( anyPrefIsChanged ) {
				Singleton.getInstance().savePrefs(mContext);
			}
		}


		publishRestoreProgress(RESTORE_PROGRESS_GROUPS, true);		

		if ( jArrayGroups != null ) {
			// A non-object array element is skipped. For each object, the known keys are copied
			// into a new group, and a key of the wrong type is skipped while the remaining keys
			// are still applied.
			for (int i=0; i < jArrayGroups.length(); i++) {
				JSONObject jObjectGroup;
				try {
					jObjectGroup = jArrayGroups.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}

				ActivityGroup ag = new ActivityGroup();

				String thisKey;
				Iterator<String> keys = jObjectGroup.keys();

				while( keys.hasNext() ) {
					thisKey = keys.next();
					try {
						if ( "id".equals(thisKey) ) {
							ag.setId(jObjectGroup.getLong(thisKey));
						}

						if ( "uuid".equals(thisKey) ) {
							ag.setUuid(jObjectGroup.getString(thisKey));
						}

						if ( "name".equals(thisKey) ) {
							ag.setName(jObjectGroup.getString(thisKey));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}  // while( keys.hasNext() )

				try {
					// Save failures are swallowed per record, so one failing group does not stop
					// the rest of the section.
					Helpers.saveGroup(mContext, ag, false, true);
				} catch (Exception e) {
					// Do not show any error message.
				}
			}
		}


		publishRestoreProgress(RESTORE_PROGRESS_ACTIVITIES, true);		


		if ( jArrayActivities != null ) {
			for (int i=0; i < jArrayActivities.length(); i++) {
				JSONObject jObjectActivity;
				try {
					jObjectActivity = jArrayActivities.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}

				// Keys absent from the backup leave a field at whatever value a new TTActivity
				// starts with.
				TTActivity activity = new TTActivity();

				String thisKey;
				Iterator<String> keys = jObjectActivity.keys();

				while( keys.hasNext() ) {
					thisKey = keys.next();
					try {
						if ( "id".equals(thisKey) ) {
							activity.setId(jObjectActivity.getLong(thisKey));
						}

						if ( "uuid".equals(thisKey) ) {
							activity.setUuid(jObjectActivity.getString(thisKey));
						}

						if ( "level1".equals(thisKey) ) {
							activity.setLevel1(jObjectActivity.getString(thisKey));
						}

						if ( "level2".equals(thisKey) ) {
							activity.setLevel2(jObjectActivity.getString(thisKey));
						}

						if ( "level3".equals(thisKey) ) {
							activity.setLevel3(jObjectActivity.getString(thisKey));
						}

						if ( "level4".equals(thisKey) ) {
							activity.setLevel4(jObjectActivity.getString(thisKey));
						}

						if ( "activity_group".equals(thisKey) ) {
							activity.setActivityGroup(jObjectActivity.getLong(thisKey));
						}

						if ( "annotation".equals(thisKey) ) {
							activity.setAnnotation1(jObjectActivity.getString(thisKey));
						}

						if ( "is_archived".equals(thisKey) ) {
							activity.setIsArchived(jObjectActivity.getBoolean(thisKey));
						}

						if ( "is_chargeable".equals(thisKey) ) {
							activity.setIsChargeable(jObjectActivity.getBoolean(thisKey));
						}

						if ( "is_running".equals(thisKey) ) {
							activity.setIsRunning(jObjectActivity.getBoolean(thisKey));
						}

						if ( "is_break".equals(thisKey) ) {
							activity.setIsBreak(jObjectActivity.getBoolean(thisKey));
						}

						// getInt on a JSON null would throw and drop only that key. The isNull
						// check skips such values quietly for these optional numeric fields.
						if ( "display_order".equals(thisKey) && ! jObjectActivity.isNull(thisKey) ) {
							activity.setDisplayOrder(jObjectActivity.getInt(thisKey));
						}

						if ( "unit_mode".equals(thisKey) && ! jObjectActivity.isNull(thisKey) ) {
							activity.setUnitMode(jObjectActivity.getInt(thisKey));
						}

						if ( "unit_mode_default_action".equals(thisKey) && ! jObjectActivity.isNull(thisKey) ) {
							activity.setUnitModeDefaultAction(jObjectActivity.getInt(thisKey));
						}

						if ( "unit_mode_default_count".equals(thisKey) && ! jObjectActivity.isNull(thisKey) ) {
							activity.setUnitModeDefaultCount(jObjectActivity.getDouble(thisKey));
						}

						if ( "unit_value_seconds".equals(thisKey) && ! jObjectActivity.isNull(thisKey) ) {
							activity.setUnitValueSeconds(jObjectActivity.getInt(thisKey));
						}


					} catch (JSONException e) {
						e.printStackTrace();
					}

				}  // while( keys.hasNext() )

				try {
					Helpers.saveActivity(mContext, activity, false, true);
				} catch (Exception e) {
					// Do not show any error message.
				}
			}
		}



		publishRestoreProgress(RESTORE_PROGRESS_DAILY_COMMENTS, true);		

		if ( jArrayDailyComments != null ) {
			for (int i=0; i < jArrayDailyComments.length(); i++) {
				JSONObject jObjectEntry;
				try {
					jObjectEntry = jArrayDailyComments.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}

				// Day comments follow the same pattern: unknown keys are ignored and a failing key
				// or save affects only that key or record.
				DayComment entry = new DayComment();

				String thisKey;
				Iterator<String> keys = jObjectEntry.keys();

				while( keys.hasNext() ) {
					thisKey = keys.next();
					try {
						if ( "id".equals(thisKey) ) {
							entry.setId(jObjectEntry.getLong(thisKey));
						}

						if ( "flag1".equals(thisKey) ) {
							entry.setFlag1(jObjectEntry.getInt(thisKey));
						}

						if ( "comment".equals(thisKey) ) {
							entry.setComment(jObjectEntry.getString(thisKey));
						}

						if ( "activity_group".equals(thisKey) ) {
							entry.setActivityGroupId(jObjectEntry.getLong(thisKey));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}  // while( keys.hasNext() )

				try {
					Helpers.saveDayComment(mContext, entry, false, true, false);
				} catch (Exception e) {
					// Do not show any error message.
				}
			}
		}




		String sectionHeading = RESTORE_PROGRESS_HISTORY_ENTRIES;
		publishRestoreProgress(sectionHeading, true);

		if ( jArrayHistory != null ) {
			for (int i=0; i < jArrayHistory.length(); i++) {
				// Example: with 250 history elements the progress text runs from (1/250) to
				// (250/250) after the heading. It is published before parsing, so skipped elements
				// are counted too.
				publishRestoreProgress(
						sectionHeading + " (" + (i+1) + "/" + jArrayHistory.length() + ")",
						true
				);

				JSONObject jObjectEntry;
				try {
					jObjectEntry = jArrayHistory.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}

				HistoryEntry entry = new HistoryEntry();

				String thisKey;
				Iterator<String> keys = jObjectEntry.keys();

				while( keys.hasNext() ) {
					thisKey = keys.next();
					try {
						if ( "id".equals(thisKey) ) {
							entry.setId(jObjectEntry.getLong(thisKey));
						}

						if ( "uuid".equals(thisKey) ) {
							entry.setUuid(jObjectEntry.getString(thisKey));
						}

						if ( "comment".equals(thisKey) ) {
							entry.setComment(jObjectEntry.getString(thisKey));
						}

						if ( "activity_id".equals(thisKey) ) {
							entry.setActivityId(jObjectEntry.getLong(thisKey));
						}

						if ( "is_charged".equals(thisKey) ) {
							entry.setCharged(jObjectEntry.getBoolean(thisKey));
						}

						if ( "ignore_charged".equals(thisKey) ) {
							entry.setIgnoreChargedState(jObjectEntry.getBoolean(thisKey));
						}

						if ( "start_time".equals(thisKey) ) {
							// start_time is taken as milliseconds since the epoch, the unit
							// java.util.Date expects.
							Long l = jObjectEntry.getLong(thisKey);
							entry.setStartTime(new Date(l));
						}

						if ( "start_time_offset".equals(thisKey) ) {
							Double d = jObjectEntry.getDouble(thisKey);
							entry.setStartTimeOffset(d);
						}

						if ( "end_time".equals(thisKey) ) {
							Long l = jObjectEntry.getLong(thisKey);
							// An end time of zero or below means the entry has no end, and the
							// entry gets null.
							entry.setEndTime(l > 0 ? new Date(l) : null);
						}

						if ( "end_time_offset".equals(thisKey) ) {
							Double d = jObjectEntry.getDouble(thisKey);
							entry.setEndTimeOffset(d);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}  // while( keys.hasNext() )

				try {
					Helpers.saveHistoryEntry(mContext, entry, false, true);
				} catch (Exception e) {
					// Do not show any error message.
				}
			}
		}



		sectionHeading = RESTORE_PROGRESS_HISTORY_ENTRIES_UNIT;
		publishRestoreProgress(sectionHeading, true);

		if ( jArrayHistoryUnit != null ) {
			for (int i=0; i < jArrayHistoryUnit.length(); i++) {
				// Published once per element, exactly as for the history section, so the count
				// includes elements that are later skipped.
				publishRestoreProgress(
						sectionHeading + " (" + (i+1) + "/" + jArrayHistoryUnit.length() + ")",
						true
				);

				JSONObject jObjectEntry;
				try {
					jObjectEntry = jArrayHistoryUnit.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}

				HistoryEntryUnit entry = new HistoryEntryUnit();

				String thisKey;
				Iterator<String> keys = jObjectEntry.keys();

				while( keys.hasNext() ) {
					thisKey = keys.next();
					try {
						if ( "id".equals(thisKey) ) {
							entry.setId(jObjectEntry.getLong(thisKey));
						}

						if ( "uuid".equals(thisKey) ) {
							entry.setUuid(jObjectEntry.getString(thisKey));
						}

						if ( "date".equals(thisKey) ) {
							entry.setDateInt(jObjectEntry.getInt(thisKey));
						}

						if ( "activity_id".equals(thisKey) ) {
							entry.setActivityId(jObjectEntry.getLong(thisKey));
						}

						if ( "count".equals(thisKey) ) {
							entry.setCount(jObjectEntry.getDouble(thisKey));
						}

						if ( "comment".equals(thisKey) ) {
							entry.setComment(jObjectEntry.getString(thisKey));
						}

						if ( "is_charged".equals(thisKey) ) {
							entry.setCharged(jObjectEntry.getBoolean(thisKey));
						}

						if ( "ignore_charged".equals(thisKey) ) {
							entry.setIgnoreChargedState(jObjectEntry.getBoolean(thisKey));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}  // while( keys.hasNext() )

				try {
					// The unit entries are saved last, after the activities that their activity_id
					// values refer to.
					Helpers.saveHistoryEntryUnit(mContext, entry, false, true);
				} catch (Exception e) {
					// Do not show any error message.
				}
			}
		}


		// Reached once the version check has passed, whether or not any section or record was
		// actually saved.
		return true;
	}


}
