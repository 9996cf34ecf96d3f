/*
 * Lets the user edit or delete one recorded history entry, named by the long "id" intent extra.
 * onCreate loads the entry through Helpers, closes the screen if it or its activity cannot be
 * resolved, and fills spinners for the activity and each start and end date part, hiding the end
 * fields while the entry still runs. Choices live only in the views: onItemSelected does nothing
 * and saveHistoryItem reads them back when Save is picked from the options menu. Saving rebuilds
 * both dates, checks their order and the comment, stores the entry and, for a running entry moved
 * to another activity, swaps the is_running flags in the activities table.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class EditHistoryItem extends Activity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Holds -1 until onCreate reads the "id" extra; -1 is the sentinel for a missing id.
	 */
	private Long historyEntryId = (long) -1;
	/**
	 * The entry loaded in onCreate; saveHistoryItem changes and saves it, and the delete action
	 * uses its id and activity id. Stays null if loading failed.
	 */
	private HistoryEntry _historyEntry = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_history_item);
		Intent i = getIntent();
		// getLongExtra returns the default -1 when the caller passed no "id" extra, which the next
		// check treats as invalid.
		this.historyEntryId = i.getLongExtra("id", -1);
		LogS.d("EditHistoryItem", "Called with entry id: " + this.historyEntryId);
		if (this.historyEntryId == -1)
		{
			LogS.e("EditHistoryItem", "Called with invalid entry id.");
			finish();
		}
		
		// Each failed step below (no entry, no display name, name not in the list) closes the
		// screen through finish() instead of showing a partly filled form.
		this._historyEntry = Helpers.getHistoryItem(this.getApplicationContext(), this.historyEntryId);
		if (this._historyEntry == null)
		{
			finish();
		}
		else
		{
			// The display-name list feeds the activity spinner, so its order decides the row
			// positions.
			Vector<String> activities = Helpers.getAllActivitiesAsStringVector();
			String currentActivityDisplayName = Helpers.getDisplayNameByActivityId(this._historyEntry.getActivityId());
			if (currentActivityDisplayName == null)
			{
				finish();
			}
			else
			{
				// The current activity's display name must be one of the names offered by the
				// spinner; -1 from indexOf means it is not.
				int pos = activities.indexOf(currentActivityDisplayName);
				if (pos == -1)
				{
					finish();
				}
				else
				{
					// All formatters use the default time zone, the same zone saveHistoryItem
					// parses in, so a start time shown here comes back unchanged when saved.
					SimpleDateFormat formatDay = new SimpleDateFormat("dd");
					SimpleDateFormat formatMonth = new SimpleDateFormat("MMM");
					SimpleDateFormat formatMonthDigit = new SimpleDateFormat("M");
					SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
					SimpleDateFormat formatHour = new SimpleDateFormat("HH");
					SimpleDateFormat formatMinute = new SimpleDateFormat("mm");
					SimpleDateFormat formatSecond = new SimpleDateFormat("ss");				
					
					// Fill out the activity spinner
					Spinner spinnerActivities = (Spinner)findViewById(R.id.spinnerReportType);
					ArrayAdapter<String> dataAdapterActivities = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, activities);
					dataAdapterActivities.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
					spinnerActivities.setAdapter(dataAdapterActivities);		
					spinnerActivities.setOnItemSelectedListener(this);
					// Selects the spinner row whose text equals the name from
					// Helpers.getActivityName for the entry's activity id; if none matches, the
					// spinner keeps its first row.
					for (String thisString : activities)
					{
						if (Helpers.getActivityName(this._historyEntry.getActivityId()).equals(thisString))
						{
							spinnerActivities.setSelection(activities.indexOf(thisString));
						}
					}
					
					// Fill out the date and time spinner values
					Vector<String> days = new Vector<String>();
					// Spinner rows hold plain numbers, so a row's index is the value minus the
					// list's first value: day 1 is row 0, hour 0 is row 0.
					for (int b = 1; b <= 31; b++)
					{
						days.add(b + "");
					}				
					
					Vector<String> months = new Vector<String>();
					// Month rows show the names from Helpers.getMonthForInt(0..11), so
					// saveHistoryItem reads the month from the row position, not the text.
					for (int b = 0; b <= 11; b++)
					{
						months.add(Helpers.getMonthForInt(b) + "");
					}				
					
					Vector<String> years = new Vector<String>();
					// Year rows run from 2012 to 2099 (88 rows); the row for a year is that year
					// minus startYear, so 2014 is row 2.
					int startYear = 2012;
					int endYear = 2099;
					for (int b = startYear; b <= endYear; b++)
					{
						years.add(b + "");
					}
					
					Vector<String> hours = new Vector<String>();
					for (int b = 0; b <= 23; b++)
					{
						hours.add(b + "");
					}
					
					Vector<String> minutes = new Vector<String>();
					for (int b = 0; b <= 59; b++)
					{
						minutes.add(b + "");
					}
					
					Vector<String> seconds = new Vector<String>();
					for (int b = 0; b <= 59; b++)
					{
						seconds.add(b + "");
					}
					
					// Start day
					Spinner spinnerStartDay = (Spinner)findViewById(R.id.spinnerStartDay);
					ArrayAdapter<String> dataAdapterStartDay = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, days);
					dataAdapterStartDay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
					spinnerStartDay.setAdapter(dataAdapterStartDay);		
					spinnerStartDay.setOnItemSelectedListener(this);		
					// The "dd" text is zero-padded, e.g. "07"; parseInt gives 7, and minus one
					// selects row 6, the row showing "7".
					spinnerStartDay.setSelection(Integer.parseInt(formatDay.format(this._historyEntry.getStartTime())) - 1);
					
					// Start month
					Spinner spinnerStartMonth = (Spinner)findViewById(R.id.spinnerStartMonth);
					ArrayAdapter<String> dataAdapterStartMonth = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, months);
					dataAdapterStartMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
					spinnerStartMonth.setAdapter(dataAdapterStartMonth);		
					spinnerStartMonth.setOnItemSelectedListener(this);
					// "M" yields 1 to 12, so March gives 3 and selects row 2, the third month
					// name.
					spinnerStartMonth.setSelection(Integer.parseInt(formatMonthDigit.format(this._historyEntry.getStartTime())) - 1);
					
					// Start year
					Spinner spinnerStartYear = (Spinner)findViewById(R.id.spinnerStartYear);
					ArrayAdapter<String> dataAdapterStartYear = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, years);
					dataAdapterStartYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
					spinnerStartYear.setAdapter(dataAdapterStartYear);		
					spinnerStartYear.setOnItemSelectedListener(this);
					spinnerStartYear.setSelection(Integer.parseInt(formatYear.format(this._historyEntry.getStartTime())) - startYear);
					
					// Start hour
					Spinner spinnerStartHour = (Spinner)findViewById(R.id.spinnerStartHour);
					ArrayAdapter<String> dataAdapterStartHour = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, hours);
					dataAdapterStartHour.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
					spinnerStartHour.setAdapter(dataAdapterStartHour);		
					spinnerStartHour.setOnItemSelectedListener(this);
					// Hours, minutes and seconds start at 0, so the formatted value is itself the
					// row index: 09:05:30 selects rows 9, 5 and 30.
					int currentStartHour = Integer.parseInt(formatHour.format(this._historyEntry.getStartTime()));
					spinnerStartHour.setSelection(currentStartHour);
					
					// Start minutes
					Spinner spinnerStartMinutes = (Spinner)findViewById(R.id.spinnerStartMinutes);
					ArrayAdapter<String> dataAdapterStartMinutes = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, minutes);
					dataAdapterStartMinutes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
					spinnerStartMinutes.setAdapter(dataAdapterStartMinutes);		
					spinnerStartMinutes.setOnItemSelectedListener(this);
					int currentStartMinutes = Integer.parseInt(formatMinute.format(this._historyEntry.getStartTime()));
					spinnerStartMinutes.setSelection(currentStartMinutes);
					
					// Start seconds
					Spinner spinnerStartSeconds = (Spinner)findViewById(R.id.spinnerStartSeconds);
					ArrayAdapter<String> dataAdapterStartSeconds = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, seconds);
					dataAdapterStartSeconds.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
					spinnerStartSeconds.setAdapter(dataAdapterStartSeconds);		
					spinnerStartSeconds.setOnItemSelectedListener(this);
					int currentStartSeconds = Integer.parseInt(formatSecond.format(this._historyEntry.getStartTime()));
					spinnerStartSeconds.setSelection(currentStartSeconds);			
					
					// A null or negative end time means the entry is still running; the end
					// spinners are then left without adapters, and saveHistoryItem makes the same
					// test before reading them.
					if (this._historyEntry.getEndTime() == null || this._historyEntry.getEndTime().getTime() < 0)
					{
						// Still running, turn off the end UI stuff
						LogS.d("EditHistoryItem:onCreate", "Still running, hiding end time.");
						
						TableLayout tl = (TableLayout)findViewById(R.id.tlEndTime);
						// Swaps the end-time table for the still-running table.
						tl.setVisibility(View.GONE);
						
						TableLayout tl2 = (TableLayout)findViewById(R.id.tlEndTimeStillRunning);
						tl2.setVisibility(View.VISIBLE);												
					}
					else
					{
						// End day
						TableLayout tl = (TableLayout)findViewById(R.id.tlEndTime);
						tl.setVisibility(View.VISIBLE);
						
						TableLayout tl2 = (TableLayout)findViewById(R.id.tlEndTimeStillRunning);
						tl2.setVisibility(View.GONE);
						
						Spinner spinnerEndDay = (Spinner)findViewById(R.id.spinnerEndDay);
						// The end spinners reuse the same row lists as the start spinners, so the
						// same index rules apply.
						ArrayAdapter<String> dataAdapterEndDay = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, days);
						dataAdapterEndDay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
						spinnerEndDay.setAdapter(dataAdapterEndDay);		
						spinnerEndDay.setOnItemSelectedListener(this);		
						spinnerEndDay.setSelection(Integer.parseInt(formatDay.format(this._historyEntry.getEndTime())) - 1);
												
						// End month
						Spinner spinnerEndMonth = (Spinner)findViewById(R.id.spinnerEndMonth);
						ArrayAdapter<String> dataAdapterEndMonth = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, months);
						dataAdapterEndMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
						spinnerEndMonth.setAdapter(dataAdapterEndMonth);		
						spinnerEndMonth.setOnItemSelectedListener(this);
						spinnerEndMonth.setSelection(Integer.parseInt(formatMonthDigit.format(this._historyEntry.getEndTime())) - 1);
						
						// End year
						Spinner spinnerEndYear = (Spinner)findViewById(R.id.spinnerEndYear);
						ArrayAdapter<String> dataAdapterEndYear = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, years);
						dataAdapterEndYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
						spinnerEndYear.setAdapter(dataAdapterEndYear);		
						spinnerEndYear.setOnItemSelectedListener(this);
						spinnerEndYear.setSelection(Integer.parseInt(formatYear.format(this._historyEntry.getEndTime())) - startYear);
						
						// End hour
						Spinner spinnerEndHour = (Spinner)findViewById(R.id.spinnerEndHour);
						ArrayAdapter<String> dataAdapterEndHour = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, hours);
						dataAdapterEndHour.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
						spinnerEndHour.setAdapter(dataAdapterEndHour);		
						spinnerEndHour.setOnItemSelectedListener(this);
						int currentEndHour = Integer.parseInt(formatHour.format(this._historyEntry.getEndTime()));
						spinnerEndHour.setSelection(currentEndHour);
						
						// End minutes
						Spinner spinnerEndMinutes = (Spinner)findViewById(R.id.spinnerEndMinutes);
						ArrayAdapter<String> dataAdapterEndMinutes = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, minutes);
						dataAdapterEndMinutes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
						spinnerEndMinutes.setAdapter(dataAdapterEndMinutes);		
						spinnerEndMinutes.setOnItemSelectedListener(this);
						int currentEndMinutes = Integer.parseInt(formatMinute.format(this._historyEntry.getEndTime()));
						spinnerEndMinutes.setSelection(currentEndMinutes);
						
						// End seconds
						Spinner spinnerEndSeconds = (Spinner)findViewById(R.id.spinnerEndSeconds);
						ArrayAdapter<String> dataAdapterEndSeconds = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, seconds);
						dataAdapterEndSeconds.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
						spinnerEndSeconds.setAdapter(dataAdapterEndSeconds);		
						spinnerEndSeconds.setOnItemSelectedListener(this);
						int currentEndSeconds = Integer.parseInt(formatSecond.format(this._historyEntry.getEndTime()));
						spinnerEndSeconds.setSelection(currentEndSeconds);
					}
					
					// Comment
					EditText txtComment = (EditText)findViewById(R.id.txtComment);
					// A null comment leaves the field as inflated from the layout.
					if (this._historyEntry.getComment() != null)
					{
						txtComment.setText(this._historyEntry.getComment());
					}
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_history_item, menu);
		// Returning true makes the inflated menu shown.
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		LogS.d("EditHistoryItem", item.getItemId() + ": " + item.getTitle());
        boolean returnCode = true;
		
		// Cancel closes at once, Save closes only when validation and saving succeed, and Delete
		// waits for confirmation; unknown ids fall to the base class, whose result is returned.
		switch (item.getItemId()) {
               case R.id.action_save:
                     LogS.d("EditHistoryItem", "Save");
				 	this.saveHistoryItem();
				 	break;
				 
			   case R.id.action_cancel:
				   	LogS.d("EditHistoryItem", "Cancel");
					finish();
				   	break;
               
				case R.id.action_delete:
					LogS.d("EditHistoryItem", "Delete");				   					
					// The entry is deleted only from the Yes listener; this case itself just shows
					// the dialog and breaks.
					AlertDialog.Builder adb=new AlertDialog.Builder(this); 
					adb.setTitle(R.string.dlgDeleteHistoryItemTitle); 
					adb.setMessage(R.string.dlgDeleteHistoryItemMessage); 
					adb.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							// Deletes by the entry id, also passing its activity id, then closes
							// the screen; "No" has no listener, so that button only dismisses the
							// dialog.
							Helpers.deleteHistoryEntry(getApplicationContext(), _historyEntry.getId(), _historyEntry.getActivityId());
							finish();
						}							
					});
					adb.setNegativeButton("No", null); 
					adb.show();
					break;
				
			   default:                
                returnCode = super.onOptionsItemSelected(item);
                break;
		}		
		return returnCode;
	}
	
	private void saveHistoryItem()
	{
		// Type
		Spinner spinnerActivity = (Spinner)findViewById(R.id.spinnerReportType);		
		
		// Start time
		Spinner spinnerStartDay = (Spinner)findViewById(R.id.spinnerStartDay);		
		Spinner spinnerStartMonth = (Spinner)findViewById(R.id.spinnerStartMonth);		
		Spinner spinnerStartYear = (Spinner)findViewById(R.id.spinnerStartYear);		
		Spinner spinnerStartHour = (Spinner)findViewById(R.id.spinnerStartHour);		
		Spinner spinnerStartMinutes = (Spinner)findViewById(R.id.spinnerStartMinutes);		
		Spinner spinnerStartSeconds = (Spinner)findViewById(R.id.spinnerStartSeconds);
		
		// End time
		Spinner spinnerEndDay = (Spinner)findViewById(R.id.spinnerEndDay);		
		Spinner spinnerEndMonth = (Spinner)findViewById(R.id.spinnerEndMonth);		
		Spinner spinnerEndYear = (Spinner)findViewById(R.id.spinnerEndYear);		
		Spinner spinnerEndHour = (Spinner)findViewById(R.id.spinnerEndHour);		
		Spinner spinnerEndMinutes = (Spinner)findViewById(R.id.spinnerEndMinutes);		
		Spinner spinnerEndSeconds = (Spinner)findViewById(R.id.spinnerEndSeconds);
		
		// Create the begin and end date objects
		// The format uses 24 hour time and milliseconds
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Parses in the same default zone the spinner values were formatted in, so the Date holds
		// the instant the user picked in local time.
		df.setTimeZone(TimeZone.getDefault());		
		
		// Day, year, hour, minute and second come from the row text, while the month comes from
		// the row position plus one because its rows show names.
		String newStartDay = spinnerStartDay.getSelectedItem().toString();
		Integer newStartMonthInt = spinnerStartMonth.getSelectedItemPosition() + 1;
		String newStartMonth = newStartMonthInt.toString();
		String newStartYear = spinnerStartYear.getSelectedItem().toString();
		String newStartHour = spinnerStartHour.getSelectedItem().toString();
		String newStartMinutes = spinnerStartMinutes.getSelectedItem().toString();
		String newStartSeconds = spinnerStartSeconds.getSelectedItem().toString();
		Date newStartDate;
		try {
			// Numbers are not zero-padded, e.g. "2014-3-7 9:5:30.000", which SimpleDateFormat
			// still parses. Its default lenient mode rolls an impossible day such as 31 February
			// into March instead of failing.
			newStartDate = df.parse(newStartYear + "-" + newStartMonth + "-" + newStartDay + " " + newStartHour + ":" + newStartMinutes + ":" + newStartSeconds + ".000");
			Log.d("EditHistoryItem:saveHistoryItem", "New start date: " + newStartDate.toGMTString());
			Log.d("EditHistoryItem:saveHistoryItem", "New start date: " + newStartDate.toLocaleString());
		} catch (ParseException e) {
			e.printStackTrace();
			// A parse failure is only logged; nothing is saved and the screen stays open.
			return;
		}
		
		Date newEndDate = null;
		// Same running test as in onCreate: the end spinners are read only when they were filled,
		// and for a running entry newEndDate stays null.
		if (this._historyEntry.getEndTime() != null && this._historyEntry.getEndTime().getTime() >= 0)
		{
			String newEndDay = spinnerEndDay.getSelectedItem().toString();
			Integer newEndMonthInt = spinnerEndMonth.getSelectedItemPosition() + 1;
			String newEndMonth = newEndMonthInt.toString();
			String newEndYear = spinnerEndYear.getSelectedItem().toString();
			String newEndHour = spinnerEndHour.getSelectedItem().toString();
			String newEndMinutes = spinnerEndMinutes.getSelectedItem().toString();
			String newEndSeconds = spinnerEndSeconds.getSelectedItem().toString();
			try {
				newEndDate = df.parse(newEndYear + "-" + newEndMonth + "-" + newEndDay + " " + newEndHour + ":" + newEndMinutes + ":" + newEndSeconds + ".000");
				Log.d("EditHistoryItem:saveHistoryItem", "New end date: " + newEndDate.toGMTString());
				Log.d("EditHistoryItem:saveHistoryItem", "New end date: " + newEndDate.toLocaleString());
			} catch (ParseException e) {
				e.printStackTrace();
				return;
			}
		}
		
		if (newStartDate != null)
		{
			// The end must be strictly later than the start, so equal times fall to the toast
			// below. A running entry has no end and passes.
			if (newEndDate == null || newEndDate.after(newStartDate) == true)
			{
				// Assign the new start/end date objects to the history entry
				this._historyEntry.setStartTime(newStartDate);
				this._historyEntry.setEndTime(newEndDate);
				
				// Get string value from comment
				EditText txtComment = (EditText)findViewById(R.id.txtComment);
				String comment = txtComment.getText().toString(); 
				
				// An empty comment is stored as null rather than as an empty string.
				if (comment.length() > 0)
				{
					// Comments containing ';' or '|' are refused with a dialog and the save stops;
					// the user can edit and save again.
					if (comment.contains(";") || comment.contains("|"))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.comment_invalid_characters)
					       .setPositiveButton(R.string.ok, null)
					       .create();
						builder.show();
						return;
					}
				}
				else
				{
					// Reset to null
					comment = null;
				}
				
				this._historyEntry.setComment(comment);
				
				// Get activity id from spinner
				Long newActivityId;
				Long oldActivityId;
				
				oldActivityId = this._historyEntry.getActivityId();
				// Maps the selected display name back to an activity id; a null result skips
				// saving and leaves the screen open.
				newActivityId = Helpers.findActivityIdByDisplayString(spinnerActivity.getSelectedItem().toString());
				if (newActivityId != null)
				{
					if (oldActivityId != newActivityId)
					{
						// Only update if it's changed.						
						this._historyEntry.setActivityId(newActivityId);
					}
					// Saves whether or not the activity changed, since the times and the comment
					// may have.
					Helpers.saveHistoryEntry(getApplicationContext(), this._historyEntry, true, false);
					
					// If the activity ID was changed, need to update the activities table, marking the old
					// activity as stopped, and marking the new activity as started.
					if (oldActivityId != newActivityId && (this._historyEntry.getEndTime() == null || this._historyEntry.getEndTime().getTime() < 0)) {
						LogS.d("EditHistoryItem:saveHistoryItem", "Activity id changed from " + oldActivityId + " to " + newActivityId);
						
						// DB connection required for updating activities.
						DatabaseManager db = new DatabaseManager(this.getApplicationContext());
						LogS.d("EditHistoryItem:saveHistoryItem", "Opening DB connection");
						// Both updates go through one writable connection, which is closed
						// together with its helper once they are done.
						SQLiteDatabase dbConn = db.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("is_running", 0);
						// The where clause embeds the numeric id directly, e.g. "_id=4".
						String activityStoppedWhereClause = "_id=" + oldActivityId;
						// Returns the count of rows changed, logged for both updates; zero means
						// no activity had that id.
						int rowsAffectedStop = dbConn.update("activities", values, activityStoppedWhereClause, null);
						LogS.d("EditHistoryItem:saveHistoryItem", "Rows affected/stop (activities): " + rowsAffectedStop);

						values = new ContentValues();
						values.put("is_running", 1);
						String activityStartedWhereClause = "_id=" + newActivityId;
						int rowsAffectedStart = dbConn.update("activities", values, activityStartedWhereClause, null);
						LogS.d("EditHistoryItem:saveHistoryItem", "Rows affected/start (activities): " + rowsAffectedStart);
						
						dbConn.close();
						db.close();						
					}
					
					// Closes only after a successful save; every failure path above returns with
					// the screen still open.
					this.finish();
				}
			}
			else
			{
				// Shown when the end is not after the start, e.g. start 10:00:00 and end 09:59:59
				// on the same day.
				Toast.makeText(this.getApplicationContext(), R.string.start_date_after_end_date, Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}

	/**
	 * Selections need no handling here; saveHistoryItem reads every spinner when Save is chosen.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
