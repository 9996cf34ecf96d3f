/*
 * A screen that loads one activity by the ID in the intent extra "activityId", shows its levels,
 * annotation, flags and unit settings, and saves an edited copy. onCreate fills the views from
 * Helpers.getCompleteActivity and sets up the unit-mode spinner. The Save menu item calls
 * saveActivity, which checks the text fields and builds a new TTActivity. It then rejects display
 * names that duplicate another activity in the Singleton's list, and otherwise stores the copy
 * through Helpers.saveActivity. The loaded _activity is kept because saving carries its running
 * state over into the new object. Delete asks for confirmation before Helpers.deleteActivity
 * removes the activity and the screen closes.
 */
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

/**
 * Activity to edit an activity. The ID of the activity to edit is transferred via an intent.
 * 
 */
public class EditActivity extends Activity {
	
	/**
	 * ID of activity to edit
	 */
	private Long activityId = -1L;
	
	/**
	 * Activity to edit
	 */
	private TTActivity _activity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		
		// -1 is returned when the extra is absent, and the next check treats it as the marker for
		// an invalid ID.
		activityId = getIntent().getLongExtra("activityId", -1);
		
		LogS.d("EditActivity", "Called with activity id: " + activityId);
		
		if(activityId == -1) {
			LogS.e("EditActivity", "Called with invalid activity id.");
			finish();
		}
		
		final TextView txtLevel1 = (TextView) findViewById(R.id.txtLevel1);
		final TextView txtLevel2 = (TextView) findViewById(R.id.txtLevel2);
		final TextView txtLevel3 = (TextView) findViewById(R.id.txtLevel3);
		final TextView txtAnnotation1 = (TextView) findViewById(R.id.txtAnnotation);
		
		final TextView lblUnitValueInSeconds = (TextView) findViewById(R.id.lblUnitValueInSeconds);
		final EditText txtUnitValueInSeconds = (EditText) findViewById(R.id.txtUnitValueInSeconds);
		
		final CheckBox chkIsArchived = (CheckBox) findViewById(R.id.chkIsArchived);
		final CheckBox chkIsChargeable = (CheckBox) findViewById(R.id.chkIsBillable);
		final CheckBox chkNotWorkingTime = (CheckBox) findViewById(R.id.chkNotWorkingTime);
		
		// A null result means the activity could not be loaded. It is checked after the spinner is
		// set up, and it closes the screen.
		_activity = Helpers.getCompleteActivity(getApplicationContext(), activityId);

        // The order of these three entries matters: position 0 is disabled, 1 is value only and 2
        // is time-based value. onCreate relies on this when it uses the stored unit mode directly
        // as the spinner position.
        final Vector<String> strings = new Vector<String>();
        strings.add(getString(R.string.unit_mode_disabled));
        strings.add(getString(R.string.unit_mode_value_only));
        strings.add(getString(R.string.unit_mode_time_based_value));
    		final Spinner spinner = (Spinner) findViewById(R.id.spinnerUnitMode);
    		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, strings);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		spinner.setAdapter(adapter);
    		
    		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Only time-based mode, at position 2, enables the seconds label. The seconds
				// field always copies the label's visibility and enabled state, so it follows the
				// label.
				if (position == 0 || position == 1) {
					lblUnitValueInSeconds.setEnabled(false);
					txtUnitValueInSeconds.setVisibility(lblUnitValueInSeconds.getVisibility());
					txtUnitValueInSeconds.setEnabled(lblUnitValueInSeconds.isEnabled());
				}
				if (position == 2) {
					lblUnitValueInSeconds.setEnabled(true);	
					txtUnitValueInSeconds.setVisibility(lblUnitValueInSeconds.getVisibility());
					txtUnitValueInSeconds.setEnabled(lblUnitValueInSeconds.isEnabled());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

    		});

		if (_activity == null) {
			finish();
		} else {
			txtLevel1.setText(_activity.getLevel1());
			txtLevel2.setText(_activity.getLevel2());
			txtLevel3.setText(_activity.getLevel3());
			txtAnnotation1.setText(_activity.getAnnotation1());
			chkIsArchived.setChecked(_activity.getIsArchived());
			chkIsChargeable.setChecked(_activity.getIsChargeable());
			chkNotWorkingTime.setChecked(_activity.getIsBreak());
			// Concatenating with an empty string turns the Integer into text, so a stored 60 shows
			// as "60". A null value leaves the field as the layout defines it.
			if(_activity.getUnitValueSeconds() != null) txtUnitValueInSeconds.setText("" + _activity.getUnitValueSeconds());
			
			// A null or zero unit mode selects "disabled". Any other value is used as the spinner
			// position, so 1 and 2 select the matching entries.
			if (_activity.getUnitMode() == null || _activity.getUnitMode() == 0) {
				spinner.setSelection(0);
			} else {
            // An exception from setSelection is logged and the spinner keeps its current
            // selection, so the screen still opens.
            try {
                spinner.setSelection(_activity.getUnitMode());
            } catch (Exception e) {
                e.printStackTrace();
                LogS.d("EditActivity", "Exception while setting spinner index for unit mode \"" + _activity.getUnitMode() + "\" : " + e.getMessage());
            }
			}
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Each case that is handled here returns true, and any other menu item is passed to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.action_cancel:
			finish();
			break;
		case R.id.action_save:
			saveActivity();
			break;
    		case R.id.action_delete:
    			new AlertDialog.Builder(this)
    			    .setTitle(R.string.dlgDeleteActivityTitle)
    			    .setMessage(R.string.dlgDeleteActivityMessage)
    			    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    			        public void onClick(DialogInterface dialog, int which) { 
    			        	// The activity is deleted by the ID taken from the intent, and only
    			        	// after the user confirms with Yes.
    			        	Helpers.deleteActivity(getApplicationContext(), activityId);
    			        	finish();
    			        }
    			     })
    			    .setNegativeButton("No", null)
    			    .show();
    			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Save the activity 
	 */
	private void saveActivity() {
        LogS.d("EditActivity", "Saving activity");

		final TextView txtLevel1 = (TextView) findViewById(R.id.txtLevel1);
		final TextView txtLevel2 = (TextView) findViewById(R.id.txtLevel2);
		final TextView txtLevel3 = (TextView) findViewById(R.id.txtLevel3);
		final TextView txtAnnotation = (TextView) findViewById(R.id.txtAnnotation);
		final EditText txtUnitValueInSeconds = (EditText) findViewById(R.id.txtUnitValueInSeconds);
	
		final String level1 = txtLevel1.getText().toString();
		final String level2 = txtLevel2.getText().toString();
		final String level3 = txtLevel3.getText().toString();
		final String annotation1 = txtAnnotation.getText().toString();
		
		// Semicolons and pipes are rejected in the three level fields and, separately, in the
		// annotation, each with its own message. In both cases nothing is saved and the screen
		// stays open.
		if( level1.contains(";") || level1.contains("|") || 
			level2.contains(";") || level2.contains("|") ||
			level3.contains(";") || level3.contains("|")
				) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.activity_invalid_characters)
	    	       .setPositiveButton(R.string.ok, null)
	    	       .create();

			builder.show();			
		}
		else if( annotation1.contains(";") || annotation1.contains("|")
				) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.annotation_invalid_characters)
	    	       .setPositiveButton(R.string.ok, null)
	    	       .create();

			builder.show();			
		} else {
			final CheckBox chkIsArchived = (CheckBox) findViewById(R.id.chkIsArchived);
			final CheckBox chkIsBillable = (CheckBox) findViewById(R.id.chkIsBillable);
			final CheckBox chkNotWorkingTime = (CheckBox) findViewById(R.id.chkNotWorkingTime);

			final boolean isArchived = chkIsArchived.isChecked();
			final boolean isBillable = chkIsBillable.isChecked();
			final boolean isNotWorkingTime = chkNotWorkingTime.isChecked();
			
			// A new object is built instead of changing _activity. Only the ID and the running
			// state come from the loaded activity, and every field not set below keeps the value a
			// new TTActivity starts with.
			final TTActivity savedActivity = new TTActivity();
	    	savedActivity.setId(activityId);
	    	savedActivity.setIsRunning(_activity.getIsRunning());
	    	savedActivity.setLevel1(level1);
	    	savedActivity.setLevel2(level2);
	    	savedActivity.setLevel3(level3);
	    	// The group is taken from the current group held by the Singleton, not from the
	    	// activity that was loaded.
	    	savedActivity.setActivityGroup(Singleton.getInstance().getCurrentActivityGroup());
	    	savedActivity.setAnnotation1(annotation1);
	    	savedActivity.setIsArchived(isArchived);
	    	savedActivity.setIsBreak(isNotWorkingTime);
	    	savedActivity.setIsChargeable(isBillable);
	    	// The seconds value is cleared first, so only the time-based branch below stores one.
	    	savedActivity.setUnitValueSeconds(null);
	    	
	    	final Spinner spinner = (Spinner) findViewById(R.id.spinnerUnitMode);
	    	
	    	// The mode is chosen by comparing the selected label with the same string resources
	    	// that filled the spinner. "Disabled" stores null rather than 0, and onCreate reads
	    	// null back as position 0.
	    	final String selectedUnitMode = (String) spinner.getSelectedItem();
			if (selectedUnitMode != null) {
				if (selectedUnitMode.equals(getString(R.string.unit_mode_disabled)))
		    	savedActivity.setUnitMode(null);
				if (selectedUnitMode.equals(getString(R.string.unit_mode_value_only)))
			    	savedActivity.setUnitMode(1);
				if (selectedUnitMode.equals(getString(R.string.unit_mode_time_based_value))) {
				    	savedActivity.setUnitMode(2);
				    	
					Integer newUnitValue = null;
					try {
						newUnitValue = Integer.valueOf(txtUnitValueInSeconds.getText().toString());
					}
					catch (NumberFormatException e) {
						// Can't convert, will default to 1 later
						e.printStackTrace();
					}
					// Empty or non-numeric input makes Integer.valueOf throw, so the value falls
					// back to 1. Both "" and "abc" therefore save 1 second.
					if (newUnitValue == null) newUnitValue = Integer.valueOf(1);
					
					savedActivity.setUnitValueSeconds(newUnitValue);
				}
			}

			//check for duplicates
			boolean found = false;
			// Display strings are compared without regard to case against every activity in the
			// Singleton's list. A match sets found, and a match whose ID equals the edited
			// activity's ID sets found back to false.
			for (TTActivity activity: Singleton.getInstance().getAllActivities()) {
				if (savedActivity.getDisplayString().equalsIgnoreCase(activity.getDisplayString())) {
					found=true;
					if (savedActivity.getId() != null && savedActivity.getId().equals(activity.getId())) { 
						found=false;
					}
				}
			}

			if (found) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dlgDuplicateActivityNameTitle);		
				builder.setMessage(R.string.dlgDuplicateActivityNameMessage)
		    	       .setPositiveButton(R.string.ok, null)
		    	       .create();

				builder.show();			
			} else {
		    	// The screen closes only after a successful duplicate check, so the user can
		    	// correct the name and save again.
		    	Helpers.saveActivity(getApplicationContext(), savedActivity, true, false);
		    	finish();				
			}
		}
	}
}
