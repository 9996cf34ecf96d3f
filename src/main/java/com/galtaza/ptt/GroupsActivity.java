/*
 * Lists the activity groups as tappable table rows and in a spinner, and lets the user add a group
 * through a name dialog, open one for editing or switch the current group. updateView rebuilds
 * both widgets from Helpers.getActivityGroups and marks the current group from the Singleton. It
 * runs on every resume and after each add, so changes made in EditGroupActivity show up on return.
 * Picking a spinner entry, after the first event that setting up the spinner raises, makes that
 * group current and closes the screen. The groups field holds the list last loaded by updateView,
 * which onItemSelected searches by name.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GroupsActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * Refilled by each updateView; onItemSelected looks names up here, so it must stay in step
	 * with the spinner's entries.
	 */
	List<ActivityGroup> groups = new ArrayList<ActivityGroup>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.groups, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean wasHandled = true;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_cancel:
			// User chose the "cancel" item
			finish();
			break;
		// Both checks below run before deciding, so a name that is a duplicate and also has a
		// forbidden character shows two messages, and nothing is saved.
		case R.id.action_add: {

			// Get user input for the name of the new group
			final EditText input = new EditText(this);

			AlertDialog alertToShow = new AlertDialog.Builder(this).setTitle(getApplicationContext().getString(R.string.groups_new_dialog_title))
					.setMessage(getApplicationContext().getString(R.string.groups_new_dialog_name)).setView(input)
					.setPositiveButton(getApplicationContext().getString(R.string.groups_new_dialog_add), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							Editable value = input.getText();

							LogS.d("GroupsActivity:onOptionsItemSelected", "Group name: " + value.toString());

							// Test name whether it's valid:
							// (1) Not duplicate name
							// (2) Shouldn't contain ';' or '|'

							String groupName = value.toString();

							// An empty name closes the dialog without saving anything and without
							// a message.
							if (groupName.length() > 0) {
								boolean error = false;

								// 1. duplicates
								boolean existsAlready = false;
								// Compared without case, so "work" counts as a duplicate of
								// "Work"; this check reads the Singleton's groups, not the groups
								// field.
								for (ActivityGroup g : Singleton.getInstance().getAllGroups()) {
									if (g.getName().equalsIgnoreCase(groupName)) {
										existsAlready = true;
									}
								}
								if (existsAlready) {
									error = true;
									AlertDialog.Builder builder = new AlertDialog.Builder(GroupsActivity.this);
									builder.setMessage(R.string.groups_duplicate_name).setPositiveButton(R.string.ok, null).create();
									builder.show();
								}

								// 2. invalid characters
								if (groupName.contains(";") || groupName.contains("|")) {
									error = true;
									AlertDialog.Builder builder = new AlertDialog.Builder(GroupsActivity.this);
									builder.setMessage(R.string.groups_invalid_characters).setPositiveButton(R.string.ok, null).create();
									builder.show();
								}

								// If there's no error, save the new group

								if (!error) {
									ActivityGroup newGroup = new ActivityGroup();
									newGroup.setName(groupName);
									Helpers.saveGroup(getApplicationContext(), newGroup, false, false);
									// Reloads from storage so the new group appears both as a row
									// and in the spinner.
									updateView();
								}
							}

						}
					}).setNegativeButton(getApplicationContext().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					}).create();

			// Always show the keyboard for the name input
			alertToShow.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			alertToShow.show();
			break;
		}
		default:
			wasHandled = super.onOptionsItemSelected(item);
			break;
		}

		return wasHandled;
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogS.d("GroupsActivity", "onResume");
		updateView();

	}

	private void updateView() {
		LogS.d("GroupsActivity:updateView", "Activity group: " + Singleton.getInstance().getCurrentActivityGroup());

		// Add currently existing groups to the table

		TableLayout tl = (TableLayout) findViewById(R.id.tl);

		// Remove existing rows
		tl.removeAllViews();
		// Because the rows were cleared just before, each call draws every stored group exactly
		// once, with nothing left over from a previous call.
		groups = Helpers.getActivityGroups(getApplicationContext());

		// Now iterate through groups and add each to a table row
		for (final ActivityGroup group : groups) {

			TableRow row = (TableRow) View.inflate(this, R.layout.tr_activity_group, null);

			TextView txtItem = (TextView) row.findViewById(R.id.tv_item);

			// The current group gets a trailing marker: a group named "Work" whose id is the
			// current one is shown as "Work *".
			if (group.getId().equals(Singleton.getInstance().getCurrentActivityGroup())) {
				txtItem.setText(group.getName() + " *");
			} else {
				txtItem.setText(group.getName());
			}

			txtItem.setTag(group);

			row.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.GRAY);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						// Return to old state by setting the color
						// transparent again
						v.setBackgroundColor(Color.TRANSPARENT);
					}

					// Returning false leaves the touch unconsumed, so the click listener below
					// still fires; the gray only marks the press.
					return false;
				}
			});

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					TableRow tr = (TableRow) v;
					// Reads the group set on the row itself further down, not the one set on the
					// text view.
					ActivityGroup grp = (ActivityGroup) tr.getTag();

					if (grp != null) {

						// Don't allow editing the Default group
						if (grp.getId() == 1) {

							// The group with id 1 only gets a message and never reaches editGroup.
							AlertDialog.Builder builder = new AlertDialog.Builder(GroupsActivity.this);
							builder.setMessage(R.string.groups_default_cannot_be_modified).setPositiveButton(R.string.ok, null).create();
							builder.show();

							return;
						}
						editGroup(grp);
					}

				}

			});

			row.setTag(group);

			tl.addView(row);
		}

		// Now the spinner

		Vector<String> strings = new Vector<String>();

		for (ActivityGroup group : groups) {
			strings.add(group.getName());
		}

		// Resetting the flag before the new adapter is set makes onItemSelected ignore the
		// selection event that setting up the spinner raises.
		listen = false;
		Spinner spinner = (Spinner) findViewById(R.id.spinnerReportType);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strings);

		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);

		// Selects the entry whose name belongs to the current group; strings is built in the same
		// order as groups, so its index is also the spinner position.
		for (String string : strings) {
			for (ActivityGroup group : groups) {
				if (group.getId().equals(Singleton.getInstance().getCurrentActivityGroup())) {
					if (string.equals(group.getName())) {
						LogS.d("GroupsActivity:onItemSelected", "Setting selection to: " + string);
						spinner.setSelection(strings.indexOf(string));
					}
				}
			}
		}

		spinner.setOnItemSelectedListener(this);

	}

	/**
	 * False until the first selection callback after each updateView has been swallowed.
	 */
	boolean listen = false;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		// The first selection event comes from setting up the spinner and is ignored
		if (!listen) {
			listen = true;
		} else {

			LogS.d("GroupsActivity:onItemSelected", "id: " + id);
			LogS.d("GroupsActivity:onItemSelected", "pos: " + pos);
			// An item was selected; retrieve its name from the spinner
			Spinner spinner = (Spinner) findViewById(R.id.spinnerReportType);
			// Spinner entries are plain names, so the group is found again by exact,
			// case-sensitive name.
			String newGroup = ((String) spinner.getItemAtPosition(pos));

			if (newGroup != null) {

				for (ActivityGroup group : groups) {
					if (group.getName().equals(newGroup)) {
						LogS.d("GroupsActivity:onItemSelected", "New group: " + group.getName());
						LogS.d("GroupsActivity:onItemSelected", "New group id: " + group.getId());
						// Only a non-null, non-negative id is applied: it is made current through
						// the Singleton, a toast confirms it and the screen closes.
						if (group.getId() != null && group.getId() >= 0) {
							Singleton.getInstance().setCurrentActivityGroup(getApplicationContext(), group.getId(), true);
							Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.group_changed_toast), Toast.LENGTH_SHORT).show();
							finish();
						} else {
							LogS.e("", "Invalid group id to switch to: " + id);
							return;
						}
					}
				}
			}
		}
	}

	private void editGroup(ActivityGroup group) {
		Intent dialogIntent = new Intent(this, EditGroupActivity.class);
		// EditGroupActivity receives only the id, under the key "id"; onResume redraws the list
		// when the user comes back.
		dialogIntent.putExtra("id", group.getId());
		startActivity(dialogIntent);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
