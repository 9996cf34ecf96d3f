/*
 * Hosts two tabs that each run a separate activity through an intent: the single listing of
 * uncharged records first, the date-range flagging screen second. The selected tab's index is
 * saved under the key "tab" and set again in onCreate once both tabs exist. The cancel item in the
 * options menu finishes the container.
 */
package com.galtaza.ptt;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

/**	Container for Uncharged activities with tabs			*/

public class UnchargedActivityWithTabs2 extends TabActivity {

	/**
	 * Set in onCreate and read again when state is saved, to record the selected tab index.
	 */
	TabHost tabHost = null;
	TabHost.TabSpec singleListingSpec = null;
	TabHost.TabSpec byDateRangeSpec = null;
	Intent singleListingIntent = null;
	Intent byDateRangeIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);	// We use this layout, it is also a true 'tab host'

        // First tab
		tabHost = getTabHost();
        String listingString = getApplicationContext().getString(R.string.uncharged_single_listing);
        // The localized label doubles as the tab tag, so the tag differs between languages; the
        // selected tab is restored by index, not by tag.
        singleListingSpec = tabHost.newTabSpec(listingString);
        singleListingSpec.setIndicator(listingString);
        singleListingIntent = new Intent(this, UnchargedListingActivity.class);
        singleListingSpec.setContent(singleListingIntent);

        // Second tab
        String dateRangeString = getApplicationContext().getString(R.string.uncharged_by_date_range);
        byDateRangeSpec = tabHost.newTabSpec(dateRangeString);
        byDateRangeSpec.setIndicator(dateRangeString);
        byDateRangeIntent = new Intent(this, UnchargedDateRangeActivity.class);
        byDateRangeSpec.setContent(byDateRangeIntent);

        // Adding
        tabHost.addTab(singleListingSpec);
        // The order of adding fixes the indices: 0 is the single listing and 1 the date range,
        // which is what the saved "tab" value refers to.
        tabHost.addTab(byDateRangeSpec);

        // Restore in-memory state, we only work on the current tab index (or ID)
		if (savedInstanceState != null)
		if (savedInstanceState.containsKey("tab"))
		{
			Integer selectedTab = savedInstanceState.getInt("tab");
			if (selectedTab != null)
				tabHost.setCurrentTab(selectedTab);
		}
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save current tab state
    	outState.putInt("tab", tabHost.getCurrentTab());
        super.onSaveInstanceState(outState);
     }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	LogS.d("UnchargedActivityWithTabs2", "onRestoreInstanceState");
    	// Any exception thrown while the superclass restores state is logged and dropped, so the
    	// activity keeps running with whatever state was restored.
    	try { super.onRestoreInstanceState(savedInstanceState); }
    	catch (Exception e) { LogS.d("UnchargedActivityWithTabs2", e.toString()); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.uncharged, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_cancel:			// Click on cancel button 
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
