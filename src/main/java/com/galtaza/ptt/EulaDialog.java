/*
 * Checks a stored flag before building any dialog, so an earlier acceptance skips the agreement
 * entirely. Otherwise a dialog that cannot be canceled waits for accept or cancel. Cancel opens a
 * second dialog that also cannot be canceled, and its OK button finishes the activity.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Shows the end user license agreement until the user accepts it. The acceptance is remembered in
 * the shared preferences; declining shows a warning and closes the app.
 */
public class EulaDialog {

	private static final String PREFS_NAME = "eula";
	private static final String PREF_ACCEPTED = "eula_accepted";

	private Activity activity;

	public EulaDialog(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		// The same prefs object is captured by the accept listener below, so the flag is written
		// to the file it was read from.
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (prefs.getBoolean(PREF_ACCEPTED, false)) {
			return;
		}

		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.eula)
				.setCancelable(false)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit writes synchronously, so the flag is stored before the dialog
						// goes away.
						prefs.edit().putBoolean(PREF_ACCEPTED, true).commit();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The warning's only button is OK, and back cannot close it, so after
						// cancel the user can only leave the app.
						new AlertDialog.Builder(activity)
								.setTitle(R.string.eula_cancel_warning_title)
								.setMessage(R.string.eula_cancel_warning_message)
								.setCancelable(false)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										activity.finish();
									}
								}).show();
					}
				}).show();
	}
}
