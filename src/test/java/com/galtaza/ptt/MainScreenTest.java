/*
 * Robolectric tests that drive the main time-tracking screen and the new-activity form through
 * menus, toggles, dialog items and returned result intents. Each test first seeds activities and
 * history rows through Helpers, then calls start() to launch MainActivity, then acts on the
 * screen. It then checks two things: the stored records, read back through Helpers, and the
 * tables' text, flattened by rows() and row(). Dialog steps read ShadowAlertDialog's latest
 * dialog, so start() clears it first. Singleton preferences, the full-version flag and the
 * day-comment cache are shared state that tests change and setUp resets.
 */
package com.galtaza.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.internal.view.menu.MenuBuilder;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The Robolectric application context, the same one the static helpers fetch through
	 * RuntimeEnvironment.getApplication().
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set only by start(); rows, row, next, result and the other screen helpers read it, so each
	 * test calls start() before using them.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// Runs before each test and ahead of any seeding; several tests write Singleton
		// preferences and the full-version flag, and each test expects to begin from the same
		// shared state.
		TestSupport.resetSingleton();
	}

	// ---- helpers ----

	static TTActivity activity(String level1, String level2, Integer unitMode) {
		// Every seeded activity lands in group 1. Only unit mode 2 gets a unit value (900
		// seconds); other modes and null get none. For example, activity("Units", null, 2) with a
		// unit count of 2 is later shown as 30 min, because 2 × 900 s = 1800 s.
		TTActivity a = new TTActivity();
		a.setLevel1(level1);
		a.setLevel2(level2);
		a.setActivityGroup(1L);
		a.setUnitMode(unitMode);
		a.setUnitValueSeconds(unitMode != null && unitMode == 2 ? 900 : null);
		// Callers read a.getId() after this call, so the save is relied on to give the object its
		// id. Most tests seed before start() so the screen sees the rows when it is created.
		Helpers.saveActivity(RuntimeEnvironment.getApplication(), a, false, false);
		return a;
	}

	/**
	 * Both times are minutes before now, and a null endMinAgo leaves the entry open, as a running
	 * activity. For example, entry(alpha, 180, 120L, "c1") runs from three hours ago to two hours
	 * ago, one hour, shown as 1:00.
	 */
	static HistoryEntry entry(TTActivity a, long startMinAgo, Long endMinAgo, String comment) {
		long now = System.currentTimeMillis();
		HistoryEntry e = new HistoryEntry();
		e.setActivityId(a.getId());
		e.setStartTime(new Date(now - startMinAgo * 60000));
		e.setEndTime(endMinAgo == null ? null : new Date(now - endMinAgo * 60000));
		e.setComment(comment);
		Helpers.saveHistoryEntry(RuntimeEnvironment.getApplication(), e, false, false);
		return e;
	}

	/**
	 * Clearing the recorded alert dialogs after launch means dialog() afterwards returns only
	 * dialogs opened by the test's own actions.
	 */
	private MainActivity start() {
		main = TestSupport.startMain().get();
		ShadowAlertDialog.reset();
		return main;
	}

	/** The rows of a table on the main screen, each row's texts joined by '|'. */
	private String rows(int tableId) {
		// Each direct child of the table becomes one line, and an empty table gives "". For
		// example, the today header row gives "From|To|Activity|".
		ViewGroup tl = (ViewGroup) main.findViewById(tableId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tl.getChildCount(); i++) {
			texts(tl.getChildAt(i), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Depth-first walk that appends each TextView's text followed by '|'. Buttons and
	 * ToggleButtons extend TextView, so their text also lands in the string, while other non-group
	 * views add nothing.
	 */
	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('|');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/**
	 * Returns the first row whose joined text contains the fragment, or null. Callers wrap names
	 * in '|', as in "|Alpha|" or "Alpha|", so a name matches a whole cell rather than part of a
	 * longer text.
	 */
	private View row(int tableId, String text) {
		ViewGroup tl = (ViewGroup) main.findViewById(tableId);
		for (int i = 0; i < tl.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(tl.getChildAt(i), sb);
			if (sb.toString().contains(text)) {
				return tl.getChildAt(i);
			}
		}
		return null;
	}

	private ToggleButton toggle(int tableId, String name) {
		// The trailing '|' pins the name to the end of a cell. If no row matches, row() returns
		// null and this call throws, failing the test.
		return (ToggleButton) row(tableId, name + "|").findViewById(R.id.tgl_status);
	}

	private void tap(int tableId, String text) {
		// Idling after the click lets the posted work finish and the row's menu dialog appear
		// before the caller reads dialog().
		row(tableId, text).performClick();
		TestSupport.idle();
	}

	private Intent next(Class<?> screen) {
		// Each call takes one intent off the shadow's queue of started activities and asserts its
		// target class before returning it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void result(Intent request, Intent data) {
		// Delivers RESULT_OK for the given request as if the launched screen had returned. Tests
		// reuse one request intent for several results, and idling lets the screen's resulting
		// update and any error dialog finish.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, data);
		TestSupport.idle();
	}

	private static AlertDialog dialog() {
		// Latest alert dialog shown since the last ShadowAlertDialog.reset(), which start()
		// performs.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void item(int which) {
		// Clicks a list entry by position in the latest dialog. The tests below rely on fixed
		// positions, for example 0 to edit, 1 to delete and 2 to restart on a history entry's
		// menu.
		shadowOf(dialog()).clickOnItem(which);
		TestSupport.idle();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private static boolean running(TTActivity a) {
		// Re-reads the activity from storage, since the screen changes the stored record and not
		// the test's in-memory copy.
		return Helpers.getCompleteActivity(RuntimeEnvironment.getApplication(), a.getId()).getIsRunning();
	}

	private List<HistoryEntry> history() {
		// Unfiltered history; the tests below treat index 0 as the earliest seeded entry.
		return Helpers.getHistory(ctx, HistoryFilter.ALL, null, null);
	}

	// ---- create an activity ----

	@Test
	public void newActivityIsSavedInTheGroupAndStartedWhenSetActive() {
		// The existing "Work: Mail" is what supplies the autocomplete suggestions checked below.
		activity("Work", "Mail", null);
		// This default is what the seconds field shows once unit mode 2 is picked, as checked
		// after the spinner change.
		Singleton.getInstance().setPref(SettingsActivity.PREF_TIME_BASED_ACTIVITY_DEFAULT_UNIT_VALUE_IN_SECONDS, "90");
		start();
		// The menu only records the intent; building NewActivity from it runs the form as if it
		// had been launched.
		shadowOf(main).clickMenuItem(R.id.action_add_new_activity);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewActivity.class.getName(), intent.getComponent().getClassName());
		NewActivity na = Robolectric.buildActivity(NewActivity.class, intent).setup().get();

		AutoCompleteTextView level1 = (AutoCompleteTextView) na.findViewById(R.id.txtLevel1);
		AutoCompleteTextView level2 = (AutoCompleteTextView) na.findViewById(R.id.txtLevel2);
		assertEquals("Work", level1.getAdapter().getItem(0));
		level1.setText("Work");
		// Focus moves from level 1 to level 2 before level 2's adapter is read, and the test
		// expects that adapter to offer "Mail" first once level 1 holds "Work".
		level1.requestFocus();
		level2.requestFocus();
		assertEquals("Mail", level2.getAdapter().getItem(0));
		level2.setText("Calls");
		((TextView) na.findViewById(R.id.txtLevel3)).setText("Jim");
		((TextView) na.findViewById(R.id.txtAnnotation)).setText("P-7");
		((Spinner) na.findViewById(R.id.spinnerUnitMode)).setSelection(2);
		// Idling lets the spinner's selection handling run, which fills the seconds field with the
		// default of 90.
		TestSupport.idle();
		EditText seconds = (EditText) na.findViewById(R.id.txtUnitValueInSeconds);
		assertEquals("90", seconds.getText().toString());
		seconds.setText("120");
		((CheckBox) na.findViewById(R.id.chkIsBillable)).setChecked(true);
		((CheckBox) na.findViewById(R.id.chkNotWorkingTime)).setChecked(true);
		((CheckBox) na.findViewById(R.id.chkSetActive)).setChecked(true);
		// With every field valid, saving finishes the form; the asserts below check what was
		// stored.
		shadowOf(na).clickMenuItem(R.id.action_save);
		TestSupport.idle();
		assertTrue(na.isFinishing());

		// The display string joins the levels with ": ", so level 3 "Jim" makes "Work: Calls:
		// Jim".
		Long id = Helpers.findActivityIdByDisplayString("Work: Calls: Jim");
		TTActivity a = Helpers.getCompleteActivity(ctx, id);
		assertEquals(Long.valueOf(1), a.getActivityGroup());
		assertEquals("P-7", a.getAnnotation1());
		assertEquals(Integer.valueOf(2), a.getUnitMode());
		assertEquals(Integer.valueOf(120), a.getUnitValueSeconds());
		// The three checkboxes map to chargeable, break and running in that order.
		assertTrue(a.getIsChargeable() && a.getIsBreak() && a.getIsRunning());
		assertTrue(Helpers.isActivityStarted(ctx, id));
		// The main screen, started earlier, already lists the new activity as running without any
		// explicit refresh.
		assertNotNull(row(R.id.tableLayoutRunningActivities, "Work: Calls: Jim|"));
	}

	@Test
	public void newActivityRejectsBadCharactersAndDuplicates() {
		activity("Work", "Mail", null);
		start();
		// Built without an intent; each invalid save below shows a dialog and keeps the form open.
		NewActivity na = Robolectric.buildActivity(NewActivity.class).setup().get();
		TextView level1 = (TextView) na.findViewById(R.id.txtLevel1);
		TextView level2 = (TextView) na.findViewById(R.id.txtLevel2);
		TextView annotation = (TextView) na.findViewById(R.id.txtAnnotation);

		// A ';' in a level name is refused before anything is stored.
		level1.setText("a;b");
		shadowOf(na).clickMenuItem(R.id.action_save);
		assertEquals(na.getString(R.string.activity_invalid_characters), message(dialog()));

		level1.setText("Home");
		// Level 1 is now valid, so the '|' in the annotation is what triggers the refusal.
		annotation.setText("x|y");
		shadowOf(na).clickMenuItem(R.id.action_save);
		assertEquals(na.getString(R.string.annotation_invalid_characters), message(dialog()));

		// "WORK: mail" differs from the existing "Work: Mail" only in case, and it is refused as a
		// duplicate.
		level1.setText("WORK");
		level2.setText("mail");
		annotation.setText("");
		shadowOf(na).clickMenuItem(R.id.action_save);
		assertEquals(na.getString(R.string.dlgDuplicateActivityNameTitle), shadowOf(dialog()).getTitle().toString());

		assertFalse(na.isFinishing());
		// Still one activity, so none of the three saves stored anything.
		assertEquals(Long.valueOf(1), Helpers.getNumberOfTotalActivities(ctx));
	}

	// ---- start and stop ----

	@Test
	public void toggleStartsAndStopsOneAtATimeOrSeveral() {
		TTActivity a = activity("Alpha", null, null);
		TTActivity b = activity("Beta", null, null);
		start();
		// The hint shows while nothing runs and is hidden once something starts.
		assertEquals(View.VISIBLE, main.findViewById(R.id.textViewHint).getVisibility());

		// The first start opens a history entry with no end time.
		toggle(R.id.tableLayoutStoppedActivities, "Alpha").performClick();
		assertTrue(running(a));
		assertTrue(toggle(R.id.tableLayoutRunningActivities, "Alpha").isChecked());
		assertEquals(View.GONE, main.findViewById(R.id.textViewHint).getVisibility());
		assertNull(history().get(0).getEndTime());

		// By default only one activity runs at a time, so starting Beta stops Alpha and closes its
		// entry.
		toggle(R.id.tableLayoutStoppedActivities, "Beta").performClick();
		assertTrue(running(b));
		assertFalse("only one running: Alpha stopped", running(a));
		assertNotNull(row(R.id.tableLayoutStoppedActivities, "Alpha|"));

		// Stopping Beta closes the last open entry, leaving two closed entries.
		toggle(R.id.tableLayoutRunningActivities, "Beta").performClick();
		assertFalse(running(b));
		for (HistoryEntry e : history()) {
			assertNotNull("entry closed", e.getEndTime());
		}
		assertEquals(2, history().size());

		// With the one-running preference off, both activities run at once and the stopped table
		// has no rows, so rows() returns "".
		Singleton.getInstance().setPref(SettingsActivity.ALLOW_ONLY_ONE_RUNNING_ACTIVITY, "false");
		toggle(R.id.tableLayoutStoppedActivities, "Alpha").performClick();
		toggle(R.id.tableLayoutStoppedActivities, "Beta").performClick();
		assertTrue(running(a) && running(b));
		assertEquals("", rows(R.id.tableLayoutStoppedActivities));
	}

	@Test
	public void unitActivityAsksHowToStart() {
		// Unit mode 1 makes a start ask how to proceed, through a four-item chooser.
		TTActivity u = activity("Calls", null, 1);
		start();
		toggle(R.id.tableLayoutStoppedActivities, "Calls").performClick();
		AlertDialog chooser = dialog();
		assertEquals(4, shadowOf(chooser).getItems().length);
		// Item 2 carries the unit value in brackets. Choosing it books one unit for today instead
		// of running the activity, and the toggle stays off.
		assertEquals(main.getString(R.string.menu_start_activity_choose_mode_dialog_option_standard_unit) + " (1)",
				shadowOf(chooser).getItems()[2].toString());
		item(2);
		List<HistoryEntryUnit> units = Helpers.getHistoryUnit(ctx, HistoryFilter.TODAY_VIEW, null, null);
		assertEquals(1, units.size());
		assertEquals(Double.valueOf(1), units.get(0).getCount());
		assertFalse(running(u));
		assertFalse(toggle(R.id.tableLayoutStoppedActivities, "Calls").isChecked());

		toggle(R.id.tableLayoutStoppedActivities, "Calls").performClick();
		// Item 1 opens the picker for a manual unit entry, passing the activity id; the toggle
		// reverts to off.
		item(1);
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(DatePickerDialogActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals("manual_unit_entry", picker.getStringExtra("type"));
		assertEquals(u.getId().longValue(), picker.getLongExtra("activityId", -1));
		assertFalse(toggle(R.id.tableLayoutStoppedActivities, "Calls").isChecked());

		toggle(R.id.tableLayoutStoppedActivities, "Calls").performClick();
		// Cancelling the chooser also leaves the activity stopped.
		dialog().cancel();
		TestSupport.idle();
		assertFalse(toggle(R.id.tableLayoutStoppedActivities, "Calls").isChecked());
		assertFalse(running(u));

		toggle(R.id.tableLayoutStoppedActivities, "Calls").performClick();
		// Item 0 starts it as an ordinary running activity.
		item(0);
		assertTrue(running(u));
	}

	// ---- today ----

	@Test
	public void todayShowsEntriesGapsUnitsSummaryAndRefreshes() {
		TTActivity alpha = activity("Alpha", null, null);
		TTActivity pause = activity("Pause", null, null);
		pause.setIsBreak(true);
		// Saved again after being marked as a break; its hour later appears under "Other" in the
		// summary row.
		Helpers.saveActivity(ctx, pause, true, false);
		TTActivity units = activity("Units", null, 2);
		start();
		// With no history, the no-history hint shows, the unit table and day comment are hidden,
		// and the today table has no rows.
		assertEquals(View.VISIBLE, main.findViewById(R.id.textViewHintNoHistory).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tableLayoutUnit).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.textViewDayComment).getVisibility());
		assertEquals("", rows(R.id.tableLayout));

		// Seeded after start(). Finding the Alpha row below without any explicit refresh shows the
		// screen picked up these saves by itself.
		entry(alpha, 180, 120L, "c1");
		entry(pause, 60, null, null);
		HistoryEntryUnit u = new HistoryEntryUnit();
		u.setActivityId(units.getId());
		u.setCount(2D);
		u.setDateInt(Helpers.getDateInt(new Date()));
		Helpers.saveHistoryEntryUnit(ctx, u, false, false);
		DayComment dc = new DayComment();
		// The day comment's id is today's date integer, tied to group 1.
		dc.setId(Long.valueOf(Helpers.getDateInt(new Date())));
		dc.setComment("Hello");
		dc.setActivityGroupId(1L);
		Helpers.saveDayComment(ctx, dc, false, false, true);
		assertNotNull("the listeners refresh the screen", row(R.id.tableLayout, "|Alpha|"));
		ContentValues rename = new ContentValues();
		rename.put("level1", "Alef");
		// Renaming directly in the "activities" table bypasses Helpers, so only running timerTask
		// shows the new name; after that, "Alpha" is gone from the table.
		new DatabaseManager(ctx).getWritableDatabase().update("activities", rename, "_id=" + alpha.getId(), null);
		main.timerTask.run();
		TestSupport.idle();
		assertNull("the timer refreshes the screen", row(R.id.tableLayout, "|Alpha|"));

		List<HistoryEntry> h = history();
		String start0 = Helpers.hourFormatter.format(h.get(0).getStartTime());
		String end0 = Helpers.hourFormatter.format(h.get(0).getEndTime());
		String start1 = Helpers.hourFormatter.format(h.get(1).getStartTime());
		String[] today = rows(R.id.tableLayout).split("\n");
		// Five rows: the header, Alef from three hours to two hours ago, a 1:00 gap up to Pause's
		// start, Pause open since an hour ago with "..." as its end, and the summary.
		assertEquals(5, today.length);
		assertEquals("From|To|Activity|", today[0]);
		assertEquals(start0 + "|" + end0 + "|Alef||1:00|c1|", today[1]);
		assertEquals(main.getString(R.string.history_item_gap_name) + "|1:00|", today[2]);
		assertEquals(start1 + "|...|Pause||1:00||", today[3]);
		// Work 1:30 matches Alef's 1:00 plus the units' 2 × 900 s = 30 min; Pause, a break,
		// supplies the 1:00 under Other.
		assertEquals("Work: 1:30|Other: 1:00|", today[4]);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tableLayoutUnit).getVisibility());
		// The unit row shows the count, the name, the total of 30 min and an empty comment cell.
		assertTrue(rows(R.id.tableLayoutUnit).endsWith("\n2|Units|30 min||\n"));
		assertEquals("Hello", ((TextView) main.findViewById(R.id.textViewDayComment)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.textViewHintNoHistory).getVisibility());
	}

	// ---- tap an entry, a gap, a unit entry ----

	@Test
	public void entryMenuEditsDeletesAndRestarts() {
		TTActivity alpha = activity("Alpha", null, null);
		TTActivity beta = activity("Beta", null, null);
		// Alpha is closed, from two hours ago to one hour ago, and Beta has been open for thirty
		// minutes.
		entry(alpha, 120, 60L, null);
		entry(beta, 30, null, null);
		start();
		HistoryEntry a = history().get(0);

		tap(R.id.tableLayout, "|Alpha|");
		// Item 0 opens the edit screen with the tapped entry's id.
		item(0);
		assertEquals(a.getId().longValue(), next(EditHistoryItem.class).getLongExtra("id", -1));

		tap(R.id.tableLayout, "|Alpha|");
		// Item 2 restarts Alpha as a new open entry. By default this stops Beta, and the history
		// grows to three entries.
		item(2);
		assertTrue(running(alpha));
		assertFalse(running(beta));
		assertEquals(3, history().size());
		assertTrue(rows(R.id.tableLayout).contains("|...|Alpha|"));

		tap(R.id.tableLayout, "|Beta|");
		// Item 1 deletes after the confirmation's positive button; only Beta's row goes, leaving
		// two entries.
		item(1);
		TestSupport.click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, history().size());
		assertNull(row(R.id.tableLayout, "|Beta|"));
	}

	@Test
	public void entryMenuChangesDurationStartAndEnd() {
		TTActivity alpha = activity("Alpha", null, null);
		TTActivity beta = activity("Beta", null, null);
		entry(alpha, 120, 60L, null);
		entry(beta, 30, null, null);
		start();
		HistoryEntry a = history().get(0);
		long start = a.getStartTime().getTime();
		long end = a.getEndTime().getTime();

		tap(R.id.tableLayout, "|Alpha|");
		// Item 3 opens the duration screen with the current length, 3600000 ms (one hour).
		item(3);
		Intent duration = next(ChangeDurationActivity.class);
		assertEquals(3600000L, duration.getLongExtra("millis", -1));
		// With "start" the start stays and the end moves, so a 30-minute result gives end = start
		// + 1800000.
		result(duration, new Intent().putExtra("entryId", a.getId()).putExtra("change_duration_result", 1800000L)
				.putExtra("from", "start"));
		assertEquals(start + 1800000L, Helpers.getHistoryItem(ctx, a.getId()).getEndTime().getTime());
		assertTrue(rows(R.id.tableLayout).contains("|Alpha||0:30|"));
		// With "end" the end (start + 30 min) stays and the start moves, so 45 minutes gives start
		// + 30 min − 45 min = start − 900000.
		result(duration, new Intent().putExtra("entryId", a.getId()).putExtra("change_duration_result", 2700000L)
				.putExtra("from", "end"));
		assertEquals(start - 900000L, Helpers.getHistoryItem(ctx, a.getId()).getStartTime().getTime());

		tap(R.id.tableLayout, "|Alpha|");
		// Item 4 edits the start; the picker opens at the current start, start − 15 min.
		item(4);
		Intent newStart = next(DatePickerDialogActivity.class);
		assertEquals("time", newStart.getStringExtra("type"));
		assertEquals(start - 900000L, newStart.getLongExtra("timeInMillis", -1));
		result(newStart, new Intent().putExtra("entryId", a.getId()).putExtra("newTime", start));
		assertEquals(start, Helpers.getHistoryItem(ctx, a.getId()).getStartTime().getTime());
		// start + 1 h would lie after the end (start + 30 min), so it is refused with a message.
		result(newStart, new Intent().putExtra("entryId", a.getId()).putExtra("newTime", start + 3600000L));
		assertEquals(main.getString(R.string.start_time_must_be_before_end_time), message(dialog()));

		tap(R.id.tableLayout, "|Alpha|");
		// Item 5 edits the end; the picker opens at the current end, start + 30 min.
		item(5);
		Intent newEnd = next(DatePickerDialogActivity.class);
		assertEquals(start + 1800000L, newEnd.getLongExtra("timeInMillis", -1));
		result(newEnd, new Intent().putExtra("entryId", a.getId()).putExtra("newTime", end));
		assertEquals(end, Helpers.getHistoryItem(ctx, a.getId()).getEndTime().getTime());
		// An end equal to the start is refused and the stored end keeps its earlier value.
		result(newEnd, new Intent().putExtra("entryId", a.getId()).putExtra("newTime", start));
		assertEquals(main.getString(R.string.end_time_must_be_after_start_time), message(dialog()));
		assertEquals(end, Helpers.getHistoryItem(ctx, a.getId()).getEndTime().getTime());

		// Beta is still running, so duration and end changes are refused, and a start one hour in
		// the future is refused with the start left unchanged.
		HistoryEntry b = history().get(1);
		tap(R.id.tableLayout, "|Beta|");
		item(3);
		assertEquals(main.getString(R.string.cannot_change_duration_of_running_activity), message(dialog()));
		tap(R.id.tableLayout, "|Beta|");
		item(5);
		assertEquals(main.getString(R.string.cannot_change_end_time_of_running_activity), message(dialog()));
		tap(R.id.tableLayout, "|Beta|");
		item(4);
		result(next(DatePickerDialogActivity.class), new Intent().putExtra("entryId", b.getId())
				.putExtra("newTime", System.currentTimeMillis() + 3600000L));
		assertEquals(main.getString(R.string.start_time_cannot_be_in_the_future_for_running_activities), message(dialog()));
		assertEquals(b.getStartTime(), Helpers.getHistoryItem(ctx, b.getId()).getStartTime());
	}

	private void comment(int tableId, String rowText, int menuItem, int which) {
		// Taps the row, opens the comment submenu at position menuItem, then picks option which
		// within it.
		tap(tableId, rowText);
		item(menuItem);
		item(which);
	}

	private void typeAndSave(String text) {
		// The latest dialog's content view is the comment's EditText, which this fills before
		// pressing the positive button.
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(text);
		TestSupport.click(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void entryCommentEditDeleteCopyPaste() {
		TTActivity alpha = activity("Alpha", null, null);
		TTActivity beta = activity("Beta", null, null);
		HistoryEntry a = entry(alpha, 120, 60L, null);
		HistoryEntry b = entry(beta, 30, null, null);
		start();

		// Position 6 is the comment submenu and option 0 edits. A ';' is refused and the comment
		// stays null.
		comment(R.id.tableLayout, "|Alpha|", 6, 0);
		typeAndSave("a;b");
		assertEquals(main.getString(R.string.comment_invalid_characters), message(dialog()));
		assertNull(Helpers.getHistoryItem(ctx, a.getId()).getComment());
		comment(R.id.tableLayout, "|Alpha|", 6, 0);
		typeAndSave("note");
		assertEquals("note", Helpers.getHistoryItem(ctx, a.getId()).getComment());
		assertTrue(rows(R.id.tableLayout).contains("|Alpha||1:00|note|"));

		// Option 2 copies Alpha's comment and option 3 pastes it onto Beta, each confirmed by a
		// toast.
		comment(R.id.tableLayout, "|Alpha|", 6, 2);
		assertEquals(main.getString(R.string.menu_comment_toast_copied), ShadowToast.getTextOfLatestToast());
		comment(R.id.tableLayout, "|Beta|", 6, 3);
		assertEquals(main.getString(R.string.menu_comment_toast_pasted), ShadowToast.getTextOfLatestToast());
		assertEquals("note", Helpers.getHistoryItem(ctx, b.getId()).getComment());

		// Option 1 deletes after confirmation; the stored comment becomes "" rather than null.
		comment(R.id.tableLayout, "|Alpha|", 6, 1);
		TestSupport.click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", Helpers.getHistoryItem(ctx, a.getId()).getComment());
		assertEquals(main.getString(R.string.menu_comment_toast_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gapMenuExtendsOrAssigns() {
		TTActivity alpha = activity("Alpha", null, null);
		// Four 50-minute entries with 50-minute gaps between them. tap() always hits the first gap
		// row still on screen.
		HistoryEntry a = entry(alpha, 400, 350L, null);
		entry(alpha, 300, 250L, null);
		HistoryEntry c = entry(alpha, 200, 150L, null);
		entry(alpha, 100, 50L, null);
		start();
		String gap = main.getString(R.string.history_item_gap_name) + "|";
		List<HistoryEntry> h = history();

		tap(R.id.tableLayout, gap);
		// Item 0 extends the earlier entry to the next entry's start, closing the first gap.
		item(0);
		assertEquals(h.get(1).getStartTime(), Helpers.getHistoryItem(ctx, a.getId()).getEndTime());
		tap(R.id.tableLayout, gap);
		// The first remaining gap now lies before c, and item 1 pulls c's start back to the
		// previous entry's end.
		item(1);
		assertEquals(h.get(1).getEndTime(), Helpers.getHistoryItem(ctx, c.getId()).getStartTime());
		tap(R.id.tableLayout, gap);
		// For the last gap, item 2 lists activities to assign; Alpha is the only one. Picking it
		// inserts a fifth entry that exactly fills the gap, so no gap row remains.
		item(2);
		assertEquals(1, shadowOf(dialog()).getItems().length);
		item(0);
		h = history();
		assertEquals(5, h.size());
		assertEquals(h.get(2).getEndTime(), h.get(3).getStartTime());
		assertEquals(h.get(4).getStartTime(), h.get(3).getEndTime());
		assertEquals(alpha.getId(), h.get(3).getActivityId());
		assertNull(row(R.id.tableLayout, gap));
	}

	@Test
	public void unitEntryMenuDeletesChangesCountAndComment() {
		TTActivity calls = activity("Calls", null, 1);
		HistoryEntryUnit u = new HistoryEntryUnit();
		u.setActivityId(calls.getId());
		u.setCount(3D);
		u.setDateInt(Helpers.getDateInt(new Date()));
		Helpers.saveHistoryEntryUnit(ctx, u, false, false);
		start();

		// Item 1 opens the count picker with the current count of 3 and the activity id.
		tap(R.id.tableLayoutUnit, "|Calls|");
		item(1);
		Intent count = next(DatePickerDialogActivity.class);
		assertEquals("unit_count", count.getStringExtra("type"));
		assertEquals(3D, count.getDoubleExtra("unitCount", -1), 0);
		assertEquals(calls.getId().longValue(), count.getLongExtra("activityId", -1));
		result(count, new Intent().putExtra("entryId", u.getId()).putExtra("newUnitCount", 5D));
		assertEquals(Double.valueOf(5), Helpers.getHistoryItemUnit(ctx, u.getId()).getCount());
		assertTrue(rows(R.id.tableLayoutUnit).contains("5|Calls|"));
		// A count of 0.5 is stored as 1.
		result(count, new Intent().putExtra("entryId", u.getId()).putExtra("newUnitCount", 0.5D));
		assertEquals("raised to 1", Double.valueOf(1), Helpers.getHistoryItemUnit(ctx, u.getId()).getCount());

		// For unit rows the comment submenu is position 2, and option 0 edits.
		comment(R.id.tableLayoutUnit, "|Calls|", 2, 0);
		typeAndSave("u-note");
		assertEquals("u-note", Helpers.getHistoryItemUnit(ctx, u.getId()).getComment());
		assertTrue(rows(R.id.tableLayoutUnit).contains("|Calls||u-note|"));

		tap(R.id.tableLayoutUnit, "|Calls|");
		// Item 0 deletes after confirmation; with no unit entries left, the unit table is hidden.
		item(0);
		TestSupport.click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(Helpers.getHistoryItemUnit(ctx, u.getId()));
		assertEquals(View.GONE, main.findViewById(R.id.tableLayoutUnit).getVisibility());
	}

	// ---- day comment ----

	@Test
	public void dayCommentAddEditDelete() {
		activity("Alpha", null, null);
		start();
		// Adding a day comment first asks for a date; the date result opens the text dialog.
		shadowOf(main).clickMenuItem(R.id.action_add_day_comment);
		Intent date = next(DatePickerDialogActivity.class);
		assertEquals("date", date.getStringExtra("type"));
		result(date, new Intent().putExtra("newTime", System.currentTimeMillis()));
		// A '|' is refused, so the flow restarts from another date result.
		typeAndSave("a|b");
		assertEquals(main.getString(R.string.comment_invalid_characters), message(dialog()));
		result(date, new Intent().putExtra("newTime", System.currentTimeMillis()));
		typeAndSave("Hello");
		TextView comment = (TextView) main.findViewById(R.id.textViewDayComment);
		assertEquals("Hello", comment.getText().toString());

		comment.performClick();
		// Tapping the comment and picking item 0 opens the edit dialog prefilled with the current
		// text.
		item(0);
		assertEquals("Hello", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		typeAndSave("Bye");
		comment = (TextView) main.findViewById(R.id.textViewDayComment);
		assertEquals("Bye", comment.getText().toString());
		// Clearing the cache makes the next read go to storage, proving "Bye" was persisted.
		Singleton.getInstance().dayCommentCache.clear();
		assertEquals("Bye", Helpers.getDayComment(ctx, new Date()).getComment());

		comment.performClick();
		// Item 1 deletes after confirmation; the view is hidden and no comment is stored for
		// today.
		item(1);
		TestSupport.click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.GONE, main.findViewById(R.id.textViewDayComment).getVisibility());
		assertNull(Helpers.getDayComment(ctx, new Date()));
	}

	// ---- free version ----

	@Test
	public void freeVersionLimitsStartsAtFiveActivitiesInAllGroups() {
		// Four activities in group 1 plus "E" moved to group 2 make five across all groups.
		for (String name : new String[] { "A", "B", "C", "D" }) {
			activity(name, null, null);
		}
		TTActivity other = activity("E", null, null);
		other.setActivityGroup(2L);
		Helpers.saveActivity(ctx, other, true, false);
		// The activity the test toggles, "A", looked up as the first in the current group.
		TTActivity a = Helpers.getCompleteActivity(ctx, Helpers.getActivitiesForCurrentActivityGroup(ctx).get(0).getId());
		start();

		ToggleButton tgl = toggle(R.id.tableLayoutStoppedActivities, "A");
		// Starting shows the upgrade dialog. Its negative button shows a cancelled message, and
		// the toggle reverts.
		tgl.performClick();
		assertEquals(main.getString(R.string.get_unlimited_dialog_title), shadowOf(dialog()).getTitle().toString());
		TestSupport.click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(main.getString(R.string.get_unlimited_dialog_cancelled_message), message(dialog()));
		assertFalse(tgl.isChecked());

		tgl.performClick();
		// The positive button starts a purchase that ends unpaid here, so the toggle stays off.
		TestSupport.click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse("the purchase ends unpaid", tgl.isChecked());

		tgl.performClick();
		AlertDialog limit = dialog();
		// Back does not dismiss the dialog; only a button answers it.
		limit.onBackPressed();
		TestSupport.idle();
		assertTrue("Back leaves the question open", limit.isShowing());
		TestSupport.click(limit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(tgl.isChecked());
		assertFalse(running(a));
		// None of the three attempts started the activity or wrote history.
		assertTrue(history().isEmpty());

		// A manual entry is gated too, and declining opens no screen.
		shadowOf(main).clickMenuItem(R.id.action_add_manual_entry);
		TestSupport.click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(main).getNextStartedActivity());

		// With the full version, the manual entry opens the picker with no type extra, and the
		// start goes through.
		Singleton.getInstance().setFullVersion(true);
		shadowOf(main).clickMenuItem(R.id.action_add_manual_entry);
		assertNull(next(DatePickerDialogActivity.class).getStringExtra("type"));
		toggle(R.id.tableLayoutStoppedActivities, "A").performClick();
		assertTrue(running(a));
	}

	// ---- menu main ----

	@Test
	public void menuItemsOpenTheirScreens() {
		start();
		// MenuBuilder gives a concrete Menu to inflate into, so onOptionsItemSelected can be
		// called with real items.
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		// With no activities yet, a manual entry asks to create one first.
		main.onOptionsItemSelected(menu.findItem(R.id.action_add_manual_entry));
		assertEquals(main.getString(R.string.create_activity_first_dialog_message), message(dialog()));
		// Alpha has no unit mode, so a manual unit entry asks for an activity with units.
		activity("Alpha", null, null);
		main.onOptionsItemSelected(menu.findItem(R.id.action_add_manual_unit_entry));
		assertEquals(main.getString(R.string.create_activity_with_units_first_dialog_message), message(dialog()));
		// This item opens no screen.
		main.onOptionsItemSelected(menu.findItem(R.id.action_add));
		assertNull(shadowOf(main).getNextStartedActivity());

		int[] items = { R.id.action_search, R.id.action_history, R.id.action_uncharged, R.id.action_settings,
				R.id.action_mail_report, R.id.action_archive, R.id.action_groups, R.id.action_backup };
		Class<?>[] screens = { QuickPickActivity.class, HistoryActivity.class, UnchargedActivityWithTabs2.class,
				SettingsActivity.class, SendMailActivity.class, ArchiveActivity.class, GroupsActivity.class,
				BackupActivity.class };
		// Each item must start its screen, and that screen, built from the intent, must not finish
		// right after setup.
		for (int i = 0; i < items.length; i++) {
			main.onOptionsItemSelected(menu.findItem(items[i]));
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) screens[i];
			assertFalse(Robolectric.buildActivity(screen, next(screen)).setup().get().isFinishing());
		}
		// The finish item closes the main screen.
		main.onOptionsItemSelected(menu.findItem(R.id.action_finish));
		assertTrue(main.isFinishing());
	}
}
