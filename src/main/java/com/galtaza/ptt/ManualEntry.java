/*
 * Lets the user record one history entry by hand: an activity spinner, twelve spinners for the
 * start and end day, month, year, hour, minute and second, and a free-text note. onCreate fills
 * every spinner and preselects the start at one minute before the current time and the end at the
 * current time. Choosing Save in the options menu runs saveHistoryItem, which rebuilds both dates
 * from the spinners, checks them, the note and the activity, then hands the entry to
 * Helpers.saveHistoryEntry and closes the screen. Cancel closes it without saving.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Registered as the selection listener on every spinner, but its handlers do nothing, so the
 * selections are only read when Save is chosen.
 */
public class ManualEntry extends Activity implements
		AdapterView.OnItemSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_entry);

		// The activity spinner shows these display strings, and saveHistoryItem maps the chosen
		// string back to an id with Helpers.findActivityIdByDisplayString, so both helpers must
		// agree on the text.
		Vector<String> activitiesNames = Helpers
				.getAllActivitiesAsStringVector();

		// Each format pulls one field of a date out as text in the default time zone; that text is
		// parsed to an int and turned into a spinner position.
		SimpleDateFormat sdfStartDay, sdfStartMonth, sdfStartMonthInt, sdfStartYear, sdfStartHour, sdfStartMin, sdfStartSec;
		sdfStartDay = new SimpleDateFormat("dd");
		sdfStartMonth = new SimpleDateFormat("MMM");
		sdfStartMonthInt = new SimpleDateFormat("M");
		sdfStartYear = new SimpleDateFormat("yyyy");
		sdfStartHour = new SimpleDateFormat("HH");
		sdfStartMin = new SimpleDateFormat("mm");
		sdfStartSec = new SimpleDateFormat("ss");

		Spinner spinnerActivity = (Spinner) findViewById(R.id.spinnerReportType);
		ArrayAdapter<String> arrAdapter;
		arrAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, activitiesNames);
		arrAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerActivity.setAdapter(arrAdapter);
		spinnerActivity.setOnItemSelectedListener(this);

		// Positions 0 to 30 hold the days 1 to 31, so day d sits at position d-1. Every month
		// offers 31 days; nothing here checks the day against the month.
		Vector<String> days = new Vector<String>();
		for (int i = 1; i <= 31; i++) {
			days.add("" + i);
		}

		Vector<String> months = new Vector<String>();

		// Position i holds the month name for i, 0 to 11. saveHistoryItem uses the position plus
		// one, not this text, as the month number.
		for (int i = 0; i <= 11; i++) {
			months.add(Helpers.getMonthForInt(i) + "");
		}

		Vector<String> years = new Vector<String>();
		// Positions 0 to 87 hold 2012 to 2099, so year y sits at position y-2012.
		for (int i = 2012; i <= 2099; i++) {
			years.add("" + i);
		}

		Vector<String> hours = new Vector<String>();
		// For hours, minutes and seconds the value equals its position, so no offset is needed
		// when selecting or reading them.
		for (int i = 0; i <= 23; i++) {
			hours.add("" + i);
		}
		Vector<String> mins = new Vector<String>();
		for (int i = 0; i <= 59; i++) {
			mins.add("" + i);
		}
		Vector<String> secs = new Vector<String>();
		for (int i = 0; i <= 59; i++) {
			secs.add("" + i);
		}
		// now is taken once, so the start and end defaults come from the same instant, exactly
		// 60000 ms apart.
		Date now = new Date();
		// The start defaults to one minute before now, the end to now:
		Date nowMinusOneMin = new Date(now.getTime() - 60000);

		Spinner spinnerStartDay = (Spinner) findViewById(R.id.spinnerStartDay);
		ArrayAdapter<String> arrAdapterStartDay;
		arrAdapterStartDay = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, days);
		arrAdapterStartDay
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerStartDay.setAdapter(arrAdapterStartDay);
		spinnerStartDay.setOnItemSelectedListener(this);
		// For example, with the start on the 5th, "dd" gives "05", which parses to 5 and selects
		// position 4, the item "5".
		spinnerStartDay.setSelection(Integer.parseInt(sdfStartDay
				.format(nowMinusOneMin)) -1);
		
		Spinner spinnerStartMonth = (Spinner) findViewById(R.id.spinnerStartMonth);
		ArrayAdapter<String> arrAdapterStartMonth;
		arrAdapterStartMonth = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, months);
		arrAdapterStartMonth
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerStartMonth.setAdapter(arrAdapterStartMonth);
		spinnerStartMonth.setOnItemSelectedListener(this);
		// "M" gives 3 for March, which selects position 2, the third month name.
		spinnerStartMonth.setSelection(Integer.parseInt(sdfStartMonthInt
				.format(nowMinusOneMin)) - 1);

		Spinner spinnerStartYear = (Spinner) findViewById(R.id.spinnerStartYear);
		ArrayAdapter<String> arrAdapterStartYear;
		arrAdapterStartYear = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, years);
		arrAdapterStartYear
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerStartYear.setAdapter(arrAdapterStartYear);
		spinnerStartYear.setOnItemSelectedListener(this);
		//Years go from 2012, ie position 0 = 2012, position 1 = 2013, etc
		spinnerStartYear.setSelection(Integer.parseInt(sdfStartYear
				.format(nowMinusOneMin)) - 2012);

		Spinner spinnerStartHour = (Spinner) findViewById(R.id.spinnerStartHour);
		ArrayAdapter<String> arrAdapterStartHour;
		arrAdapterStartHour = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, hours);
		arrAdapterStartHour
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerStartHour.setAdapter(arrAdapterStartHour);
		spinnerStartHour.setOnItemSelectedListener(this);
		//Hours are already indexed at 0 so no subtraction needed
		int startHour = Integer.parseInt(sdfStartHour.format(nowMinusOneMin)); 
		spinnerStartHour.setSelection(startHour);

		Spinner spinnerStartMinutes = (Spinner) findViewById(R.id.spinnerStartMinutes);
		ArrayAdapter<String> arrAdapterStartMinutes;
		arrAdapterStartMinutes = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mins);
		arrAdapterStartMinutes
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerStartMinutes.setAdapter(arrAdapterStartMinutes);
		spinnerStartMinutes.setOnItemSelectedListener(this);
		// For example, a start of 09:07:42 selects minute position 7 and second position 42.
		int startMin = Integer.parseInt(sdfStartMin.format(nowMinusOneMin));
		spinnerStartMinutes.setSelection(startMin);

		Spinner spinnerStartSeconds = (Spinner) findViewById(R.id.spinnerStartSeconds);
		ArrayAdapter<String> arrAdapterStartSeconds;
		arrAdapterStartSeconds = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, secs);
		arrAdapterStartSeconds
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerStartSeconds.setAdapter(arrAdapterStartSeconds);
		spinnerStartSeconds.setOnItemSelectedListener(this);
		int startSec = Integer.parseInt(sdfStartSec.format(nowMinusOneMin));
		spinnerStartSeconds.setSelection(startSec);

		// The end spinners reuse the same value lists and formats, applied to now instead of
		// nowMinusOneMin. Just after midnight on the 1st of a month, the start falls on the last
		// day of the previous month, so its day, month and hour differ from the end's.
		Spinner spinnerEndDay = (Spinner) findViewById(R.id.spinnerEndDay);
		ArrayAdapter<String> arrAdapterEndDay;
		arrAdapterEndDay = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, days);
		arrAdapterEndDay
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEndDay.setAdapter(arrAdapterEndDay);
		spinnerEndDay.setOnItemSelectedListener(this);
		// now is defined above in startdate
		spinnerEndDay.setSelection(Integer
				.parseInt(sdfStartDay.format(now)) -1);

		Spinner spinnerEndMonth = (Spinner) findViewById(R.id.spinnerEndMonth);
		ArrayAdapter<String> arrAdapterEndMonth;
		arrAdapterEndMonth = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, months);
		arrAdapterEndMonth
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEndMonth.setAdapter(arrAdapterEndMonth);
		spinnerEndMonth.setOnItemSelectedListener(this);
		// now is defined above in startdate
		spinnerEndMonth.setSelection(Integer
				.parseInt(sdfStartMonthInt.format(now)) - 1);

		Spinner spinnerEndYear = (Spinner) findViewById(R.id.spinnerEndYear);
		ArrayAdapter<String> arrAdapterEndYear;
		arrAdapterEndYear = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, years);
		arrAdapterEndYear
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEndYear.setAdapter(arrAdapterEndYear);
		spinnerEndYear.setOnItemSelectedListener(this);
		// now is defined above in startdate
		spinnerEndYear.setSelection(Integer
				.parseInt(sdfStartYear.format(now)) - 2012);

		Spinner spinnerEndHour = (Spinner) findViewById(R.id.spinnerEndHour);
		ArrayAdapter<String> arrAdapterEndHour;
		arrAdapterEndHour = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, hours);
		arrAdapterEndHour
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEndHour.setAdapter(arrAdapterEndHour);
		spinnerEndHour.setOnItemSelectedListener(this);
		int endHour = Integer.parseInt(sdfStartHour.format(now)); //Hours are already indexed at 0 so no subtraction needed
		spinnerEndHour.setSelection(endHour);

		Spinner spinnerEndMinutes = (Spinner) findViewById(R.id.spinnerEndMinutes);
		ArrayAdapter<String> arrAdapterEndMinutes;
		arrAdapterEndMinutes = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mins);
		arrAdapterEndMinutes
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEndMinutes.setAdapter(arrAdapterEndMinutes);
		spinnerEndMinutes.setOnItemSelectedListener(this);
		int endMin = Integer.parseInt(sdfStartMin.format(now));
		spinnerEndMinutes.setSelection(endMin);

		Spinner spinnerEndSeconds = (Spinner) findViewById(R.id.spinnerEndSeconds);
		ArrayAdapter<String> arrAdapterEndSeconds;
		arrAdapterEndSeconds = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, secs);
		arrAdapterEndSeconds
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEndSeconds.setAdapter(arrAdapterEndSeconds);
		spinnerEndSeconds.setOnItemSelectedListener(this);
		int endSec = Integer.parseInt(sdfStartSec.format(now));
		spinnerEndSeconds.setSelection(endSec);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manual_entry, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save and Cancel report the item as handled by returning true; any other item goes to the
		// superclass.
		boolean retval = true;

		switch (item.getItemId()) {
		case R.id.action_save:
			LogS.d("ManualEntry", "Save");
			saveHistoryItem();
			break;

		case R.id.action_cancel:
			LogS.d("ManualEntry", "Cancel");
			finish();
			break;

		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}

		return retval;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	/**
	 * Each check that fails returns early and leaves the form open: a parse failure, an end not
	 * after the start, a note containing ';' or '|', or an activity string with no id. The entry
	 * is saved and the screen finished only when all of them pass.
	 */
	private void saveHistoryItem() {
		Spinner spinnerActivity, spinnerStartDay, spinnerStartMonth, spinnerStartYear, spinnerStartHour, spinnerStartMinutes, spinnerStartSeconds, spinnerEndDay, spinnerEndMonth, spinnerEndYear, spinnerEndHour, spinnerEndMinutes, spinnerEndSeconds;
		spinnerActivity = (Spinner) findViewById(R.id.spinnerReportType);
		spinnerStartDay = (Spinner) findViewById(R.id.spinnerStartDay);
		spinnerStartMonth = (Spinner) findViewById(R.id.spinnerStartMonth);
		spinnerStartYear = (Spinner) findViewById(R.id.spinnerStartYear);
		spinnerStartHour = (Spinner) findViewById(R.id.spinnerStartHour);
		spinnerStartMinutes = (Spinner) findViewById(R.id.spinnerStartMinutes);
		spinnerStartSeconds = (Spinner) findViewById(R.id.spinnerStartSeconds);
		spinnerEndDay = (Spinner) findViewById(R.id.spinnerEndDay);
		spinnerEndMonth = (Spinner) findViewById(R.id.spinnerEndMonth);
		spinnerEndYear = (Spinner) findViewById(R.id.spinnerEndYear);
		spinnerEndHour = (Spinner) findViewById(R.id.spinnerEndHour);
		spinnerEndMinutes = (Spinner) findViewById(R.id.spinnerEndMinutes);
		spinnerEndSeconds = (Spinner) findViewById(R.id.spinnerEndSeconds);
		String newStartDay, newStartMonth, newStartYear, newStartHour, newStartMinutes, newStartSeconds;
		String newEndDay, newEndMonth, newEndYear, newEndHour, newEndMinutes, newEndSeconds;
		Integer newStartMonthInt, newEndMonthInt;

		// Parse the form values in the device's default time zone:
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// SimpleDateFormat is lenient by default, so a day 31 in a 30-day month rolls over into
		// the next month instead of failing to parse.
		df.setTimeZone(TimeZone.getDefault());
		Date newStartDate = null, newEndDate = null;

		// Day, year, hour and minute are taken from the item text, which equals the value. The
		// month comes from the position, because its item text is a name.
		newStartDay = spinnerStartDay.getSelectedItem().toString();
		newStartMonthInt = (spinnerStartMonth.getSelectedItemPosition() + 1);
		newStartMonth = newStartMonthInt.toString();
		newStartYear = spinnerStartYear.getSelectedItem().toString();
		newStartHour = spinnerStartHour.getSelectedItem().toString();
		newStartMinutes = spinnerStartMinutes.getSelectedItem().toString();
		newStartSeconds = spinnerStartSeconds.getSelectedItem().toString();
		// The seconds spinner is read, but its value is replaced with 00, so the start always
		// falls on a whole minute.
		newStartSeconds = "00";

		try {
			// The fields are joined as yyyy-MM-dd HH:mm:ss.SSS. Single-digit parts such as month
			// "3" or hour "7" still parse, because numeric fields accept fewer digits than the
			// pattern shows.
			newStartDate = df.parse(newStartYear + "-" + newStartMonth + "-"
					+ newStartDay + " " + newStartHour + ":" + newStartMinutes
					+ ":" + newStartSeconds + ".000");
			LogS.d("EditHistoryItem:saveHistoryItem",
					"New start date: " + newStartDate.toGMTString());
			LogS.d("EditHistoryItem:saveHistoryItem",
					"New start date: " + newStartDate.toLocaleString());
		} catch (ParseException e) {
			e.printStackTrace();
			// On a parse failure only the stack trace is printed; the user sees no message and the
			// form stays open.
			return;
		}

		newEndDay = spinnerEndDay.getSelectedItem().toString();
		newEndMonthInt = (spinnerEndMonth.getSelectedItemPosition() + 1);
		newEndMonth = newEndMonthInt.toString();
		newEndYear = spinnerEndYear.getSelectedItem().toString();
		newEndHour = spinnerEndHour.getSelectedItem().toString();
		newEndMinutes = spinnerEndMinutes.getSelectedItem().toString();
		newEndSeconds = spinnerEndSeconds.getSelectedItem().toString();

		// For the time being seconds are disabled.
		newEndSeconds = "00";

		try {
			newEndDate = df.parse(newEndYear + "-" + newEndMonth + "-"
					+ newEndDay + " " + newEndHour + ":" + newEndMinutes + ":"
					+ newEndSeconds + ".000");
			LogS.d("EditHistoryItem:saveHistoryItem",
					"New end date: " + newEndDate.toGMTString());
			LogS.d("EditHistoryItem:saveHistoryItem",
					"New end date: " + newEndDate.toLocaleString());
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}

		if (newStartDate == null) {
			// We had an exception and the date is not properly set:
			return;
		}
		// after is strict, so equal times are rejected as well. Because both seconds are forced to
		// 00, a start of 10:15:05 and an end of 10:15:50 both become 10:15:00 and trigger this
		// toast.
		if ((newEndDate != null) && (newEndDate.after(newStartDate) == false)) {
			Toast.makeText(getApplicationContext(),
					R.string.start_date_after_end_date, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// If we get here, then the start/end date is valid and we can continue processing the save after checking the notes:
		HistoryEntry newEntry = new HistoryEntry();
		newEntry.setStartTime(newStartDate);
		newEntry.setEndTime(newEndDate);

		// Check for bad characters in the note:
		EditText txtComment = (EditText) findViewById(R.id.txtComment);

		String myComment = txtComment.getText().toString();
		// An empty note is stored as null rather than as an empty string.
		if (myComment.length() > 0) {
			// A note containing ';' or '|' is refused with a dialog, and the save stops so the
			// user can edit the text.
			if ((myComment.contains(";")) || (myComment.contains("|"))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.comment_invalid_characters)
						.setPositiveButton(R.string.ok, null).create();
				builder.show();

				return;
			} // end if find invalid characters
			else {
				newEntry.setComment(myComment);
			}
		} else { // else comment length == 0
			newEntry.setComment(null);
		}

		// The lookup uses the displayed text. If it finds no id, the method returns with no
		// message and nothing is saved.
		Long selectedActId = Helpers.findActivityIdByDisplayString(spinnerActivity
				.getSelectedItem().toString());
		if (selectedActId != null) {
			newEntry.setActivityId(selectedActId);
		}
		else {
			//We couldn't find the activity, so we can't save
			return;
		}
		
		// This line is reached only when the dates, the note and the activity have all passed.
		// finish then returns to the activity that started this one.
		Helpers.saveHistoryEntry(getApplicationContext(), newEntry, false, false);
		finish(); //close this activity and go back to caller

	}
}
