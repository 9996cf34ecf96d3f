/*
 * Robolectric tests of the group screens, checked both through the UI and through raw SQL on the
 * app's database. Groups with fixed ids 200 and 300, both above 127, are made through Helpers. The
 * current group is read from the config table under the key current_group and is shown in the list
 * with " *" after its name. The static helpers form a chain. open follows a menu item to the
 * screen it starts, and tapRow follows a list row to its edit screen. rows flattens a table's text
 * for compare, and query, count and pref read single values from the database.
 */
package com.galtaza.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Groups (menu Groups): list with the current group marked, add, switch, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	@Before
	public void setUp() {
		// Resets shared state before each test, so the default group and config start anew.
		TestSupport.resetSingleton();
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** A group with a fixed id, as a long-used install has them (ids past 127). */
	static void addGroup(long id, String name) {
		// The id is set before saving, so the group keeps the given id.
		ActivityGroup g = new ActivityGroup();
		g.setId(id);
		g.setName(name);
		Helpers.saveGroup(ctx(), g, false, true);
	}

	/**
	 * Saves an activity named level1 in the given group and returns the id it has after saving.
	 */
	static long addActivity(String level1, long group) {
		TTActivity a = new TTActivity();
		a.setLevel1(level1);
		a.setActivityGroup(group);
		Helpers.saveActivity(ctx(), a, false, false);
		return a.getId();
	}

	/** The first column of the first row of a query, as text. */
	static String query(String sql, Object... args) {
		// rawQuery takes its arguments as strings, so each one, numbers included, goes through
		// String.valueOf.
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			a[i] = String.valueOf(args[i]);
		}
		// Opens a fresh database helper for every call and closes the cursor and the database
		// before returning; when there are no rows the result is null.
		SQLiteDatabase db = new DatabaseManager(ctx()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, a);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	/**
	 * Meant for count queries, whose first column always parses as a long.
	 */
	static long count(String sql, Object... args) {
		return Long.parseLong(query(sql, args));
	}

	/**
	 * The value stored under key in the config table, or null when the key is absent.
	 */
	static String pref(String key) {
		return query("SELECT value FROM config WHERE key=?", key);
	}

	/**
	 * Joins the tv_item text of every row with a '|' after each, e.g. "Default *|Home|"; every row
	 * must contain a tv_item view.
	 */
	static String rows(Activity a, int tableId) {
		TableLayout tl = (TableLayout) a.findViewById(tableId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tl.getChildCount(); i++) {
			sb.append(((TextView) tl.getChildAt(i).findViewById(R.id.tv_item)).getText()).append('|');
		}
		return sb.toString();
	}

	/** Opens the screen that a menu item of the given screen starts. */
	static <T extends Activity> ActivityController<T> open(Activity from, int menuId, Class<T> cls) {
		// Clicks the menu item, asserts that cls was started and returns its controller after
		// setup, with the screen resumed.
		shadowOf(from).clickMenuItem(menuId);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	/**
	 * Asserts the latest dialog's message and returns the dialog so its buttons can be pressed.
	 */
	static AlertDialog dialogMessage(String expected) {
		AlertDialog d = TestSupport.latestDialog();
		assertEquals(expected, shadowOf(d).getMessage().toString());
		return d;
	}

	/** Taps the table row whose text is name and starts the screen it asks for (if any). */
	static Intent tapRow(Activity a, String name) {
		TableLayout tl = (TableLayout) a.findViewById(R.id.tl);
		for (int i = 0; i < tl.getChildCount(); i++) {
			TextView tv = (TextView) tl.getChildAt(i).findViewById(R.id.tv_item);
			// The " *" marker of the current group is removed first, so a row can be found by its
			// plain name; the result is null when the tap starts nothing.
			if (tv.getText().toString().replace(" *", "").equals(name)) {
				tl.getChildAt(i).performClick();
				return shadowOf(a).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void listSwitchAndMarkCurrentGroupAboveId127() {
		ActivityController<MainActivity> mainCtl = TestSupport.startMain();
		MainActivity main = mainCtl.get();
		// Group 1 is the default group; pause and resume make the main screen reload its list.
		addActivity("Mowing", 1);
		mainCtl.pause().resume();
		assertEquals("Mowing|", rows(main, R.id.tableLayoutStoppedActivities));
		GroupsActivity groups = open(main, R.id.action_groups, GroupsActivity.class).get();
		// Opening the groups screen creates the default group, which is current.
		assertEquals("the default group is created and current", "Default *|", rows(groups, R.id.tl));
		// Groups are added behind the open screen, so it is finished and opened again to show
		// them.
		addGroup(200, "Home");
		addGroup(300, "Work");
		addActivity("Coding", 300);
		groups.finish();

		groups = open(main, R.id.action_groups, GroupsActivity.class).get();
		assertEquals("Default *|Home|Work|", rows(groups, R.id.tl));
		Spinner spinner = (Spinner) groups.findViewById(R.id.spinnerReportType);
		assertEquals(0, spinner.getSelectedItemPosition());
		// Position 2 of the spinner is Work (id 300), following the list order Default, Home,
		// Work. Choosing it switches the group, shows a toast, closes the screen and stores "300".
		spinner.setSelection(2);
		TestSupport.idle();
		assertTrue(groups.isFinishing());
		assertEquals(ctx().getString(R.string.group_changed_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("300", pref("current_group"));

		mainCtl.pause().resume();
		assertEquals("the main screen shows the new group's activities", "Coding|", rows(main, R.id.tableLayoutStoppedActivities));

		groups = open(main, R.id.action_groups, GroupsActivity.class).get();
		assertEquals("the current group (id 300) is marked", "Default|Home|Work *|", rows(groups, R.id.tl));
		// The spinner opens on the current group again, at position 2.
		assertEquals(2, ((Spinner) groups.findViewById(R.id.spinnerReportType)).getSelectedItemPosition());
	}

	@Test
	public void addGroupRejectsEmptyDuplicateAndInvalidNames() {
		MainActivity main = TestSupport.startMain().get();
		GroupsActivity groups = open(main, R.id.action_groups, GroupsActivity.class).get();
		// "" is refused with no dialog, "default" duplicates "Default" case-insensitively, ';' and
		// '|' are refused, and only "Travel" is added.
		String[] names = { "", "default", "A;B", "A|B", "Travel" };
		for (String name : names) {
			shadowOf(groups).clickMenuItem(R.id.action_add);
			AlertDialog add = TestSupport.latestDialog();
			assertEquals(ctx().getString(R.string.groups_new_dialog_title), shadowOf(add).getTitle().toString());
			((EditText) shadowOf(add).getView()).setText(name);
			TestSupport.click(add, DialogInterface.BUTTON_POSITIVE);
			// The loop only checks messages for the names that get one; the table and count below
			// prove that no other name was added.
			if (name.equals("default")) {
				dialogMessage(ctx().getString(R.string.groups_duplicate_name));
			} else if (name.contains("A")) {
				dialogMessage(ctx().getString(R.string.groups_invalid_characters));
			}
		}
		assertEquals("Default *|Travel|", rows(groups, R.id.tl));
		assertEquals(2, count("SELECT count(*) FROM activity_groups"));
	}

	@Test
	public void renameGroupWithNameChecksButNotTheDefaultGroup() {
		MainActivity main = TestSupport.startMain().get();
		ActivityController<GroupsActivity> groupsCtl = open(main, R.id.action_groups, GroupsActivity.class);
		GroupsActivity groups = groupsCtl.get();
		addGroup(200, "Home");
		addGroup(300, "Work");
		// Pause and resume reload the list with the groups added above.
		groupsCtl.pause().resume();

		// Tapping Default starts no edit screen; it only shows a message.
		assertNull(tapRow(groups, "Default"));
		dialogMessage(ctx().getString(R.string.groups_default_cannot_be_modified));

		Intent edit = tapRow(groups, "Home");
		assertEquals(200L, edit.getLongExtra("id", -1));
		EditGroupActivity editor = Robolectric.buildActivity(EditGroupActivity.class, edit).setup().get();
		EditText name = (EditText) editor.findViewById(R.id.txtName);
		assertEquals("Home", name.getText().toString());

		// The rename checks run in order: ';' is refused, "WORK" duplicates Work
		// case-insensitively, and an empty name keeps the screen open with no message checked.
		name.setText("Ho;me");
		shadowOf(editor).clickMenuItem(R.id.action_save);
		dialogMessage(ctx().getString(R.string.groups_invalid_characters));
		name.setText("WORK");
		shadowOf(editor).clickMenuItem(R.id.action_save);
		dialogMessage(ctx().getString(R.string.dlgDuplicateGroupNameMessage));
		name.setText("");
		shadowOf(editor).clickMenuItem(R.id.action_save);
		assertFalse(editor.isFinishing());
		// Renaming Home to "HOME" only changes case against its own name, so it saves.
		name.setText("HOME");
		shadowOf(editor).clickMenuItem(R.id.action_save);
		assertTrue("its own name in other case is no duplicate", editor.isFinishing());

		groupsCtl.pause().resume();
		assertEquals("Default *|HOME|Work|", rows(groups, R.id.tl));
	}

	@Test
	public void deleteGroupNotCurrentAboveId127ThenTwoConfirmationsAndEverythingOfItGoes() {
		// The groups are read first; the count of three groups asserted later includes the default
		// group next to 200 and 300.
		Helpers.getActivityGroups(ctx());
		addGroup(200, "Home");
		addGroup(300, "Work");
		long mowing = addActivity("Mowing", 200);
		long coding = addActivity("Coding", 300);
		// Starting each activity gives each group one history row.
		Helpers.startActivity(ctx(), mowing);
		Helpers.startActivity(ctx(), coding);
		SQLiteDatabase db = new DatabaseManager(ctx()).getWritableDatabase();
		// One unit row per activity and one day comment per group, inserted by raw SQL, so the
		// delete can be checked to remove those of group 200 only.
		for (long id : new long[] { mowing, coding }) {
			ContentValues unit = new ContentValues();
			unit.put("uuid", "u" + id);
			unit.put("activity_id", id);
			unit.put("date", 20240102);
			db.insert("unit_history", null, unit);
		}
		for (long group : new long[] { 200, 300 }) {
			db.execSQL("INSERT INTO daily_comment (_id, comment, activity_group) VALUES (?, ?, ?)", new Object[] { 20240102, "note", group });
		}
		// Group 300 is made current by writing config directly, so the main screen started next
		// loads with it.
		db.execSQL("INSERT INTO config (key, value) VALUES (?, ?)", new Object[] { "current_group", "300" });
		db.close();

		// The app starts again with group 300 current, as saved.
		MainActivity main = TestSupport.startMain().get();
		ActivityController<GroupsActivity> groupsCtl = open(main, R.id.action_groups, GroupsActivity.class);
		GroupsActivity groups = groupsCtl.get();
		EditGroupActivity work = Robolectric.buildActivity(EditGroupActivity.class, tapRow(groups, "Work")).setup().get();
		// The current group cannot be deleted: a message is shown and both activities remain.
		shadowOf(work).clickMenuItem(R.id.action_delete);
		dialogMessage(ctx().getString(R.string.groups_cannot_delete_current_group));
		assertEquals(2, count("SELECT count(*) FROM activities"));

		EditGroupActivity home = Robolectric.buildActivity(EditGroupActivity.class, tapRow(groups, "Home")).setup().get();
		shadowOf(home).clickMenuItem(R.id.action_delete);
		// The first confirmation is answered No, so all three groups remain.
		TestSupport.click(dialogMessage(ctx().getString(R.string.groups_delete_confirm_dialog_text)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, count("SELECT count(*) FROM activity_groups"));
		shadowOf(home).clickMenuItem(R.id.action_delete);
		// Deleting takes two confirmations, each answered Yes, after which the edit screen closes.
		TestSupport.click(TestSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.click(dialogMessage(ctx().getString(R.string.groups_delete_confirm_dialog_text2)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());

		String left = "SELECT count(*) FROM ";
		assertEquals(0, count(left + "activity_groups WHERE _id=?", 200));
		assertEquals(0, count(left + "activities WHERE activity_group=?", 200));
		assertEquals(0, count(left + "history WHERE activity_id=?", mowing));
		assertEquals(0, count(left + "unit_history WHERE activity_id=?", mowing));
		assertEquals(0, count(left + "daily_comment WHERE activity_group=?", 200));
		// Only Work's data remains: 1 activity + 1 history row + 1 unit row + 1 day comment = 4.
		assertEquals("the other group keeps its own", 4, count("SELECT (SELECT count(*) FROM activities) + (SELECT count(*) FROM history)"
				+ " + (SELECT count(*) FROM unit_history) + (SELECT count(*) FROM daily_comment)"));
		groupsCtl.pause().resume();
		// After the reload, Default and Work remain, with Work still marked current.
		assertEquals("Default|Work *|", rows(groups, R.id.tl));
	}
}
