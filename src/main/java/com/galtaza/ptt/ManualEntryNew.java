/*
 * Collects a start and an end date through two launches of DatePickerDialogActivity, chained by
 * request code in onActivityResult. The start result stores startDate and opens the second picker
 * with a title; the end result stores endDate and passes both dates to createNewEntry before
 * finishing. The started flag and the saved startDate keep a recreated instance from opening the
 * start picker again.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

public class ManualEntryNew extends Activity {

	private boolean started = false;
	private Date startDate = null;
	private Date endDate = null;
	private Long activityId = null;
	private String comment = null;
	/**
	 * These two codes tell the start and end picker results apart in onActivityResult.
	 */
	private int REQUEST_CODE_START_DATE = 12400;
	private int REQUEST_CODE_END_DATE = 12401;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated instance, after a rotation for example, takes the chosen start date back
		// and launches no second start picker.
		if (savedInstanceState != null) {
			started = true;
			startDate = (Date) savedInstanceState.getSerializable("startDate");
		}
		if (!started) {
			started = true;
			//lets get the start date:
			Intent intent = new Intent(this, DatePickerDialogActivity.class);
			startActivityForResult(intent, REQUEST_CODE_START_DATE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("startDate", startDate);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_START_DATE) {
			if(resultCode == RESULT_OK){
				// The picker returns epoch milliseconds under the key from
				// UnchargedDateRangeActivity; if the extra is missing, it reads as 0.
				Long selectedDateMillis = data.getLongExtra(UnchargedDateRangeActivity.DATE_PICKER_RESULT, 0);
				Date date = new Date(selectedDateMillis);
				startDate = date;
				Intent intent = new Intent(this, DatePickerDialogActivity.class);
				intent.putExtra("title", getString(R.string.qdp_title_1));
				startActivityForResult(intent, REQUEST_CODE_END_DATE);
	        }
	    }
		
		if (requestCode == REQUEST_CODE_END_DATE) {
			if(resultCode == RESULT_OK){
				Long selectedDateMillis = data.getLongExtra(UnchargedDateRangeActivity.DATE_PICKER_RESULT, 0);
				Date date = new Date(selectedDateMillis);
				endDate = date;
				//start date, end date both set, so lets create a new entry:
				createNewEntry(activityId, startDate, endDate, comment);
				finish(); //done
	        }
		}
		
	}

	/**
	 * activityId and comment come from fields that nothing in this class assigns, so they arrive
	 * here as null.
	 */
	private void createNewEntry(Long activityId, Date startDate, Date endDate, String comment) {
		HistoryEntry newEntry = new HistoryEntry();
		newEntry.setStartTime(startDate);
		newEntry.setEndTime(endDate);
		newEntry.setActivityId(activityId);
		newEntry.setComment(comment);
		finish();
	}
}
