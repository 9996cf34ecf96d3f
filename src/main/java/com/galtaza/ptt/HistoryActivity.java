/*
 * Hosts three tabs, day, week and month, each running HistoryDetailActivity with a "style" extra,
 * and keeps the selected tab across recreation under the "tab" key of the saved state. Its menu
 * opens a date picker and an activity filter screen for results, which the two request codes tell
 * apart. A picked date goes to the Singleton's go-to-date listeners; HistoryDetailActivity
 * registers as one, so an open pager jumps to that date. A picked filter is stored here and in the
 * Singleton, and then announced to the Singleton's filter listeners.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import java.util.Date;

public class HistoryActivity extends TabActivity {

	/**
	 * The two codes only need to differ from each other; onActivityResult uses them to tell which
	 * screen answered.
	 */
	private static final int REQUEST_CODE_DATEPICKER = 1582656;
	private static final int REQUEST_CODE_ACTIVITYFILTER = 1635925;

	TabHost tabHost = null;
	TabSpec daySpec = null;
	TabSpec weekSpec = null;
	TabSpec monthSpec = null;
	Intent dayIntent = null;
	Intent weekIntent = null;
	Intent monthIntent = null;
	// Starts from the filter the tabs apply, which outlives this screen.
	private String currentFilter = Singleton.getInstance().currentActivityFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		tabHost = getTabHost();

		// Tabs for day, week and month
		String dayString = getApplicationContext().getString(R.string.history_day);
		daySpec = tabHost.newTabSpec(dayString);
		daySpec.setIndicator(dayString);
		// Each tab runs its own HistoryDetailActivity; the style extra chooses day, week or month
		// paging inside it.
		dayIntent = new Intent(this, HistoryDetailActivity.class);
		dayIntent.putExtra("style", "day");
		daySpec.setContent(dayIntent);

		String weekString = getApplicationContext().getString(R.string.history_week);
		weekSpec = tabHost.newTabSpec(weekString);
		weekSpec.setIndicator(weekString);
		weekIntent = new Intent(this, HistoryDetailActivity.class);
		weekIntent.putExtra("style", "week");
		weekSpec.setContent(weekIntent);

		String monthString = getApplicationContext().getString(R.string.history_month);
		monthSpec = tabHost.newTabSpec(monthString);
		monthSpec.setIndicator(monthString);
		monthIntent = new Intent(this, HistoryDetailActivity.class);
		monthIntent.putExtra("style", "month");
		monthSpec.setContent(monthIntent);

		// Adding all TabSpec to TabHost
		tabHost.addTab(daySpec); // Adding day tab
		tabHost.addTab(weekSpec); // Adding week tab
		tabHost.addTab(monthSpec); // Adding month tab

		// Set the selected tab from savedInstanceState
		if (savedInstanceState != null && savedInstanceState.containsKey("tab")) {
			// Restores the index saved by onSaveInstanceState once all three tabs exist, since
			// setCurrentTab indexes into them: 0 is day, 1 week, 2 month.
			Integer selectedTab = savedInstanceState.getInt("tab");
			if (selectedTab != null) {
				tabHost.setCurrentTab(selectedTab);
			}
		}

		// Show toast the first time that the user navigates to this view
		if (!Singleton.getInstance().toastHistoryViewSwipeHintShown) {
			// The flag lives only in the Singleton's memory, so the hint shows once per process,
			// not once per visit to this screen.
			Toast.makeText(this, getString(R.string.history_swipe_hint), Toast.LENGTH_SHORT).show();
			Singleton.getInstance().toastHistoryViewSwipeHintShown = true;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		saveInstanceState.putInt("tab", tabHost.getCurrentTab());
		super.onSaveInstanceState(saveInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		LogS.d("HistoryActivity", "onRestoreInstanceState");
		// Any exception from the framework's restore is logged and dropped, so the screen is still
		// recreated.
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
			LogS.d("HistoryFragment", e.toString());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean wasHandled = true;

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.action_goto_date:

			Date now = new Date();
			Intent dialogIntent = new Intent(this, DatePickerDialogActivity.class);
			dialogIntent.putExtra("type", "date");
			dialogIntent.putExtra("nextText", this.getString(R.string.next_dialog));
			dialogIntent.putExtra("title", this.getString(R.string.qdp_title_start_date));
			// The picker opens on the current moment.
			dialogIntent.putExtra("timeInMillis", now.getTime());
			startActivityForResult(dialogIntent, REQUEST_CODE_DATEPICKER);
			break;

		case R.id.action_filter:
			dialogIntent = new Intent(this, ActivityFilterActivity.class);
			// Passes the last chosen filter so the filter screen opens with it. The value is ""
			// until a filter has been chosen.
			dialogIntent.putExtra("filter", currentFilter);
			startActivityForResult(dialogIntent, REQUEST_CODE_ACTIVITYFILTER);
			break;
		case R.id.action_cancel:
			// User chose the "cancel" item
			finish();
			break;
		default:
			wasHandled = super.onOptionsItemSelected(item);
			break;
		}

		return wasHandled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Activity filter selection
		if (requestCode == REQUEST_CODE_ACTIVITYFILTER) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra yields null, and the block below then leaves the filter as it
				// was.
				String theFilter = data.getStringExtra("com.galtaza.ptt.filterResult");
				LogS.d("HistoryActivity:onActivityResult", "New filter: " + theFilter);
				if (theFilter != null) {

					// Keep current filter state in memory
					currentFilter = theFilter;
					// Kept both locally, for the next filter screen, and in the Singleton; the
					// listeners are then told so they can refresh.
					Singleton.getInstance().currentActivityFilter = theFilter;
					Singleton.getInstance().notifyActivityFilterListenerAboutChangedFilterString(theFilter);
				}
			}

			if (resultCode == Activity.RESULT_CANCELED) {
				LogS.d("HistoryActivity:onActivityResult", "Canceled.");
			}
		}

		if (requestCode == REQUEST_CODE_DATEPICKER) {
			if (resultCode == Activity.RESULT_OK) {
				// -1 marks a missing extra and becomes null, so no jump happens.
				Long goToTimeInMillis = data.getLongExtra("newTime", -1);

				if (goToTimeInMillis == -1) {
					goToTimeInMillis = null;
				}

				if (goToTimeInMillis != null) {

					Date goToDate = new Date(goToTimeInMillis);
					LogS.d("HistoryActivity:onActivityResult", "Going to date: " + goToDate);
					Singleton.getInstance().notifyGoToDateListenersAboutGoToDate(goToDate);

				}

			}

		}
	}

}
