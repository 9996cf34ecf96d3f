/*
 * Edits two app preferences held in Singleton: whether only one activity may run at a time, and
 * the default seconds value for time-based activities. onCreate loads both into the form. The save
 * menu item writes them back, storing the seconds value only if it is a whole number, then
 * persists the preferences and closes the screen.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

public class SettingsActivity extends Activity {

	/**
	 * Preference keys shared with other screens; NewActivity reads the default unit value through
	 * the second one.
	 */
	protected static String ALLOW_ONLY_ONE_RUNNING_ACTIVITY = new String("allow_only_one_running_activity");
	protected static String PREF_TIME_BASED_ACTIVITY_DEFAULT_UNIT_VALUE_IN_SECONDS = new String("time_based_activity_default_unit_value_in_seconds");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		CheckBox chkAllowOnlyOne = (CheckBox) findViewById(R.id.chkOnlyOne);

		String allowOnlyOneString = Singleton.getInstance().getPref(ALLOW_ONLY_ONE_RUNNING_ACTIVITY, "true");
		// Boolean(String) is true only for 'true', ignoring case. A missing pref therefore falls
		// back to checked, and any other stored text shows unchecked.
		Boolean allowOnlyOne = new Boolean(allowOnlyOneString);
		
		chkAllowOnlyOne.setChecked(allowOnlyOne);
		
		String defaultUnitValue = Singleton.getInstance().getPref(PREF_TIME_BASED_ACTIVITY_DEFAULT_UNIT_VALUE_IN_SECONDS, "");

		TextView txtDefaultUnitValue = (TextView)findViewById(R.id.txtDefaultUnitValue);
		txtDefaultUnitValue.setText(defaultUnitValue);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.action_cancel:
			finish();
			break;
		case R.id.action_save:
			LogS.d("SettingsActivity", "Saving settings");
			saveSettings();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	private void saveSettings() {
		
		CheckBox chkAllowOnlyOne = (CheckBox) findViewById(R.id.chkOnlyOne);
		Boolean allowOnlyOne = chkAllowOnlyOne.isChecked();
		Singleton.getInstance().setPref(ALLOW_ONLY_ONE_RUNNING_ACTIVITY, allowOnlyOne.toString());
		
		TextView txtDefaultUnitValue = (TextView) findViewById(R.id.txtDefaultUnitValue);
		String defaultUnitValue = txtDefaultUnitValue.getText().toString();

		// Verify via regex that the unit value (in seconds) is a whole number
		if(defaultUnitValue.matches("^\\d+$")) {
			// For example, '60' is stored, while '', '-5' or '1.5' fail the pattern and clear the
			// pref, which leaves NewActivity's time-based field blank by default.
			Singleton.getInstance().setPref(PREF_TIME_BASED_ACTIVITY_DEFAULT_UNIT_VALUE_IN_SECONDS, defaultUnitValue);
		} else {
			// Default to an empty string in case we can't validate the unit value (in seconds) field
			Singleton.getInstance().setPref(PREF_TIME_BASED_ACTIVITY_DEFAULT_UNIT_VALUE_IN_SECONDS, "");
		}
		
		// Both values are set in Singleton first and then persisted together; cancel never reaches
		// this call, so it changes nothing.
		Singleton.getInstance().savePrefs(getApplicationContext());
		finish();
	}

}
