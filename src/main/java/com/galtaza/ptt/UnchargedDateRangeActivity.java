/*
 * Lets the user set the charged flag on every history and unit-history record in a chosen date
 * range. Each button starts a chain of two date-picker activities: the start date's result opens
 * the end-date picker, and both dates are kept in fields because they arrive in separate
 * onActivityResult calls. Request codes 42 then 43 end in charged state 1, and codes 52 then 53
 * end in state 0. flagDateRange then counts the affected records and shows a Yes/No dialog, and
 * only Yes makes doFlagDateRange write the new state in one transaction.
 */
package com.galtaza.ptt;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import java.util.Date;
import java.util.List;

public class UnchargedDateRangeActivity extends FragmentActivity
{
	// QDP -----------------------------------------------------------------------------------------
	
	protected static String DATE_PICKER_RESULT = new String("qdp_date_picker_result");
	/**
	 * Hold the chosen range between the two picker results, since the start arrives in one
	 * onActivityResult call and the end in a later one.
	 */
	private Date startDate = null;
	private Date endDate = null;
	private int REQUEST_CODE_START_DATE = 12400;
	private int REQUEST_CODE_END_DATE = 12401;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogS.d("UnchargedDateRangeActivity", "onCreate");
		setContentView(R.layout.activity_uncharged_daterange);
				
		// Button 1: flag date range as paid
		Button btnUnchargedFlagDateRangeAsPaid = (Button) findViewById(R.id.btnUnchargedFlagDateRangeAsPaid);
		// Starts the paid flow: request code 42 opens the start-date picker preset to today at
		// 00:00:00 local time, and its result leads to code 43 for the end date.
		btnUnchargedFlagDateRangeAsPaid.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(UnchargedDateRangeActivity.this, DatePickerDialogActivity.class);
				intent.putExtra("title", getString(R.string.uncharged_flag_range_start));
				intent.putExtra("type", "date");
				Date now = new Date();
				now.setHours(0);
				now.setMinutes(0);
				now.setSeconds(0);
				intent.putExtra("timeInMillis", now.getTime());
				startActivityForResult(intent, 42);
			}
		});
		
		// Button 2: flag date range as unpaid
		Button btnUnchargedFlagDateRangeAsNotPaid = (Button) findViewById(R.id.btnUnchargedFlagDateRangeAsUnpaid);
		// Same start-date picker as the first button, but request code 52 routes the results into
		// the unpaid flow (52, then 53).
		btnUnchargedFlagDateRangeAsNotPaid.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Launch date picker dialog for the start of the range
				Intent intent = new Intent(UnchargedDateRangeActivity.this, DatePickerDialogActivity.class);
				intent.putExtra("title", getString(R.string.uncharged_flag_range_start));
				intent.putExtra("type", "date");
				Date now = new Date();
				now.setHours(0);
				now.setMinutes(0);
				now.setSeconds(0);
				intent.putExtra("timeInMillis", now.getTime());
				startActivityForResult(intent, 52);
			}
		});		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 42 && resultCode == RESULT_OK)
		{
            // A missing "newTime" extra yields 0, the epoch, as the start date.
            Long selectedDateMillis = data.getLongExtra("newTime", 0);
			startDate = new Date(selectedDateMillis);
			LogS.d("UnchargedDateRangeActivity:onActivityResult", startDate.toString());

			Intent intent = new Intent(UnchargedDateRangeActivity.this, DatePickerDialogActivity.class);
			intent.putExtra("title", getString(R.string.uncharged_flag_range_end));
			intent.putExtra("type", "date");
			// End date = start date + 23:59:59
			Date now = new Date(startDate.getTime());
			now.setHours(23);
			now.setMinutes(59);
			now.setSeconds(59);
			intent.putExtra("timeInMillis", now.getTime());
			startActivityForResult(intent, 43);		
		}

		if (requestCode == 43 && resultCode == RESULT_OK)
		{
            Long selectedDateMillis = data.getLongExtra("newTime",0);
			endDate = new Date(selectedDateMillis);

			// End date = selected date + 23:59:59
			endDate.setHours(23);
			endDate.setMinutes(59);
			endDate.setSeconds(59);
			LogS.d("UnchargedDateRangeActivity:onActivityResult", endDate.toString());

			// Flag date range as paid = charged (with confirmation dialog) to avoid 'accidents'
			Integer chargedState = 1;	// Now charged state
			flagDateRange(startDate, endDate, chargedState);	// Triggers dialog only (Yes/No)
			
		}
		
		if (requestCode == 52 && resultCode == RESULT_OK)
		{
            Long selectedDateMillis = data.getLongExtra("newTime",0);
			startDate = new Date(selectedDateMillis);
			LogS.d("UnchargedDateRangeActivity:onActivityResult", startDate.toString());

			Intent intent = new Intent(UnchargedDateRangeActivity.this, DatePickerDialogActivity.class);
			intent.putExtra("title", getString(R.string.uncharged_flag_range_end));
			intent.putExtra("type", "date");
			// End date = start date + 23:59:59
			Date now = new Date(startDate.getTime());
			now.setHours(23);
			now.setMinutes(59);
			now.setSeconds(59);
			intent.putExtra("timeInMillis", now.getTime());
			startActivityForResult(intent, 53);		
		}

		if (requestCode == 53 && resultCode == RESULT_OK)
		{
            Long selectedDateMillis = data.getLongExtra("newTime",0);
			endDate = new Date(selectedDateMillis);

			// End date = selected date + 23:59:59
			endDate.setHours(23);
			endDate.setMinutes(59);
			endDate.setSeconds(59);
			LogS.d("UnchargedDateRangeActivity:onActivityResult", endDate.toString());

			// Flag date range as unpaid = uncharged (with confirmation dialog) to avoid 'accidents'
			Integer chargedState = 0;	// Now uncharged state
			flagDateRange(startDate, endDate, chargedState);	// Triggers dialog only (Yes/No)
			
		}
		
		// QDP ------------------------------------------------------------------------------------
		
		if (requestCode == REQUEST_CODE_START_DATE)
		{
			if (resultCode == RESULT_OK)
			{
				Long selectedDateMillis = data.getLongExtra(DATE_PICKER_RESULT, 0);
				startDate = new Date(selectedDateMillis);
				Intent i = new Intent(this, DatePickerDialogActivity.class);
				i.putExtra("title", getString(R.string.qdp_title_1));
				startActivityForResult(i, REQUEST_CODE_END_DATE);
			}
		}

		if (requestCode == REQUEST_CODE_END_DATE)
		{
			if (resultCode == RESULT_OK)
			{
				Long selectedDateMillis = data.getLongExtra(DATE_PICKER_RESULT, 0);
				endDate = new Date(selectedDateMillis);
				Integer chargedState = 0;	// Uncharged state
				flagDateRange(startDate, endDate, chargedState);
				finish();
			}
		}
	}
	
	/**
	 * Looks up the records in the range whose state is the opposite of chargedState, so only rows
	 * that would change are counted, then asks for confirmation. chargedState 0 selects rows that
	 * are now charged (FROM_TO_CHARGED_IS_ONE), and 1 selects uncharged rows; for example, 3
	 * history rows plus 2 unit rows put 5 into the dialog text.
	 */
	private void flagDateRange(Date startDate, Date endDate, int chargedState)
	{
		// History listing
		List<HistoryEntry> temp_historyList = null;
		if (chargedState == 0)	// Paid-to-unpaid
		 temp_historyList = Helpers.getHistory(this, HistoryFilter.FROM_TO_CHARGED_IS_ONE, startDate, endDate); 	// Return only those paid
		else if (chargedState == 1)
			temp_historyList = Helpers.getHistory(this, HistoryFilter.FROM_TO_UNCHARGED, startDate, endDate); 	// Return only those unpaid
		// Copied to final locals so the dialog's click listener can still use them after this
		// method returns.
		final List<HistoryEntry> historyList = temp_historyList;
		final Integer historyRecords = historyList.size();
		
		// Unit history listing (same applies)
		List<HistoryEntryUnit> temp_historyListUnit = null;
		if (chargedState == 0)	// Paid-to-unpaid
			temp_historyListUnit = Helpers.getHistoryUnit(this, HistoryFilter.FROM_TO_CHARGED_IS_ONE, startDate, endDate); 	// Return only those paid
		else if (chargedState == 1)
			temp_historyListUnit = Helpers.getHistoryUnit(this, HistoryFilter.FROM_TO_UNCHARGED, startDate, endDate); 	// Return only those unpaid
		final List<HistoryEntryUnit> historyUnitList = temp_historyListUnit;
		final Integer historyUnitRecords = historyUnitList.size();
		
		Integer totalRecords = historyRecords + historyUnitRecords;
		LogS.d("UnchargedDateRangeActivity:flagDateRange", "Records affected: totalRecords=" + totalRecords + ", historyRecords=" + historyRecords + ", historyUnitRecords: " + historyUnitRecords);
		// -------------------------------------------------------------------------------------------------------
				
		String sSource_paid = getResources().getString(R.string.uncharged_by_date_range_confirm_dialog_text);
		// Both messages are formatted with the same total; chargedState then decides which title
		// and message the dialog shows.
		String msg_paid = String.format(sSource_paid, totalRecords);
		String sSource_unpaid = getResources().getString(R.string.uncharged_by_date_range_confirm_dialog_text_unpaid);
		String msg_unpaid = String.format(sSource_unpaid, totalRecords);
		String title_paid = getResources().getString(R.string.uncharged_by_date_range_confirm_dialog_title);
		String title_unpaid = getResources().getString(R.string.uncharged_by_date_range_confirm_dialog_title_unpaid);
				
		// Default for marking as paid
		String title = title_paid;
		String message = msg_paid;
				
		if (chargedState == 0)
		{
			// Marking as unpaid
			title = title_unpaid; // swapping
			message = msg_unpaid;
		}
	
		// Nothing is written here: only the Yes button runs doFlagDateRange with the lists fetched
		// above, while No has a null listener and just dismisses the dialog.
		new AlertDialog.Builder(this)
			.setTitle(title)
        	.setMessage(message)
        	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog, int which)
        		{
        			doFlagDateRange(historyList, historyUnitList, chargedState);
        		}
        	})
        	.setNegativeButton(getString(R.string.no), null).show();

	}

	/**
	 * Sets the charged column to chargedState on each listed row, matched by _id, in the history
	 * and unit_history tables. All updates share one transaction, and setTransactionSuccessful is
	 * reached only after both loops, so an exception in any update makes endTransaction roll back
	 * every change. The finally block closes the database handle and the helper whether or not the
	 * updates succeeded.
	 */
	private void doFlagDateRange(List<HistoryEntry> historyList, List<HistoryEntryUnit> historyUnitList, int chargedState)
	{
		// History
		DatabaseManager db = new DatabaseManager(this);
		SQLiteDatabase dbh = db.getWritableDatabase();
		dbh.beginTransaction();
		try
		{
			for (HistoryEntry e : historyList)
			{
				// The id is built into the where clause, so each update normally touches one row;
				// a logged count of 0 means no row had that id.
				String strFilter = "_id=" + e.getId();
			    ContentValues values = new ContentValues();
			    values.put("charged", chargedState);
			    int rowsAffected = dbh.update("history", values, strFilter, null);
				LogS.d("UnchargedDateRangeActivity:doFlagDateRange", "Rows updated (history): " + rowsAffected);
			}
			
			// History units
			for (HistoryEntryUnit e : historyUnitList)
			{
				String strFilter = "_id=" + e.getId();
			    ContentValues values = new ContentValues();
			    values.put("charged", chargedState);
			    int rowsAffected = dbh.update("unit_history", values, strFilter, null);
				LogS.d("UnchargedDateRangeActivity:doFlagDateRange", "Rows updated (historyUnit): " + rowsAffected);
			}
			dbh.setTransactionSuccessful();
		} finally
		{
			dbh.endTransaction();
			dbh.close();
			db.close();
		}		
	}
	
 	@Override
 	public void onDestroy()
 	{
 		super.onDestroy();
 		LogS.d("UnchargedDateRangeActivity", "onDestroy");
 	}
 	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating a menu, so this activity adds no options items of its
		// own.
		return true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		LogS.d("UnchargedDateRangeActivity", "onResume");
	}
}
