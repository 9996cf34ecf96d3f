package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SendMailActivity extends Activity
{
	static protected String	USE_EXTERNAL_STORAGE	= new String( "mail_report_use_external_storage" );
	static protected String	PREF_MAIL_REPORT_RECIPIENT	= new String( "mail_report_recipient" );
	static protected String	PREF_MAIL_REPORTED_USERNAME	= new String( "mail_report_reported_username" );
	static protected String	PREF_MAIL_REPORT_TYPE	= new String( "mail_report_type" );

	/**
	 * internalId is persisted as a string under PREF_MAIL_REPORT_TYPE. Existing ids must stay
	 * unique and unchanged, or a saved choice maps to a different report.
	 */
	private enum ReportType
	{
		DETAILS_LIST_HTML( 1 ),
		DETAILS_LIST_XLS( 2 ),
		DETAILS_LIST_CSV( 3 ),
		DAILY_DETAILS_HTML( 4 ),
		GROUPED_BY_ACTIVITIES_XLS( 5 ),
		XML_EXPORT_1( 6 ),
		COMPACT_LIST_1_XLS( 7 );

		private int internalId;

		private ReportType(int i)
		{
			internalId = i;
		}

		public String getInternalIdAsString()
		{
			return String.valueOf( this.internalId );
		}

		/**
		 * Returns null for an unknown or null id, so callers must handle a missing match.
		 */
		public static ReportType forString( String id )
		{
			for( ReportType type : ReportType.values() )
			{
				if( type.getInternalIdAsString().equals( id ) )
					return type;
			}
			return null;
		}
	}


	private void sendMail() 
	{
		CheckBox useSDCardCheckBox = (CheckBox)findViewById(R.id.chkUseSDCard);
		Boolean useExternalStorage = useSDCardCheckBox.isChecked();
		// Stored as "true" or "false" and saved at once, whether or not the report is sent
		// afterwards.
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
		Calendar cal = Calendar.getInstance();
		// set() leaves the millisecond field as getInstance() filled it, so both bounds carry the
		// current milliseconds.
		cal.set(year, month, day, 0, 0, 0); // beginning of the first day
		from = cal.getTime();
		day = dp2.getDayOfMonth();
		month = dp2.getMonth(); // this is automatically what we need (0-based).
		year = dp2.getYear();
		// The same Calendar is reused. Every field set here overwrites the start date's value, so
		// only the milliseconds carry over.
		cal.set( year, month, day, 23, 59, 59 ); // end of the last day
		to = cal.getTime();

		Spinner reportType = (Spinner)findViewById(R.id.spinnerReportType); 
		String itemSelected = (String) reportType.getSelectedItem(); 
		boolean reportIsXML = false;
		boolean reportIsXLS = false;
		boolean reportIsCSV = false;

		// The HTML details list is the fallback when the spinner has no selection or its text
		// matches none of the report-type strings.
		ReportType typeOfReport = ReportType.DETAILS_LIST_HTML;
		
		// The selection is matched by its displayed text, so each report-type string resource must
		// be distinct. The XLS, CSV and XML flags set here later choose the file name, the mail
		// body and the writer.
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

		List<HistoryEntry> currentKalender = Helpers.getHistory( getApplicationContext(), HistoryFilter.FROM_TO, from, to );
		List<HistoryEntryUnit> currentKalenderUnit = Helpers.getHistoryUnit(getApplicationContext(),  HistoryFilter.FROM_TO, from, to );

		// Add placeholder entries for days that have no history entry but a day comment or unit entries
		List<HistoryEntry> historyEntriesFilledWithMissingDays = new ArrayList<HistoryEntry>(currentKalender);
		long daysBetween = Helpers.daysBetween( from, to );
		int i;

		int numberOfPlaceholdersAdded = 0;
		GregorianCalendar cal1 = new GregorianCalendar();
		cal1.setTime(from);
		// Walks day by day from the start date for daysBetween iterations. A day gets a
		// placeholder when it has no history entry but has a day comment or unit entries.
		for( i=0; i<daysBetween; i++ )
		{
			boolean foundIt = false;
			boolean foundItUnit = false;
			for( HistoryEntry e : currentKalender )
			{
				// History entries match on calendar date only. Unit entries below match on the
				// integer date key from getDateInt.
				if( Helpers.isSameDate( e.getStartTime(), cal1.getTime() ) )
				{
					foundIt = true;
					break;
				}
			}
			for( HistoryEntryUnit eU : currentKalenderUnit )
			{
				if( Helpers.getDateInt( cal1.getTime() ).intValue() == eU.getDateInt().intValue() )
				{
					foundItUnit = true;
					break;
				}
			}
			if( !foundIt && (Helpers.getDayComment(getApplicationContext(), cal1.getTime()) != null || foundItUnit) )
			{
				HistoryEntry e = new HistoryEntry();
				// An id of -1 marks a placeholder for a day that has only a day comment or unit
				// entries, with no stored history entry.
				e.setId( -1L );
				e.setStartTime( cal1.getTime() );
				numberOfPlaceholdersAdded++;
				historyEntriesFilledWithMissingDays.add( e );
			}
			cal1.add( Calendar.DATE, 1 );
		}
		// Placeholders are appended after all real entries, so the list is re-sorted by start time
		// only when some were added. Collections.sort is stable, so entries with equal start times
		// keep their relative order.
		if( numberOfPlaceholdersAdded > 0 )
		{
			Collections.sort(historyEntriesFilledWithMissingDays, new Comparator<HistoryEntry>() {
				@Override
				public int compare(HistoryEntry obj1, HistoryEntry obj2)
				{
					return obj1.getStartTime().compareTo( obj2.getStartTime() );
				}
			});
		}

		// The HTML header is built for every type. The XML and CSV branches replace it entirely,
		// and the details XLS branch clears it because XLS data is written by its own creator.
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

		if( typeOfReport == ReportType.DAILY_DETAILS_HTML )
		{
			body += getHTMLForReportType2( from, to, historyEntriesFilledWithMissingDays, currentKalenderUnit, reportedUsername );
			body += "</div>"; // container
			body += "</body></html>";
		} else
			if( typeOfReport == ReportType.XML_EXPORT_1 )
			{
				// If the XML export throws, body stays empty and that empty text is still cached
				// and attached.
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
					body = "";

				} else
					if( typeOfReport == ReportType.DETAILS_LIST_CSV )
					{
						// The semicolon is passed to the CSV builder as the field separator.
						char sepChar = ';'; // CSV field separator
						body = getCSVForReportType1( from, to, historyEntriesFilledWithMissingDays, currentKalenderUnit, sepChar );
					} else
					{
						body += getHTMLForReportType1( from, to, historyEntriesFilledWithMissingDays, currentKalenderUnit );
						body += "</div>"; // container
						body += "</body></html>";
					}

		// Preferences are saved before the intent is sent, so the recipient, username and type are
		// remembered even if no mail app is found.
		Singleton.getInstance().setPref( PREF_MAIL_REPORT_RECIPIENT, recipient);
		Singleton.getInstance().setPref( PREF_MAIL_REPORTED_USERNAME, reportedUsername);
		Singleton.getInstance().setPref( PREF_MAIL_REPORT_TYPE, typeOfReport.getInternalIdAsString() );
		Singleton.getInstance().savePrefs( getApplicationContext() );

		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// The rfc822 MIME type steers the chooser toward apps that handle mail messages.
		intent.setType("message/rfc822");
		String[] toArr					= new String[1];
		toArr[0] = recipient;
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, toArr );
		// Set email subject
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationContext().getString( R.string.mail_report_mail_subject ) );

		String msgBody = getApplicationContext().getString( R.string.mail_report_mail_body );
		String cacheFilename = getApplicationContext().getString( R.string.mail_report_filename );
		// Only one branch above sets a flag for any given type, so at most one of these overrides
		// the default HTML file name and body.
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
		boolean success = false;
		File xlsFile = null;
		if( reportIsXLS )
		{
			try
			{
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
			// A copy goes to app-specific external storage only when the box is checked and the
			// medium is mounted. Otherwise the cached file is attached through the content
			// provider.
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
						File myFile = new File( getExternalFilesDir( null ), cacheFilename );
						theFile = myFile.getAbsolutePath();
						myFile.createNewFile();
						FileOutputStream fOut = new FileOutputStream(myFile);
						// Uses the platform default charset, which on Android is UTF-8, matching
						// the charset the HTML declares.
						OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
						myOutWriter.append(body);
						myOutWriter.close();
						fOut.close();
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
			if( writeToFile )
			{
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse( "file://" + theFile ) );
			} else {
				// The attachment is served under the app's own provider authority. The path
				// segment must equal the name passed as cacheFilename to the file writers above.
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.galtaza.ptt.mailattachment.provider/" + cacheFilename ) );
			}

			try
			{   
				// ActivityNotFoundException means no app accepts the send intent. Any other
				// failure is shown with its own message.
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
}
