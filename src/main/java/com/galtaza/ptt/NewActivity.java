/*
 * Collects a new tracked activity from a form and stores it. onCreate wires the unit-mode spinner
 * and a focus listener on the first-level field. onResume fills first-level suggestions from the
 * current activity group, and leaving the first-level field narrows second-level suggestions to
 * entries that share that first level. The save menu item runs saveActivity, which rejects ';' or
 * '|' in the level and annotation text and builds a TTActivity. It refuses a display string
 * already used by any stored activity, ignoring case, and otherwise hands the activity to
 * Helpers.saveActivity and closes the screen.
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
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Holds no fields of its own; each method looks up the views it needs by id, so state lives only
 * in the widgets.
 */
public class NewActivity extends Activity {

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new);
		
		// Add a listener for the first level
		final AutoCompleteTextView txtLevel1 = (AutoCompleteTextView) findViewById(R.id.txtLevel1);
		
		// Level-2 suggestions depend on the typed level 1, so they are rebuilt only when focus
		// leaves that field, not on each keystroke.
		txtLevel1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == false) {
					LogS.d("NewActivity", "Level 1 field lost focus, updating suggestions for level 2");
					updateSuggestionsForLevel2();
				}
			}
		});
		
		
		final TextView lblUnitValueInSeconds = (TextView) findViewById(R.id.lblUnitValueInSeconds);
		final EditText txtUnitValueInSeconds = (EditText) findViewById(R.id.txtUnitValueInSeconds);
		
		// Read once at creation. The spinner listener below copies this value into the seconds
		// field each time time-based mode is chosen, so an empty pref leaves the field blank.
		String defaultUnitValue = Singleton.getInstance().getPref(SettingsActivity.PREF_TIME_BASED_ACTIVITY_DEFAULT_UNIT_VALUE_IN_SECONDS, "");
		txtUnitValueInSeconds.setText("");
		
		//Set the list of choices for the spinner, keep the titles in the XML, keep the ordering here:
		Vector<String> strings = new Vector<String>();
		// Positions 0, 1 and 2 here are what onItemSelected tests and what saveActivity maps to
		// unit modes null, 1 and 2, so this order must stay in step with both.
		strings.add(getString(R.string.unit_mode_disabled));
		strings.add(getString(R.string.unit_mode_value_only));
		strings.add(getString(R.string.unit_mode_time_based_value));
		
	    Spinner spinner = (Spinner) findViewById(R.id.spinnerUnitMode);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strings);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	// Disabled and value-only modes need no seconds value, so the label and field are
	        	// disabled and the field is cleared, which keeps a stale number from being saved.
	        	if(position == 0 || position == 1) {
		        	lblUnitValueInSeconds.setEnabled(false);
		         	txtUnitValueInSeconds.setVisibility(lblUnitValueInSeconds.getVisibility());    												         	
		         	txtUnitValueInSeconds.setEnabled(lblUnitValueInSeconds.isEnabled());    												         	
		         	txtUnitValueInSeconds.setText("");
	        	}
	        	// Time-based mode enables the field and prefills the stored default, for example
	        	// '60' from settings; the user may overwrite it.
	        	if(position == 2) {
		         	lblUnitValueInSeconds.setEnabled(true);
		         	txtUnitValueInSeconds.setVisibility(lblUnitValueInSeconds.getVisibility());    												         	
		         	txtUnitValueInSeconds.setEnabled(lblUnitValueInSeconds.isEnabled());    												         	
		         	txtUnitValueInSeconds.setText(defaultUnitValue);
	        	}
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parentView) {}
	    });
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_activity_menu, menu);
		return true;
	}

	/**
	 * Cancel closes without saving. Save can leave the screen open, because saveActivity calls
	 * finish only after validation and the duplicate check pass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.action_cancel:
			finish();
			break;
		case R.id.action_save:
			saveActivity();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Reads every field at call time, so whatever is typed when save is pressed is what gets
	 * validated and stored.
	 */
	private void saveActivity() {
		LogS.d("NewActivity", "Saving new activity");
		// Grab the user inputs and create a new activity
		TextView txtLevel1 = (TextView) findViewById(R.id.txtLevel1);
		TextView txtLevel2 = (TextView) findViewById(R.id.txtLevel2);
		TextView txtLevel3 = (TextView) findViewById(R.id.txtLevel3);
		TextView txtAnnotation = (TextView) findViewById(R.id.txtAnnotation);
		EditText txtUnitValueInSeconds = (EditText) findViewById(R.id.txtUnitValueInSeconds);

		String level1 = txtLevel1.getText().toString();
		String level2 = txtLevel2.getText().toString();
		String level3 = txtLevel3.getText().toString();
		String annotation1 = txtAnnotation.getText().toString();

		// Validate input
		boolean input_is_valid = true;
		// The level check runs first, so when both the levels and the annotation contain ';' or
		// '|', only the level message is shown.
		if(	level1.contains(";") || level1.contains("|") ||
			level2.contains(";") || level2.contains("|") ||
			level3.contains(";") || level3.contains("|")  )
		{
			input_is_valid = false;
		    AlertDialog.Builder builder = new AlertDialog.Builder(NewActivity.this);
		    builder.setMessage(R.string.activity_invalid_characters)
		    .setPositiveButton(R.string.ok, null)
		    .create();
		    builder.show();
		}
		else if(	annotation1.contains(";") || annotation1.contains("|") )
		{
			input_is_valid = false;
		    AlertDialog.Builder builder = new AlertDialog.Builder(NewActivity.this);
		    builder.setMessage(R.string.annotation_invalid_characters)
		    .setPositiveButton(R.string.ok, null)
		    .create();
		    builder.show();
		}

		// Validation ok, continue
		if(input_is_valid) {

			CheckBox chkSetActive = (CheckBox) findViewById(R.id.chkSetActive);
			CheckBox chkIsBillable = (CheckBox) findViewById(R.id.chkIsBillable);
			CheckBox chkNotWorkingTime = (CheckBox) findViewById(R.id.chkNotWorkingTime);
	
			boolean setActive = chkSetActive.isChecked();
			boolean isBillable = chkIsBillable.isChecked();
			boolean isNotWorkingTime = chkNotWorkingTime.isChecked();
	
			TTActivity newActivity = new TTActivity();
			newActivity.setIsRunning(setActive);
			newActivity.setLevel1(level1);
			newActivity.setLevel2(level2);
			newActivity.setLevel3(level3);
			// The new activity joins whichever group Singleton marks as current; the suggestion
			// lists are drawn from that same group.
			newActivity.setActivityGroup(Singleton.getInstance().getCurrentActivityGroup());
	
			newActivity.setAnnotation1(annotation1);
	
			newActivity.setIsArchived(false);
			newActivity.setIsBreak(isNotWorkingTime);
			newActivity.setIsChargeable(isBillable);
			
			// Starts with no unit value. Only the time-based branch below sets one, so disabled
			// and value-only activities are saved with null seconds.
			newActivity.setUnitValueSeconds(null);
			Spinner spinner = (Spinner)findViewById(R.id.spinnerUnitMode);
			// The spinner holds plain strings, so the mode is recovered by comparing the selected
			// text with the same resources used to fill it in onCreate.
			String selectedUnitMode = (String) spinner.getSelectedItem();
			if(selectedUnitMode != null)
			{
				if(selectedUnitMode.equals(getString(R.string.unit_mode_disabled)))
					newActivity.setUnitMode(null);
				
				if(selectedUnitMode.equals(getString(R.string.unit_mode_value_only)))
					newActivity.setUnitMode(1);
				
				if(selectedUnitMode.equals(getString(R.string.unit_mode_time_based_value))) {
					newActivity.setUnitMode(2);
					
					Integer newUnitValue = null;
					try {
						// Empty, non-numeric or out-of-int-range text throws here. For example,
						// '', '2.5' or '99999999999' leave newUnitValue null, which falls back to
						// 1 below.
						newUnitValue = Integer.valueOf(txtUnitValueInSeconds.getText().toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
					if(newUnitValue == null)
					{
						newUnitValue = Integer.valueOf(1);
					}
					
					newActivity.setUnitValueSeconds(newUnitValue);
				}
			}
			boolean found = false;
			
			// The duplicate check spans every stored activity, not only the current group, and
			// compares display strings ignoring case, so 'Work' clashes with 'WORK'.
			Collection<TTActivity> activities = Singleton.getInstance().getAllActivities();
			for (Iterator<TTActivity> iterator = activities.iterator(); iterator.hasNext();) {
				TTActivity a = iterator.next();
				if (newActivity.getDisplayString().equalsIgnoreCase(a.getDisplayString())) {
					found = true;
				}
			}
			if (found) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(NewActivity.this);
			    builder.setTitle(R.string.dlgDuplicateActivityNameTitle);
			    builder.setMessage(R.string.dlgDuplicateActivityNameMessage)
			    	.setPositiveButton(R.string.ok, null)
			        .create();
			    builder.show();
			    
			} else {	
				// Reached only when input is valid and unique. The screen closes only here, so a
				// failed save keeps the form filled for correction.
				Helpers.saveActivity(getApplicationContext(), newActivity, false, false);
				finish();
			}
		
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LogS.d("NewActivity", "onResume");
		// Rebuilt on every resume so the suggestions reflect activities that were added or changed
		// while this screen was in the background.
		updateSuggestionsForLevel1();
	}

	
	/**
	 * Builds the level-1 suggestions from the current group's activities, keeping first-seen order
	 * and skipping repeats. For example, levels Work, Home, Work give [Work, Home].
	 */
	private void updateSuggestionsForLevel1()
	{
		AutoCompleteTextView txtLevel1 = (AutoCompleteTextView) findViewById(R.id.txtLevel1);

		LogS.d("NewActivity", "Updating suggestions for level 1");
		List<TTActivity> activityList = Helpers.getActivitiesForCurrentActivityGroup(getApplicationContext());

		ArrayList<String> hintList = new ArrayList<String>();
		for (Iterator<TTActivity> iterator = activityList.iterator(); iterator.hasNext();) {
			TTActivity a = iterator.next();

			if(hintList.contains(a.getLevel1())) {
				LogS.d("NewActivity", "Suggestion already present: " + a.getLevel1());
			} else {
				LogS.d("NewActivity", "Adding suggestion: " + a.getLevel1());
				hintList.add(a.getLevel1());
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.custom_dropdown, hintList);
		txtLevel1.setAdapter(adapter);
	}
	
	private void updateSuggestionsForLevel2()
	{
		AutoCompleteTextView txtLevel1 = (AutoCompleteTextView) findViewById(R.id.txtLevel1);
		AutoCompleteTextView txtLevel2 = (AutoCompleteTextView) findViewById(R.id.txtLevel2);

		LogS.d("NewActivity", "Updating suggestions for level 2");
		String level1 = txtLevel1.getText().toString();
		List<TTActivity> activityList = Helpers.getActivitiesForCurrentActivityGroup(getApplicationContext());

		ArrayList<String> hintList = new ArrayList<String>();
		for (Iterator<TTActivity> iterator = activityList.iterator(); iterator.hasNext();) {
			TTActivity a = iterator.next();
			// This is an exact, case-sensitive match, so typing 'work' when the stored level 1 is
			// 'Work' yields no level-2 suggestions.
			if(a.getLevel1().equals(level1))
			{
				LogS.d("NewActivity", "Level 1 matches: " + a.getLevel1());
				
				if(hintList.contains(a.getLevel2())) {
					LogS.d("NewActivity", "Suggestion already present: " + a.getLevel2());
				} else {
					LogS.d("NewActivity", "Adding suggestion: " + a.getLevel2());
					hintList.add(a.getLevel2());
				}
			} else {
				LogS.d("NewActivity", "Level 1 not matching: " + a.getLevel1());
			}
		}

		// A fresh adapter replaces the previous one each time, so suggestions for an earlier level
		// 1 do not linger.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.custom_dropdown, hintList);
		txtLevel2.setAdapter(adapter);
	}

}
