/*
 * Drives the edit, archive and settings screens in Robolectric the way a user would: clicking
 * rows, setting fields and pressing menu items. It then reads the database through Helpers to
 * check what was actually saved. Static helpers from GroupsTest seed activities and run count
 * queries, and the static helpers here wrap common screen steps. Each test seeds data first, then
 * starts the main screen, opens a child screen from it, acts, and finally checks both the database
 * and the screens.
 */
package com.galtaza.ptt;

import static com.galtaza.ptt.GroupsTest.addActivity;
import static com.galtaza.ptt.GroupsTest.count;
import static com.galtaza.ptt.GroupsTest.ctx;
import static com.galtaza.ptt.GroupsTest.dialogMessage;
import static com.galtaza.ptt.GroupsTest.open;
import static com.galtaza.ptt.GroupsTest.pref;
import static com.galtaza.ptt.GroupsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Edit activity, archive and settings. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	@Before
	public void setUp() {
		// Runs before each test, so every test starts from the reset state instead of data left by
		// the previous one.
		TestSupport.resetSingleton();
	}

	/** The row of the main screen's stopped list that shows name, or null. */
	static View stoppedRow(MainActivity main, String name) {
		// Matches each row's tv_item text exactly, so a renamed activity must be looked up by its
		// full display string, such as "Work: Calls: Team" below.
		TableLayout tl = (TableLayout) main.findViewById(R.id.tableLayoutStoppedActivities);
		for (int i = 0; i < tl.getChildCount(); i++) {
			if (((TextView) tl.getChildAt(i).findViewById(R.id.tv_item)).getText().toString().equals(name)) {
				return tl.getChildAt(i);
			}
		}
		// Returning null rather than failing lets callers assert that a row is gone, as after
		// archiving.
		return null;
	}

	static EditActivity tapToEdit(Activity screen, View row) {
		row.performClick();
		// The click only records the intent. The test checks that it targets EditActivity, then
		// builds that screen from the same intent, so the screen receives whatever extras the row
		// put in it.
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		return Robolectric.buildActivity(EditActivity.class, edit).setup().get();
	}

	static void setText(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void check(Activity a, int id, boolean on) {
		((CheckBox) a.findViewById(id)).setChecked(on);
	}

	static void selectUnitMode(Activity a, int position) {
		((Spinner) a.findViewById(R.id.spinnerUnitMode)).setSelection(position);
		// Idles the looper so the spinner's selection listener runs; that listener is what enables
		// or disables the seconds field checked after each call.
		TestSupport.idle();
	}

	@Test
	public void editActivityFromMainScreenSavesEveryField() {
		long id = addActivity("Work", 1);
		MainActivity main = TestSupport.startMain().get();
		EditActivity edit = tapToEdit(main, stoppedRow(main, "Work"));
		assertEquals("Work", text(edit, R.id.txtLevel1));

		setText(edit, R.id.txtLevel2, "Calls");
		setText(edit, R.id.txtLevel3, "Team");
		setText(edit, R.id.txtAnnotation, "Project X");
		check(edit, R.id.chkIsBillable, true);
		check(edit, R.id.chkNotWorkingTime, true);
		// Mode 2 enables the seconds field, as the next line checks; mode 1 later disables it.
		selectUnitMode(edit, 2);
		assertTrue(edit.findViewById(R.id.txtUnitValueInSeconds).isEnabled());
		setText(edit, R.id.txtUnitValueInSeconds, "90");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		assertTrue(edit.isFinishing());

		// Reads straight from the database, so this checks what save stored, not what the form
		// shows.
		TTActivity saved = Helpers.getCompleteActivity(ctx(), id);
		// The three levels are joined with ": " in the display string.
		assertEquals("Work: Calls: Team", saved.getDisplayString());
		assertEquals("Project X", saved.getAnnotation1());
		assertTrue(saved.getIsChargeable() && saved.getIsBreak() && !saved.getIsArchived());
		assertEquals(Integer.valueOf(2), saved.getUnitMode());
		assertEquals(Integer.valueOf(90), saved.getUnitValueSeconds());

		// The row now shows the combined name, so it is looked up by that string.
		edit = tapToEdit(main, stoppedRow(main, "Work: Calls: Team"));
		assertEquals("the stored mode selects the spinner", 2, ((Spinner) edit.findViewById(R.id.spinnerUnitMode)).getSelectedItemPosition());
		assertEquals("90", text(edit, R.id.txtUnitValueInSeconds));
		assertTrue(((CheckBox) edit.findViewById(R.id.chkIsBillable)).isChecked());
		selectUnitMode(edit, 1);
		assertFalse(edit.findViewById(R.id.txtUnitValueInSeconds).isEnabled());
		check(edit, R.id.chkNotWorkingTime, false);
		check(edit, R.id.chkIsArchived, true);
		shadowOf(edit).clickMenuItem(R.id.action_save);

		saved = Helpers.getCompleteActivity(ctx(), id);
		assertEquals(Integer.valueOf(1), saved.getUnitMode());
		// With mode 1 the field was disabled, and the stored seconds become null rather than
		// keeping the old 90.
		assertNull(saved.getUnitValueSeconds());
		assertTrue(saved.getIsArchived() && !saved.getIsBreak());
		assertNull("archived, it leaves the stopped list", stoppedRow(main, "Work: Calls: Team"));
	}

	@Test
	public void editActivityRejectsWhatCreatingRejects() {
		long id = addActivity("Work", 1);
		addActivity("Sport", 1);
		MainActivity main = TestSupport.startMain().get();
		EditActivity edit = tapToEdit(main, stoppedRow(main, "Work"));

		// Each case gives level1, the annotation, and the name of the string resource the error
		// dialog must show. The third case reuses the other activity's name in different letter
		// case, so the duplicate check ignores case.
		String[][] cases = { { "Wo;rk", "", "activity_invalid_characters" }, { "Work", "a|b", "annotation_invalid_characters" },
				{ "SPORT", "", "dlgDuplicateActivityNameMessage" } };
		for (String[] c : cases) {
			setText(edit, R.id.txtLevel1, c[0]);
			setText(edit, R.id.txtAnnotation, c[1]);
			shadowOf(edit).clickMenuItem(R.id.action_save);
			// Resolves the resource name to its text at run time, so the cases can name their
			// messages as plain strings.
			dialogMessage(ctx().getString(ctx().getResources().getIdentifier(c[2], "string", ctx().getPackageName())));
			assertFalse(edit.isFinishing());
			// After each rejected save the screen stays open and the stored name is unchanged.
			assertEquals("Work", Helpers.getCompleteActivity(ctx(), id).getLevel1());
		}
		// Only the case of its own name changes here; the annotation is still empty from the last
		// case.
		setText(edit, R.id.txtLevel1, "WORK");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		assertTrue("its own name is no duplicate", edit.isFinishing());
		assertEquals("WORK", Helpers.getCompleteActivity(ctx(), id).getLevel1());
	}

	@Test
	public void deleteActivityAfterConfirmationWithItsHistory() {
		long work = addActivity("Work", 1);
		long sport = addActivity("Sport", 1);
		// Starting both activities writes time history rows, so each activity has time history as
		// well as the unit entry added in the loop.
		Helpers.startActivity(ctx(), work);
		Helpers.startActivity(ctx(), sport);
		for (long a : new long[] { work, sport }) {
			HistoryEntryUnit unit = new HistoryEntryUnit();
			unit.setActivityId(a);
			unit.setCount(2.0);
			unit.setDateInt(20240102);
			Helpers.saveHistoryEntryUnit(ctx(), unit, false, false);
		}
		MainActivity main = TestSupport.startMain().get();
		EditActivity edit = tapToEdit(main, stoppedRow(main, "Work"));

		shadowOf(edit).clickMenuItem(R.id.action_delete);
		// Cancel comes first: nothing may be deleted, and both activities are still counted.
		TestSupport.click(dialogMessage(ctx().getString(R.string.dlgDeleteActivityMessage)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, count("SELECT count(*) FROM activities"));
		shadowOf(edit).clickMenuItem(R.id.action_delete);
		// latestDialog is now the second confirmation, opened by the second delete.
		TestSupport.click(TestSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());

		assertNull(Helpers.getCompleteActivity(ctx(), work));
		assertEquals(0, count("SELECT count(*) FROM history WHERE activity_id=?", work));
		assertEquals(0, count("SELECT count(*) FROM unit_history WHERE activity_id=?", work));
		// Sport's 2 rows are its one time entry from starting it plus its one unit entry.
		assertEquals("the other keeps its history", 2, count("SELECT count(*) FROM history") + count("SELECT count(*) FROM unit_history"));
	}
	/**
	 * Creates the activity through addActivity, then stores it again with the archived flag set.
	 */
	static long addArchived(String level1, long group) {
		long id = addActivity(level1, group);
		TTActivity a = Helpers.getCompleteActivity(ctx(), id);
		a.setIsArchived(true);
		Helpers.saveActivity(ctx(), a, true, false);
		return id;
	}

	@Test
	public void archiveListsTheCurrentGroupsArchivedActivitiesForEditing() {
		addArchived("Old", 1);
		addArchived("Gone", 1);
		// Archived in group 200, not in the group the main screen shows, so the archive list must
		// leave it out.
		addArchived("Elsewhere", 200);
		addActivity("Live", 1);
		ActivityController<MainActivity> mainCtl = TestSupport.startMain();
		MainActivity main = mainCtl.get();
		assertNull(stoppedRow(main, "Old"));
		ActivityController<ArchiveActivity> archiveCtl = open(main, R.id.action_archive, ArchiveActivity.class);
		ArchiveActivity archive = archiveCtl.get();
		// Rows come out ordered Gone before Old, and the live activity is not among them.
		assertEquals("Gone|Old|", rows(archive, R.id.tlActivities));
		assertEquals(View.GONE, archive.findViewById(R.id.txtNoneFound).getVisibility());

		TableLayout tl = (TableLayout) archive.findViewById(R.id.tlActivities);
		// Child 1 is Old, following the order checked just above.
		EditActivity edit = tapToEdit(archive, tl.getChildAt(1));
		assertTrue(((CheckBox) edit.findViewById(R.id.chkIsArchived)).isChecked());
		check(edit, R.id.chkIsArchived, false);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		// Pausing and resuming the archive screen makes it rebuild its list from the database.
		archiveCtl.pause().resume();
		assertEquals("Gone|", rows(archive, R.id.tlActivities));

		// Child 0 is Gone, the only row left.
		edit = tapToEdit(archive, tl.getChildAt(0));
		shadowOf(edit).clickMenuItem(R.id.action_delete);
		TestSupport.click(TestSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		archiveCtl.pause().resume();
		assertEquals("", rows(archive, R.id.tlActivities));
		assertEquals(View.VISIBLE, archive.findViewById(R.id.txtNoneFound).getVisibility());

		archive.finish();
		// Resuming the main screen rebuilds its lists, which brings back the unarchived Old.
		mainCtl.pause().resume();
		assertTrue("unarchived, it is back on the main screen", stoppedRow(main, "Old") != null);
	}

	static void start(MainActivity main, String name) {
		((ToggleButton) stoppedRow(main, name).findViewById(R.id.tgl_status)).setChecked(true);
		TestSupport.idle();
	}

	/**
	 * Saves the settings through the screen's own menu and asserts that the screen closed after
	 * saving.
	 */
	static SettingsActivity settings(MainActivity main, boolean onlyOne, String unitValue) {
		SettingsActivity settings = open(main, R.id.action_settings, SettingsActivity.class).get();
		check(settings, R.id.chkOnlyOne, onlyOne);
		setText(settings, R.id.txtDefaultUnitValue, unitValue);
		shadowOf(settings).clickMenuItem(R.id.action_save);
		assertTrue(settings.isFinishing());
		return settings;
	}

	@Test
	public void settingsAreSavedAndTakeEffect() {
		addActivity("Work", 1);
		addActivity("Sport", 1);
		addActivity("Read", 1);
		MainActivity main = TestSupport.startMain().get();
		SettingsActivity shown = open(main, R.id.action_settings, SettingsActivity.class).get();
		assertTrue("only one running is the default", ((CheckBox) shown.findViewById(R.id.chkOnlyOne)).isChecked());
		assertEquals("", text(shown, R.id.txtDefaultUnitValue));

		start(main, "Work");
		start(main, "Sport");
		// Running entries are the history rows whose end_time is 0.
		String running = "SELECT count(*) FROM history WHERE end_time=0";
		assertEquals("starting Sport stopped Work", 1, count(running));

		// "12a" is not all digits, so the default unit value is stored as an empty string, as the
		// next asserts check.
		settings(main, false, "12a");
		assertEquals("false", pref("allow_only_one_running_activity"));
		assertEquals("not digits only: stored empty", "", pref("time_based_activity_default_unit_value_in_seconds"));
		start(main, "Read");
		assertEquals("setting off: both run", 2, count(running));

		settings(main, true, "45");
		assertEquals("true", pref("allow_only_one_running_activity"));
		assertEquals("45", pref("time_based_activity_default_unit_value_in_seconds"));
		// The new activity screen shows whether the stored default fills the seconds field once
		// time-based mode 2 is chosen.
		NewActivity create = open(main, R.id.action_add_new_activity, NewActivity.class).get();
		selectUnitMode(create, 2);
		assertEquals("the new default fills a time based activity", "45", text(create, R.id.txtUnitValueInSeconds));
		start(main, "Work");
		assertEquals("setting on again: only Work runs", 1, count(running));
		SettingsActivity reopened = open(main, R.id.action_settings, SettingsActivity.class).get();
		assertEquals("45", text(reopened, R.id.txtDefaultUnitValue));
	}
}
