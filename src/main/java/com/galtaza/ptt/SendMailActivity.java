package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import java.util.Calendar;
import java.util.Vector;
import org.joda.time.DateTime;

public class SendMailActivity extends Activity {

	protected static String USE_EXTERNAL_STORAGE = new String("mail_report_use_external_storage");

	/**
	 * The numeric ids are what the preference stores as strings, and the spinner position is
	 * always id minus one, so changing an id or the order breaks saved choices.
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

		ReportType(int internalId) {
			this.internalId = internalId;
		}

		public String getInternalIdAsString () {
			return String.valueOf(internalId);
		}

		/**
		 * Returns null for an empty or unknown id, which leaves the spinner at position 0 and
		 * skips setSelection.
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

	protected static String PREF_MAIL_REPORT_RECIPIENT = new String("mail_report_recipient");

	protected static String PREF_MAIL_REPORTED_USERNAME = new String("mail_report_reported_username");

	protected static String PREF_MAIL_REPORT_TYPE = new String("mail_report_type");

	private String XLS_CELL_COMMENT_ACTIVITY_IS_STILL_RUNNING = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_mail);

		XLS_CELL_COMMENT_ACTIVITY_IS_STILL_RUNNING = getString(R.string.mail_report_presets_last_full_week);

		CheckBox chkUseSDCard = (CheckBox) findViewById(R.id.chkUseSDCard);
		String useExternalStorageString = Singleton.getInstance().getPref(USE_EXTERNAL_STORAGE, "false");
		// Only "true", in any case, gives true; a missing preference falls back to "false".
		Boolean useExternalStorage = new Boolean(useExternalStorageString);
		chkUseSDCard.setChecked(useExternalStorage);


		String recipient = Singleton.getInstance().getPref(PREF_MAIL_REPORT_RECIPIENT, "");
		String reportedUsername = Singleton.getInstance().getPref(PREF_MAIL_REPORTED_USERNAME, "");
		String prefReportTypeString = Singleton.getInstance().getPref(PREF_MAIL_REPORT_TYPE, "");
		final ReportType prefReportType = ReportType.forString(prefReportTypeString);

		final DatePicker dpFrom = (DatePicker) findViewById(R.id.dpFrom);
		final DatePicker dpTo = (DatePicker) findViewById(R.id.dpTo);

		Button btnPresets = (Button) findViewById(R.id.btnPresets);
		btnPresets.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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

								switch (which){
									case 0:
										// Joda's ISO weeks run Monday to Sunday, so stepping back
										// one week and taking the minimum and maximum weekday
										// gives last week's Monday through Sunday. Only the date
										// fields are copied into the pickers.
										DateTime lfwStart = now.minusWeeks(1).dayOfWeek().withMinimumValue();
										DateTime lfwEnd = now.minusWeeks(1).dayOfWeek().withMaximumValue();
										// DatePicker months are zero-based while Joda's
										// getMonthOfYear is 1-based, so every preset subtracts
										// one; the Calendar defaults below need no such shift.
										dpFrom.init(lfwStart.getYear(), lfwStart.getMonthOfYear() - 1, lfwStart.getDayOfMonth(), null);
										dpTo.init(lfwEnd.getYear(), lfwEnd.getMonthOfYear() - 1, lfwEnd.getDayOfMonth(), null);
										break;
									case 1:
										// minusMonths clamps the day, so on March 31 it yields
										// February 28 or 29 and still lands in February, giving
										// February 1 to its last day.
										DateTime lfmStart = now.minusMonths(1).dayOfMonth().withMinimumValue();
										DateTime lfmEnd = now.minusMonths(1).dayOfMonth().withMaximumValue();
										dpFrom.init(lfmStart.getYear(), lfmStart.getMonthOfYear() - 1, lfmStart.getDayOfMonth(), null);
										dpTo.init(lfmEnd.getYear(), lfmEnd.getMonthOfYear() - 1, lfmEnd.getDayOfMonth(), null);
										break;
									case 2:
										// The end date is the last day of the current month, so it
										// can lie in the future.
										DateTime rmStart = now.dayOfMonth().withMinimumValue();
										DateTime rmEnd = now.dayOfMonth().withMaximumValue();
										dpFrom.init(rmStart.getYear(), rmStart.getMonthOfYear() - 1, rmStart.getDayOfMonth(), null);
										dpTo.init(rmEnd.getYear(), rmEnd.getMonthOfYear() - 1, rmEnd.getDayOfMonth(), null);
										break;
									case 3:
										/* Fall through: Cancel == do nothing. */
									default:
								}
							}
						});
				AlertDialog dlg = builder.create();
				// Touching outside dismisses the dialog with no change, the same as Cancel.
				dlg.setCanceledOnTouchOutside(true);
				dlg.show();
			}
		});

		TextView txtMailRecipient = (TextView) findViewById(R.id.txtMailRecipient);
		txtMailRecipient.setText(recipient);

		EditText txtReportedUsername = (EditText) findViewById(R.id.txtReportedUsername);
		txtReportedUsername.setText(reportedUsername);

		Calendar c = Calendar.getInstance();
		int cyear = c.get(Calendar.YEAR);
		int cmonth = c.get(Calendar.MONTH);
		int cday = c.get(Calendar.DAY_OF_MONTH);

		dpTo.init(cyear, cmonth, cday, null);

		// Calendar.add rolls across month and year boundaries, so on January 1 the start date
		// becomes December 31 of the previous year.
		c.add(Calendar.DAY_OF_MONTH, -1);
		cyear = c.get(Calendar.YEAR);
		cmonth = c.get(Calendar.MONTH);
		cday = c.get(Calendar.DAY_OF_MONTH);

		dpFrom.init(cyear, cmonth, cday, null);


		final Spinner spinner = (Spinner) findViewById(R.id.spinnerReportType);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String selectedReportType = (String) spinner.getSelectedItem();
				EditText txtReportedUsername = (EditText) findViewById(R.id.txtReportedUsername);
				TextView lblReportedUsername = (TextView) findViewById(R.id.lblReportedUsername);

				// Both views are hidden first, so moving away from type 4 hides them again.
				txtReportedUsername.setVisibility(View.GONE);
				lblReportedUsername.setVisibility(View.GONE);

				// Matching is by display string; type 4 sits at position 3, which is
				// DAILY_DETAILS_HTML.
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

		// The order must match the positions in the switch below and the ReportType ids.
		Vector<String> strings = new Vector<String>();

		strings.add(getString(R.string.mail_report_type_1));
		strings.add(getString(R.string.mail_report_type_2));
		strings.add(getString(R.string.mail_report_type_3));
		strings.add(getString(R.string.mail_report_type_4));
		strings.add(getString(R.string.mail_report_type_5));
		strings.add(getString(R.string.mail_report_type_6));
		strings.add(getString(R.string.mail_report_type_7));

		int spinnerPosition = 0;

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

		if (recipient != null && recipient.length() > 0) {
			spinner.setFocusableInTouchMode(true);
			spinner.requestFocus();
		}

		// Selection has to follow setAdapter because the position indexes the adapter's items.
		// Selecting fires onItemSelected, which sets the username field's visibility.
		if(prefReportType != null) {
			try {
				LogS.d("SendMailActivity", "spinnerPosition: " + spinnerPosition);
				spinner.setSelection(spinnerPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_mail, menu);
		return true;
	}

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

}
