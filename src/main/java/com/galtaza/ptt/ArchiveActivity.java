/*
 * Lists the archived activities from the Singleton in a table, one tappable row each, and opens
 * EditActivity for the tapped one. The table is rebuilt on every resume, so changes made in
 * EditActivity show on return.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class ArchiveActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archive);
	}

	@Override
	protected void onResume(){
		super.onResume();
		LogS.d("ArchiveActivity", "onResume");
		updateView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogS.d("ArchiveActivity", item.getItemId() + ": " + item.getTitle());
		boolean success = false;
		switch(item.getItemId()){
		// The cancel menu item just closes this screen.
		case R.id.action_cancel:
			this.finish();
			success = true;
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}
	
	private void updateView(){
		// Collecting first lets the empty case be decided before any row is built.
		ArrayList<TTActivity> archivedActivities = new ArrayList<TTActivity>();
		
		Iterator<TTActivity> it = Singleton.getInstance().getAllActivities().iterator();
		while(it.hasNext()){
			TTActivity a = it.next();
			if(a.getIsArchived()){
				archivedActivities.add(a);
			}
		}
		
		TextView txtNoneFound = (TextView)findViewById(R.id.txtNoneFound);
		if(archivedActivities.size() == 0){
			txtNoneFound.setVisibility(View.VISIBLE);
		} else {
			txtNoneFound.setVisibility(View.GONE);
		}
		
		TableLayout tl = (TableLayout)findViewById(R.id.tlActivities);
		// Cleared before refilling, or each resume would append a second copy of every row.
		tl.removeAllViews();
		
		it = archivedActivities.iterator();
		while(it.hasNext()){
			TTActivity a = it.next();
			TableRow row = (TableRow)View.inflate(this, R.layout.tr_activity_only, null);
			TextView txtItem = (TextView)row.findViewById(R.id.tv_item);
			txtItem.setText(a.getDisplayString());
			txtItem.setTag(a);

			row.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The row turns gray while pressed and goes back to transparent when the press
					// ends or is cancelled.
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						v.setBackgroundColor(Color.GRAY);
					}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
						v.setBackgroundColor(Color.TRANSPARENT);
					}
					// Returning false leaves the event unconsumed, so the click listener below
					// still fires.
					return false;
				}});

			row.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					TableRow row = (TableRow)v;
					// The row's tag is the TTActivity set just before the row is added to the
					// table.
					TTActivity a = (TTActivity)row.getTag();
					if(a!=null){
						editActivity(a.getId());
					}
				}});

			row.setTag(a);
			
			tl.addView(row);			
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.archive, menu);
		return true;
	}
	
	private void editActivity(Long activityId){
	    Intent i = new Intent(this, EditActivity.class);
	    // Passes the id as a Long extra under "activityId".
	    i.putExtra("activityId", activityId);
	    startActivity(i);
	}
}
