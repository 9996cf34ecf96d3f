/*
 * Lets the user pick a date range, a mail recipient and one of seven report formats, then builds
 * the report and hands it to a mail app through an ACTION_SEND intent with the report attached.
 * onCreate restores the last choices from the Singleton preferences and sets up the pickers, while
 * sendMail loads time-based entries and unit entries for the range through Helpers and adds id -1
 * placeholder entries for days that only have a day comment or unit entries. It then passes both
 * lists to one generator, which builds an HTML, CSV or XML string or writes an Apache POI
 * workbook. Most generators skip the placeholders, but the daily HTML report uses them to print
 * day headers. The result is written to the cache directory, and optionally copied to external
 * storage, before the intent starts.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.opencsv.CSVWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.joda.time.DateTime;
import org.xmlpull.v1.XmlSerializer;

/**
 * Screen for building and mailing a report. All state lives in the views and in the Singleton
 * preferences, except for one localized string loaded in onCreate.
 */
public class SendMailActivity extends Activity {

	/**
	 * Preference key for the external-storage checkbox. The value is stored with Boolean.toString
	 * and read back with new Boolean(String), which gives true only for "true" in any letter case,
	 * so an empty or unknown value unchecks the box.
	 */
	protected static String USE_EXTERNAL_STORAGE = new String("mail_report_use_external_storage");

	/**
	 * Report formats with fixed numeric ids 1 to 7. The id, not the enum name, is written to the
	 * preferences under PREF_MAIL_REPORT_TYPE, so an id must not be renumbered once saved. The
	 * declaration order happens to match the spinner order, but onCreate maps type to position
	 * with its own switch.
	 */
	private static enum ReportType {
		DETAILS_LIST_HTML(1),
		DETAILS_LIST_XLS(2),
		DETAILS_LIST_CSV(3),
		DAILY_DETAILS_HTML(4),
		GROUPED_BY_ACTIVITIES_XLS(5),
		XML_EXPORT_1(6),
		COMPACT_LIST_1_XLS(7);

		private int internalId;

		/**
		 * Stores the id that forString matches against and getInternalIdAsString returns.
		 */
		ReportType(int internalId) {
			this.internalId = internalId;
		}

		/**
		 * Decimal text of the id, for example GROUPED_BY_ACTIVITIES_XLS gives "5". sendMail stores
		 * exactly this text, and forString compares against it.
		 */
		public String getInternalIdAsString () {
			return String.valueOf(internalId);
		}

		/**
		 * Linear search over all values. Returns null when no id matches, which is what happens
		 * for the "" default before any report has been sent, and callers read null as "no saved
		 * choice".
		 */
		public static ReportType forString(String id) {
			ReportType result = null;
			for(ReportType type : ReportType.values()){
				if(type.getInternalIdAsString().equals(id)){
					result = type;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Preference key holding the last recipient, written by sendMail and shown again by onCreate.
	 */
	protected static String PREF_MAIL_REPORT_RECIPIENT = new String("mail_report_recipient");

	/**
	 * Preference key for the user name typed for the daily details report, restored into its field
	 * on the next start.
	 */
	protected static String PREF_MAIL_REPORTED_USERNAME = new String("mail_report_reported_username");

	/**
	 * Preference key for the last report type, holding the text from getInternalIdAsString.
	 */
	protected static String PREF_MAIL_REPORT_TYPE = new String("mail_report_type");

	/**
	 * Text for the cell comment placed on entries without an end time in the grouped workbook. It
	 * is empty until onCreate loads the localized resource, because getString needs the activity
	 * to be created.
	 */
	private String XLS_CELL_COMMENT_ACTIVITY_IS_STILL_RUNNING = "";    
    
	/**
	 * Builds the form from saved preferences. The default range runs from yesterday to today, the
	 * preset button can replace it, and the spinner is set to the last used report type.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_mail);

		// Loaded here once so createGroupedXLSFromData can use it for every open entry it writes.
		XLS_CELL_COMMENT_ACTIVITY_IS_STILL_RUNNING = getString(R.string.mail_report_xls_cell_comment_activity_is_still_running);

		CheckBox chkUseSDCard = (CheckBox) findViewById(R.id.chkUseSDCard);
		// The "false" default keeps the box unchecked when the preference has never been saved.
		String useExternalStorageString = Singleton.getInstance().getPref(USE_EXTERNAL_STORAGE, "false");
		Boolean useExternalStorage = new Boolean(useExternalStorageString);
		chkUseSDCard.setChecked(useExternalStorage);


		String recipient = Singleton.getInstance().getPref(PREF_MAIL_REPORT_RECIPIENT, "");
		String reportedUsername = Singleton.getInstance().getPref(PREF_MAIL_REPORTED_USERNAME, "");
		String prefReportTypeString = Singleton.getInstance().getPref(PREF_MAIL_REPORT_TYPE, "");
		// Null when nothing is saved or the stored id no longer matches any type. In that case the
		// spinner keeps position 0.
		final ReportType prefReportType = ReportType.forString(prefReportTypeString);

		// Declared final because the preset dialog listener below captures both pickers and
		// re-initialises them.
		final DatePicker dpFrom = (DatePicker) findViewById(R.id.dpFrom);
		final DatePicker dpTo = (DatePicker) findViewById(R.id.dpTo);

		Button btnPresets = (Button) findViewById(R.id.btnPresets);
		// Opens a list dialog of date presets. The item the user picks overwrites both pickers;
		// Cancel or a tap outside leaves them as they are.
		btnPresets.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item order must match the switch indices below: 0 is last full week, 1 last
				// full month, 2 running month, 3 cancel.
				final CharSequence[] items = {
						getString(R.string.mail_report_presets_last_full_week),
						getString(R.string.mail_report_presets_last_full_month),
						getString(R.string.mail_report_presets_running_month),
						getString(R.string.cancel)
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(SendMailActivity.this);
				builder.setTitle(getString(R.string.mail_report_presets_button)).
						setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The 'which' argument contains the index position of the selected item
								DateTime now = new DateTime();

								// Each case takes only year, month and day from the Joda DateTime.
								// The time of day of "now" therefore has no effect on the range.
								switch (which){
									case 0:
										// With Joda's default ISO chronology the week runs Monday
										// to Sunday, so on any weekday this gives Monday and
										// Sunday of the week before the current one.
										DateTime lfwStart = now.minusWeeks(1).dayOfWeek().withMinimumValue();
										DateTime lfwEnd = now.minusWeeks(1).dayOfWeek().withMaximumValue();
										// Joda months run from 1 to 12 and DatePicker months from
										// 0 to 11, hence the -1; Joda month 3 becomes picker month
										// 2. A null listener means no change callback is attached.
										dpFrom.init(lfwStart.getYear(), lfwStart.getMonthOfYear() - 1, lfwStart.getDayOfMonth(), null);
										dpTo.init(lfwEnd.getYear(), lfwEnd.getMonthOfYear() - 1, lfwEnd.getDayOfMonth(), null);
										break;
									case 1:
										// Going back one month first and then taking the minimum
										// and maximum day of that month gives its first and last
										// day, for example the 1st and the 28th or 29th when the
										// current month is March.
										DateTime lfmStart = now.minusMonths(1).dayOfMonth().withMinimumValue();
										DateTime lfmEnd = now.minusMonths(1).dayOfMonth().withMaximumValue();
										dpFrom.init(lfmStart.getYear(), lfmStart.getMonthOfYear() - 1, lfmStart.getDayOfMonth(), null);
										dpTo.init(lfmEnd.getYear(), lfmEnd.getMonthOfYear() - 1, lfmEnd.getDayOfMonth(), null);
										break;
									case 2:
										// First to last day of the current month, so the range can
										// include days that have not happened yet.
										DateTime rmStart = now.dayOfMonth().withMinimumValue();
										DateTime rmEnd = now.dayOfMonth().withMaximumValue();
										dpFrom.init(rmStart.getYear(), rmStart.getMonthOfYear() - 1, rmStart.getDayOfMonth(), null);
										dpTo.init(rmEnd.getYear(), rmEnd.getMonthOfYear() - 1, rmEnd.getDayOfMonth(), null);
										break;
									// Index 3 is Cancel and falls into the empty default, which
									// leaves both pickers unchanged.
									case 3:
										/* Fall through: Cancel == do nothing. */
									default:
								}
							}
						});
				AlertDialog dlg = builder.create();
				// A tap outside the list closes it without touching the dates.
				dlg.setCanceledOnTouchOutside(true);
				dlg.show();
			}
		});

		TextView txtMailRecipient = (TextView) findViewById(R.id.txtMailRecipient);
		// Shows the recipient saved by the last send, or an empty field the first time.
		txtMailRecipient.setText(recipient);

		EditText txtReportedUsername = (EditText) findViewById(R.id.txtReportedUsername);
		txtReportedUsername.setText(reportedUsername);

		// Calendar months are 0-based like DatePicker months, so no conversion is needed here,
		// unlike in the Joda presets.
		Calendar c = Calendar.getInstance();
		int cyear = c.get(Calendar.YEAR);
		int cmonth = c.get(Calendar.MONTH);
		int cday = c.get(Calendar.DAY_OF_MONTH);

		dpTo.init(cyear, cmonth, cday, null);

		// Stepping back one day rolls over month and year borders, so on the first of a month the
		// start picker gets the last day of the previous month.
		c.add(Calendar.DAY_OF_MONTH, -1);
		cyear = c.get(Calendar.YEAR);
		cmonth = c.get(Calendar.MONTH);
		cday = c.get(Calendar.DAY_OF_MONTH);

		dpFrom.init(cyear, cmonth, cday, null);


		final Spinner spinner = (Spinner) findViewById(R.id.spinnerReportType);
		// Shows the user-name label and field only for the fourth spinner entry, the daily details
		// report, whose generator prints the name in its caption. Matching uses the displayed
		// resource string, so it depends on the spinner holding exactly these strings.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String selectedReportType = (String) spinner.getSelectedItem();
				EditText txtReportedUsername = (EditText) findViewById(R.id.txtReportedUsername);
				TextView lblReportedUsername = (TextView) findViewById(R.id.lblReportedUsername);

				// Both views are hidden first so that moving away from the daily report hides them
				// again.
				txtReportedUsername.setVisibility(View.GONE);
				lblReportedUsername.setVisibility(View.GONE);

				if(selectedReportType != null &&
						selectedReportType.equals(getString(R.string.mail_report_type_4))) {
					txtReportedUsername.setVisibility(View.VISIBLE);
					lblReportedUsername.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// Spinner positions 0 to 6 follow this order, which must stay in step with the switch
		// below and with the string matching in sendMail.
		Vector<String> strings = new Vector<String>();

		strings.add(getString(R.string.mail_report_type_1));
		strings.add(getString(R.string.mail_report_type_2));
		strings.add(getString(R.string.mail_report_type_3));
		strings.add(getString(R.string.mail_report_type_4));
		strings.add(getString(R.string.mail_report_type_5));
		strings.add(getString(R.string.mail_report_type_6));
		strings.add(getString(R.string.mail_report_type_7));

		int spinnerPosition = 0;

		// Turns the saved type into a spinner position. With a null type the position stays 0, and
		// the selection step further down is skipped.
		if(prefReportType != null) {
			switch(prefReportType) {
				case DETAILS_LIST_HTML:
					spinnerPosition = 0;
					break;
				case DETAILS_LIST_XLS:
					spinnerPosition = 1;
					break;
				case DETAILS_LIST_CSV:
					spinnerPosition = 2;
					break;
				case DAILY_DETAILS_HTML:
					spinnerPosition = 3;
					break;
				case GROUPED_BY_ACTIVITIES_XLS:
					spinnerPosition = 4;
					break;
				case XML_EXPORT_1:
					spinnerPosition = 5;
					break;
				case COMPACT_LIST_1_XLS:
					spinnerPosition = 6;
					break;
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, strings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// With a remembered recipient, focus goes to the spinner rather than to an input field.
		if (recipient != null && recipient.length() > 0) {
			spinner.setFocusableInTouchMode(true);
			spinner.requestFocus();
		}

		// Runs after setAdapter because before that there are no items to select. Selecting an
		// item also triggers the listener above, which sets the visibility of the user-name field.
		if(prefReportType != null) {
			try {
				LogS.d("SendMailActivity", "spinnerPosition: " + spinnerPosition);
				spinner.setSelection(spinnerPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Adds the cancel and send actions. Returning true makes the menu visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_mail, menu);
		return true;
	}

	/**
	 * Cancel closes the screen, send runs the whole report and mail flow, and any other item goes
	 * to the default handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
	    switch(item.getItemId()) {
		    case R.id.action_cancel:
		    	finish();
		    	break;
		    case R.id.action_send:
		    	sendMail();
		    	break;
		    default:
		    	result = super.onOptionsItemSelected(item);
		    	break;
	    }
	    return result;
	}

	/**
	 * Runs the whole send pipeline in this order: save the checkbox, read the inputs, build the
	 * date range, choose the type, load and pad the entries, build the string body, save
	 * preferences, build the intent, write the file, choose the attachment URI and start the mail
	 * app. A failed write ends the method without sending.
	 */
	private void sendMail() 
	{
		CheckBox useSDCardCheckBox = (CheckBox)findViewById(R.id.chkUseSDCard);
		Boolean useExternalStorage = useSDCardCheckBox.isChecked();
		// Saved before any report work, so the checkbox choice is kept even if building or writing
		// the report fails later.
		Singleton.getInstance().setPref( USE_EXTERNAL_STORAGE, useExternalStorage.toString() );
		Singleton.getInstance().savePrefs( getApplicationContext() );

		TextView mailRecipient = (TextView)findViewById(R.id.txtMailRecipient);
		String recipient = mailRecipient.getText().toString();
		TextView reportedUsernameTV = (TextView)findViewById(R.id.txtReportedUsername);;
		String reportedUsername =reportedUsernameTV.getText().toString();

		if( recipient != null && recipient.length() < 3 )
		{
		}

		Date from = new Date();
		Date to = new Date();
		DatePicker dp1, dp2;
		dp1 = (DatePicker)findViewById(R.id.dpFrom);
		dp2 = (DatePicker)findViewById(R.id.dpTo);
		int day, month, year;
		day = dp1.getDayOfMonth();
		month = dp1.getMonth(); // this is automatically what we need (0-based).
		year = dp1.getYear();
		// Taking the current date and time first and then setting every field except milliseconds
		// is why MILLISECOND needs its own call.
		Calendar cal = Calendar.getInstance();
		// set() leaves the millisecond field as getInstance() filled it, so it is set on its own
		// for both bounds.
		cal.set(year, month, day, 0, 0, 0); // beginning of the first day
		cal.set(Calendar.MILLISECOND, 0);
		// from is 00:00:00.000 local time on the start day, so entries starting at midnight on
		// that day fall inside the range.
		from = cal.getTime();
		day = dp2.getDayOfMonth();
		month = dp2.getMonth(); // this is automatically what we need (0-based).
		year = dp2.getYear();
		// The same Calendar is reused. Every field set here overwrites the start date's value.
		cal.set( year, month, day, 23, 59, 59 ); // end of the last day
		cal.set(Calendar.MILLISECOND, 999);
		// to is 23:59:59.999 on the end day. With the same day in both pickers the range covers
		// exactly that calendar day.
		to = cal.getTime();

		Spinner reportType = (Spinner)findViewById(R.id.spinnerReportType); 
		String itemSelected = (String) reportType.getSelectedItem(); 
		// These flags choose the file name, the mail text and how the file is written. XLS types
		// are written by POI directly, while the other types go through the string body.
		boolean reportIsXML = false;
		boolean reportIsXLS = false;
		boolean reportIsCSV = false;

		// Used when the selected text matches none of the resource strings below, for example when
		// nothing is selected.
		ReportType typeOfReport = ReportType.DETAILS_LIST_HTML;
		
		// Each test is independent. As long as the seven resource strings differ, only one
		// matches, and its flag is the only one set.
		if( itemSelected != null )
		{ 
			if( itemSelected.equals( getString( R.string.mail_report_type_1 ) ) )
			{ // details list
				typeOfReport = ReportType.DETAILS_LIST_HTML;
			}
			if( itemSelected.equals( getString( R.string.mail_report_type_2 ) ) )
			{
				typeOfReport = ReportType.DETAILS_LIST_XLS;
				reportIsXLS = true;
			}
			if( itemSelected.equals( getString( R.string.mail_report_type_3) ) )
			{
				typeOfReport = ReportType.DETAILS_LIST_CSV;
				reportIsCSV = true;
			}
			if( itemSelected.equals( getString( R.string.mail_report_type_4) ) )
			{
				typeOfReport = ReportType.DAILY_DETAILS_HTML;
			}
			if( itemSelected.equals( getString( R.string.mail_report_type_5) ) )
			{
				typeOfReport = ReportType.GROUPED_BY_ACTIVITIES_XLS;
				reportIsXLS = true;
			}
			if( itemSelected.equals( getString( R.string.mail_report_type_6) ) )
			{
				typeOfReport = ReportType.XML_EXPORT_1;
				reportIsXML = true;

			}
			if( itemSelected.equals( getString( R.string.mail_report_type_7) ) )
			{
				typeOfReport = ReportType.COMPACT_LIST_1_XLS;
				reportIsXLS = true;
			}
		}

		// Both lists cover the same from-to range through the FROM_TO filter: one with time-based
		// entries that have start and end times, one with unit entries keyed by an integer date.
		List<HistoryEntry> currentKalender = Helpers.getHistory( getApplicationContext(), HistoryFilter.FROM_TO, from, to );
		List<HistoryEntryUnit> currentKalenderUnit = Helpers.getHistoryUnit(getApplicationContext(),  HistoryFilter.FROM_TO, from, to );

		// Add placeholder entries for days that have no history entry but a day comment or unit entries
		List<HistoryEntry> historyEntriesFilledWithMissingDays = new ArrayList<HistoryEntry>(currentKalender);
		long daysBetween = Helpers.daysBetween( from, to );
		int i;

		int numberOfPlaceholdersAdded = 0;
		// Walks the range one day at a time, starting at from, which is midnight on the first day.
		GregorianCalendar cal1 = new GregorianCalendar();
		cal1.setTime(from);
		// For each day it checks two things: whether a time entry starts on that date, and whether
		// a unit entry has the same integer date key.
		for( i=0; i<daysBetween; i++ )
		{
			boolean foundIt = false;
			boolean foundItUnit = false;
			for( HistoryEntry e : currentKalender )
			{
				if( Helpers.isSameDate( e.getStartTime(), cal1.getTime() ) )
				{
					foundIt = true;
					break;
				}
			}
			for( HistoryEntryUnit eU : currentKalenderUnit )
			{
				// Compares integer date keys instead of Date objects, since unit entries carry
				// only such a key and no time of day.
				if( Helpers.getDateInt( cal1.getTime() ).intValue() == eU.getDateInt().intValue() )
				{
					foundItUnit = true;
					break;
				}
			}
			// A placeholder is added only for days with no time entry and either a day comment or
			// a unit entry. It has id -1 and only a start time; generators that skip id -1 ignore
			// it, while the daily HTML report uses it to emit that day's header, comment and unit
			// rows.
			if( !foundIt && (Helpers.getDayComment(getApplicationContext(), cal1.getTime()) != null || foundItUnit) )
			{
				HistoryEntry e = new HistoryEntry();
				e.setId( -1L );
				e.setStartTime( cal1.getTime() );
				numberOfPlaceholdersAdded++;
				historyEntriesFilledWithMissingDays.add( e );
			}
			cal1.add( Calendar.DATE, 1 );
		}
		// Placeholders are appended at the end, so the list is sorted by start time only when one
		// was added. Otherwise the order from Helpers.getHistory is kept.
		if( numberOfPlaceholdersAdded > 0 )
		{
			// Collections.sort is stable, so entries with the same start time keep their relative
			// order.
			Collections.sort(historyEntriesFilledWithMissingDays, new Comparator<HistoryEntry>() {
				@Override
				public int compare(HistoryEntry obj1, HistoryEntry obj2)
				{
					return obj1.getStartTime().compareTo( obj2.getStartTime() );
				}
			});
		}

		// The HTML head with inline CSS is built for every type. The classes t2, details,
		// day_comment, even, odd and vp5 are used by the two HTML generators, and tr.even gives
		// the alternating row shading.
		String body = "";
		body += "<!DOCTYPE html><html>";
		body += "<head>";
		body += "<META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html; charset=utf-8\">";

		body += "<style>";
		body += "body { padding: 0; margin: 0; background: #fff; font: normal 11px Verdana, Arial, Helvetica, sans-serif; color: #000;}";
		body += "table {   width: 90%;    padding: 0;    margin: 0;    border-collapse: collapse;}";
		body += "caption {    width: 90%;    padding: 10px 0 15px 0;    text-align: center;    color: #808080;}";
		body += "th { padding: 10px 15px 10px 15px; background: rgba(185,201,254, 255); font: normal 11px Verdana, Arial, Helvetica, sans-serif; text-align: center;    color: black;    border: 1px solid rgba(195,211,255,225);}";
		body += "thead th, tfoot th { background: rgba(185,201,254, 255); font: bold 14px Verdana, Arial, Helvetica, sans-serif;}";
		body += "td { padding: 10px 15px 10px 15px; border: 1px solid rgba(195,211,255,225);}";
		body += "td.first-col { background: #c6deb6 ;}";
		body += "tr.even { background: rgba(232,237,255, 0.7); }";
		body += "table { box-shadow: 0px 2px 5px #000; margin: 15px;}";
		body += "tr:hover { background: rgba(208,218,253, 255); }";
		body += "thead tr:hover { background: none;\t}";
		body += "#sub_caption { margin: 5px; font-size:80%;}";
		body += "#sub_caption_name { margin: 5px; font-size:100%; color: black;}";

		body += "table.t2 { width: 500px; margin: 10px; border-collapse: collapse;}";
		body += "caption.t2 { width: auto; text-align: center; color: #808080;}";
		body += "td.t2 { padding: 10px 15px 10px 15px; border: 0px solid rgba(195,211,255,225);}";
		body += "table.details { box-shadow: 0px 0px 0px #000; margin: 0px; text-align: right;}";
		body += "table.noshadow { box-shadow: 0px 0px 0px #000; margin: 0px; text-align: right;}";
		body += "td.details {padding: 1px; border: 0px;}";
		body += ".day_comment {background: #FFFFCC;}";
		body += ".noborder {border: 0px;}";
		body += ".t2_monthname { padding: 10px; font-size:140%; font: bold 14px Verdana, Arial, Helvetica, sans-serif;}";
		body += ".t2_blue {background: #B2D1FF;}";
		body += ".t2_gray {background: #E0E0EB;}";
		body += ".t2_whitebackground {background: #FFFFFF;}";
		body += ".t2_graytext {color: #808080;}";
		body += ".noverticalpadding {padding: 0px 15px 0px 15px;}";
		body += ".vp5 {padding: 2px 5px 2px 5px;}";

		body += "</style>";
		body += "</head>";

		body += "<body>";
		body += "<div id='container'>";

		// Chooses the body by type. The two HTML reports add their table to the head and close the
		// document, XML and CSV replace the body completely, and the detailed XLS list clears it
		// because the workbook is written separately.
		if( typeOfReport == ReportType.DAILY_DETAILS_HTML )
		{
			body += getHTMLForReportType2( from, to, historyEntriesFilledWithMissingDays, currentKalenderUnit, reportedUsername );
			body += "</div>"; // container
			body += "</body></html>";
		} else
			if( typeOfReport == ReportType.XML_EXPORT_1 )
			{
				// The XML export discards the HTML head. If serialization throws, the body stays
				// empty and an empty report file is still written and attached.
				body = "";
				try
				{
					body = getXMLForExportType1( from, to, historyEntriesFilledWithMissingDays, currentKalenderUnit );
				} catch( IllegalArgumentException e )
				{
					e.printStackTrace();
				} catch( IllegalStateException e )
				{
					e.printStackTrace();
				} catch( IOException e )
				{
					e.printStackTrace();
				}
			} else
				if( typeOfReport == ReportType.DETAILS_LIST_XLS )
				{
					// No string body for this type; createXLSFromData writes the workbook straight
					// to the cache further down.
					body = "";

				} else
					if( typeOfReport == ReportType.DETAILS_LIST_CSV )
					{
						// The separator is passed into CSVWriter, so every field in the output is
						// split by ';' rather than ','.
						char sepChar = ';'; // CSV field separator
						body = getCSVForReportType1( from, to, historyEntriesFilledWithMissingDays, currentKalenderUnit, sepChar );
					} else
					{
						// Default branch that appends the plain list table, used for
						// DETAILS_LIST_HTML and for any type not named above.
						body += getHTMLForReportType1( from, to, historyEntriesFilledWithMissingDays, currentKalenderUnit );
						body += "</div>"; // container
						body += "</body></html>";
					}

		// Saved after the type is known, so the next onCreate restores the recipient, the user
		// name and the spinner position of this send.
		Singleton.getInstance().setPref( PREF_MAIL_REPORT_RECIPIENT, recipient);
		Singleton.getInstance().setPref( PREF_MAIL_REPORTED_USERNAME, reportedUsername);
		Singleton.getInstance().setPref( PREF_MAIL_REPORT_TYPE, typeOfReport.getInternalIdAsString() );
		Singleton.getInstance().savePrefs( getApplicationContext() );

		// The message/rfc822 type asks for apps that send mail, and the chooser offers only those.
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		String[] toArr					= new String[1];
		toArr[0] = recipient;
		// EXTRA_EMAIL takes an array of addresses; here it holds only the recipient field's text,
		// even when that text is empty.
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, toArr );
		// Set email subject
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationContext().getString( R.string.mail_report_mail_subject ) );

		// Defaults are the HTML file name and mail text. The flag tests below replace both, and at
		// most one flag is true.
		String msgBody = getApplicationContext().getString( R.string.mail_report_mail_body );
		String cacheFilename = getApplicationContext().getString( R.string.mail_report_filename );
		if( reportIsXML )
		{
			cacheFilename = getApplicationContext().getString( R.string.mail_report_filename_xml );
			msgBody = getApplicationContext().getString( R.string.mail_report_mail_body_xml );
		}
		if( reportIsXLS )
		{
			cacheFilename = getApplicationContext().getString( R.string.mail_report_filename_xls );
			msgBody = getApplicationContext().getString(R.string.mail_report_mail_body_xls);
		}
		if( reportIsCSV )
		{
			cacheFilename = getApplicationContext().getString( R.string.mail_report_filename_csv );
			msgBody = getApplicationContext().getString( R.string.mail_report_mail_body_csv );
		}

		// Set the message text
		intent.putExtra( android.content.Intent.EXTRA_TEXT, msgBody ); 
		// success decides whether a mail is started at all; after an IOException in either branch
		// nothing is sent and only a stack trace is printed.
		boolean success = false;
		File xlsFile = null;
		if( reportIsXLS )
		{
			try
			{
				// Only three types set reportIsXLS, and each matches exactly one of these tests,
				// so xlsFile is set whenever success becomes true.
				if( ReportType.GROUPED_BY_ACTIVITIES_XLS.equals( typeOfReport ) )
				{
					xlsFile = createGroupedXLSFromData( cacheFilename, from, to, historyEntriesFilledWithMissingDays, currentKalenderUnit );
				}
				if( ReportType.DETAILS_LIST_XLS.equals( typeOfReport ) )
				{
					xlsFile = createXLSFromData( cacheFilename, from, to, historyEntriesFilledWithMissingDays, currentKalenderUnit );
				}
				if( ReportType.COMPACT_LIST_1_XLS.equals( typeOfReport ) )
				{
					xlsFile = createCompactList1XLSFromData( cacheFilename, from, to, historyEntriesFilledWithMissingDays, currentKalenderUnit );
				}
				success = true;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				// Writes the string body as UTF-8 into the cache directory under cacheFilename. An
				// existing file of that name is overwritten.
				createCachedFile( this.getApplicationContext(), cacheFilename, body );
				success = true;
			} catch (IOException e)
			{
				e.printStackTrace();
			} 
		}
		if( success )
		{
			CheckBox chkUseSDCard = (CheckBox)findViewById(R.id.chkUseSDCard);
			boolean writeToFile = false;
			// The external copy is used only when the box is checked and the storage state is
			// MEDIA_MOUNTED. Otherwise the cached file is attached through the content URI.
			if( chkUseSDCard.isChecked() )
			{
				Boolean mExternalStorageAvailable = false;
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state))
				{
					// We can read and write the media
					mExternalStorageAvailable = true;
				}
				if( mExternalStorageAvailable )
				{
					writeToFile = true;
				}
			}
			String theFile = null;
			if( writeToFile )
			{
				if( reportIsXLS )
				{
					try
					{
						// getExternalFilesDir(null) is the app's own directory on external
						// storage. The workbook is copied there byte for byte from the cache.
						File myFile = new File( getExternalFilesDir( null ), cacheFilename );
						copy(xlsFile, myFile );
						theFile = myFile.getAbsolutePath();
					} catch (IOException e)
					{
						e.printStackTrace();

						AlertDialog.Builder builder = new AlertDialog.Builder( SendMailActivity.this);
						builder.setMessage( e.getMessage() )
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				else
				{
					try
					{
						// Writes the body again, this time with OutputStreamWriter's default
						// charset and without the trailing line separator that createCachedFile's
						// println adds.
						File myFile = new File( getExternalFilesDir( null ), cacheFilename );
						myFile.createNewFile();
						FileOutputStream fOut = new FileOutputStream(myFile);
						OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
						myOutWriter.append(body);
						myOutWriter.close();
						fOut.close();
						theFile = myFile.getAbsolutePath();
					} catch (IOException e)
					{
						e.printStackTrace();

						AlertDialog.Builder builder = new AlertDialog.Builder( SendMailActivity.this);
						builder.setMessage( e.getMessage() )
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
			// A copy that failed leaves theFile null, and the cached file is attached instead.
			if( theFile != null )
			{
				// A successful external copy is attached by absolute path as a file URI. Otherwise
				// the content URI ends with cacheFilename, so its provider must find the file
				// written above in the cache.
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse( "file://" + theFile ) );
			} else {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.galtaza.ptt.mailattachment.provider/" + cacheFilename ) );
			}

			try
			{   
				// Starting the intent can fail. With no mail app installed a localized message is
				// shown, and any other exception shows its own message; in both cases the activity
				// stays open.
				startActivity(intent);
			} catch (ActivityNotFoundException ex)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( SendMailActivity.this);
				builder.setMessage( getString( R.string.error_no_mail_activity_found ) )
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( SendMailActivity.this);
				builder.setMessage( e.getMessage() )
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Builds a CSV text with a header row of 15 fields, then one row per unit entry, then one row
	 * per time entry, skipping id -1 placeholders. Both row kinds fill the same 15 columns,
	 * leaving unused ones empty, and the text is returned rather than written.
	 */
	private String getCSVForReportType1(Date fromDate, Date toDate, List<HistoryEntry> entries, List<HistoryEntryUnit> entriesUnit, char sepChar) {
		StringWriter stringWriter = new StringWriter();
		// The StringWriter collects the output, and CSVWriter uses the given separator with
		// opencsv's default quote character and line ending.
		CSVWriter writer = new CSVWriter(stringWriter, sepChar);
		int count = 0;
		List<String> headerList = new ArrayList<String>();
		headerList.add(this.getString(R.string.mail_report_fields_start_datetime));
		headerList.add(this.getString(R.string.mail_report_fields_end_datetime));
		headerList.add(this.getString(R.string.mail_report_fields_duration));
		headerList.add(this.getString(R.string.mail_report_fields_unit_count));
		headerList.add(this.getString(R.string.mail_report_fields_unit_value_in_seconds));
		headerList.add(this.getString(R.string.mail_report_fields_activity));
		headerList.add(this.getString(R.string.mail_report_fields_level1));
		headerList.add(this.getString(R.string.mail_report_fields_level2));
		headerList.add(this.getString(R.string.mail_report_fields_level3));
		headerList.add(this.getString(R.string.mail_report_fields_comment));
		headerList.add(this.getString(R.string.mail_report_fields_annotation));
		headerList.add(this.getString(R.string.mail_report_fields_is_billable));
		headerList.add(this.getString(R.string.mail_report_fields_is_paid));
		headerList.add(this.getString(R.string.mail_report_fields_ignore_unpaid));
		headerList.add(this.getString(R.string.mail_report_fields_is_break));
		writer.writeNext(headerList.toArray(new String[headerList.size()]));

		// Unit entries come first. They have a date but no start or end time, so only the date
		// goes in the first column and the end column stays empty.
		for (HistoryEntryUnit entry : entriesUnit) {
			if (entry.getId().longValue() != -1L) {
				List<String> entryColumns = new ArrayList<String>();
				count++;

				// startDateTime
				String startDateString = Helpers.fullDateDigitsFormatter.format(Helpers.getDateFromDateInt(entry.getDateInt()));
				// The integer date key is turned back into a Date and printed with the digits-only
				// date format.
				entryColumns.add(startDateString);

				entryColumns.add("");


				String durationString = "";
				// Only unit mode 2 maps to a time. The duration is count × seconds per unit × 1000
				// ms, so 1.5 units at 900 s give 1,350,000 ms before formatting.
				if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
					Double durationMillis = entry.getCount() * entry.getUnitValueInSeconds().intValue() * 1000d;
					durationString += Helpers.getDurationStringAsHours(Long.valueOf(durationMillis.longValue()), false);
				}
				entryColumns.add(durationString);

				String unitCountString = "";
				if ((entry.getUnitMode() != null) && (entry.getCount() != null)) {
					// The count is a Double cut down by longValue, so 2.5 units show as "2" in
					// this column.
					unitCountString = String.valueOf(entry.getCount().longValue());
				}
				entryColumns.add(unitCountString);

				// The seconds-per-unit column is filled only for mode 2 and left empty otherwise,
				// which keeps every row at 15 fields.
				if ((entry.getUnitMode() != null) && (entry.getUnitMode().intValue() == 2)) {
					String unitValueInSecondsString = entry.getUnitValueInSeconds()
							.toString();
					entryColumns.add(unitValueInSecondsString);
				} else {
					String unitValueInSecondsString = "";
					entryColumns.add(unitValueInSecondsString);
				}

				String displayString = entry.getDisplayString();
				entryColumns.add(displayString);

				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
				}
				entryColumns.add(level1);

				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
				}
				entryColumns.add(level2);

				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
				}
				entryColumns.add(level3);

				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
				}
				entryColumns.add(comment);

				String annotation1 = "";
				String annotation1String = entry.getActivityAnnotation1();
				if (annotation1String != null) {
					annotation1 = annotation1String;
				}
				entryColumns.add(annotation1);

				// The four flags are written as the localized yes and no resource strings instead
				// of true and false.
				String billable;
				if (entry.isChargeable())
					billable = this.getApplicationContext().getString(R.string.yes);
				else
					billable = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(billable);

				String isPaid;
				if (entry.isCharged())
					isPaid = this.getApplicationContext().getString(R.string.yes);
				else
					isPaid = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(isPaid);

				String ignoreUnpaid;
				if (entry.isIgnoreChargedState())
					ignoreUnpaid = this.getApplicationContext().getString(R.string.yes);
				else
					ignoreUnpaid = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(ignoreUnpaid);

				String isBreak;
				if (entry.getIsBreak())
					isBreak = this.getApplicationContext().getString(R.string.yes);
				else
					isBreak = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(isBreak);

				writer.writeNext(entryColumns.toArray(new String[entryColumns.size()]));
			}
		}

		// Time entries come second. An entry whose end time is null or 0 counts as still running:
		// its end column shows "..." and its duration stays empty.
		for (HistoryEntry entry : entries) {
			if (entry.getId().longValue() != -1L) {
				List<String> entryColumns = new ArrayList<String>();
				count++;

				// The date and the hour are formatted separately and joined with a space into one
				// field.
				String startDateString = Helpers.fullDateDigitsFormatter.format(entry.getStartTime());
				String startTimeString = Helpers.hourFormatter.format(entry.getStartTime());

				String endDateString = "...";
				String endTimeString = "...";
				// getTime() > 0 treats an end time at the epoch the same as a missing one.
				if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) {
					endDateString = Helpers.fullDateDigitsFormatter.format(entry.getEndTime());
					endTimeString = Helpers.hourFormatter.format(entry.getEndTime());
				}

				String startDateTimeString = startDateString + " " + startTimeString;
				entryColumns.add(startDateTimeString);

				String endDateTimeString = "...";
				if (!(entry.getEndTime() == null || entry.getEndTime().getTime() == 0)) {
					endDateTimeString = endDateString + " " + endTimeString;
				}
				entryColumns.add(endDateTimeString);

				String durationString = "";
				if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) {
					durationString += Helpers.getDurationStringAsHours(
							Long.valueOf(entry.getEndTime().getTime() - entry.getStartTime().getTime()),
							false);
				}
				entryColumns.add(durationString);

				// The unit count and seconds-per-unit columns stay empty for time entries, so the
				// following columns line up with the header.
				String unitCountString = "";
				entryColumns.add(unitCountString);

				String unitValueInSecondsString = "";
				entryColumns.add(unitValueInSecondsString);

				String displayString = entry.getDisplayString();
				entryColumns.add(displayString);


				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
				}
				entryColumns.add(level1);

				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
				}
				entryColumns.add(level2);

				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
				}
				entryColumns.add(level3);

				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
				}
				entryColumns.add(comment);

				String annotation1 = "";
				String annotation1String = entry.getActivityAnnotation1();
				if (annotation1String != null) {
					annotation1 = annotation1String;
				}
				entryColumns.add(annotation1);

				String billable;
				if (entry.isChargeable())
					billable = this.getApplicationContext().getString(R.string.yes);
				else
					billable = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(billable);

				String isPaid;
				if (entry.isCharged())
					isPaid = this.getApplicationContext().getString(R.string.yes);
				else
					isPaid = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(isPaid);

				String ignoreUnpaid;
				if (entry.isIgnoreChargedState())
					ignoreUnpaid = this.getApplicationContext().getString(R.string.yes);
				else
					ignoreUnpaid = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(ignoreUnpaid);

				String isBreak;
				if (entry.getIsBreak())
					isBreak = this.getApplicationContext().getString(R.string.yes);
				else
					isBreak = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(isBreak);

				writer.writeNext(entryColumns.toArray(new String[entryColumns.size()]));
			}
		}
		// Closing flushes anything CSVWriter still holds into the StringWriter; the returned text
		// is read only afterwards.
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stringWriter.toString();
	}


	/**
	 * Writes a compact workbook with two header rows, a merged "time" heading over the from and to
	 * columns, and a units column only when unit entries exist. Unit rows come first and then time
	 * rows, with placeholders skipped, and the file is saved in the cache directory and returned.
	 */
	private File createCompactList1XLSFromData(String fileName, Date fromDate,
											   Date toDate, List<HistoryEntry> entries,
											   List<HistoryEntryUnit> entriesUnit)
			throws IOException {
		// HSSFWorkbook produces the binary .xls format. Each style below is created once and
		// shared by all cells that use it.
		Workbook wb = new HSSFWorkbook();
		CreationHelper createHelper = wb.getCreationHelper();

		CellStyle cellStyleDate = wb.createCellStyle();
		cellStyleDate.setDataFormat(createHelper.createDataFormat().getFormat(
				"m/d/yy"));

		CellStyle cellStyleTimeOnly = wb.createCellStyle();
		cellStyleTimeOnly.setDataFormat(createHelper.createDataFormat()
				.getFormat("h:mm"));
		cellStyleTimeOnly.setAlignment(CellStyle.ALIGN_CENTER);

		Sheet sheet1 = wb.createSheet(this.getApplicationContext().getString(
				R.string.mail_report_xls_sheetname));

		Row row = sheet1.createRow(0);
		Row row2 = sheet1.createRow(1);
		// createFreezePane(0, 2, 0, 2) splits the sheet after two rows, so both header rows stay
		// visible while scrolling.
		sheet1.createFreezePane(0, 2, 0, 2);

		CellStyle cs = wb.createCellStyle();
		cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		cs.setFillPattern(CellStyle.SOLID_FOREGROUND);

		CellStyle csCenter = wb.createCellStyle();
		csCenter.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		csCenter.setFillPattern(CellStyle.SOLID_FOREGROUND);
		csCenter.setAlignment(CellStyle.ALIGN_CENTER);

		CellStyle csNormalCentered = wb.createCellStyle();
		csNormalCentered.setAlignment(CellStyle.ALIGN_CENTER);

		CellStyle csNormalCenteredWordWrap = wb.createCellStyle();
		csNormalCenteredWordWrap.setAlignment(CellStyle.ALIGN_CENTER);
		csNormalCenteredWordWrap.setWrapText(true);

		CellStyle csNormalRightAlign = wb.createCellStyle();
		csNormalRightAlign.setAlignment(CellStyle.ALIGN_RIGHT);

		Cell cell = null;
		// The units column is added only when the unit list is not empty, and every later column
		// index depends on this flag.
		boolean reportContainsUnitEntries = false;
		if (entriesUnit.size() > 0) {
			reportContainsUnitEntries = true;
		}
		// Consecutive indices are handed out one by one. Without units the layout is date 0, from
		// 1, to 2, hours 3, then level1 to comment at 4 to 7; with units, units is 4 and the rest
		// move to 5 to 8.
		int nextColumn = 0;
		int indexOfDate = nextColumn++;
		int indexOfFrom = nextColumn++;
		int indexOfTo = nextColumn++;
		int indexOfHours = nextColumn++;
		int indexOfUnits = -1;
		if (reportContainsUnitEntries) {
			indexOfUnits = nextColumn++;
		}
		int indexOfLevel1 = nextColumn++;
		int indexOfLevel2 = nextColumn++;
		int indexOfLevel3 = nextColumn++;
		int indexOfComment = nextColumn++;


		cell = row.createCell(indexOfDate);
		cell.setCellValue(this.getString(R.string.mail_report_fields_start_date_only));
		cell.setCellStyle(csCenter);
		cell = row2.createCell(indexOfDate);
		cell.setCellStyle(csCenter);

		cell = row.createCell(indexOfFrom);
		cell.setCellValue(this.getString(R.string.mail_report_fields_time));
		cell.setCellStyle(csCenter);
		cell = row2.createCell(indexOfFrom);
		cell.setCellValue(this.getString(R.string.mail_report_fields_from));
		cell.setCellStyle(csCenter);
		// Merges columns 1 and 2 of row 0. These are always indexOfFrom and indexOfTo in both
		// layouts, so the time heading spans exactly the from and to columns.
		sheet1.addMergedRegion(new CellRangeAddress(0, 0, 1, 2));
		cell = row2.createCell(indexOfTo);
		cell.setCellValue(this.getString(R.string.mail_report_fields_to));
		cell.setCellStyle(csCenter);

		cell = row.createCell(indexOfHours);
		cell.setCellValue(this.getString(R.string.mail_report_fields_duration));
		cell.setCellStyle(csCenter);
		cell = row2.createCell(indexOfHours);
		cell.setCellStyle(csCenter);

		if (reportContainsUnitEntries) {
			cell = row.createCell(indexOfUnits);
			cell.setCellValue(this.getString(R.string.mail_report_fields_unit_count));
			cell.setCellStyle(csCenter);
			cell = row2.createCell(indexOfUnits);
			cell.setCellStyle(csCenter);
		}

		cell = row.createCell(indexOfLevel1);
		cell.setCellValue(this.getString(R.string.mail_report_fields_level1));
		cell.setCellStyle(cs);
		cell = row2.createCell(indexOfLevel1);
		cell.setCellStyle(cs);

		cell = row.createCell(indexOfLevel2);
		cell.setCellValue(this.getString(R.string.mail_report_fields_level2));
		cell.setCellStyle(cs);
		cell = row2.createCell(indexOfLevel2);
		cell.setCellStyle(cs);

		cell = row.createCell(indexOfLevel3);
		cell.setCellValue(this.getString(R.string.mail_report_fields_level3));
		cell.setCellStyle(cs);
		cell = row2.createCell(indexOfLevel3);
		cell.setCellStyle(cs);

		cell = row.createCell(indexOfComment);
		cell.setCellValue(this.getString(R.string.mail_report_fields_comment));
		cell.setCellStyle(cs);
		cell = row2.createCell(indexOfComment);
		cell.setCellStyle(cs);
		// set column width
		sheet1.setColumnWidth(indexOfDate, 3200);
		// POI measures widths in 1/256 of a character width, so 2500 is about 9.8 characters.
		sheet1.setColumnWidth(indexOfFrom, 2500);
		sheet1.setColumnWidth(indexOfTo, 2500);
		sheet1.setColumnWidth(indexOfHours, 3000);
		if (reportContainsUnitEntries) {
			sheet1.setColumnWidth(indexOfUnits, 5000);
		}
		sheet1.setColumnWidth(indexOfLevel1, 4000);
		sheet1.setColumnWidth(indexOfLevel2, 4000);
		sheet1.setColumnWidth(indexOfLevel3, 8000);
		sheet1.setColumnWidth(indexOfComment, 10000);

		CellStyle cellStyleDateDayOnly = wb.createCellStyle();
		cellStyleDateDayOnly.setDataFormat(createHelper.createDataFormat()
				.getFormat("m/d/yy"));
		cellStyleDateDayOnly.setAlignment(CellStyle.ALIGN_CENTER);

		CellStyle csWordWrap = wb.createCellStyle();
		csWordWrap.setWrapText(true);

		// Rows are written at offset + count, and count is raised before each row, so the first
		// data row is index 2, right below the two header rows.
		int offset = 1;
		int count = 0;

		for (HistoryEntryUnit entry : entriesUnit) {
			if (entry.getId().longValue() != -1L) {
				count++;
				org.apache.poi.ss.usermodel.Row dataRow = sheet1.createRow(offset + count);

				cell = dataRow.createCell(indexOfDate);
				// The date key becomes an Excel date cell with the date-only centered style.
				cell.setCellValue(Helpers.getDateFromDateInt(entry.getDateInt()));
				cell.setCellStyle(cellStyleDateDayOnly);

				String durationString = "";
				if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
					Double durationMillis = entry.getCount() * entry.getUnitValueInSeconds().intValue() * 1000d;
					durationString += Helpers.getDurationStringAsHours(Long.valueOf(durationMillis.longValue()), false);
				}
				cell = dataRow.createCell(indexOfHours);
				cell.setCellValue(durationString);
				cell.setCellStyle(csNormalCentered);

				// indexOfUnits is -1 when there are no unit entries, but this loop runs only over
				// a non-empty unit list, so the index here is always a real column.
				cell = dataRow.createCell(indexOfUnits);
				if ((entry.getUnitMode() != null) && (entry.getCount() != null)) {
					// The Double count is cut to a whole number, so 2.5 is stored as 2.
					cell.setCellValue(entry.getCount().longValue());
					cell.setCellStyle(csNormalCentered);
				}

				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
				}
				cell = dataRow.createCell(indexOfLevel1);
				cell.setCellValue(level1);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
				}
				cell = dataRow.createCell(indexOfLevel2);
				cell.setCellValue(level2);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
				}
				cell = dataRow.createCell(indexOfLevel3);
				cell.setCellValue(level3);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
				}
				cell = dataRow.createCell(indexOfComment);
				cell.setCellValue(comment);
				cell.setCellStyle(csNormalCenteredWordWrap);
			}
		}

		for (HistoryEntry entry : entries) {
			if (entry.getId().longValue() != -1L) {
				count++;
				org.apache.poi.ss.usermodel.Row dataRow = sheet1.createRow(offset + count);

				cell = dataRow.createCell(indexOfDate);
				// The start time goes into both the date and the from column; the different
				// formats m/d/yy and h:mm make one show the day and the other the clock time.
				if (entry.getStartTime() == null)
					cell.setCellValue("");
				else
					cell.setCellValue(entry.getStartTime());
				cell.setCellStyle(cellStyleDateDayOnly);

				cell = dataRow.createCell(indexOfFrom);
				if (entry.getStartTime() == null
						|| entry.getStartTime().getTime() == 0L) {
					cell.setCellValue("");
				} else {
					cell.setCellValue(entry.getStartTime());
				}
				cell.setCellStyle(cellStyleTimeOnly);

				cell = dataRow.createCell(indexOfTo);
				if (entry.getEndTime() == null
						|| entry.getEndTime().getTime() == 0L) {
					cell.setCellValue("");
				} else {
					cell.setCellValue(entry.getEndTime());
				}
				cell.setCellStyle(cellStyleTimeOnly);

				String durationString = "";
				if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) {
					// Duration text is produced only for entries with an end time, so running
					// entries leave the hours cell empty.
					durationString = "" + Helpers.getDurationStringAsHours(
							Long.valueOf(entry.getEndTime().getTime() - entry.getStartTime().getTime()),
							false);
				}
				cell = dataRow.createCell(indexOfHours);
				cell.setCellValue(durationString);
				cell.setCellStyle(csNormalCentered);

				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
				}
				cell = dataRow.createCell(indexOfLevel1);
				cell.setCellValue(level1);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
				}
				cell = dataRow.createCell(indexOfLevel2);
				cell.setCellValue(level2);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
				}
				cell = dataRow.createCell(indexOfLevel3);
				cell.setCellValue(level3);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
				}
				cell = dataRow.createCell(indexOfComment);
				cell.setCellValue(comment);
				cell.setCellStyle(csNormalCenteredWordWrap);
			}
		}

		// Writes to the cache directory under the given name. createNewFile does nothing if the
		// file already exists, and FileOutputStream then truncates it.
		File cacheFile = new File(getApplicationContext().getCacheDir()
				+ File.separator + fileName);

		cacheFile.createNewFile();

		FileOutputStream os = null;
		try {
			os = new FileOutputStream(cacheFile);
			wb.write(os);

		} catch (Exception ex) {
			// The exception is thrown on to sendMail, which then sends nothing. The finally block
			// closes the stream and ignores any error from closing.
			throw ex;
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception ex) {
			}
		}
		return cacheFile;
	}

	/**
	 * Writes a workbook grouped by level1. Each level1 value gets a header row with its work, rest
	 * and unit sums, then summary rows per level2 value and per activity, then the entry rows. The
	 * rows are folded with outline groups, placeholders are skipped, and the file is saved in the
	 * cache.
	 */
	private File createGroupedXLSFromData(
		String fileName, 
		Date fromDate, 
		Date toDate, 
		List<HistoryEntry> entries, 
		List<HistoryEntryUnit> entriesUnit
	) throws IOException {
		//creating the file
		HSSFWorkbook wb = new HSSFWorkbook();
        CreationHelper createHelper = wb.getCreationHelper();
        HSSFPalette palette = wb.getCustomPalette();
        // Palette slots 12, 50 and 49 are overwritten with the given RGB bytes. The styles below
        // refer to these slot numbers directly, so changing a slot here means changing the
        // matching setFillForegroundColor call as well.
        palette.setColorAtIndex((short)12, (byte)0xAF, (byte)0xC9, (byte)0xFF);
        palette.setColorAtIndex((short)50, (byte)0xC8, (byte)0xD2, (byte)0xFA);
        palette.setColorAtIndex((short)49, (byte)0xD4, (byte)0xE0, (byte)0xFF);
        
        //fonts
        Font fontBold = wb.createFont();
        fontBold.setBoldweight(Font.BOLDWEIGHT_BOLD);        

        //styles
        //styleDate
        CellStyle cellStyleDate = wb.createCellStyle();
        cellStyleDate.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy h:mm"));
        //styleDateDayOnly
        CellStyle cellStyleDateDayOnly = wb.createCellStyle();
        cellStyleDateDayOnly.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy"));        
        //styleHeader
        CellStyle cs = wb.createCellStyle();
        // The field header row uses palette slot 12 as a solid fill.
        cs.setFillForegroundColor((short)12);
        cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //styleFieldHeader Level1 without duration
        CellStyle csLevel1Header = wb.createCellStyle();
        // The level1 header and level2 subtotal styles share the bold wrapped font and differ only
        // in palette slot (50 and 49). Their duration variants also align right.
        csLevel1Header.setFillForegroundColor((short)50);
        csLevel1Header.setWrapText(true);
        csLevel1Header.setFont(fontBold);
        csLevel1Header.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //styleFieldHeader duration level1
        CellStyle csLevel1HeaderDuration = wb.createCellStyle();
        csLevel1HeaderDuration.setFillForegroundColor((short)50);
        csLevel1HeaderDuration.setWrapText(true);
        csLevel1HeaderDuration.setFont(fontBold);
        csLevel1HeaderDuration.setAlignment(CellStyle.ALIGN_RIGHT);
        csLevel1HeaderDuration.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //styleFieldHeader Level2 without duration
        CellStyle csLevel2Header = wb.createCellStyle();
        csLevel2Header.setFillForegroundColor((short)49);
        csLevel2Header.setWrapText(true);
        csLevel2Header.setFont(fontBold);        
        csLevel2Header.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //styleFieldHeader duration level2
        CellStyle csLevel2HeaderDuration = wb.createCellStyle();
        csLevel2HeaderDuration.setFillForegroundColor((short)49);
        csLevel2HeaderDuration.setWrapText(true);
        csLevel2HeaderDuration.setFont(fontBold);
        csLevel2HeaderDuration.setAlignment(CellStyle.ALIGN_RIGHT);
        csLevel2HeaderDuration.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //stylePlain
        CellStyle csWordWrap = wb.createCellStyle();
        csWordWrap.setWrapText(true);
        //styleAlignRight
        CellStyle csAlignRight = wb.createCellStyle();
        csAlignRight.setAlignment(CellStyle.ALIGN_RIGHT);
        //styleSummary
        CellStyle csBoldWordWrap = wb.createCellStyle();
        csBoldWordWrap.setWrapText(true);
        csBoldWordWrap.setFont(fontBold);
        //styleDuration
        CellStyle csDuration = wb.createCellStyle();
        csDuration.setAlignment(CellStyle.ALIGN_RIGHT);
        //styleDurationStillRunning
        CellStyle csDurationStillRunning = wb.createCellStyle();
        csDurationStillRunning.setAlignment(CellStyle.ALIGN_CENTER);
        csDurationStillRunning.setFillPattern(CellStyle.SOLID_FOREGROUND);
        // The yellow slot is not redefined above, so this fill uses the workbook's default palette
        // entry.
        csDurationStillRunning.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        //styleDurationBold
        CellStyle csDurationBold = wb.createCellStyle();
        csDurationBold.setFont(fontBold);
        csDurationBold.setAlignment(CellStyle.ALIGN_RIGHT);
        //styleBold
        CellStyle csBold = wb.createCellStyle();
        csBold.setFont(fontBold);        
                
        // The columns are fixed: 0 to 2 are level1 to level3, 3 start, 4 end, 5 work duration, 6
        // rest duration, 7 units and 8 comment.
        Sheet sheet1 = wb.createSheet(getString(R.string.mail_report_xls_sheet_name));
        Cell c = null;
        
        //field number for level1
        int indexOfLevel1 = 0;
        //field number for level2
        int indexOfLevel2 = 1;
        //field number for level3
        int indexOfLevel3 = 2;
        //field number for start date-time
        int indexOfStart = 3;
        //field number for end date-time
        int indexOfEnd = 4;
        //field number for duration
        int indexOfDurationWork = 5;
        //field number for duration
        int indexOfDurationRest = 6;
        //field number for count
        int indexOfUnit = 7;
        //field number for comment
        int indexOfComment = 8;
                        
        //headerRows
        //headerRow1        
        sheet1.createRow(0);
        //headerRow2
        Row row2 = sheet1.createRow(0);
        // Row index 0 holds the "from" label and the range start, and row 1 the "to" label and the
        // range end, both with date and time format. Row 2 stays empty, and row 3 holds the field
        // headers.
        c = row2.createCell(0);
        c.setCellValue(getString(R.string.mail_report_xls_header_from));
        c.setCellStyle(csAlignRight);        
        c = row2.createCell(1);
        c.setCellValue(fromDate);
        c.setCellStyle(cellStyleDate);
        //headerRow3 
        Row row3 = sheet1.createRow(1);
        c = row3.createCell(0);
        c.setCellValue(getString(R.string.mail_report_xls_header_to));
        c.setCellStyle(csAlignRight);
        c = row3.createCell(1);
        c.setCellValue(toDate);
        c.setCellStyle(cellStyleDate);
        
      //rowHeader
        //fieldHeaderRow
        Row row4 = sheet1.createRow(3);
        // One header cell per column, from indexOfLevel1 to indexOfComment, all with the
        // palette-12 fill.
        c = row4.createCell(indexOfLevel1);
        c.setCellValue(getString(R.string.mail_report_fields_level1));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfLevel2);
        c.setCellValue(getString(R.string.mail_report_fields_level2));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfLevel3);
        c.setCellValue(getString(R.string.mail_report_fields_level3));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfStart);
        c.setCellValue(getString(R.string.mail_report_fields_start_datetime));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfEnd);
        c.setCellValue(getString(R.string.mail_report_fields_end_datetime));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfDurationWork);
        c.setCellValue(getString(R.string.mail_report_fields_work));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfDurationRest);
        c.setCellValue(getString(R.string.mail_report_fields_rest));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfUnit);
        c.setCellValue(getString(R.string.mail_report_fields_unit_count));
        c.setCellStyle(cs);
        c = row4.createCell(indexOfComment);
        c.setCellValue(getString(R.string.mail_report_fields_comment));
        c.setCellStyle(cs);        
        
        //freezePane
        sheet1.createFreezePane(0, 4, 0, 4);
        
        //columnsWidth
        sheet1.setColumnWidth(indexOfLevel1, 4500);
        // Widths use POI's 1/256-character unit, giving 4500 for each level column and 10000 for
        // the comment.
        sheet1.setColumnWidth(indexOfLevel2, 4500);
        sheet1.setColumnWidth(indexOfLevel3, 4500);
        sheet1.setColumnWidth(indexOfStart, 4200);
        sheet1.setColumnWidth(indexOfEnd, 4200);
        sheet1.setColumnWidth(indexOfDurationWork, 2200);
        sheet1.setColumnWidth(indexOfDurationRest, 2200);
        sheet1.setColumnWidth(indexOfUnit, 4200);
        sheet1.setColumnWidth(indexOfComment, 10000);
        
        //rows containing entries
        //from which row number we start
        int startRow = 3;
        // Rows are written at startRow + currentRowOffset. With startRow 3 being the field header,
        // pre-incrementing the offset puts the first data row at index 4.
        int currentRowOffset = 0;
        //hashMaps for order
        HashMap<String, List> level1Map = new HashMap<String, List>();
        HashMap<String, List> level2Map = new HashMap<String, List>();
        HashMap<String, List> level3Map = new HashMap<String, List>();
        //sum maps
        //level
        HashMap<String, Long> level1SumMapWork = new HashMap<String, Long>();
        // Sums are keyed by level1 name: work and rest durations in milliseconds and unit counts
        // as Doubles. They feed only the level1 header rows.
        HashMap<String, Long> level1SumMapWorkActivity = new HashMap<String, Long>();
        HashMap<String, Long> level1SumMapWorkLevel2 = new HashMap<String, Long>();
        HashMap<String, Long> level1SumMapRest = new HashMap<String, Long>();
        HashMap<String, Long> level1SumMapRestActivity = new HashMap<String, Long>();
        HashMap<String, Long> level1SumMapRestLevel2 = new HashMap<String, Long>();
        HashMap<String, Double> level1SumMapUnit = new HashMap<String, Double>();
        HashMap<String, Double> level1SumMapUnitActivity = new HashMap<String, Double>();
        HashMap<String, Double> level1SumMapUnitLevel2 = new HashMap<String, Double>();
        //fill hashMaps for order
        Long duration = 0L;
        // First pass over time entries, skipping placeholders. An entry with a level1 value joins
        // that group's list and adds its duration to the group's work or rest sum; entries without
        // level1 join no group and so never appear in the output rows.
        for(HistoryEntry entry : entries){
        	if(entry.getId() == -1)continue;
        	if(entry.getLevel1() != null){
            	if(!level1Map.containsKey(entry.getLevel1())){
            		List listLevel1 = new ArrayList();
            		level1Map.put(entry.getLevel1(), listLevel1);
            	}
            	List list = level1Map.get(entry.getLevel1());
            	list.add(entry);
            	//calculate duration
            	duration = 0L;
            	// Entries with no end time add 0, so running entries do not raise the level1 sums.
            	if(entry.getEndTime() != null && entry.getEndTime().getTime() > 0){
            		duration = entry.getEndTime().getTime() - entry.getStartTime().getTime();
            	}
            	//sum for level1 rest or work
            	if(entry.getIsBreak() == true){//rest
                	if(level1SumMapRest.containsKey(entry.getLevel1())){
                		level1SumMapRest.put(entry.getLevel1(), level1SumMapRest.get(entry.getLevel1()) + duration);
                	}
                	else{
                		level1SumMapRest.put(entry.getLevel1(), duration);
                	}                		
            	}
            	else{//work
                	if(level1SumMapWork.containsKey(entry.getLevel1())){
                		level1SumMapWork.put(entry.getLevel1(), level1SumMapWork.get(entry.getLevel1()) + duration);
                	}
                	else{
                		level1SumMapWork.put(entry.getLevel1(), duration);
                	}                		
            	}
            }
        	if(entry.getLevel2() != null){
            	if(!level2Map.containsKey(entry.getLevel2())){
            		List listLevel2 = new ArrayList();
            		level2Map.put(entry.getLevel2(), listLevel2);
            	}
            	List list = level2Map.get(entry.getLevel2());
            	list.add(entry);
            }
        	if(entry.getLevel3() != null){
            	if(!level3Map.containsKey(entry.getLevel3())){
            		List listLevel3 = new ArrayList();
            		level3Map.put(entry.getLevel3(), listLevel3);
            	}
            	List list = level3Map.get(entry.getLevel3());
            	list.add(entry);
            }
        }
        // Unit entries go into the same mixed lists as time entries, which is why the lists are
        // raw and later checked with instanceof.
        for(HistoryEntryUnit entry : entriesUnit){
        	if(entry.getId() == -1)continue;
        	if(entry.getLevel1() != null){
            	if(!level1Map.containsKey(entry.getLevel1())){
            		List listLevel1 = new ArrayList();
            		level1Map.put(entry.getLevel1(), listLevel1);
            	}
            	List list = level1Map.get(entry.getLevel1());
            	list.add(entry);
            	//calculate duration and unit count sums
            	duration = 0L;
            	// Mode 2 adds count × seconds × 1000 to work or rest and the count to the unit
            	// sum. For example, 4 units at 900 s add 3,600,000 ms and 4 units.
            	if(entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2){
            		Double d = (entry.getCount() * entry.getUnitValueInSeconds().intValue()) * 1000.0;
            		duration = d.longValue();
                	//sum for level1 rest or work
                	if(entry.getIsBreak() == true){//rest
                    	if(level1SumMapRest.containsKey(entry.getLevel1())){
                    		level1SumMapRest.put(entry.getLevel1(), level1SumMapRest.get(entry.getLevel1()) + duration);
                    	}
                    	else{
                    		level1SumMapRest.put(entry.getLevel1(), duration);
                    	}                		
                	}
                	else{//work
                    	if(level1SumMapWork.containsKey(entry.getLevel1())){
                    		level1SumMapWork.put(entry.getLevel1(), level1SumMapWork.get(entry.getLevel1()) + duration);
                    	}
                    	else{
                    		level1SumMapWork.put(entry.getLevel1(), duration);
                    	}                		
                	}
                	//sum for level1 units
                	if(level1SumMapUnit.containsKey(entry.getLevel1())){
                		level1SumMapUnit.put(entry.getLevel1(), level1SumMapUnit.get(entry.getLevel1()) + entry.getCount());
                	}
                	else{
                		level1SumMapUnit.put(entry.getLevel1(), entry.getCount());
                	}
            	}
            	// Mode 1 entries have no duration and add only their count to the unit sum.
            	if(entry.getUnitMode() != null && entry.getUnitMode().intValue() == 1){
                	if(level1SumMapUnit.containsKey(entry.getLevel1())){
                		level1SumMapUnit.put(entry.getLevel1(), level1SumMapUnit.get(entry.getLevel1()) + entry.getCount());
                	}
                	else{
                		level1SumMapUnit.put(entry.getLevel1(), entry.getCount());
                	}
            	}
            }
        	if(entry.getLevel2() != null){
            	if(!level2Map.containsKey(entry.getLevel2())){
            		List listLevel2 = new ArrayList();
            		level2Map.put(entry.getLevel2(), listLevel2);
            	}
            	List list = level2Map.get(entry.getLevel2());
            	list.add(entry);
            }
        	if(entry.getLevel3() != null){
            	if(!level3Map.containsKey(entry.getLevel3())){
            		List listLevel3 = new ArrayList();
            		level3Map.put(entry.getLevel3(), listLevel3);
            	}
            	List list = level3Map.get(entry.getLevel3());
            	list.add(entry);
            }
        }
        //iterate through hashMaps generating output
        currentRowOffset = 0;
        // A single row variable is reused for every level1 header row.
        Row dataRow;
        // Groups come out in HashMap iteration order, which is not sorted and can differ from the
        // order entries were added.
        for(Map.Entry<String, List> entry : level1Map.entrySet()) {		
			//reset some indices
			String lastLevel2ForThisLevel1 = null;
			String lastLevel3ForThisLevel1 = null;
			//create level1 row
            dataRow = sheet1.createRow(startRow + (++currentRowOffset));
            // All nine cells from column 0 to indexOfComment get the header style first, so the
            // whole row is shaded even where no value is written.
            for(int xR=0; xR<=indexOfComment; xR++){
				Cell cR = dataRow.createCell(xR);
				if(cR != null){
					cR.setCellStyle(csLevel1Header);
				}
			}
			//column for level1
			c = dataRow.createCell(indexOfLevel1);
        	c.setCellValue(entry.getKey());
			c.setCellStyle(csLevel1Header);
				//duration work
				c = dataRow.createCell(indexOfDurationWork);
				Long valueOflevel1SumMapWork = level1SumMapWork.get(entry.getKey());
				// Sums that are missing or zero leave the cell empty but styled, so a level1 value
				// with only rest shows nothing under work.
				if(valueOflevel1SumMapWork != null && valueOflevel1SumMapWork > 0){
					c.setCellValue(Helpers.getDurationStringAsHours(valueOflevel1SumMapWork, false));
				}
				c.setCellStyle(csLevel1HeaderDuration);
				//duration rest
				c = dataRow.createCell(indexOfDurationRest);
				Long valueOflevel1SumMapRest = level1SumMapRest.get(entry.getKey());
				if(valueOflevel1SumMapRest != null && valueOflevel1SumMapRest > 0){
					c.setCellValue(Helpers.getDurationStringAsHours(valueOflevel1SumMapRest, false));
				}
				c.setCellStyle(csLevel1HeaderDuration);				
            //count / unit
            c = dataRow.createCell(indexOfUnit);
            Double valueOflevel1SumMapUnit = level1SumMapUnit.get(entry.getKey());
            // The unit sum appears whenever a unit entry of mode 1 or 2 added to it for this
            // level1 value.
            if(valueOflevel1SumMapUnit != null)c.setCellValue(valueOflevel1SumMapUnit);
            c.setCellStyle(csLevel1Header);
			//iterate lists for level1 clusters of history entries
			List listOfHistoryEntriesForThisLevel1 = level1Map.get(entry.getKey());
			//sort
			Collections.sort(listOfHistoryEntriesForThisLevel1, new HistoryEntryOrHistoryEntryUnitByLevelsComparator());
			//reset some indices
			int firstOfGroupLevel1 = 0;
			// Each marker holds the row number where an outline group starts. Zero means no group
			// is open yet, which the closing code checks before calling groupRow.
			int firstOfGroupLevel2 = 0;
			int firstOfGroupLevel3 = 0;
			int lastOfGroupLevel3 = 0;
			String lastDisplayString = null;
			//iteration for each activity line entry
			for(Object listItem : listOfHistoryEntriesForThisLevel1){				
				HistoryEntry thisHistoryEntry = null;
				HistoryEntryUnit thisHistoryEntryUnit = null;
				boolean isHistoryEntry = false;
				boolean isHistoryEntryUnit = false;
				String thisLevel1 = null;
				String thisLevel2 = null;
				String thisLevel3 = null;
				String thisComment = null;
				String thisDisplayString = null;
				Boolean thisIsBreak = null;
				// Both entry kinds give the same fields, so the rest of the loop works on the
				// this* variables no matter which kind the item is.
				if(listItem instanceof HistoryEntry){
					thisHistoryEntry = (HistoryEntry)listItem;
					isHistoryEntry = true;
					thisLevel1 = thisHistoryEntry.getLevel1();
					thisLevel2 = thisHistoryEntry.getLevel2();
					thisLevel3 = thisHistoryEntry.getLevel3();
					thisComment = thisHistoryEntry.getComment();
					thisIsBreak = thisHistoryEntry.getIsBreak();
					thisDisplayString = thisHistoryEntry.getDisplayString();
				}
				if(listItem instanceof HistoryEntryUnit){
					thisHistoryEntryUnit = (HistoryEntryUnit)listItem;
					isHistoryEntryUnit = true;
					thisLevel1 = thisHistoryEntryUnit.getLevel1();
					thisLevel2 = thisHistoryEntryUnit.getLevel2();
					thisLevel3 = thisHistoryEntryUnit.getLevel3();
					thisComment = thisHistoryEntryUnit.getComment();
					thisIsBreak = thisHistoryEntryUnit.getIsBreak();
					thisDisplayString = thisHistoryEntryUnit.getDisplayString();
				}
				//check existence of level2 and level3
				boolean thisEntryHasLevel2 = false;
				// An empty string counts as having no level, just like null, for both level2 and
				// level3.
				if(thisLevel2 != null && thisLevel2.length() > 0) thisEntryHasLevel2 = true;
				boolean thisEntryHasLevel3 = false;
				if(thisLevel3 != null && thisLevel3.length() > 0) thisEntryHasLevel3 = true;
				//if level1-activity changed create a summary line
				boolean createNewSummaryLine = false;
				// Activity summary rows are decided by comparing each item only with the one
				// before it. This relies on the sort above placing items with equal display
				// strings next to each other.
				if(lastDisplayString == null){//this is the first
					lastDisplayString = thisDisplayString;
					createNewSummaryLine = true;
				}
				else{//it is not the first of its kind
					if(lastDisplayString.equals(thisDisplayString)){//looks like the same, do nothing
					}
					else{//is not same activity with lower level if levels are used (and at least level1 is the same)
						createNewSummaryLine = true;
					}
					//set last...
					lastDisplayString = thisDisplayString;
				}
				//advance to the row for this entry
                currentRowOffset++;
                //entry row within group level1?
                if(firstOfGroupLevel1 == 0)firstOfGroupLevel1 = startRow + (currentRowOffset);//rowNumber
				//level2 entrys subTotal
            	if(thisEntryHasLevel2){//this entry has level2 in lower level
					// A level2 value different from the previous item's closes the open level2
					// outline group at the row above. It then writes a level2 subtotal row at the
					// current row and starts the next group on the row after it.
					if(lastLevel2ForThisLevel1 == null || !lastLevel2ForThisLevel1.equals(thisLevel2)){//looks like the first time for this level2
						//before we create summary line for last level2 we close (group) it
						if(firstOfGroupLevel2 > 0){
							int to;
							to = startRow + (currentRowOffset) - 1;
							// groupRow gives the rows from first to to (both included) one more
							// outline level, so Excel can fold them under the subtotal row.
							sheet1.groupRow(firstOfGroupLevel2, to);
						}
						//next row will be first of level2 group
						firstOfGroupLevel2 = startRow + (currentRowOffset) + 1;//rowNumber
						//level2 summary
		                Row listEntrySummaryRowLevel2 = sheet1.createRow(startRow + (currentRowOffset));
		                // The whole subtotal row is shaded first, before the level and sum cells
		                // are written over it.
		                for(int xR=0; xR<=indexOfComment; xR++){
	    					Cell cR = listEntrySummaryRowLevel2.createCell(xR);
	    					if(cR != null){
	    						cR.setCellStyle(csLevel2Header);
	    					}
	    				}
		                //column for level1
		                c = listEntrySummaryRowLevel2.createCell(indexOfLevel1);
		                c.setCellValue((thisLevel1 != null)?thisLevel1:"");
		                c.setCellStyle(csLevel2Header);
		                //column for level2
		                c = listEntrySummaryRowLevel2.createCell(indexOfLevel2);
		                c.setCellValue((thisLevel2 != null)?thisLevel2:"");
		            	c.setCellStyle(csLevel2Header);
		            	//now generate duration total for this level2 from current list               	
		                //get the displayString for current activity
		                HistoryEntry temp = new HistoryEntry();
		                temp.setLevel1(thisLevel1);
		                temp.setLevel2(thisLevel2);
		                String activityDisplayString = temp.getDisplayString();
		                //iterate through list to find same activities
		                Long sumWorkForThisLevel = 0L;
		                Long sumRestForThisLevel = 0L;
		                Double sumUnitsForThisLevel = 0.0;
						// The subtotal scans the whole level1 list instead of only the items that
						// follow. For example, two work entries of 30 and 45 minutes with the same
						// level2 give 4,500,000 ms.
						for(Object listItemLocal : listOfHistoryEntriesForThisLevel1){
							String level1Local = null;
							String level2Local = null;
							Boolean isBreakLocal = null;
							boolean levelsSame = false;							
							if(listItemLocal instanceof HistoryEntry){
								HistoryEntry thisHistoryEntryLocal = (HistoryEntry)listItemLocal;
								isBreakLocal = thisHistoryEntryLocal.getIsBreak();
								level1Local = thisHistoryEntryLocal.getLevel1();
								level2Local = thisHistoryEntryLocal.getLevel2();
								
								// Items without a level2 never match here, so they add nothing to
								// any level2 subtotal.
								if(level2Local != null){//only if levels exist only summarize level2 and lower	                			
									try{
									if(level1Local.equals(thisLevel1) && level2Local.equals(thisLevel2)){
										levelsSame = true;
									}
									}catch(Exception e){e.printStackTrace();}
								}
								Long sumMillisForThisEntryLocal = 0L;
			                	if(levelsSame){
									if(thisHistoryEntryLocal.getEndTime() != null && thisHistoryEntryLocal.getEndTime().getTime() > 0){
		                				sumMillisForThisEntryLocal = thisHistoryEntryLocal.getEndTime().getTime() - thisHistoryEntryLocal.getStartTime().getTime();
		                			}
			                		if(isBreakLocal){//rest
			                			sumRestForThisLevel = sumRestForThisLevel + sumMillisForThisEntryLocal;
			                		}
			                		else{
			                			sumWorkForThisLevel = sumWorkForThisLevel + sumMillisForThisEntryLocal;
			                		}
			                	}
			                }
							if(listItemLocal instanceof HistoryEntryUnit){
								HistoryEntryUnit thisHistoryEntryUnitLocal = (HistoryEntryUnit)listItemLocal;
								isBreakLocal = thisHistoryEntryUnitLocal.getIsBreak();
								level1Local = thisHistoryEntryUnitLocal.getLevel1();
								level2Local = thisHistoryEntryUnitLocal.getLevel2();
								if(level2Local != null){//only if levels exist only summarize level2 and lower					                				                			
									try{
									if(level1Local.equals(thisLevel1) && level2Local.equals(thisLevel2)){
										levelsSame = true;
									}
			                		}catch(Exception e){e.printStackTrace();}
								}
								Long sumMillisForThisEntryLocal = 0L;
			                	if(levelsSame){
			                		//calculate duration and unit counts
			                		if(thisHistoryEntryUnitLocal.getUnitMode() != null && thisHistoryEntryUnitLocal.getUnitMode().intValue() == 2){
			                    		// Mode 2 unit items add time and units, and mode 1 items
			                    		// below add units only, matching the level1 sums.
			                    		Double d = (thisHistoryEntryUnitLocal.getCount() * thisHistoryEntryUnitLocal.getUnitValueInSeconds().intValue()) * 1000.0;
			                    		sumMillisForThisEntryLocal = d.longValue();
			                			if(isBreakLocal){//rest
				                			sumRestForThisLevel = sumRestForThisLevel + sumMillisForThisEntryLocal;
				                		}
				                		else{
				                			sumWorkForThisLevel = sumWorkForThisLevel + sumMillisForThisEntryLocal;
				                		}
			                    		sumUnitsForThisLevel = sumUnitsForThisLevel + thisHistoryEntryUnitLocal.getCount();
			                    	}
			                		if(thisHistoryEntryUnitLocal.getUnitMode() != null && thisHistoryEntryUnitLocal.getUnitMode().intValue() == 1){//units
			                			sumUnitsForThisLevel = sumUnitsForThisLevel + thisHistoryEntryUnitLocal.getCount();
			                    	}
			                	}
			                }
						}
		                String durationStringWorkForThisLevel = "";
		                String durationStringRestForThisLevel = "";
		                //format sums as duration strings
		                if(sumWorkForThisLevel > 0){
		                	// A zero sum becomes an empty string, so a level2 value with only work
		                	// leaves the rest cell blank.
		                	durationStringWorkForThisLevel = Helpers.getDurationStringAsHours(sumWorkForThisLevel, false);
		                }
		                if(sumRestForThisLevel > 0){
		                	durationStringRestForThisLevel = Helpers.getDurationStringAsHours(sumRestForThisLevel, false);
		                }
		                //print duration part work
		                c = listEntrySummaryRowLevel2.createCell(indexOfDurationWork);
		                c.setCellValue(durationStringWorkForThisLevel);
		                c.setCellStyle(csLevel2HeaderDuration);
		                //print duration part rest
		                c = listEntrySummaryRowLevel2.createCell(indexOfDurationRest);
		                c.setCellValue(durationStringRestForThisLevel);
		                c.setCellStyle(csLevel2HeaderDuration);
		                // The unit cell is written only when the subtotal is positive; otherwise
		                // it keeps the shaded empty cell created above.
		                if(sumUnitsForThisLevel > 0){
			                //count/unit sum
			                c = listEntrySummaryRowLevel2.createCell(indexOfUnit);
			                c.setCellValue(sumUnitsForThisLevel);
			                c.setCellStyle(csLevel2Header);
		                }
		                //end level2-subTotal
		                currentRowOffset++;
					}					
				}
				//remember previous level2 for this level1
				lastLevel2ForThisLevel1 = thisLevel2;                							
				// The first level3 group starts at the first item that has a level3, even when
				// that item did not start a new level3 value.
				if(firstOfGroupLevel3 == 0 && thisEntryHasLevel3){
					firstOfGroupLevel3 = startRow + (currentRowOffset);//rowNumber
				}
				if(thisEntryHasLevel3){
					// A changed level3 value closes the open level3 group at the row above and
					// starts a new one on the next row.
					if(lastLevel3ForThisLevel1 == null || !lastLevel3ForThisLevel1.equals(thisLevel3)){
						if(firstOfGroupLevel3 > 0){
							int to;
							to = startRow + (currentRowOffset) - 1;
							sheet1.groupRow(firstOfGroupLevel3, to);
						}
						//next row will be first of level3 group
						firstOfGroupLevel3 = startRow + (currentRowOffset) + 1;//rowNumber
					}
					// Remembers the row after the latest level3 item. It closes the last level3
					// group after the loop, since no later change will close it.
					lastOfGroupLevel3 = startRow + (currentRowOffset) + 1;//rowNumber
				}
				//remember previous level3 for this level1
				lastLevel3ForThisLevel1 = thisLevel3;
				//create real summary record only if activity changed
				if(createNewSummaryLine){
					if(thisLevel3 != null && thisLevel3.length() > 0){//we have level3

		            }
					//summary record
					//summarize all entries with the same display string
					Row listEntrySummaryRow = sheet1.createRow(startRow + (currentRowOffset));
					//column for level1
					c = listEntrySummaryRow.createCell(indexOfLevel1);
					// The summary row is written at the current row and pushes the entry row down
					// by one, through the offset increment at its end.
					c.setCellValue((thisLevel1 != null)?thisLevel1:"");
					c.setCellStyle(csBoldWordWrap);
					//column for level2
					c = listEntrySummaryRow.createCell(indexOfLevel2);
					c.setCellValue((thisLevel2 != null)?thisLevel2:"");
					c.setCellStyle(csBoldWordWrap);
					//column for level3
					c = listEntrySummaryRow.createCell(indexOfLevel3);
					c.setCellValue((thisLevel3 != null)?thisLevel3:"");
					c.setCellStyle(csBoldWordWrap);
	                //now generate duration total for this activity from current list
	                Long sumWorkForThisLevel = 0L;
	                Long sumRestForThisLevel = 0L;
	                Double sumUnitsForThisLevel = 0.0;
					Long sumMillisForThisEntryLocal = 0L;
					// The sum covers every item in the level1 list with exactly the same display
					// string, wherever it stands, in the same way as the level2 subtotal.
					for(Object listItemLocal : listOfHistoryEntriesForThisLevel1){
						Boolean isBreakLocal = null;
						String thisDisplayStringLocal = null;
						if(listItemLocal instanceof HistoryEntry){
							HistoryEntry thisHistoryEntryLocal = (HistoryEntry)listItemLocal;
							isBreakLocal = thisHistoryEntryLocal.getIsBreak();
							thisDisplayStringLocal = thisHistoryEntryLocal.getDisplayString();
							sumMillisForThisEntryLocal = 0L;
							if(thisDisplayString.equals(thisDisplayStringLocal)){
								if(thisHistoryEntryLocal.getEndTime() != null && thisHistoryEntryLocal.getEndTime().getTime() > 0){
	                				sumMillisForThisEntryLocal = thisHistoryEntryLocal.getEndTime().getTime() - thisHistoryEntryLocal.getStartTime().getTime();
	                			}
		                		if(isBreakLocal){//rest
		                			sumRestForThisLevel = sumRestForThisLevel + sumMillisForThisEntryLocal;
		                		}
		                		else{
		                			sumWorkForThisLevel = sumWorkForThisLevel + sumMillisForThisEntryLocal;
		                		}
							}
			            }
						if(listItemLocal instanceof HistoryEntryUnit){
							HistoryEntryUnit thisHistoryEntryUnitLocal = (HistoryEntryUnit)listItemLocal;
							isBreakLocal = thisHistoryEntryUnitLocal.getIsBreak();
							thisDisplayStringLocal = thisHistoryEntryUnitLocal.getDisplayString();
							sumMillisForThisEntryLocal = 0L;
							if(thisDisplayString.equals(thisDisplayStringLocal)){
								if(thisHistoryEntryUnitLocal.getUnitMode() != null && thisHistoryEntryUnitLocal.getUnitMode().intValue() == 2){
		                    		Double d = (thisHistoryEntryUnitLocal.getCount() * thisHistoryEntryUnitLocal.getUnitValueInSeconds().intValue()) * 1000.0;
		                    		sumMillisForThisEntryLocal = d.longValue();
		                			if(isBreakLocal){//rest
			                			sumRestForThisLevel = sumRestForThisLevel + sumMillisForThisEntryLocal;
			                		}
			                		else{
			                			sumWorkForThisLevel = sumWorkForThisLevel + sumMillisForThisEntryLocal;
			                		}
		                    		sumUnitsForThisLevel = sumUnitsForThisLevel + thisHistoryEntryUnitLocal.getCount();
		                    	}
		                		if(thisHistoryEntryUnitLocal.getUnitMode() != null && thisHistoryEntryUnitLocal.getUnitMode().intValue() == 1){//units
		                			sumUnitsForThisLevel = sumUnitsForThisLevel + thisHistoryEntryUnitLocal.getCount();
		                    	}
							}
			            }
					}
					String durationStringWorkForThisLevel = "";
	                String durationStringRestForThisLevel = "";
	                //format sums as duration strings
	                if(sumWorkForThisLevel > 0){
	                	durationStringWorkForThisLevel = Helpers.getDurationStringAsHours(sumWorkForThisLevel, false);
	                }
	                if(sumRestForThisLevel > 0){
	                	durationStringRestForThisLevel = Helpers.getDurationStringAsHours(sumRestForThisLevel, false);
	                }
		            //print duration part work
	                c = listEntrySummaryRow.createCell(indexOfDurationWork);
			        c.setCellValue(durationStringWorkForThisLevel);
			        c.setCellStyle(csDurationBold);
			        //print duration part rest
			        c = listEntrySummaryRow.createCell(indexOfDurationRest);
			        c.setCellValue(durationStringRestForThisLevel);
			        c.setCellStyle(csDurationBold);
			        // The unit sum is shown only when positive, so time-only activities leave the
			        // unit cell empty.
			        if(sumUnitsForThisLevel > 0){
				        //count/unit sum
				        c = listEntrySummaryRow.createCell(indexOfUnit);
				        c.setCellValue(sumUnitsForThisLevel);
				        c.setCellStyle(csDurationBold);
			        }
					//end duration
			        currentRowOffset++;
				}//end of create summary record
//create row for this entry
                Row listEntryRow = sheet1.createRow(startRow + (currentRowOffset));                    	 
	            //column for level1
                c = listEntryRow.createCell(indexOfLevel1);
	            // Detail row for the item itself, written after any subtotal or summary rows
	            // created for it in this pass.
	            c.setCellValue((thisLevel1 == null)?"":thisLevel1);
	            c.setCellStyle(csWordWrap);
	            //column for level2
	            c = listEntryRow.createCell(indexOfLevel2);
	            c.setCellValue((thisLevel2 == null)?"":thisLevel2);
	            c.setCellStyle(csWordWrap);
	            //column for level3
	            c = listEntryRow.createCell(indexOfLevel3);
	            c.setCellValue((thisLevel3 == null)?"":thisLevel3);
	            c.setCellStyle(csWordWrap);
	            //column for startDateTime
	            c = listEntryRow.createCell(indexOfStart);
	            // Time entries get a date-and-time start. Unit entries have only a date key and
	            // get the date-only style.
	            if(isHistoryEntry){	                          	
		            if(thisHistoryEntry.getStartTime() == null){
		            	c.setCellValue("");
		            }
		            else{
		            	c.setCellValue(thisHistoryEntry.getStartTime());
		            }
		            c.setCellStyle(cellStyleDate);
	            }
	            else if(isHistoryEntryUnit){
	            	c.setCellValue(Helpers.getDateFromDateInt(thisHistoryEntryUnit.getDateInt()));
	            	c.setCellStyle(cellStyleDateDayOnly);
	            }
	            //column for endDateTime
	            c = listEntryRow.createCell(indexOfEnd);
	            // Only time entries can be running; unit entries get an empty end cell with the
	            // normal date style.
	            boolean isNotStoppedYet = false;
	            if(isHistoryEntry){
		            if(thisHistoryEntry.getEndTime() == null || thisHistoryEntry.getEndTime().getTime() == 0){
		            	c.setCellValue("");
		            	isNotStoppedYet = true;
		            }
		            else{
		            	c.setCellValue(thisHistoryEntry.getEndTime());
		            }				            		                   		
	            }
	            // An entry without an end time gets the yellow centered style and a cell comment
	            // with the localized text. The comment box is anchored from this cell across 3
	            // columns and 5 rows.
	            if(isNotStoppedYet){
	            	c.setCellStyle(csDurationStillRunning);
	            	//add a comment to the cell to inform user
	            	CreationHelper factory = wb.getCreationHelper();
			        Drawing drawing = sheet1.createDrawingPatriarch();
			        ClientAnchor anchor = factory.createClientAnchor();
			        anchor.setCol1(c.getColumnIndex());
			        anchor.setCol2(c.getColumnIndex() + 3);
			        anchor.setRow1(listEntryRow.getRowNum());
			        anchor.setRow2(listEntryRow.getRowNum() + 5);
			        Comment comment = drawing.createCellComment(anchor);
			        RichTextString str = factory.createRichTextString(XLS_CELL_COMMENT_ACTIVITY_IS_STILL_RUNNING);
			        comment.setString(str);
			        c.setCellComment(comment);
	            }
	            else{
	            	c.setCellStyle(cellStyleDate);
	            }
	                  
	            //column for Duration
	            //now generate duration for this activity
				String durationString = "";
				if(isHistoryEntry){
	                if(thisHistoryEntry.getEndTime() != null && thisHistoryEntry.getEndTime().getTime() > 0){
	                	durationString = "" + Helpers.getDurationStringAsHours((thisHistoryEntry.getEndTime().getTime() - thisHistoryEntry.getStartTime().getTime()), false);
	                }
	                // The duration goes to the rest column for breaks and to the work column
	                // otherwise. The other of the two columns is not created for this row.
	                if(thisIsBreak){
	                	c = listEntryRow.createCell(indexOfDurationRest);	                	
	                }
	                else{
	                	c = listEntryRow.createCell(indexOfDurationWork);
	                }
				}
				else if(isHistoryEntryUnit){
					// Unit entries in mode 2 get count × seconds × 1000 as their duration; other
					// modes keep an empty string in the chosen column.
					if(thisHistoryEntryUnit.getUnitMode() != null && thisHistoryEntryUnit.getUnitMode().intValue() == 2){
                		Double d = (thisHistoryEntryUnit.getCount() * thisHistoryEntryUnit.getUnitValueInSeconds().intValue()) * 1000.0;
                		Long durationInMillis = d.longValue();
                		durationString = "" + Helpers.getDurationStringAsHours(durationInMillis, false);
                	}
					if(thisIsBreak){
	                	c = listEntryRow.createCell(indexOfDurationRest);
	                }
	                else{
	                	c = listEntryRow.createCell(indexOfDurationWork);
	                }
				}
				c.setCellValue(durationString);
				c.setCellStyle(csDuration);
	            
				//column for unit or count (only for units)
				c = listEntryRow.createCell(indexOfUnit);
				// Only unit entries fill the units column; time entries get an empty wrapped cell.
				if(isHistoryEntryUnit){
					if(thisHistoryEntryUnit.getUnitMode() != null && thisHistoryEntryUnit.getCount() != null){
                		c.setCellValue(thisHistoryEntryUnit.getCount().longValue());
                	}
				}
				c.setCellStyle(csWordWrap);
	            //column for comment
				c = listEntryRow.createCell(indexOfComment);
	            c.setCellValue((thisComment == null)?"":thisComment);
	            c.setCellStyle(csWordWrap);
	            }//end activity line entry
			//group level1
			int to = startRow + currentRowOffset;
			int toLevel2 = startRow + (currentRowOffset);//last row
			// After the group's last item, the remaining level3, level2 and level1 groups are
			// closed, innermost first. The level2 and level1 groups end at the last row written
			// for this level1 value.
			if(firstOfGroupLevel3 > 0){
				//level3
				sheet1.groupRow(firstOfGroupLevel3, lastOfGroupLevel3);
			}
			if(firstOfGroupLevel2 > 0){
				sheet1.groupRow(firstOfGroupLevel2, toLevel2);
			}
			if(firstOfGroupLevel1 > 0){
				sheet1.groupRow(firstOfGroupLevel1, to);
			}
		}//end level1
        
		//store the stuff in cache keeping for sending later
		File cacheFile = new File(getApplicationContext().getCacheDir() + File.separator + fileName);
    	// Same cache location and overwrite behaviour as the other workbook writers. The caller
    	// attaches the returned file.
    	cacheFile.createNewFile();
    	FileOutputStream os = null;
        try {
        	os = new FileOutputStream(cacheFile);
        	wb.write(os);
        }
        catch(Exception ex){
        	ex.printStackTrace();
        	LogS.d("FileUtils", "Failed to save file: " + ex.getMessage());
        	// The failure is logged and thrown on, so sendMail treats the report as not written
        	// and sends nothing.
        	throw ex;
        }
        finally{
        	try {
				os.close();
			} catch (Exception e) {
			}
        }
        
        return cacheFile;
	}

	/**
	 * Writes a flat workbook with one row per entry and 14 columns, with an auto filter on the
	 * header row. Unit entries come first and then time entries, placeholders are skipped, and the
	 * file is saved in the cache.
	 */
	private File createXLSFromData(String fileName, final Date fromDate,
			final Date toDate, final List<HistoryEntry> entities,
			final List<HistoryEntryUnit> unitEntities) throws IOException {
		Workbook wb = new HSSFWorkbook();
		CreationHelper createHelper = wb.getCreationHelper();
		CellStyle cellStyleDate = wb.createCellStyle();
		cellStyleDate.setDataFormat(createHelper.createDataFormat().getFormat(
				"m/d/yy h:mm"));

		Sheet sheet1 = wb.createSheet(getApplicationContext().getString(
				R.string.mail_report_xls_sheetname));
		Row row = sheet1.createRow(0);
		// Freezes the first row so the column headings stay visible while scrolling.
		sheet1.createFreezePane(0, 1, 0, 1);

		CellStyle cs = wb.createCellStyle();
		cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		cs.setFillPattern(CellStyle.SOLID_FOREGROUND);

		// Column positions shared by the header and both data loops. LAST must name the final
		// column because the auto-filter range is derived from it.
		final int START = 0;
		final int END = 1;
		final int DURATION = 2;
		final int UNITS = 3;
		final int ACTIVITY = 4;
		final int LEVEL1 = 5;
		final int LEVEL2 = 6;
		final int LEVEL3 = 7;
		final int COMMENT = 8;
		final int ANNOTATION_1 = 9;
		final int IS_BILLABLE = 10;
		final int IS_PAID = 11;
		final int IGNORE_PAID = 12;
		final int IS_BREAK = 13;

		final int LAST = IS_BREAK;

		Cell c;
		c = row.createCell(START);
		c.setCellValue(getString(R.string.mail_report_fields_start_datetime));
		c.setCellStyle(cs);
		c = row.createCell(END);
		c.setCellValue(getString(R.string.mail_report_fields_end_datetime));
		c.setCellStyle(cs);
		c = row.createCell(DURATION);
		c.setCellValue(getString(R.string.mail_report_fields_duration));
		c.setCellStyle(cs);
		c = row.createCell(UNITS);
		c.setCellValue(getString(R.string.mail_report_fields_unit_count));
		c.setCellStyle(cs);
		c = row.createCell(ACTIVITY);
		c.setCellValue(getString(R.string.mail_report_fields_activity));
		c.setCellStyle(cs);
		c = row.createCell(LEVEL1);
		c.setCellValue(getString(R.string.mail_report_fields_level1));
		c.setCellStyle(cs);
		c = row.createCell(LEVEL2);
		c.setCellValue(getString(R.string.mail_report_fields_level2));
		c.setCellStyle(cs);
		c = row.createCell(LEVEL3);
		c.setCellValue(getString(R.string.mail_report_fields_level3));
		c.setCellStyle(cs);
		c = row.createCell(COMMENT);
		c.setCellValue(getString(R.string.mail_report_fields_comment));
		c.setCellStyle(cs);
		c = row.createCell(ANNOTATION_1);
		c.setCellValue(getString(R.string.mail_report_fields_annotation));
		c.setCellStyle(cs);
		c = row.createCell(IS_BILLABLE);
		c.setCellValue(getString(R.string.mail_report_fields_is_billable));
		c.setCellStyle(cs);
		c = row.createCell(IS_PAID);
		c.setCellValue(getString(R.string.mail_report_fields_is_paid));
		c.setCellStyle(cs);
		c = row.createCell(IGNORE_PAID);
		c.setCellValue(getString(R.string.mail_report_fields_ignore_unpaid));
		c.setCellStyle(cs);
		c = row.createCell(IS_BREAK);
		c.setCellValue(getString(R.string.mail_report_fields_is_break));
		c.setCellStyle(cs);

		// Takes the letter of column index LAST; with LAST = 13 that is substring(13, 14), "N", so
		// the filter range is A1:N1. LAST must stay between 0 and 25 or substring throws.
		String lastColumn = new StringBuilder()
				.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ").substring(LAST, LAST + 1);
		LogS.d("SendMailActivity:createXLSFromData",
				"lastColumn: " + lastColumn);
		// The filter range covers the header cells from column A to the last column, so every
		// column can be filtered.
		sheet1.setAutoFilter(CellRangeAddress.valueOf("A1:" + lastColumn + "1"));

		sheet1.setColumnWidth(START, 4200);
		sheet1.setColumnWidth(END, 4200);
		// The ISO 639-2 code "deu" marks a German default locale, which gets a narrower duration
		// column and a wider unit column than other languages.
		if ("deu".equals(Locale.getDefault().getISO3Language())) {
			sheet1.setColumnWidth(DURATION, 2200);
			sheet1.setColumnWidth(UNITS, 5000);
		} else {
			sheet1.setColumnWidth(DURATION, 3000);
			sheet1.setColumnWidth(UNITS, 3000);
		}
		sheet1.setColumnWidth(ACTIVITY, 7000);
		sheet1.setColumnWidth(LEVEL1, 4000);
		sheet1.setColumnWidth(LEVEL2, 4000);
		sheet1.setColumnWidth(LEVEL3, 4000);
		sheet1.setColumnWidth(COMMENT, 10000);
		sheet1.setColumnWidth(ANNOTATION_1, 5000);
		sheet1.setColumnWidth(IS_BILLABLE, 5000);
		sheet1.setColumnWidth(IS_PAID, 3300);
		sheet1.setColumnWidth(IGNORE_PAID, 7200); 
		sheet1.setColumnWidth(IS_BREAK, 4500);

		CellStyle cellStyleDateDayOnly = wb.createCellStyle();
		cellStyleDateDayOnly.setDataFormat(createHelper.createDataFormat()
				.getFormat("m/d/yy"));

		CellStyle csWordWrap = wb.createCellStyle();
		csWordWrap.setWrapText(true);

		// Row 0 is the header, so the first data row is 1. Numbering carries on from the unit rows
		// into the time rows.
		int i = 0;
		// unit-based entries first, then time-based entries
		for (HistoryEntryUnit n : unitEntities) {
			if(n.getId() != -1) {
				i = i + 1;
				row = sheet1.createRow(i);

				c = row.createCell(START);
				// The unit entry's date key becomes a date-only cell; the end column is left out
				// for unit rows.
				c.setCellValue(Helpers.getDateFromDateInt(n.getDateInt()));
				c.setCellStyle(cellStyleDateDayOnly);
				
				String durationString = "";
				// duration string
				if (n.getUnitMode() != null
						&& n.getUnitMode() == 2) {
					// count × seconds per unit × 1000 gives milliseconds, so 2 units at 1800 s
					// give 3,600,000 ms before formatting.
					Double durationMillis = n.getCount()
							* n.getUnitValueInSeconds().intValue() * 1000.0;
					durationString = ""
							+ Helpers.getDurationStringAsHours(
									durationMillis.longValue(), false);
				}

				c = row.createCell(DURATION);
				c.setCellValue(durationString);

				c = row.createCell(UNITS);
				// The unit cell is always created but gets the whole-number count only when mode
				// and count are both set.
				if (n.getUnitMode() != null && n.getCount() != null) {
					c.setCellValue(n.getCount().longValue());
				}

				String displayString = n.getDisplayString();
				c = row.createCell(ACTIVITY);
				c.setCellValue(displayString);

				String s1 = "";
				if (n.getLevel1() != null) {
					s1 = n.getLevel1();
				}
				c = row.createCell(LEVEL1);
				c.setCellValue(s1);

				String s2 = "";
				if (n.getLevel2() != null) {
					s2 = n.getLevel2();
				}
				c = row.createCell(LEVEL2);
				c.setCellValue(s2);

				String s3 = "";
				if (n.getLevel3() != null) {
					s3 = n.getLevel3();
				}
				c = row.createCell(LEVEL3);
				c.setCellValue(s3);

				String comment = "";
				if (n.getComment() != null) {
					comment = n.getComment();
				}
				row.createCell(COMMENT).setCellValue(comment);

				String annotation1 = "";
				String a1 = n.getActivityAnnotation1();
				if (a1 != null) {
					annotation1 = a1;
				}
				row.createCell(ANNOTATION_1).setCellValue(annotation1);

				c = row.createCell(IS_BILLABLE);
				// The four flags are written as localized yes and no text, as in the CSV export.
				if (n.isChargeable() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IS_PAID);
				if (n.isCharged() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IGNORE_PAID);
				if (n.isIgnoreChargedState() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IS_BREAK);
				if (n.getIsBreak() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}
			}
		}

		for (HistoryEntry n : entities) {
			if(n.getId() != -1) {
				i = i + 1;
				// Time entries continue below the last unit row, using the same counter.
				row = sheet1.createRow(i);

				c = row.createCell(START);

				if (n.getStartTime() == null) {
					c.setCellValue("");
				} else {
					c.setCellValue(n.getStartTime());
				}
				c.setCellStyle(cellStyleDate);

				c = row.createCell(END);

				// A running entry gets an empty string in the end cell but still carries the date
				// style.
				if (n.getEndTime() == null || n.getEndTime().getTime() == 0) {
					c.setCellValue("");
				} else {
					c.setCellValue(n.getEndTime());
				}

				c.setCellStyle(cellStyleDate);

				// duration string
				String durationString = "";
				// Duration text only for entries that have ended; running entries leave it empty.
				if (n.getEndTime() != null && n.getEndTime().getTime() > 0) {
					durationString = ""
							+ Helpers.getDurationStringAsHours(
									n.getEndTime().getTime()
											- n.getStartTime().getTime(), false);
				}

				c = row.createCell(DURATION);
				c.setCellValue(durationString);

				String displayString = n.getDisplayString();
				c = row.createCell(ACTIVITY);
				c.setCellValue(displayString);

				String s1 = "";
				if (n.getLevel1() != null) {
					s1 = n.getLevel1();
				}
				c = row.createCell(LEVEL1);
				c.setCellValue(s1);

				String s2 = "";
				if (n.getLevel2() != null) {
					s2 = n.getLevel2();
				}
				c = row.createCell(LEVEL2);
				c.setCellValue(s2);

				String s3 = "";
				if (n.getLevel3() != null) {
					s3 = n.getLevel3();
				}
				c = row.createCell(LEVEL3);
				c.setCellValue(s3);

				String c1 = "";
				if (n.getComment() != null) {
					c1 = n.getComment();
				}
				row.createCell(COMMENT).setCellValue(c1);

				String a1 = "";
				String an1 = n.getActivityAnnotation1();
				if (an1 != null) {
					a1 = an1;
				}
				row.createCell(ANNOTATION_1).setCellValue(a1);

				c = row.createCell(IS_BILLABLE);
				if (n.isChargeable() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IS_PAID);
				if (n.isCharged() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IGNORE_PAID);
				if (n.isIgnoreChargedState() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IS_BREAK);
				if (n.getIsBreak() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}
			}
		}

		// store the XLS document
		File xlsFileInCache = new File(getApplicationContext().getCacheDir()
				+ File.separator + fileName);
		// Same cache write pattern as the other workbooks: the file is created if needed and then
		// truncated by the stream.
		xlsFileInCache.createNewFile();

		FileOutputStream fileOut = null;
		try {
			// A failure while opening or writing is passed on, so the caller sends no partial
			// file.
			fileOut = new FileOutputStream(xlsFileInCache);
			wb.write(fileOut);
		} catch (Exception e) {
			throw e;
		} finally {
			// close the output stream if open
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (Exception e) {
					// catch exception, but do nothing
				}
			}
		}

		return xlsFileInCache;
	}

	/**
	 * Copies src to dst byte by byte through a 1 KB buffer. Both streams are closed in the finally
	 * block, and a missing source throws before dst is opened.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at the end of the file, and the loop stops on any value that is not
			// positive.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Serializes the entries as indented XML under a report root: an entry element per time entry
	 * first, then a unitBasedEntry element per unit entry, with placeholders skipped. Each element
	 * has uuid and rowId attributes and a fixed sequence of child elements, and the text is
	 * returned.
	 */
	private String getXMLForExportType1(final Date fromDate, final Date toDate,
			final List<HistoryEntry> entities,
			final List<HistoryEntryUnit> unitEntities)
			throws IllegalArgumentException, IllegalStateException, IOException {
		String XML_ELEMENT_NAME_TIME_BASED_ENTRY = "entry";
		String XML_ELEMENT_NAME_UNIT_BASED_ENTRY = "unitBasedEntry";
		XmlSerializer xs = Xml.newSerializer();
		StringWriter sw = new StringWriter();
		xs.setOutput(sw);
		// Declares UTF-8 with standalone="yes". createCachedFile later writes the string in UTF-8
		// too, so the declaration matches the file.
		xs.startDocument("UTF-8", true);
		// xmlpull's indent-output feature puts line breaks and indentation between elements.
		xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
				true);

		xs.startTag(null, "report");

		int i = 0;
		// time-based entries
		for (HistoryEntry n : entities) {
			if(n.getId() != -1) {
				i = i + 1;
				xs.startTag(null, XML_ELEMENT_NAME_TIME_BASED_ENTRY);
				// rowId is the database id as decimal text; uuid comes from the entry as it is.
				xs.attribute(null, "uuid", n.getUuid());
				xs.attribute(null, "rowId", "" + n.getId());

				String startTimeString = "", startDateString = "", endTimeString = "", endDateString = "", startDateTimeString = "", endDateTimeString = "";

				// The start is given three ways: digits date, hour, and ISO text from
				// Helpers.dateToISOString.
				startDateString = Helpers.fullDateDigitsFormatter.format(n.getStartTime());

				startTimeString = Helpers.hourFormatter.format(n.getStartTime());
				startDateTimeString = Helpers.dateToISOString(n.getStartTime());

				// Running entries get empty endDateTime, endDate and endTime elements; the
				// elements are always written, only without text.
				if (n.getEndTime() != null && n.getEndTime().getTime() > 0) {
					endDateString = Helpers.fullDateDigitsFormatter.format(n.getEndTime());
					
					endTimeString = Helpers.hourFormatter.format(n.getEndTime());
					endDateTimeString = Helpers.dateToISOString(n.getEndTime());
				}
				xs.startTag(null, "startDateTime");
				xs.text(startDateTimeString);
				xs.endTag(null, "startDateTime");

				xs.startTag(null, "startDate");
				xs.text(startDateString);
				xs.endTag(null, "startDate");

				xs.startTag(null, "startTime");
				xs.text(startTimeString);
				xs.endTag(null, "startTime");

				xs.startTag(null, "endDateTime");
				xs.text(endDateTimeString);
				xs.endTag(null, "endDateTime");

				xs.startTag(null, "endDate");
				xs.text(endDateString);
				xs.endTag(null, "endDate");

				xs.startTag(null, "endTime");
				xs.text(endTimeString);
				xs.endTag(null, "endTime");

				String elapsedSecondsString = "";
				if (n.getEndTime() != null && n.getEndTime().getTime() > 0) {
					// Whole seconds by integer division, so 90,500 ms gives "90".
					elapsedSecondsString = ""
							+ ((n.getEndTime().getTime() - n.getStartTime()
									.getTime()) / 1000);
				}

				xs.startTag(null, "durationInSeconds");
				xs.text(elapsedSecondsString);
				xs.endTag(null, "durationInSeconds");

				String durationString = "";
				if (n.getEndTime() != null && n.getEndTime().getTime() > 0) {
					durationString = ""
							+ Helpers.getDurationStringAsHours(
									n.getEndTime().getTime()
											- n.getStartTime().getTime(), false);
				}
				xs.startTag(null, "durationString");
				xs.text(durationString);
				xs.endTag(null, "durationString");

				String displayString = n.getDisplayString();
				xs.startTag(null, "activity");
				xs.text(displayString);
				xs.endTag(null, "activity");

				String s1 = "";
				if (n.getLevel1() != null) {
					s1 = n.getLevel1();
				}
				xs.startTag(null, "level1");
				xs.text(s1);
				xs.endTag(null, "level1");

				String s2 = "";
				if (n.getLevel2() != null) {
					s2 = n.getLevel2();
				}
				xs.startTag(null, "level2");
				xs.text(s2);
				xs.endTag(null, "level2");

				String s3 = "";
				if (n.getLevel3() != null) {
					s3 = n.getLevel3();
				}
				xs.startTag(null, "level3");
				xs.text(s3);
				xs.endTag(null, "level3");

				String c1 = "";
				if (n.getComment() != null) {
					c1 = n.getComment();
				}
				xs.startTag(null, "comment");
				xs.text(c1);
				xs.endTag(null, "comment");

				String a1 = "";
				String an1 = n.getActivityAnnotation1();
				if (an1 != null) {
					a1 = an1;
				}
				xs.startTag(null, "annotation");
				xs.text(a1);
				xs.endTag(null, "annotation");

				// Flags are written as "1" or "0" instead of localized words, in contrast to the
				// spreadsheet and CSV exports.
				xs.startTag(null, "isBillable");
				if (n.isChargeable() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "isBillable");

				xs.startTag(null, "isPaid");
				if (n.isCharged() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "isPaid");

				xs.startTag(null, "ignorePaidStatus");
				if (n.isIgnoreChargedState() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "ignorePaidStatus");

				// isWorkingTime is the inverse of the break flag: breaks write "0" and everything
				// else "1".
				xs.startTag(null, "isWorkingTime");
				if (n.getIsBreak() == true) {
					xs.text("0");
				} else {
					xs.text("1");
				}
				xs.endTag(null, "isWorkingTime");

				xs.endTag(null, XML_ELEMENT_NAME_TIME_BASED_ENTRY);
			}
		}

		// unit-based entries
		for (HistoryEntryUnit n : unitEntities) {
			// Unit entries follow all time entries inside the same report element.
			if(n.getId() != -1) {
				i = i + 1;
				xs.startTag(null, XML_ELEMENT_NAME_UNIT_BASED_ENTRY);
				xs.attribute(null, "uuid", n.getUuid());
				xs.attribute(null, "rowId", "" + n.getId());

				// Unit entries have only a date, printed with the digits date format, with no time
				// or duration elements.
				String startDateString = Helpers.fullDateDigitsFormatter
						.format(Helpers.getDateFromDateInt(n.getDateInt()));
				xs.startTag(null, "date");
				xs.text(startDateString);
				xs.endTag(null, "date");

				DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
				dfs.setDecimalSeparator(',');
				// The count is a Double, so String.valueOf gives Java's format with '.' as the
				// separator, for example "2.0" for two units.
				String unitCountString = String.valueOf(n.getCount());
				xs.startTag(null, "unitCount");
				xs.text(unitCountString);
				xs.endTag(null, "unitCount");
				
				// The unitValueInSeconds element is written only for mode 2 entries, so readers
				// must allow it to be missing.
				if (n.getUnitMode() != null
						&& n.getUnitMode() == 2) {
					String unitValueInSecondsString = n
							.getUnitValueInSeconds().toString();

					xs.startTag(null, "unitValueInSeconds");
					xs.text(unitValueInSecondsString);
					xs.endTag(null, "unitValueInSeconds");
				}

				String displayString = n.getDisplayString();
				xs.startTag(null, "activity");
				xs.text(displayString);
				xs.endTag(null, "activity");

				String s1 = "";
				if (n.getLevel1() != null) {
					s1 = n.getLevel1();
				}
				xs.startTag(null, "level1");
				xs.text(s1);
				xs.endTag(null, "level1");

				String s2 = "";
				if (n.getLevel2() != null) {
					s2 = n.getLevel2();
				}
				xs.startTag(null, "level2");
				xs.text(s2);
				xs.endTag(null, "level2");

				String s3 = "";
				if (n.getLevel3() != null) {
					s3 = n.getLevel3();
				}
				xs.startTag(null, "level3");
				xs.text(s3);
				xs.endTag(null, "level3");

				String c1 = "";
				if (n.getComment() != null) {
					c1 = n.getComment();
				}
				xs.startTag(null, "comment");
				xs.text(c1);
				xs.endTag(null, "comment");

				String a1 = "";
				String an1 = n.getActivityAnnotation1();
				if (an1 != null) {
					a1 = an1;
				}
				xs.startTag(null, "annotation");
				xs.text(a1);
				xs.endTag(null, "annotation");

				xs.startTag(null, "isBillable");
				if (n.isChargeable() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "isBillable");

				xs.startTag(null, "isPaid");
				if (n.isCharged() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "isPaid");

				xs.startTag(null, "ignorePaidStatus");
				if (n.isIgnoreChargedState() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "ignorePaidStatus");

				xs.startTag(null, "isWorkingTime");
				if (n.getIsBreak() == true) {
					xs.text("0");
				} else {
					xs.text("1");
				}
				xs.endTag(null, "isWorkingTime");

				xs.endTag(null, XML_ELEMENT_NAME_UNIT_BASED_ENTRY);
			}
		}

		// Closing the root and ending the document finishes the text held in the StringWriter.
		xs.endTag(null, "report");
		xs.endDocument();

		return sw.toString();
	}

	/**
	 * Builds two HTML tables for the details list: time entries with their range caption, then
	 * unit entries. Both skip placeholders, use the alternating row classes, and turn stored
	 * markup into plain text.
	 */
	private String getHTMLForReportType1(Date from, Date to, List<HistoryEntry> entries, List<HistoryEntryUnit> entriesUnit) {
		String msg = "";
		String space = " ";
		
		// The caption shows the localized title and the range in full date format; the same title
		// text also fills the summary attribute.
		msg += "<table width=100% summary='" + getString(R.string.mail_report_table_title) + "'>";
		msg += "<caption>";
		msg += getString(R.string.mail_report_table_title);
		msg += "<div id='sub_caption'>";
		msg += Helpers.fullDateFormatter.format(from);
		msg += space;
		msg += getString(R.string.mail_report_fields_to_title);
		msg += space;
		msg += Helpers.fullDateFormatter.format(to);
		msg += "</div>";
		msg += "</caption>";
		msg += "<thead>";
		msg += "<tr>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_start_date) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_start_time) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_end_date) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_end_time) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_duration) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_activity) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level1) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level2) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level3) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_comment) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_annotation) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_billable) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_paid) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_ignore_unpaid) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_break) + "</th>";
		msg += "</tr>";
		msg += "</thead>";
		msg += "<tbody>";
		// i counts only real rows, so skipped placeholders do not break the even and odd pattern;
		// the first row is odd.
		int i = 0;
		// Table Data	
		for (HistoryEntry entry : entries) {
			
			if (entry.getId() != -1) {	// Skip entries with id -1
				
				i++;
				if (i%2 == 0) {
					msg += "<tr class='even'>"; 
				} else {
					msg += "<tr class='odd'>";
				}
				
				String start_date = Helpers.fullDateDigitsFormatter.format(entry.getStartTime());
				String start_time = Helpers.hourFormatter.format(entry.getStartTime());
				
				// A running entry shows "..." for end date and end time and an empty duration.
				String end_date = "...";
				String end_time = "...";
				if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) {
					end_date = Helpers.fullDateDigitsFormatter.format(entry.getEndTime());
					end_time = Helpers.hourFormatter.format(entry.getEndTime());
				}
				
				msg += "<td align='left'>" + start_date + "</td>";
				msg += "<td align='left'>" + start_time + "</td>";
				msg += "<td align='left'>" + end_date + "</td>";
				msg += "<td align='left'>" + end_time + "</td>";
				String duration = "";
				// Duration is end minus start in milliseconds, formatted by Helpers.
				if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) {
					duration = "" + Helpers.getDurationStringAsHours(entry.getEndTime().getTime() - entry.getStartTime().getTime(), false);
				}
				msg += "<td align='left'>" + duration + "</td>";
				
				String activity = entry.getDisplayString();
				// fromHtml(...).toString() reduces stored markup to plain text, so "<b>A</b> &amp;
				// B" becomes "A & B". The free-text fields below get the same treatment only when
				// they are non-null.
				activity = Html.fromHtml(activity).toString();
				msg += "<td align='left'>" + activity + "</td>";
				
				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
					level1 = Html.fromHtml(level1).toString();
				}
				msg += "<td align='left'>" + level1 + "</td>";
				
				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
					level2 = Html.fromHtml(level2).toString();
				}
				msg += "<td align='left'>" + level2 + "</td>";
				
				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
					level3 = Html.fromHtml(level3).toString();
				}
				msg += "<td align='left'>" + level3 + "</td>";
				
				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
					comment = Html.fromHtml(comment).toString();
				}
				msg += "<td align='left'>" + comment + "</td>";
				
				String annotation1 = "";
				String annotation1String = entry.getActivityAnnotation1();
				if (annotation1String != null) {
					annotation1 = annotation1String;
					annotation1 = Html.fromHtml(annotation1).toString();
				}
				msg += "<td align='left'>" + annotation1 + "</td>";
				
				// The four flags appear as localized yes and no cells.
				if (entry.isChargeable()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.isCharged()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.isIgnoreChargedState()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.getIsBreak()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				msg += "</tr>";
			}
		}
		msg += "</tbody>";
		msg += "<tfoot>";
		msg += "<tr>";
		msg += "</tr>";
		msg += "</tfoot>";
		msg += "</table>";
		
		// unit entries
		msg += "<table width=100%>";
		// The unit table has its own header and no caption.
		msg += "<thead>";
		msg += "<tr>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_unit_date) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_unit_count) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_unit_value_in_seconds) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_activity) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level1) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level2) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level3) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_comment) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_annotation) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_billable) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_paid) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_ignore_unpaid) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_break) + "</th>";
		msg += "</tr>";
		msg += "</thead>";
		msg += "<tbody>";
		// The row counter restarts, so the unit table's first row is odd again.
		i = 0;
			
		for (HistoryEntryUnit entry : entriesUnit) {
			
			if (entry.getId() != -1) {	// Skip entries with id -1
				
				i++;
				if (i%2 == 0) {
					msg += "<tr class='even'>"; 
				} else {
					msg += "<tr class='odd'>";
				}
				
				String start_date = Helpers.fullDateDigitsFormatter.format(Helpers.getDateFromDateInt(entry.getDateInt()));
				
				msg += "<td align='left'>" + start_date + "</td>";
				
				// Double.toString always includes a decimal part, which the regex below strips
				// when it is zero: "12.0" gives "12", while "12.5" stays.
				String unitCount = String.valueOf(entry.getCount());
				// remove last zero if e.g. 12.0 or 13,0
				unitCount = unitCount.replaceFirst("[.,]0$", ""); 
				msg += "<td align='left'>" + unitCount + "</td>";
				
				String unitValueInSeconds = "";
				// The seconds-per-unit cell is filled only for mode 2.
				if (entry.getUnitMode() != null) {
					if (entry.getUnitMode() == 2) {
						unitValueInSeconds = String.valueOf(entry.getUnitValueInSeconds());
					}
				}
				msg += "<td align='left'>" + unitValueInSeconds + "</td>";
				
				String activity = entry.getDisplayString();
				activity = Html.fromHtml(activity).toString();
				msg += "<td align='left'>" + activity + "</td>";
				
				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
					level1 = Html.fromHtml(level1).toString();
				}
				msg += "<td align='left'>" + level1 + "</td>";
				
				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
					level2 = Html.fromHtml(level2).toString();
				}
				msg += "<td align='left'>" + level2 + "</td>";
				
				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
					level3 = Html.fromHtml(level3).toString();
				}
				msg += "<td align='left'>" + level3 + "</td>";
				
				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
					comment = Html.fromHtml(comment).toString();
				}
				msg += "<td align='left'>" + comment + "</td>";
				
				String annotation1 = "";
				String annotation1String = entry.getActivityAnnotation1();
				if (annotation1String != null) {
					annotation1 = annotation1String;
					annotation1 = Html.fromHtml(annotation1).toString();
				}
				msg += "<td align='left'>" + annotation1 + "</td>";
				
				if (entry.isChargeable()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.isCharged()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.isIgnoreChargedState()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.getIsBreak()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				msg += "</tr>";
			}
		}
		msg += "</tbody>";
		msg += "<tfoot>";
		msg += "<tr>";
		msg += "</tr>";
		msg += "</tfoot>";
		
		msg += "</table>";
		
		return msg;
	}
	
    /**
     * Builds the daily details report as one table. Walking the sorted entries, it prints a header
     * with totals for each new month, week and day, then the day comment and unit rows for that
     * day, then each entry. A summary per level1 value follows at the end.
     */
    private String getHTMLForReportType2(
        Date startTime_, Date endTime_, List<HistoryEntry> history_, List<HistoryEntryUnit> historyUnit_, String currentUserName_) {
        String sHTML = "";


        sHTML += "<table class='t2'>";

        sHTML += "<caption class='t2'>";
        sHTML += getString(R.string.mail_report_table_title);
        // The user name line appears only when the field is not empty; fromHtml turns it into
        // plain text before it is added.
        if ((currentUserName_ != null) && (currentUserName_.length() > 0)) {
            sHTML += "<div id='sub_caption_name'>";
            sHTML += Html.fromHtml(currentUserName_);
            sHTML += "</div>";
        }
        sHTML += "<div id='sub_caption'>";
        sHTML += Helpers.fullDateFormatter.format(startTime_);
        sHTML += " ";
        sHTML += getString(R.string.mail_report_fields_to_title);
        sHTML += " ";
        sHTML += Helpers.fullDateFormatter.format(endTime_);
        sHTML += "</div>";
        sHTML += "</caption>";

        sHTML += "<tbody>";


        // iLastRowCount runs through unit rows, entry rows and summary rows alike, so the even and
        // odd shading continues across the whole table.
        int iCnt = 0;
        int iLastRowCount = 0;
        String sLastMonth = null;
        String sThisMonthString = null;
        String sLastWeek = null;
        Long millisThisMonthWork;
        Long millisThisMonthRest;
        Long millis;

        // Distinct level1 values are kept in order of first appearance, time entries first, so the
        // summary lists them in that order. Empty and null values are left out.
        Vector<String> level1Values = new Vector<String>();
        Vector<String> level2Values = new Vector<String>();
        Vector<String> level3Values = new Vector<String>();
        Vector<String> level2HierarchyValues = new Vector<String>();
        for (HistoryEntry currentEntry: history_) {
            if ((!level1Values.contains(currentEntry.getLevel1())) && (currentEntry.getLevel1() != null) && (currentEntry.getLevel1().length() > 0)) {
                level1Values.add(currentEntry.getLevel1());
            }

            String currentLevel2Value = currentEntry.getLevel1() + ": " + currentEntry.getLevel2();
            if ((!level2Values.contains(currentLevel2Value)) && (currentEntry.getLevel2() != null) && (currentEntry.getLevel2().length() > 0)) {
                level2Values.add(currentLevel2Value);
            }

            String currentLevel2HierarchyValue = "*: " + currentEntry.getLevel2();
            if ((!level2HierarchyValues.contains(currentLevel2HierarchyValue)) && (currentEntry.getLevel2() != null) && (currentEntry.getLevel2().length() > 0)) {
                level2HierarchyValues.add(currentLevel2HierarchyValue);
            }

            String currentLevel3Value = currentEntry.getLevel1() + ": " + currentEntry.getLevel2() + ": " + currentEntry.getLevel3();
            if ((!level3Values.contains(currentLevel3Value)) && (currentEntry.getLevel3() != null) && (currentEntry.getLevel3().length() > 0)) {
                level3Values.add(currentLevel3Value);
            }
        }
        for (HistoryEntryUnit currentEntryUnit: historyUnit_) {
            if ((!level1Values.contains(currentEntryUnit.getLevel1())) && (currentEntryUnit.getLevel1() != null) && (currentEntryUnit.getLevel1().length() > 0)) {
                level1Values.add(currentEntryUnit.getLevel1());
            }

            String currentLevel2Value = currentEntryUnit.getLevel1() + ": " + currentEntryUnit.getLevel2();
            if ((!level2Values.contains(currentLevel2Value)) && (currentEntryUnit.getLevel2() != null) && (currentEntryUnit.getLevel2().length() > 0)) {
                level2Values.add(currentLevel2Value);
            }

            String currentLevel2HierarchyValue = "*: " + currentEntryUnit.getLevel2();
            if ((!level2HierarchyValues.contains(currentLevel2HierarchyValue)) && (currentEntryUnit.getLevel2() != null) && (currentEntryUnit.getLevel2().length() > 0)) {
                level2HierarchyValues.add(currentLevel2HierarchyValue);
            }

            String currentLevel3Value = currentEntryUnit.getLevel1() + ": " + currentEntryUnit.getLevel2() + ": " + currentEntryUnit.getLevel3();
            if ((!level3Values.contains(currentLevel3Value)) && (currentEntryUnit.getLevel3() != null) && (currentEntryUnit.getLevel3().length() > 0)) {
                level3Values.add(currentLevel3Value);
            }
        }










        String lastDateString = null;
        // Placeholders are included in this loop, so a day that has only a comment or unit entries
        // still gets its month, week and day headers, but no entry row.
        for (HistoryEntry m: history_) {
            iCnt++;
            // Months are compared by their year-month text, so a new value means the month changed
            // since the previous item.
            sThisMonthString = Helpers.yearMonthFormatter.format(m.getStartTime());
            // A spacer row separates months; it is skipped before the first month.
            if ((sLastMonth == null) || (!sLastMonth.equals(sThisMonthString))) {
                if (sLastMonth != null) {
                    sHTML += "<tr><td class='noborder'>&nbsp;</td></tr>";
                }

                millisThisMonthWork = Long.valueOf(0);
                millisThisMonthRest = Long.valueOf(0);
                // Month totals are found by scanning the full lists again. Entries without an end
                // time count up to the current time, unlike the other reports, which count them as
                // zero.
                for (HistoryEntry currentHistoryEntry: history_) {
                    if (currentHistoryEntry.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryMonth = Helpers.yearMonthFormatter.format(currentHistoryEntry.getStartTime());
                    if (sThisMonthString.equals(sCurrentHistoryEntryMonth)) {
                        // Get millis
                        if ((currentHistoryEntry.getEndTime() != null) && (currentHistoryEntry.getEndTime().getTime() > 0)) {
                            millis = currentHistoryEntry.getEndTime().getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisMonthRest += millis;
                            } else {
                                millisThisMonthWork += millis;
                            }
                        } else {
                            Date now = new Date();
                            millis = now.getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisMonthRest += millis;
                            } else {
                                millisThisMonthWork += millis;
                            }
                        }
                    }
                }

                // Add HistoryUnits
                for (HistoryEntryUnit currentHistoryEntryUnit: historyUnit_) {
                    // Unit entries add time only in mode 2, as count × seconds × 1000 cast to
                    // long; 0.5 units at 61 s give 30,500 ms.
                    if (currentHistoryEntryUnit.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryMonth = Helpers.yearMonthFormatter.format(Helpers.getDateFromDateInt(currentHistoryEntryUnit.getDateInt()));
                    if (sThisMonthString.equals(sCurrentHistoryEntryMonth)) {
                        if ((currentHistoryEntryUnit.getUnitMode() != null) && (currentHistoryEntryUnit.getUnitMode() == 2)) {
                            if (currentHistoryEntryUnit.getIsBreak()) {
                                millisThisMonthRest += (long)(currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000);
                            } else {
                                millisThisMonthWork += (long)(currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000);
                            }
                        }
                    }
                }

                // Month header row: month name and year across four columns, then a small nested
                // table with work and rest totals.
                sHTML += "<tr class='month t2_blue'>";
                sHTML += "<td align='left' colspan=4 class='t2_monthname t2'>" + Helpers.fullLocalizedMonthFormatter.format(m.getStartTime()) + " " + Helpers.fullYearFormatter.format(m.getStartTime()) + "</td>";
                sHTML += "<td align='right' class='t2'>";
                sHTML += "<table class='details'>";
                sHTML += "<tr>";
                sHTML += "<td class='details t2'>" + getString(R.string.history_header_work) + "&nbsp;</td>";
                sHTML += "<td class='details t2' width='1*'>" + Helpers.getDurationStringAsHours(millisThisMonthWork, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "<tr>";
                sHTML += "<td class='details t2'>" + getString(R.string.history_header_other) + "&nbsp;</td>";
                sHTML += "<td class='details t2' width='1*'>" + Helpers.getDurationStringAsHours(millisThisMonthRest, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "</table>";
                sHTML += "</td>";
                sHTML += "<td class='t2'></td>";
                sHTML += "</tr>";
            }
            // Stored after the check, so the next item is compared with this item's month.
            sLastMonth = Helpers.yearMonthFormatter.format(m.getStartTime());

            Long millisThisCalendarWeekWork;
            Long millisThisCalendarWeekRest;
            // Weeks are compared by the week text from weekFormatter, in the same way as months.
            String sThisCalendarWeekString = Helpers.weekFormatter.format(m.getStartTime());
            if ((sLastWeek == null) || (!sLastWeek.equals(sThisCalendarWeekString))) {
                if (sLastWeek != null) {
                    sHTML += "<tr><td class='noborder'>&nbsp;</td></tr>";
                }

                // Week totals use the same rules as month totals, including counting running
                // entries up to now.
                millisThisCalendarWeekWork = Long.valueOf(0);
                millisThisCalendarWeekRest = Long.valueOf(0);
                for (HistoryEntry currentHistoryEntry: history_) {
                    if (currentHistoryEntry.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryCalendarWeek = Helpers.weekFormatter.format(currentHistoryEntry.getStartTime());
                    if (sThisCalendarWeekString.equals(sCurrentHistoryEntryCalendarWeek)) {
                        // Get millis
                        if ((currentHistoryEntry.getEndTime() != null) && (currentHistoryEntry.getEndTime().getTime() > 0)) {
                            millis = currentHistoryEntry.getEndTime().getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisCalendarWeekRest += millis;
                            } else {
                                millisThisCalendarWeekWork += millis;
                            }
                        } else {
                            Date now = new Date();
                            millis = now.getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisCalendarWeekRest += millis;
                            } else {
                                millisThisCalendarWeekWork += millis;
                            }
                        }
                    }
                }

                // Add HistoryUnits
                for (HistoryEntryUnit currentHistoryEntryUnit: historyUnit_) {
                    if (currentHistoryEntryUnit.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryCalendarWeek = Helpers.weekFormatter.format(Helpers.getDateFromDateInt(currentHistoryEntryUnit.getDateInt()));
                    if (sThisCalendarWeekString.equals(sCurrentHistoryEntryCalendarWeek)) {
                        if ((currentHistoryEntryUnit.getUnitMode() != null) && (currentHistoryEntryUnit.getUnitMode() == 2)) {
                            if (currentHistoryEntryUnit.getIsBreak()) {
                                millisThisCalendarWeekRest += (long)(currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000);
                            } else {
                                millisThisCalendarWeekWork += (long)(currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000);
                            }
                        }
                    }
                }

                // The week number text is parsed back to an int. Integer.valueOf throws
                // NumberFormatException if weekFormatter yields anything but digits.
                // The year is the week's own year, which late in December may be the next one.
                Date calendarWeekFrom = Helpers.getFirstDayOfWeekForCalendarWeek(Integer.valueOf(Helpers.weekFormatter.format(m.getStartTime())),
                    new DateTime(m.getStartTime()).toGregorianCalendar().getWeekYear());
                // The week ends 7 days minus 1 ms after its first day, so a week starting at
                // midnight ends at 23:59:59.999 on its seventh day.
                Date calendarWeekTo = new Date(calendarWeekFrom.getTime() + (7 * 24 * 60 * 60 * 1000) - 1);
                // The range uses the default locale's short date style, which shows only dates.
                java.text.DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
                String sCalendarWeekDates = dateFormatter.format(calendarWeekFrom) + " - " + dateFormatter.format(calendarWeekTo);

                sHTML += "<tr class='t2_gray'>";
                // Week header: localized week label and number, with the date range on a second
                // line.
                sHTML += "<td align='left' colspan=4 class='t2'>" + getString(R.string.history_detail_calendar_week) + " " + Helpers.weekFormatter.format(m.getStartTime()) + "<br/>" + sCalendarWeekDates + "</td>";
                sHTML += "<td align='right' class='t2' width='1*'>";
                sHTML += "<table class='details'>";
                sHTML += "<tr>";
                sHTML += "<td class='details t2'>" + getString(R.string.history_header_work) + "&nbsp;</td>";
                sHTML += "<td class='details t2' width='1*'>" + Helpers.getDurationStringAsHours(millisThisCalendarWeekWork, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "<tr>";
                sHTML += "<td class='details t2'>" + getString(R.string.history_header_other) + "&nbsp;</td>";
                sHTML += "<td class='details t2' width='1*'>" + Helpers.getDurationStringAsHours(millisThisCalendarWeekRest, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "</table>";
                sHTML += "</td>";
                sHTML += "<td class='t2'></td>";
                sHTML += "</tr>";
            }
            sLastWeek = Helpers.weekFormatter.format(m.getStartTime());

            // check if this is the start of a day
            Long millisThisDayWork;
            Long millisThisDayRest;
            // Days are compared by the digits date text, so everything for a day is emitted once,
            // before the first item on that date.
            String sThisDayString = Helpers.fullDateDigitsFormatter.format(m.getStartTime());
            if ((lastDateString == null) || (!lastDateString.equals(sThisDayString))) {
                // Start of day: show info
                // Get sum of time per day
                millisThisDayWork = Long.valueOf(0);
                millisThisDayRest = Long.valueOf(0);
                // Day totals use the same rules as the month and week totals.
                for (HistoryEntry currentHistoryEntry: history_) {
                    if (currentHistoryEntry.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryDay = Helpers.fullDateDigitsFormatter.format(currentHistoryEntry.getStartTime());
                    if (sThisDayString.equals(sCurrentHistoryEntryDay)) {
                        // Get millis
                        if ((currentHistoryEntry.getEndTime() != null) && (currentHistoryEntry.getEndTime().getTime() > 0)) {
                            millis = currentHistoryEntry.getEndTime().getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisDayRest += millis;
                            } else {
                                millisThisDayWork += millis;
                            }
                        } else {
                            Date now = new Date();
                            millis = now.getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisDayRest += millis;
                            } else {
                                millisThisDayWork += millis;
                            }
                        }
                    }
                }

                // Add HistoryUnits
                for (HistoryEntryUnit currentHistoryEntryUnit: historyUnit_) {
                    if (currentHistoryEntryUnit.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryUnitDay = Helpers.fullDateDigitsFormatter.format(Helpers.getDateFromDateInt(currentHistoryEntryUnit.getDateInt()));
                    if (sThisDayString.equals(sCurrentHistoryEntryUnitDay)) {
                        if ((currentHistoryEntryUnit.getUnitMode() != null) && (currentHistoryEntryUnit.getUnitMode() == 2)) {
                            if (currentHistoryEntryUnit.getIsBreak()) {
                                millisThisDayRest += (long)(currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000);
                            } else {
                                millisThisDayWork += (long)(currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000);
                            }
                        }
                    }
                }

                // Day header with the full date and a nested work and rest table.
                sHTML += "<tr>";
                sHTML += "<td align='left' width='1*' colspan=4 class='t2'>" + Helpers.fullDateFormatter.format(m.getStartTime()) + "</td>";
                sHTML += "<td align='right' class='t2 noverticalpadding'>";
                sHTML += "<table class='details'>";
                sHTML += "<tr>";
                sHTML += "<td class='details'>" + getString(R.string.history_header_work) + "&nbsp;</td>";
                sHTML += "<td class='details' width='1*'>" + Helpers.getDurationStringAsHours(millisThisDayWork, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "<tr>";
                sHTML += "<td class='details'>" + getString(R.string.history_header_other) + "&nbsp;</td>";
                sHTML += "<td class='details' width='1*'>" + Helpers.getDurationStringAsHours(millisThisDayRest, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "</table>";
                sHTML += "</td>";
                sHTML += "<td class='t2'></td>";
                sHTML += "</tr>";

                // The day comment row comes right under the day header. Placeholder days reach
                // this point because they were created for days with a comment.
                DayComment comment = Helpers.getDayComment(this, m.getStartTime());
                if (comment != null) {
                    String commentAsPlainText = comment.getComment();
                    commentAsPlainText = Html.fromHtml(commentAsPlainText).toString();

                    sHTML += "<tr class='day_comment'>";
                    sHTML += "<td width='10px' class='t2_whitebackground noborder vp5'></td>";
                    sHTML += "<td align='left' colspan=4 class='vp5' valign='top'>" + commentAsPlainText + "</td>";
                    sHTML += "<td class='t2 t2_whitebackground'></td>";
                    sHTML += "</tr>";
                }

                // Show HistoryUnitEntries for this day
                for (HistoryEntryUnit currentHistoryEntryUnit: historyUnit_) {
                    // All unit entries of the day are printed under the day header, before its
                    // time entries.
                    if (currentHistoryEntryUnit.getId() == -1) {
                        continue;
                    }
                    // Unit entries are matched by comparing the day's integer date key with their
                    // own.
                    if (Helpers.getDateInt(m.getStartTime()).intValue() == currentHistoryEntryUnit.getDateInt().intValue()) {
                        // A trailing ".0" or ",0" is removed from the formatted count, so a count
                        // of 3 shows as "3".
                        String sCount = Helpers.doubleFormatterSingleAfterComma.format(currentHistoryEntryUnit.getCount());
                        sCount = sCount.replaceFirst("[.,]0$", "");

                        String sValue = "&nbsp;";
                        if ((currentHistoryEntryUnit.getUnitMode() != null) && (currentHistoryEntryUnit.getUnitMode() == 2)) {
                            // Mode 2 also shows the total in minutes: count × seconds / 60, so 3
                            // units at 900 s give 45 plus the minute abbreviation.
                            Double dValue = (currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds()) / 60.0;
                            sValue = Helpers.doubleFormatterSingleAfterComma.format(dValue);
                            sValue = sValue.replaceFirst("[.,]0$", "");
                            sValue += getString(R.string.abbreviation_for_minute);
                        }

                        String displayString = currentHistoryEntryUnit.getDisplayString();
                        displayString = Html.fromHtml(displayString).toString();
                        String sComment = "&nbsp;";
                        if (currentHistoryEntryUnit.getComment() != null) {
                            sComment = Html.fromHtml(currentHistoryEntryUnit.getComment()).toString();
                        }
                        // Unit rows use the shared counter, so the entry rows below continue the
                        // same alternation.
                        iLastRowCount++;
                        if ((iLastRowCount % 2) == 0) {
                            sHTML += "<tr class='even vp5'>";
                        } else {
                            sHTML += "<tr class='odd vp5'>";
                        }
                        sHTML += "<td width='10px' class='t2_whitebackground noborder vp5'></td>";
                        sHTML += "<td align='left' colspan=2 width='1*' class='vp5' valign='top'>" + sCount + "<br/><span class='t2_graytext'>" + sValue + "</span></td>";
                        sHTML += "<td align='left' colspan=2 class='vp5' valign='top'>" + displayString + "<br/><span class='t2_graytext'>" + sComment + "</span></td>";
                        sHTML += "<td class='t2 t2_whitebackground'></td>";
                        sHTML += "</tr>";
                    }
                }
            }
            // Stored after the check, so later items on the same date skip the day header.
            lastDateString = Helpers.fullDateDigitsFormatter.format(m.getStartTime());












            // Placeholders stop here; only real entries get a detail row.
            if (m.getId() != -1) {
                iLastRowCount++;
                if ((iLastRowCount % 2) == 0) {
                    sHTML += "<tr class='even vp5'>";
                } else {
                    sHTML += "<tr class='odd vp5'>";
                }

                // Only the hour is shown, because the date is already in the day header above.
                String sStartTime = Helpers.fullDateDigitsFormatter.format(m.getStartTime());
                sStartTime = Helpers.hourFormatter.format(m.getStartTime());
                String sEndTime = "...";
                if ((m.getEndTime() != null) && (m.getEndTime().getTime() > 0)) {
                    sEndTime = Helpers.fullDateDigitsFormatter.format(m.getEndTime());
                    sEndTime = Helpers.hourFormatter.format(m.getEndTime());
                }

                // A running entry shows its duration up to the current time instead of "...".
                String sDuration = null;
                if ((m.getEndTime() == null) || (m.getEndTime().getTime() <= 0)) {
                    Date now = new Date();
                    sDuration = Helpers.getDurationStringAsHours(Long.valueOf(now.getTime() - m.getStartTime().getTime()), true);
                } else {
                    sDuration = Helpers.getDurationStringAsHours(Long.valueOf(m.getEndTime().getTime() - m.getStartTime().getTime()), true);
                }

                // Blank cells use &nbsp; so the two-line cell layout keeps its height.
                String sComment = "&nbsp;";
                if (m.getComment() != null) {
                    sComment = Html.fromHtml(m.getComment()).toString();
                }
                String displayString = m.getDisplayString();
                displayString = Html.fromHtml(displayString).toString();
                String sValue = "&nbsp;";
                // For time entries whose unit mode is 2, the number of units is elapsed whole
                // seconds divided by seconds per unit; 5430 s at 900 s per unit gives about 6.03.
                if ((m.getUnitMode() != null) && (m.getUnitMode() == 2)) {
                    Double dValue = 0.0;
                    Long millisValue = Long.valueOf(0);
                    if ((m.getEndTime() != null) && (m.getEndTime().getTime() > 0)) {
                        millisValue = m.getEndTime().getTime() - m.getStartTime().getTime();
                    } else {
                        Date now = new Date();
                        millisValue = now.getTime() - m.getStartTime().getTime();
                    }
                    Double dSeconds = millisValue / 1000.0;
                    // whole seconds only
                    Integer iSeconds = dSeconds.intValue();
                    dValue = iSeconds.doubleValue() / m.getUnitValueInSeconds().intValue();
                    sValue = Helpers.doubleFormatterSingleAfterComma.format(dValue);
                    sValue = sValue.replaceFirst("[.,]0$", "");
                }

                sHTML += "<td width='10px' class='t2_whitebackground noborder vp5'></td>";
                sHTML += "<td align='left' width='1*' class='vp5' valign='top'>" + sStartTime + "<br/><span class='t2_graytext'>" + sValue + "</span></td>";
                sHTML += "<td align='left' width='1*' class='vp5' valign='top'>" + sEndTime + "<br/><span class='t2_graytext'>" + sDuration + "</span></td>";
                sHTML += "<td align='left' colspan=2 class='vp5' valign='top'>" + displayString + "<br/><span class='t2_graytext'>" + sComment + "</span></td>";
                sHTML += "<td class='t2 t2_whitebackground'></td>";
                sHTML += "</tr>";
            }
        }

        // One shared now is used for every running entry in the level1 summary.
        Date now = new Date();
        Long millisSum = 0L;
        // The summary section appears only when at least one entry has a non-empty level1 value.
        if (level1Values.size() > 0) {
            sHTML += "<tr><td class='noborder'>&nbsp;</td></tr>";
            sHTML += "<tr class='t2_gray'>";
            sHTML += "<td align='left' colspan=4 class='t2'>" + getString(R.string.history_by_level1) + "</td>";
            sHTML += "<td align='right' class='t2' width='1*'></td>";
            sHTML += "<td class='t2'></td>";
            sHTML += "</tr>";


            sHTML += "<tr><td class='noborder'>&nbsp;</td></tr>";
            Integer lastUnitValue;
            boolean allActivitiesWithSamePrecalculatedUnitValue = true;
            Integer timeBasedRecordsCount = 0;
            Double unitCounterCount;
            boolean isCounter;
            boolean unitBasedRecordsFound;
            boolean timeBasedRecordsFoundWithUnitCountingNeeded;
            Double timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded;
            // For each level1 value, it totals time from time entries (running ones up to now) and
            // mode 2 unit entries, and counts records that decide the figure in brackets.
            for (String currentLevel1Value: level1Values) {
                millisSum = 0L;
                lastUnitValue = null;
                timeBasedRecordsCount = 0;
                timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded = null;
                timeBasedRecordsFoundWithUnitCountingNeeded = false;
                for (HistoryEntry currentHistoryEntry: history_) {
                    if (currentLevel1Value.equals(currentHistoryEntry.getLevel1())) {
                        millis = 0L;
                        if ((currentHistoryEntry.getEndTime() != null) && (currentHistoryEntry.getEndTime().getTime() > 0)) {
                            millis = currentHistoryEntry.getEndTime().getTime() - currentHistoryEntry.getStartTime().getTime();
                        } else {
                            millis = now.getTime() - currentHistoryEntry.getStartTime().getTime();
                        }
                        millisSum += millis;

                        // Every matching time entry is counted, and this count is used by the
                        // counter case below.
                        timeBasedRecordsCount++;
                        // For mode 2 the first seconds-per-unit value seen is kept and later ones
                        // are checked against it; mode 1 time entries are counted separately.
                        if ((currentHistoryEntry.getUnitMode() != null) && (currentHistoryEntry.getUnitMode() == 2)) {
                            if (lastUnitValue == null) {
                                lastUnitValue = currentHistoryEntry.getUnitValueInSeconds();
                            } else if (lastUnitValue.intValue() != currentHistoryEntry.getUnitValueInSeconds().intValue()) {
                                allActivitiesWithSamePrecalculatedUnitValue = false;
                            }
                        } else if ((currentHistoryEntry.getUnitMode() != null) && (currentHistoryEntry.getUnitMode() == 1)) {
                            timeBasedRecordsFoundWithUnitCountingNeeded = true;
                            if (timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded == null) {
                                timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded = 1D;
                            } else {
                                timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded++;
                            }
                        }
                    }
                }
                isCounter = false;
                unitCounterCount = null;
                unitBasedRecordsFound = false;
                // For unit entries, mode 2 adds time, while a null mode, mode 1 or mode 0 add only
                // to the counter total.
                for (HistoryEntryUnit currentHistoryEntryUnit: historyUnit_) {
                    if (currentHistoryEntryUnit.getLevel1().equals(currentLevel1Value)) {
                        millis = 0L;
                        if ((currentHistoryEntryUnit.getUnitMode() != null) && (currentHistoryEntryUnit.getUnitMode() == 2)) {
                            millis += (long)(currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000);
                            millisSum += millis;
                            unitBasedRecordsFound = true;
                        } else if ((currentHistoryEntryUnit.getUnitMode() == null) || (currentHistoryEntryUnit.getUnitMode() == 1) ||
                            (currentHistoryEntryUnit.getUnitMode() == 0)) {
                            isCounter = true;
                            LogS.d("HistoryFragment:updateHistoryTable", "isCounter: " + isCounter);

                            if (unitCounterCount == null) {
                                unitCounterCount = (currentHistoryEntryUnit.getCount());
                            } else {
                                unitCounterCount += currentHistoryEntryUnit.getCount();
                            }
                            LogS.d("HistoryFragment:updateHistoryTable", "unitCounterCount: " + unitCounterCount);
                        }
                        if ((currentHistoryEntryUnit.getUnitMode() != null) && (currentHistoryEntryUnit.getUnitMode() == 2)) {
                            if (lastUnitValue == null) {
                                lastUnitValue = currentHistoryEntryUnit.getUnitValueInSeconds();
                            } else if (lastUnitValue.intValue() != currentHistoryEntryUnit.getUnitValueInSeconds().intValue()) {
                                allActivitiesWithSamePrecalculatedUnitValue = false;
                            }
                        }
                    }
                }
                // The summary cell starts as the formatted total time, and the cases below may
                // replace it or add a bracket.
                String sSum = Helpers.getDurationStringAsHours(millisSum, false);
                // Counters only: with no time at all and some counter entries, the cell shows the
                // counter total, for example "7".
                if ((millisSum == 0) && (isCounter) && (unitCounterCount != null)) {
                    String sCount = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
                    sCount = sCount.replaceFirst("[.,]0$", "");
                    sSum = sCount;
                }
                // If all mode 2 records share one seconds-per-unit value, the bracket holds time
                // divided by it: 3,600,000 ms at 900 s gives "(4)". Counter totals are added after
                // a plus sign.
                if ((millisSum != 0) && (lastUnitValue != null) && allActivitiesWithSamePrecalculatedUnitValue) {
                    Double dUnits = ((millisSum / 1000.0) / lastUnitValue);
                    String sUnits = Helpers.doubleFormatterSingleAfterComma.format(dUnits);
                    sUnits = sUnits.replaceFirst("[.,]0$", "");
                    sSum = sSum + " (" + sUnits + ")";
                    if ((unitCounterCount != null) && (unitCounterCount > 0)) {
                        String sCounterValues = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
                        sCounterValues = sCounterValues.replaceFirst("[.,]0$", "");
                        sSum = sSum + " + " + sCounterValues;
                    }
                } else if ((unitCounterCount != null) && (millisSum != 0) && allActivitiesWithSamePrecalculatedUnitValue && !unitBasedRecordsFound) {
                    // Counter total plus number of time records, for example 3.0 + 2 gives "5.0",
                    // shown as "(5)" after the regex.
                    String sUnits2 = "" + (unitCounterCount + timeBasedRecordsCount);
                    sUnits2 = sUnits2.replaceFirst("[.,]0$", "");
                    sSum = sSum + " (" + sUnits2 + ")";
                } else if ((unitCounterCount == null) && (timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded != null) && (millisSum != 0) && timeBasedRecordsFoundWithUnitCountingNeeded) {
                    // With no counter entries, the bracket holds the number of mode 1 time entries
                    // for this level1 value.
                    String sUnits2 = "";
                    sUnits2 += Helpers.doubleFormatterSingleAfterComma.format(timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded);
                    sUnits2 = sUnits2.replaceFirst("[.,]0$", "");
                    sSum = sSum + " (" + sUnits2 + ")";
                } else {
                    // None of the cases applied, so the cell keeps only the total time.
                    LogS.d("HistoryFragment:updateHistoryTable", "Would have shown a unit value but there are different unit values!");
                }

                iLastRowCount++;
                if ((iLastRowCount % 2) == 0) {
                    sHTML += "<tr class='even vp5'>";
                } else {
                    sHTML += "<tr class='odd vp5'>";
                }
                sHTML += "<td width='10px' class='t2_whitebackground noborder vp5'></td>";
                // The level1 value spans three columns and the chosen text fills the right-aligned
                // fourth.
                sHTML += "<td colspan=3 align='left' width='auto' class='vp5' valign='top'>" + currentLevel1Value + "</td>";
                sHTML += "<td align='right' colspan=1 class='vp5' valign='top'>" + sSum + "</td>";
                sHTML += "<td class='t2 t2_whitebackground'></td>";
                sHTML += "</tr>";
            }
        }

        // A final spacer row before the body closes; the footer row is left empty.
        sHTML += "<tr><td class='noborder'>&nbsp;</td></tr>";
        sHTML += "</tbody>";


        sHTML += "<tfoot>";
        sHTML += "<tr>";
        sHTML += "</tr>";
        sHTML += "</tfoot>";


        sHTML += "</table>";
        return (sHTML);
    }

    /**
     * Writes sBody as UTF-8 text to the given name in the app cache directory, replacing any
     * earlier content. The caller attaches the result through the content URI.
     */
    public static void createCachedFile(Context context, String sFileName, String sBody) throws IOException {
        File file = new File(context.getCacheDir() + File.separator + sFileName);
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
        PrintWriter pw = new PrintWriter(osw);
        // println adds the platform line separator after the body, so the file ends with one extra
        // newline.
        pw.println(sBody);
        pw.flush();
        // Closing the PrintWriter also closes the writer and stream beneath it. A PrintWriter
        // keeps its write errors to itself, so they are passed on here.
        pw.close();
        if (pw.checkError()) {
            throw new IOException("Could not write " + sFileName);
        }
    }
}
