/*
 * Lets the user back up app data to a timestamped file and browse, restore or delete earlier
 * backups in one of two folders picked with a spinner. Each backup is gzipped, Base64-encoded JSON
 * between marker lines, named with a fixed prefix, a timestamp and a fixed suffix. The list shows
 * each name as "date time", and a tapped row is turned back into the file path. Restores run
 * through a TaskFragment kept under a tag; the activity receives its callbacks and shows progress
 * text. The folder is read from the spinner on every getCurrentDir call, so listing, writing and
 * tapping all follow the current selection.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

/**
 * Receives TaskFragment's restore callbacks; of these, only progress and post-execute change the
 * screen, and the rest just log.
 */
public class BackupActivity extends Activity implements
		TaskFragment.TaskCallbacks {

	/**
	 * Tag under which the restore fragment is registered and looked up, so onCreate reuses an
	 * existing one instead of adding a second.
	 */
	private static final String TAG_TASK_FRAGMENT = "task_fragment";
	private TaskFragment mTaskFragment;

	/**
	 * Prefix and suffix frame every backup name: backupToSDCard writes them, fillBackupList strips
	 * them to build row labels, and the row click handler adds them back. Changing either hides
	 * older backups from the list.
	 */
	private String backupPrefix = new String("ptt_backup_");
	private String backupSuffix = new String(".ttb");

	/**
	 * The finally block closes the stream even when reading throws, and the exception still
	 * reaches the caller.
	 */
	public static String getStringFromFile(String filePath) throws Exception {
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
	 * Reads with the platform default charset, line by line, and appends "\n" after every line. A
	 * non-empty result therefore always ends in a newline, and "\r\n" endings come out as "\n".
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
	 * updateRestoreStatusText checks this view for null before each use.
	 */
	private TextView txtRestoreProgress = null;
	private int progressColor = Color.parseColor("#FF9966");

	/**
	 * A null status clears and hides the line. Any other text shows it and resets the colour to
	 * progressColor, which also replaces the red that onPostExecute sets after a failure.
	 */
	private void updateRestoreStatusText(String statusText) {
		if (statusText == null) {
			if (txtRestoreProgress != null) {
				txtRestoreProgress.setText("");
				txtRestoreProgress.setVisibility(View.GONE);
			}
		} else {
			if (txtRestoreProgress != null) {
				txtRestoreProgress.setVisibility(View.VISIBLE);
				txtRestoreProgress.setTextColor(progressColor);
				txtRestoreProgress.setText(statusText);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogS.d("BackupActivity", "onResume");
		if (mTaskFragment != null) {
			Long nowMillis = new Date().getTime();
			boolean showBecauseLastRestoreHasJustFinishedSomeTimeAgo = false;
			// A restore that ended at most 30 000 ms ago still counts, so returning to the screen
			// shortly after it finishes shows the final status instead of nothing.
			if (mTaskFragment.lastOnPostExecuteTimestamp != null && (nowMillis - mTaskFragment.lastOnPostExecuteTimestamp.getTime() <= 30 * 1000)) { // 30 secs
				showBecauseLastRestoreHasJustFinishedSomeTimeAgo = true;
			}
			if ((mTaskFragment.restoreInProgress) || (showBecauseLastRestoreHasJustFinishedSomeTimeAgo)) {

				if (txtRestoreProgress != null) {
					updateRestoreStatusText(mTaskFragment.lastStatusString);
				} else {
					// When the view is missing this call changes nothing, because
					// updateRestoreStatusText also checks the view.
					updateRestoreStatusText(null);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogS.d("BackupActivity", "onPause");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup);

		FragmentManager fm = getFragmentManager();
		mTaskFragment = (TaskFragment) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

		// If the Fragment is non-null, then it is currently being
		// retained across a configuration change.
		if (mTaskFragment == null) {
			// Added without a container, so the fragment has no view of its own and is found again
			// only through the tag.
			mTaskFragment = new TaskFragment();
			fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT)
					.commit();
		}

		this.txtRestoreProgress = (TextView) findViewById(R.id.txtRestoreProgress);

		final Button btnWriteSDFile = (Button) findViewById(R.id.btnBackupToSD);
		btnWriteSDFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backupToSDCard();
			}
		});

		Vector<String> strings = new Vector<String>();
		// Position 0 is the default folder and position 1 the legacy one; getCurrentDir tells them
		// apart by comparing this label text.
		strings.add(getString(R.string.backup_location_default)); // AKA External folder from ->  getExternalFilesDir(null)
		strings.add(getString(R.string.backup_location_legacy));
		Spinner spinner = (Spinner) findViewById(R.id.spinnerBackupLocation);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, strings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Each selection change rebuilds the list from the newly chosen folder.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				fillBackupList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		final ListView lv = (ListView) findViewById(R.id.lvBackups);
		lv.setClickable(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				Object o = lv.getItemAtPosition(position);
				if (o instanceof String) {
					final String s = (String) o;

					if (s != null) {
						String filename;

						// Reverses the label format built by fillBackupList. The first space
						// becomes the underscore between date and time, and colons become hyphens,
						// so "D HH:mm:ss" maps back to D_HH-mm-ss. Only the time part holds
						// colons, so the date is unchanged.
						filename = s
								.replaceFirst(" ", "_").replaceAll(":", "-");
						filename = backupPrefix + filename + backupSuffix;
						File currentDir = getCurrentDir();

						final String completeFilename = currentDir.getAbsolutePath() + File.separator + filename;

						File file = new File(completeFilename);
						// Checked again on tap because the file may have gone since the list was
						// built; if it is missing or unreadable, an error toast is shown instead
						// of the menu.
						if (file.exists() && file.canRead()) {
							CharSequence[] items = {
									getApplicationContext().getString(
											R.string.backup_list_restore),
									getApplicationContext().getString(
											R.string.backup_list_delete),
									getApplicationContext().getString(
											R.string.menu_cancel) };
							AlertDialog.Builder builder = new AlertDialog.Builder(
									BackupActivity.this);
							builder.setTitle(s).setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// which is the index into items: 0 restores, 1
											// deletes, and anything else (cancel) only closes the
											// dialog.
											switch (which) {
											case 0: // Restore
												// Ask the user if he/she wants to proceed...
												new AlertDialog.Builder(BackupActivity.this)
														.setTitle(
																R.string.backup_list_restore_confirm_dialog_title)
														.setMessage(
																R.string.backup_list_restore_confirm_dialog_message)
														.setPositiveButton(
																R.string.yes,
																new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog,int which) {

																		if (mTaskFragment != null) {
																			// Stops a second restore from starting while the
																			// fragment reports one running. Otherwise the path
																			// captured when the row was tapped goes to runTask.
																			if (mTaskFragment.restoreInProgress) {
																				Toast.makeText(
																						getBaseContext(),
																						getString(R.string.backup_restore_already_in_progress),
																						Toast.LENGTH_SHORT)
																						.show();
																			} else {
																				mTaskFragment.runTask(completeFilename);
																			}
																		}
																	}
																})
														.setNegativeButton(
																R.string.no,
																null).show();

												break;

											case 1: // Delete
												// Ask the user if he/she wants to really do it...
												new AlertDialog.Builder(BackupActivity.this)
														.setTitle(
																R.string.backup_list_delete_confirm_dialog_title)
														.setMessage(
																R.string.backup_list_delete_confirm_dialog_message)
														.setPositiveButton(
																R.string.yes,
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		File file2Delete = new File(
																				completeFilename);
																		// Only a successful delete shows a toast and
																		// refreshes the list; a failed delete leaves both
																		// unchanged and gives no message.
																		boolean deleted = file2Delete.delete();
																		if (deleted) {
																			Toast.makeText(getBaseContext(),
																					getString(R.string.backup_deleted_toast),
																					Toast.LENGTH_SHORT).show();
																			fillBackupList();
																		}
																	}
																}).setNegativeButton(R.string.no, null).show();

												break;
											default: // Cancel
												break;
											} // switch
										}
									});

							AlertDialog dlg = builder.create();
							// Tapping outside dismisses the choice dialog, the same as picking
							// cancel.
							dlg.setCanceledOnTouchOutside(true);
							dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
								}
							});
							dlg.show();
						} else {
							Toast.makeText(getBaseContext(),
									getString(R.string.backup_error_reading_file_toast),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		// Initial fill, from whichever folder the spinner has selected once its adapter is set.
		fillBackupList();
	}

	/**
	 * Returns the label text shown by the spinner, or null when nothing is selected.
	 */
	private String getSelectedStorageLocation() {
		Spinner spinner = (Spinner) findViewById(R.id.spinnerBackupLocation);
		String selectedStorageLocation = (String) spinner.getSelectedItem();
		return selectedStorageLocation;
	}

	/**
	 * Lists the backups in the current folder as "date time" labels, newest first, and hides the
	 * header text when there are none.
	 */
	private void fillBackupList() {
		String tempFilename;

		ListView lv = (ListView) findViewById(R.id.lvBackups);

		File currentDir = getCurrentDir();

		// Without external storage there is no folder, and the list stays empty.
		File[] dirs = currentDir == null ? null : currentDir.listFiles();

		Vector<String> fileNames = new Vector<String>();
		// Any exception, including the one from iterating a null listing, ends the scan; names
		// collected before it are still shown.
		try {
			for (File ff : dirs) {
				if (!ff.isDirectory()) {
					tempFilename = ff.getName();

					// Trace for a name made of prefix, D_HH-mm-ss and suffix: stripping prefix and
					// suffix leaves D_HH-mm-ss. The first underscore becomes a space, the split
					// gives D and HH-mm-ss, and the time's hyphens become colons, giving "D
					// HH:mm:ss".
					if (tempFilename.startsWith(backupPrefix) && (tempFilename.endsWith(backupSuffix))) {
						tempFilename = tempFilename.replaceFirst(backupPrefix, "");
						tempFilename = tempFilename.replaceFirst(backupSuffix, "");
						tempFilename = tempFilename.replaceFirst("_", " ");

						// Parts after the second are ignored.
						String[] parts = tempFilename.split("\\ ");
						// A name without the date/time separator is skipped, and the rest are
						// still listed.
						if (parts.length < 2) {
							continue;
						}
						String datePart = parts[0];
						String timePart = parts[1];
						timePart = timePart.replaceAll("-", ":");

						tempFilename = datePart + " " + timePart;

						fileNames.add(tempFilename);
					}
				}
			}
		} catch (Exception exc) {
		}

		// The stamps are zero-padded and fixed-width, so descending string order is the same as
		// newest-first time order.
		Collections.sort(fileNames, Collections.reverseOrder());

		ArrayList<String> backupNames = new ArrayList<String>();
		for (String s : fileNames) {
			backupNames.add(s);
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, backupNames);
		lv.setAdapter(arrayAdapter);

		TextView t = (TextView) findViewById(R.id.txtExistingBackups);
		if (t != null) {
			if (backupNames.size() == 0) {
				t.setVisibility(View.GONE);
			} else {
				t.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Defaults to the app's external files folder, which getExternalFilesDir(null) returns as null
	 * when external storage is unavailable. The legacy choice replaces it with the fixed path
	 * "/sdcard/".
	 */
	private File getCurrentDir() {
		File currentDir = getExternalFilesDir(null);

		String selectedStorageLocation = getSelectedStorageLocation();

		if (selectedStorageLocation != null && selectedStorageLocation.equals(getString(R.string.backup_location_legacy))) {
			currentDir = new File("/sdcard/");
		}
		return currentDir;
	}

	/**
	 * Steps: require mounted storage, build and encode the payload, re-check writability for the
	 * default folder, write a new file, then refresh the list. Every early exit shows a toast.
	 */
	protected void backupToSDCard() {
		// Check for existing SD card
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.backup_no_sdcard_found), Toast.LENGTH_LONG).show();
		} else { // media was mounted

			// Construct filename
			Date now = new Date();
			// The pattern has no spaces or colons, so the stamp is a plain file name. Its single
			// underscore separates date from time, which fillBackupList relies on to rebuild the
			// label.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

			// Get data in JSON format
			String dataJSON = Helpers.getBackupDataAsJSONString(getApplicationContext());

			String dataB64=null;
			try {
				// The JSON text is UTF-8 encoded, gzip-compressed and Base64-encoded by the
				// library in one call. An encoding error aborts with an error toast before any
				// file is touched.
				dataB64 = net.iharder.Base64.encodeBytes(dataJSON.getBytes("UTF-8"), net.iharder.Base64.GZIP);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(),
						getString(R.string.backup_to_sd_error) + "",
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (dataB64 == null) {
				Toast.makeText(getBaseContext(),
						getString(R.string.backup_to_sd_error) + "",
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				// Marker lines surround the payload, giving three lines with no trailing newline.
				String dataToSave = "##BACKUP-START##"+"\n"+dataB64+"\n"+"##BACKUP-END##";

				boolean writeToSD = false;
				writeToSD = true;
				if (writeToSD) {
					File currentDir = getCurrentDir();

					// The storage state is checked again only for the default folder. The legacy
					// path skips this, and any write failure there surfaces through the catch
					// below.
					if (currentDir.equals(getExternalFilesDir(null))) {
						// We use getExternalFilesDir(null) for saving backup, need to check if media is actually writable
						File sdCard = Environment.getExternalStorageDirectory();
						String state2 = Environment.getExternalStorageState();

						boolean mExternalStorageAvailable = false;
						boolean mExternalStorageWriteable = false;

						if (Environment.MEDIA_MOUNTED.equals(state2)) {
							// We can read and write the media
							mExternalStorageAvailable = mExternalStorageWriteable = true;
						} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state2)) {
							// We can only read the media
							mExternalStorageAvailable = true;
							mExternalStorageWriteable = false;
						} else {
							// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
							mExternalStorageAvailable = mExternalStorageWriteable = false;
						}
						// A read-only or any other non-mounted state stops the backup with a toast
						// before a file is created.
						if ((!mExternalStorageAvailable) || (!mExternalStorageWriteable)) {
							Toast.makeText(this, getString(R.string.backup_external_storage_not_writable), Toast.LENGTH_LONG).show();
							return;
						}
					}

					try {
						// Timestamps have one-second resolution, so two backups in the same second
						// share a name. createNewFile then leaves the existing file, and the
						// stream overwrites its content.
						String filename = df.format(now);
						String theFile = currentDir.getAbsolutePath() + File.separator + backupPrefix + filename + backupSuffix;

						File myFile = new File(theFile);
						myFile.createNewFile();

						FileOutputStream fOut = new FileOutputStream(myFile);
						// The writer uses the platform default charset; the content is ASCII
						// markers and Base64 text.
						OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

						myOutWriter.append(dataToSave);

						myOutWriter.close();

						fOut.close();

						Toast.makeText(getBaseContext(), getString(R.string.backup_to_sd_success), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						// Any failure, including one from createNewFile or the writer, is shown as
						// the exception's message.
						Toast.makeText(getBaseContext(), e.getMessage(),
								Toast.LENGTH_SHORT).show();
					}

					// Runs after success and after failure, so the list reflects what is now on
					// disk.
					fillBackupList();
				} // if (writeToSD)
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.backup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The cancel item closes the screen; every other id goes to the default handling.
		case R.id.action_cancel:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onPreExecute() {
		LogS.d("BackupActivity", "onPreExecute");
	}

	@Override
	public void onCancelled() {
		LogS.d("BackupActivity", "onCancelled");
	}

	@Override
	public void onPostExecute() {
		LogS.d("BackupActivity", "onPostExecute");

		if (mTaskFragment != null) {
			// A failed restore turns the status line red and keeps the last progress message as
			// its text.
			if (!mTaskFragment.restoreSuccess) {
				txtRestoreProgress.setTextColor(Color.RED);
			}
		}
	}

	@Override
	public void onProgressUpdate(final String [] values) {
		// Only values[0] is used, both for the log and as the status line text.
		LogS.d("BackupActivity", "onProgressUpdate: "+values[0]);

		// The OS might execute this callback (onProgressUpdate) in the UI thread
		// or not, so we need to call runOnUiThread and post the runnable to the
		// Handler of the activity UI thread, which will run the task in the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Code to run on the UI thread
				updateRestoreStatusText(values[0]);
			}
		});
	}
}
