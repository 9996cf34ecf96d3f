/*
 * A screen that loads one activity group by the ID in the intent extra "id", lets the user rename
 * it, and saves or deletes it. onCreate loads the group into _group through
 * Helpers.getActivityGroup and shows its name. The Save menu item calls saveGroup, which checks
 * the new name against all groups from the Singleton and stores the changed _group through
 * Helpers.saveGroup. Delete refuses the group that is currently selected; any other group needs
 * two confirmations before Helpers.deleteGroup runs.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Activity to edit an activity group. The ID of the group to edit is transferred via an intent.
 * 
 */
public class EditGroupActivity extends Activity {
	
	/**
	 * ID of the group to edit
	 */
	private long groupId = -1;

	/**
	 * The group loaded in onCreate. saveGroup renames this same object, and delete reads its ID,
	 * so both need it to have loaded.
	 */
	private ActivityGroup _group = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_group);

		// -1 is returned when the "id" extra is absent, and the next check treats it as the marker
		// for an invalid ID.
		groupId = this.getIntent().getLongExtra("id", -1);

		LogS.d("EditGroupActivity", "Called with entry id: " + groupId);

		if(groupId == -1) {
			LogS.e("EditGroupActivity", "Called with invalid entry id.");
			finish();
		}

		_group = Helpers.getActivityGroup(getApplicationContext(), groupId);

		// A group that cannot be loaded closes the screen. When the stored name is null, the name
		// field keeps its layout text.
		if (_group == null) {
			finish();
		} else {
			EditText txtName = (EditText) findViewById(R.id.txtName);

			if (_group.getName() != null) {
				txtName.setText(_group.getName());
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_group, menu);
		return true;
	}

	/**
	 * Save the activity group
	 */
	private void saveGroup() {
		EditText txtName = (EditText) findViewById(R.id.txtName);
		
		final String newName = txtName.getText().toString();
		
		// An empty name does nothing: no message appears, nothing is saved and the screen stays
		// open.
		if (newName.length() > 0) {
			// Semicolons and pipes are refused in group names with a message, and the screen stays
			// open for correction.
			if( newName.contains(";") || newName.contains("|")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.groups_invalid_characters )
		    	       .setPositiveButton(R.string.ok, null)
		    	       .create();

				builder.show();							
			} else {
				//check for duplicates
				boolean found = false;
				// Names are compared without regard to case, so "Work" and "work" count as the
				// same name when found is set.
				for (ActivityGroup group: Singleton.getInstance().getAllGroups()) {
					if (group.getName().equalsIgnoreCase(newName)) {
						if (_group.getId() != group.getId()) { 
							found=true;
						}
					}
				}
				
				if (found) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.dlgDuplicateGroupNameTitle);		
					builder.setMessage(R.string.dlgDuplicateGroupNameMessage)
			    	       .setPositiveButton(R.string.ok, null)
			    	       .create();

					builder.show();			
				} else {
					// The loaded object is renamed in place and passed to Helpers.saveGroup, so
					// its ID and other fields are saved unchanged.
					_group.setName(newName);
					Helpers.saveGroup(getApplicationContext(), _group, true, false);
					finish();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.action_cancel:
			LogS.d("EditGroupActivity", "Cancel");
			finish();
			break;
		case R.id.action_save:
			LogS.d("EditGroupActivity", "Save");
			saveGroup();
			break;
    		case R.id.action_delete:
			LogS.d("EditGroupActivity", "Delete");

			// The group the app currently uses cannot be deleted. The user is told why and nothing
			// changes.
			if (_group.getId().equals(Singleton.getInstance().getCurrentActivityGroup())) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.groups_cannot_delete_current_group)
		    	       .setPositiveButton(R.string.ok, null)
		    	       .create();

				builder.show();							
			} else {
    			new AlertDialog.Builder(this)
    			    .setTitle(R.string.groups_delete_confirm_dialog_title)
    			    .setMessage(R.string.groups_delete_confirm_dialog_text)
    			    .setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
    			        public void onClick(DialogInterface dialog, int which) { 
    	    				// A second dialog opens after the first Yes, so deletion needs two
    	    				// confirmations. Answering No in either dialog keeps the group.
    	    				new AlertDialog.Builder(EditGroupActivity.this)
    	    				    .setTitle(R.string.groups_delete_confirm_dialog_title2)
    	    				    .setMessage(R.string.groups_delete_confirm_dialog_text2)
    	    				    .setPositiveButton(EditGroupActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
    	    				        public void onClick(DialogInterface dialog, int which) { 
    			    				// Deletes by the loaded group's ID and then closes the screen
    			    				// through the outer activity reference, because this is inside
    			    				// a nested listener.
    			    				Helpers.deleteGroup(getApplicationContext(), _group.getId());
    	    				        	EditGroupActivity.this.finish();
    	    				        }
    	    				     })
    	    				    .setNegativeButton(EditGroupActivity.this.getString(R.string.no), null)
    	    				    .show();

    			        }
    			     })
    			    .setNegativeButton(this.getString(R.string.no), null)
    			    .show();
			}
			break;
    		default:
			handled = super.onOptionsItemSelected(item);
    		}
		return handled;
	}
}
