/*
 * Lets the user pick which activities a filter string admits, and hands the edited string back to
 * the calling screen. On each resume the filter is read from the "filter" intent extra, and three
 * parallel lists are rebuilt from the Singleton's activities. The checkboxes are then set from
 * that string. Each checkbox click, and each select-all or select-none press, rewrites
 * currentFilter from the checkboxes as a whitelist. Save, Clear and Cancel each set a result and
 * finish.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Edits a filter string of the form "whitelist:" plus each checked id followed by ":" and returns
 * it under the extra "com.galtaza.ptt.filterResult".
 */
public class ActivityFilterActivity extends Activity {
	/**
	 * The filter string being edited. It is replaced from the intent on every resume and rewritten
	 * by updateFilterFromList after each change.
	 */
	private String currentFilter = null;
	/**
	 * labels, checks and activityIds are parallel: index i in each describes the same activity.
	 * The adapter's position indexes all three, so they must be filled and cleared together.
	 */
	private ArrayList<String> labels = new ArrayList<String>();
	private ArrayList<Boolean> checks = new ArrayList<Boolean>();
	private ArrayList<Long> activityIds = new ArrayList<Long>();
	private ListView lv = null;
	private ActivityFilterListAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_filter);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Without the extra the filter is "whitelist:", which names no id, so
		// updateListFromCurrentFilter later unchecks every entry.
		String filterParam = this.getIntent().getStringExtra("filter");
		if(filterParam != null){
			this.currentFilter = filterParam;
		} else {
			this.currentFilter = "whitelist:";
		}
		
		this.lv = (ListView)findViewById(R.id.lv);
        
		// rebuild the lists so repeated resumes don't duplicate entries
		this.labels.clear();
		this.checks.clear();
		this.activityIds.clear();
		for(TTActivity a : Singleton.getInstance().getAllActivities()){
			this.labels.add(a.getDisplayString());
			// Every entry starts checked here; the call to updateListFromCurrentFilter at the end
			// of this method replaces these values.
			Boolean isTrue = new Boolean(true);
			this.checks.add(isTrue);
			this.activityIds.add(a.getId());
		}
		LogS.d("", "checks: " + this.checks.size());
		LogS.d("", "labels: " + this.labels.size());
		LogS.d("", "activityIds: " + this.activityIds.size());
		this.adapter = new ActivityFilterListAdapter(this);
		this.lv.setAdapter(this.adapter);
		
		Button btnSelectAll = (Button)findViewById(R.id.btnSelectAll);
		Button btnSelectNone = (Button)findViewById(R.id.btnSelectNone);
		Button btnClearFilter = (Button)findViewById(R.id.btnClearFilter);
		
		btnSelectAll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				for(Boolean b : checks){
					checks.set(checks.indexOf(b), true);
				}
				adapter.notifyDataSetChanged();
				updateFilterFromList();
			}});
		btnSelectNone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				for(Boolean b : checks){
					checks.set(checks.indexOf(b), false);
				}
				adapter.notifyDataSetChanged();
				updateFilterFromList();
			}});
		btnClearFilter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				returnOKWithClearedFilterAsResult();
			}});
		
		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Rebuilding first makes the returned string match the checkboxes as they stand.
				updateFilterFromList();
				saveAndReturn();
			}});
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cancelAndFinish();
			}});
		
		// Must follow the adapter assignment above, since this call uses the adapter's
		// notifyDataSetChanged.
		this.updateListFromCurrentFilter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_filter, menu);
		return true;
	}
	
	private void saveAndReturn(){
		Intent i = new Intent();
		i.putExtra("com.galtaza.ptt.filterResult", this.currentFilter);
		this.setResult(Activity.RESULT_OK, i);
		this.finish();
	}
	
	private void cancelAndFinish(){
		Intent i = new Intent();
		this.setResult(Activity.RESULT_CANCELED, i);
		this.finish();	
	}
	private void returnOKWithClearedFilterAsResult(){
		// The empty string is neither a whitelist nor a blacklist, which
		// updateListFromCurrentFilter reads as all unchecked.
		this.currentFilter = "";
		Intent i = new Intent();
		i.putExtra("com.galtaza.ptt.filterResult", this.currentFilter);
		this.setResult(Activity.RESULT_OK, i);
		this.finish();
	}
	
	private void returnOKWithCurrentFilterAsResult(){
		Intent i = new Intent();
		i.putExtra("com.galtaza.ptt.filterResult", this.currentFilter);
		this.setResult(Activity.RESULT_OK, i);
		this.finish();
	}
	
	/**
	 * Always writes the whitelist form, even if the filter started as a blacklist. For ids 3, 7
	 * and 12 with checks true, false, true, the result is "whitelist:3:12:"; with nothing checked
	 * it is just "whitelist:".
	 */
	private void updateFilterFromList(){
		String newFilter = "whitelist:";
		for(int index = 0; index < this.labels.size(); index++){
			if(this.checks.get(index)){
				newFilter += String.valueOf(this.activityIds.get(index)) + ":";
			}
		}
		LogS.d("updateFilterFromList", newFilter);
		this.currentFilter = newFilter;
	}
	
	/**
	 * A null filter changes nothing, and a string starting with neither "whitelist" nor
	 * "blacklist" unchecks every entry. For example, "blacklist:5:" with ids 5 and 6 leaves 5
	 * unchecked and 6 checked.
	 */
	private void updateListFromCurrentFilter(){
		LogS.d("", "updateListFromCurrentFilter: " + this.currentFilter);
		if(this.currentFilter != null){
			boolean isWhitelist = currentFilter.startsWith("whitelist");
			boolean isBlacklist = currentFilter.startsWith("blacklist");

			if(isWhitelist || isBlacklist){
				for(int index = 0; index < this.labels.size(); index++){
					// Searching for ":id:" keeps id 2 from matching "whitelist:12:". A blacklist
					// string is read the other way: listed ids are unchecked.
					if(currentFilter.contains(":" + String.valueOf(this.activityIds.get(index)) + ":")){
						this.checks.set(index, !isBlacklist);
					} else {
						this.checks.set(index, isBlacklist);
					}
				}
				this.adapter.notifyDataSetChanged();
			} else {
				for(int index = 0; index < this.labels.size(); index++){
					this.checks.set(index, false);
				}
				this.adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Finds the id's position in activityIds, sets the matching checks entry and redraws the rows;
	 * currentFilter is not touched here.
	 */
	private void toggleActivityId(Long id, boolean checked){
		LogS.d("", "toggleActivityId: " + String.valueOf(id));
		int index = this.activityIds.indexOf(id);
		LogS.d("", "toggleActivityId: " + this.labels.get(index));
		if(index != -1){
			this.checks.set(index, checked);
			this.adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Shows one row per label; getItem and getItemId both return the position itself, which is the
	 * index into the parallel lists.
	 */
	public class ActivityFilterListAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	  
	    public ActivityFilterListAdapter(Context context){
	        mInflater = LayoutInflater.from(context);
	    }
	  
	    @Override
	    public int getCount() {
	        return labels.size();
	    }
	  
	    @Override
	    public Object getItem(int position) {
	        return position;
	    }
	  
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	  
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        
	        // A new row is inflated on every call rather than reusing convertView, so each row
	        // gets its own listener bound to this position.
	        convertView = mInflater.inflate(R.layout.activity_filter_list_entry, null);
	        holder = new ViewHolder();
	        holder.chkBox = (CheckBox)convertView.findViewById(R.id.check);
	        holder.text = (TextView)convertView.findViewById(R.id.label);

	        holder.chkBox.setTag(activityIds.get(position));
	        holder.chkBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View box) {
					// Reads the stored state, not the box, and flips it. The adapter redraw then
					// sets the box from checks, and the filter is rebuilt to include or drop this
					// id.
					boolean isChecked = checks.get(position);
					toggleActivityId(activityIds.get(position), !isChecked);
					updateFilterFromList();
				}});
	        
	        convertView.setTag(holder);	            
	  
	        holder.text.setText(labels.get(position));
	        holder.chkBox.setChecked(checks.get(position));
	                
	        return convertView;
	    }
	  
	    class ViewHolder {
	            TextView text;
	            CheckBox chkBox;
	            Long activityId;
	    }
	}
}
