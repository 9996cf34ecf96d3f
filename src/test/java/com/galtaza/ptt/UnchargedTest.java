/*
 * Tests the uncharged screens: the two-tab container from the main menu, the listing that groups
 * uncharged time and unit entries by activity and day, the listing's row dialog actions, and
 * flagging a date range as paid or unpaid. The data helpers save activities and entries through
 * Helpers, then set the charged and ignore_charged columns with raw SQL. The screen helpers read
 * the listing's table back as text lines, tap rows by entry id, and hand picker results to the
 * screens through receiveResult. The setUp step runs the listing's AsyncTask work on the calling
 * thread, so one idle of the main looper finishes each load.
 */
package com.galtaza.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;

/** Uncharged entries: the tab container, the listing and its row actions, flagging a date range. */
@RunWith(RobolectricTestRunner.class)
public class UnchargedTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Parses times in local time with zero seconds, so every saved entry starts on a whole minute.
	 */
	private final SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Before
	public void setUp() {
		// A fresh Singleton each test keeps the current activity group from carrying over.
		TestSupport.resetSingleton();
		// The listing loads in an AsyncTask: run its background part at once, so idling the main
		// looper then runs the rows it posts and onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// ---------------------------------------------------------------------------------- data

	private void activity(long id, String name, boolean chargeable, long group) {
		// The test sets the id itself so entries can refer to the activity; group puts it in
		// activity group 1 or 2, and only group 1 is expected in the listing.
		TTActivity a = new TTActivity();
		a.setId(id);
		a.setLevel1(name);
		a.setIsChargeable(chargeable);
		a.setActivityGroup(group);
		Helpers.saveActivity(ctx, a, false, true);
	}

	/**
	 * A null end saves a running entry; the returned id is the one the save assigned.
	 */
	private long time(long activityId, String start, String end) throws Exception {
		HistoryEntry e = new HistoryEntry();
		e.setActivityId(activityId);
		e.setStartTime(minutes.parse(start));
		e.setEndTime(end == null ? null : minutes.parse(end));
		Helpers.saveHistoryEntry(ctx, e, false, false);
		return e.getId();
	}

	/**
	 * The date is a yyyymmdd integer, for example 20240305 for 5 March 2024, which the listing
	 * shows under the same day header as time entries of that date.
	 */
	private long units(long activityId, int dateInt, double count) {
		HistoryEntryUnit u = new HistoryEntryUnit();
		u.setActivityId(activityId);
		u.setDateInt(dateInt);
		u.setCount(count);
		Helpers.saveHistoryEntryUnit(ctx, u, false, false);
		return u.getId();
	}

	/**
	 * Sets flags directly, so tests can build charged and ignored rows without going through the
	 * screens.
	 */
	private void sql(String statement, Object... args) {
		SQLiteDatabase db = new DatabaseManager(ctx).getWritableDatabase();
		db.execSQL(statement, args);
		db.close();
	}

	/** The values of the first column, joined by commas. */
	private String query(String select) {
		// Returns an empty string when no row matches, which several asserts compare against.
		SQLiteDatabase db = new DatabaseManager(ctx).getReadableDatabase();
		Cursor c = db.rawQuery(select, null);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		db.close();
		return String.join(",", values);
	}

	private long millis(String dateTime) throws Exception {
		return minutes.parse(dateTime).getTime();
	}

	private String day(String date) throws Exception {
		// Midnight of the date in the app's full date format, the same text as the listing's day
		// headers.
		return Helpers.fullDateFormatter.format(minutes.parse(date + " 00:00"));
	}

	// ---------------------------------------------------------------------------------- screen

	/** The listing's table, a line per row: its visible, non-empty texts joined by " | ". */
	private static List<String> rows(Activity a) {
		// Table children with no visible text are left out, so only rows that show something
		// become lines.
		TableLayout tl = (TableLayout) a.findViewById(R.id.tl);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < tl.getChildCount(); i++) {
			List<String> texts = texts(tl.getChildAt(i));
			if (!texts.isEmpty()) {
				rows.add(String.join(" | ", texts));
			}
		}
		return rows;
	}

	private static void texts(View v, List<String> out) {
		// A hidden view hides all its children too, matching what the user sees.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			if (((TextView) v).getText().length() > 0) {
				out.add(((TextView) v).getText().toString());
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * Takes an Object so a getParent() result can be passed in without a cast at the call site.
	 */
	private static List<String> texts(Object view) {
		List<String> texts = new ArrayList<String>();
		texts((View) view, texts);
		return texts;
	}

	/** Taps the row of entry id (a time entry, or a unit entry if unit) and picks item which of its dialog. */
	private static void tapAndPick(Activity a, long id, boolean unit, int which) {
		TableLayout tl = (TableLayout) a.findViewById(R.id.tl);
		for (int i = 0; i < tl.getChildCount(); i++) {
			Object tag = tl.getChildAt(i).getTag();
			// A row's tag holds its entry, so unit chooses whether only time entries or only unit
			// entries can match.
			Long tagId = tag instanceof HistoryEntry && !unit ? ((HistoryEntry) tag).getId()
					: tag instanceof HistoryEntryUnit && unit ? ((HistoryEntryUnit) tag).getId() : null;
			// The unboxed tagId is compared with the primitive id by value, so ids above 127 match
			// as well.
			if (tagId != null && tagId == id) {
				tl.getChildAt(i).performClick();
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
				TestSupport.idle();
				return;
			}
		}
		// Fails the test when no row carries that entry, for example after the entry has left the
		// list.
		throw new AssertionError("no row for entry " + id);
	}

	private UnchargedListingActivity listing() {
		// The main screen loads the current group's activities before the user can open this.
		Helpers.getActivitiesForCurrentActivityGroup(ctx);
		// The idle after setup lets the rows posted by the background load and onPostExecute run.
		UnchargedListingActivity a = Robolectric.buildActivity(UnchargedListingActivity.class).setup().get();
		TestSupport.idle();
		return a;
	}

	/**
	 * Takes alternating keys and values, for example ("entryId", id, "from", "start"): Long values
	 * go in as long extras, and every other value is cast to String.
	 */
	private static Intent result(Object... keysAndValues) {
		Intent data = new Intent();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object v = keysAndValues[i + 1];
			if (v instanceof Long) {
				data.putExtra((String) keysAndValues[i], (long) (Long) v);
			} else {
				data.putExtra((String) keysAndValues[i], (String) v);
			}
		}
		return data;
	}

	// ---------------------------------------------------------------------------------- tabs

	@Test
	public void mainMenuOpensTwoTabsThatSurviveARestart() {
		MainActivity main = TestSupport.startMain().get();
		shadowOf(main).clickMenuItem(R.id.action_uncharged);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(UnchargedActivityWithTabs2.class.getName(), opened.getComponent().getClassName());

		// The intent main started is used here so the container gets the same extras as in the
		// app.
		ActivityController<UnchargedActivityWithTabs2> controller = Robolectric.buildActivity(UnchargedActivityWithTabs2.class, opened).setup();
		// Robolectric's TabActivity hands out a TabHost whose shadow keeps the tab specs.
		TabHost host = controller.get().getTabHost();
		String listingTab = ctx.getString(R.string.uncharged_single_listing);
		String rangeTab = ctx.getString(R.string.uncharged_by_date_range);
		assertEquals(listingTab, host.getCurrentTabTag());
		host.setCurrentTab(1);
		assertEquals(rangeTab, host.getCurrentTabTag());

		// Recreating the activity keeps tab 1 selected.
		controller.recreate();
		UnchargedActivityWithTabs2 tabs = controller.get();
		host = tabs.getTabHost();
		assertEquals("the tab survives a restart", rangeTab, host.getCurrentTabTag());

		// The host's part: each tab's activity starts with the Intent the container gives it.
		ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getSpecByTag(listingTab));
		assertEquals(listingTab, spec.getIndicatorLabel());
		assertEquals(UnchargedListingActivity.class.getName(), spec.getContentAsIntent().getComponent().getClassName());
		UnchargedListingActivity listing = Robolectric.buildActivity(UnchargedListingActivity.class, spec.getContentAsIntent()).setup().get();
		TestSupport.idle();
		// With no entries the listing shows only the none-found line, and its progress bar is gone
		// once loading ends.
		assertEquals(Arrays.asList(ctx.getString(R.string.uncharged_none_found)), rows(listing));
		assertEquals(View.GONE, listing.findViewById(R.id.progressBar).getVisibility());

		spec = shadowOf(shadowOf(host).getSpecByTag(rangeTab));
		assertEquals(rangeTab, spec.getIndicatorLabel());
		assertEquals(UnchargedDateRangeActivity.class.getName(), spec.getContentAsIntent().getComponent().getClassName());
		UnchargedDateRangeActivity range = Robolectric.buildActivity(UnchargedDateRangeActivity.class, spec.getContentAsIntent()).setup().get();
		// The range tab's labels are collected from the parent of its description text view.
		assertEquals(Arrays.asList(ctx.getString(R.string.uncharged_by_date_range_desc), ctx.getString(R.string.uncharged_flag_range_as_paid),
				ctx.getString(R.string.uncharged_flag_range_as_unpaid)), texts(range.findViewById(R.id.textView).getParent()));

		RoboMenu menu = new RoboMenu(tabs);
		tabs.onCreateOptionsMenu(menu);
		// The container's menu holds a single item, the cancel item, which finishes it.
		assertEquals(1, menu.size());
		shadowOf(tabs).clickMenuItem(R.id.action_cancel);
		assertTrue(tabs.isFinishing());
	}

	// ---------------------------------------------------------------------------------- listing

	@Test
	public void listingGroupsUnchargedEntriesByActivityAndDayWithSums() throws Exception {
		// Ids above 127: Long objects of equal value are not the same object there.
		activity(200, "Calls", true, 1);
		activity(300, "Design", true, 1);
		activity(400, "Review", true, 1);
		activity(500, "Private", false, 1);
		activity(600, "Elsewhere", true, 2);
		// Calls gets 2 + 3 = 5 units on 5 March and 1 on 6 March, so 6 in all.
		units(200, 20240305, 2);
		units(200, 20240305, 3);
		units(200, 20240306, 1);
		time(300, "2024-03-05 09:00", "2024-03-05 10:00");
		time(300, "2024-03-05 11:00", "2024-03-05 11:30");
		time(300, "2024-03-06 09:00", "2024-03-06 11:00");
		time(400, "2024-03-05 09:00", "2024-03-05 10:00");
		// Left out: running, charged, ignored, not chargeable, another group.
		time(400, "2024-03-07 09:00", null);
		// Each line saves an entry, then flags that entry's returned id.
		sql("UPDATE history SET charged=1 WHERE _id=?", time(400, "2024-03-07 09:00", "2024-03-07 10:00"));
		sql("UPDATE history SET ignore_charged=1 WHERE _id=?", time(400, "2024-03-07 11:00", "2024-03-07 12:00"));
		time(500, "2024-03-05 09:00", "2024-03-05 10:00");
		time(600, "2024-03-05 09:00", "2024-03-05 10:00");
		sql("UPDATE unit_history SET charged=1 WHERE _id=?", units(200, 20240307, 4));
		sql("UPDATE unit_history SET ignore_charged=1 WHERE _id=?", units(200, 20240307, 5));
		units(500, 20240305, 6);

		// Time sums: Design is 1:00 + 0:30 = 1:30 on 5 March plus 2:00 on 6 March, so 3:30; Review
		// is 1:00; the time total is 4:30. The unit section lists no overall total line.
		assertEquals(Arrays.asList(
				"Unit-based entries",
				"Calls | Total: 6",
				day("2024-03-05") + " | Total: 5",
				"2 | Calls",
				"3 | Calls",
				day("2024-03-06") + " | Total: 1",
				"1 | Calls",
				"Time-based entries",
				"Total: 4:30",
				"Design | Total: 3:30",
				day("2024-03-05") + " | Total: 1:30",
				"09:00 | 10:00 | Design | 1:00",
				"11:00 | 11:30 | Design | 0:30",
				day("2024-03-06") + " | Total: 2:00",
				"09:00 | 11:00 | Design | 2:00",
				"Review | Total: 1:00",
				day("2024-03-05") + " | Total: 1:00",
				"09:00 | 10:00 | Review | 1:00"), rows(listing()));
	}

	@Test
	public void tappedEntriesAreMarkedPaidOrIgnoredAndLeaveTheList() throws Exception {
		activity(1, "Design", true, 1);
		long paid = time(1, "2024-03-05 09:00", "2024-03-05 10:00");
		long ignored = time(1, "2024-03-05 11:00", "2024-03-05 12:00");
		long kept = time(1, "2024-03-05 13:00", "2024-03-05 14:00");
		long unitPaid = units(1, 20240305, 2);
		long unitIgnored = units(1, 20240305, 3);
		UnchargedListingActivity a = listing();

		// In the row dialog, item 0 marks an entry paid and item 1 marks it ignored; item 6 leaves
		// the kept entry unflagged and listed.
		tapAndPick(a, paid, false, 0);
		tapAndPick(a, ignored, false, 1);
		tapAndPick(a, kept, false, 6);
		tapAndPick(a, unitPaid, true, 0);
		tapAndPick(a, unitIgnored, true, 1);

		assertEquals(paid + "", query("SELECT _id FROM history WHERE charged=1"));
		assertEquals(ignored + "", query("SELECT _id FROM history WHERE ignore_charged=1"));
		assertEquals(unitPaid + "", query("SELECT _id FROM unit_history WHERE charged=1"));
		assertEquals(unitIgnored + "", query("SELECT _id FROM unit_history WHERE ignore_charged=1"));
		// After the five taps only the kept time entry remains, and with no unit entries left the
		// unit section is gone.
		assertEquals("the list reloaded after each change", Arrays.asList("Total: 1:00", "Design | Total: 1:00",
				day("2024-03-05") + " | Total: 1:00", "13:00 | 14:00 | Design | 1:00"), rows(a));
	}

	@Test
	public void tappedTimeEntryOpensTheEditorAndChangesItsDuration() throws Exception {
		activity(1, "Design", true, 1);
		long id = time(1, "2024-03-05 09:00", "2024-03-05 10:00");
		UnchargedListingActivity a = listing();

		// Item 2 starts the entry editor with the entry's id.
		tapAndPick(a, id, false, 2);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(EditHistoryItem.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra("id", -1));

		// Item 3 asks for a new duration with request code 140, starting from the current length
		// of 3600000 ms, which is one hour.
		tapAndPick(a, id, false, 3);
		IntentForResult duration = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ChangeDurationActivity.class.getName(), duration.intent.getComponent().getClassName());
		assertEquals(140, duration.requestCode);
		assertEquals(id, duration.intent.getLongExtra("entryId", -1));
		assertEquals(3600000L, duration.intent.getLongExtra("millis", -1));

		// 5400000 ms is 90 minutes counted from the start, so the end moves from 10:00 to 10:30.
		shadowOf(a).receiveResult(duration.intent, Activity.RESULT_OK, result("entryId", id, "change_duration_result", 5400000L, "from", "start"));
		assertEquals("the end moves", "2024-03-05 09:00:00|2024-03-05 10:30:00", times(id));
		// One hour counted back from the 10:30 end moves the start from 09:00 to 09:30.
		shadowOf(a).receiveResult(duration.intent, Activity.RESULT_OK, result("entryId", id, "change_duration_result", 3600000L, "from", "end"));
		assertEquals("the start moves", "2024-03-05 09:30:00|2024-03-05 10:30:00", times(id));
	}

	@Test
	public void tappedTimeEntryGetsANewStartOrEndOnlyInOrder() throws Exception {
		activity(1, "Design", true, 1);
		long id = time(1, "2024-03-05 09:00", "2024-03-05 10:00");
		UnchargedListingActivity a = listing();

		// Item 4 opens the time picker with request code 141 at the entry's current start.
		tapAndPick(a, id, false, 4);
		IntentForResult start = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DatePickerDialogActivity.class.getName(), start.intent.getComponent().getClassName());
		assertEquals(141, start.requestCode);
		assertEquals("time", start.intent.getStringExtra("type"));
		assertEquals(millis("2024-03-05 09:00"), start.intent.getLongExtra("timeInMillis", -1));

		// A start equal to the 10:00 end is refused with a dialog and nothing is saved.
		shadowOf(a).receiveResult(start.intent, Activity.RESULT_OK, result("entryId", id, "newTime", millis("2024-03-05 10:00")));
		assertEquals(ctx.getString(R.string.start_time_must_be_before_end_time), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(a).receiveResult(start.intent, Activity.RESULT_OK, result("entryId", id, "newTime", millis("2024-03-05 08:15")));
		assertEquals("2024-03-05 08:15:00|2024-03-05 10:00:00", times(id));

		// Item 5 opens the picker with request code 142 at the current end.
		tapAndPick(a, id, false, 5);
		IntentForResult end = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(142, end.requestCode);
		assertEquals(millis("2024-03-05 10:00"), end.intent.getLongExtra("timeInMillis", -1));

		// An end equal to the 08:15 start is refused in the same way.
		shadowOf(a).receiveResult(end.intent, Activity.RESULT_OK, result("entryId", id, "newTime", millis("2024-03-05 08:15")));
		assertEquals(ctx.getString(R.string.end_time_must_be_after_start_time), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(a).receiveResult(end.intent, Activity.RESULT_OK, result("entryId", id, "newTime", millis("2024-03-05 11:45")));
		assertEquals("2024-03-05 08:15:00|2024-03-05 11:45:00", times(id));
	}

	private String times(long id) {
		// Shows both times in local time with seconds, as "start|end".
		return query("SELECT datetime(start_time,'localtime') || '|' || datetime(end_time,'localtime') FROM history WHERE _id=" + id);
	}

	// ---------------------------------------------------------------------------------- flag a date range

	/** Presses button, answers the start and the end pickers, and returns the dialog that asks. */
	private AlertDialog pickRange(UnchargedDateRangeActivity a, int button, int firstCode, String from, String to) throws Exception {
		// The start picker uses firstCode and the end picker uses firstCode + 1; both results
		// carry only newTime, with no entryId.
		a.findViewById(button).performClick();
		IntentForResult first = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DatePickerDialogActivity.class.getName(), first.intent.getComponent().getClassName());
		assertEquals(firstCode, first.requestCode);
		assertEquals("date", first.intent.getStringExtra("type"));
		assertEquals(ctx.getString(R.string.uncharged_flag_range_start), first.intent.getStringExtra("title"));
		shadowOf(a).receiveResult(first.intent, Activity.RESULT_OK, result("newTime", millis(from + " 00:00")));

		IntentForResult second = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(firstCode + 1, second.requestCode);
		assertEquals(ctx.getString(R.string.uncharged_flag_range_end), second.intent.getStringExtra("title"));
		// The end picker opens at 23:59:59 of the chosen start day, that is, midnight plus 23:59
		// plus 59000 ms.
		assertEquals(millis(from + " 23:59") + 59000, second.intent.getLongExtra("timeInMillis", -1));
		shadowOf(a).receiveResult(second.intent, Activity.RESULT_OK, result("newTime", millis(to + " 00:00")));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void dateRangeIsMarkedPaidAfterYesAndUnpaidAgain() throws Exception {
		activity(200, "Design", true, 1);
		activity(300, "Private", false, 1);
		// The range 5 to 6 March takes whole days: the entry at 00:10 on the 5th, the one at 23:00
		// on the 6th and the unit entry of the 6th, so 3 entries.
		long first = time(200, "2024-03-05 00:10", "2024-03-05 01:00");
		long last = time(200, "2024-03-06 23:00", "2024-03-06 23:30");
		long unit = units(200, 20240306, 2);
		// Left out of that range: entries on the 4th and the 7th, the running entry, the activity
		// that is not chargeable, and the unit entry of the 7th.
		time(200, "2024-03-04 23:00", "2024-03-04 23:59");
		time(200, "2024-03-07 00:00", "2024-03-07 01:00");
		time(200, "2024-03-06 09:00", null);
		time(300, "2024-03-05 09:00", "2024-03-05 10:00");
		units(200, 20240307, 1);
		UnchargedDateRangeActivity a = Robolectric.buildActivity(UnchargedDateRangeActivity.class).setup().get();

		AlertDialog ask = pickRange(a, R.id.btnUnchargedFlagDateRangeAsPaid, 42, "2024-03-05", "2024-03-06");
		assertEquals(ctx.getString(R.string.uncharged_by_date_range_confirm_dialog_title), shadowOf(ask).getTitle().toString());
		assertEquals(String.format(ctx.getString(R.string.uncharged_by_date_range_confirm_dialog_text), 3), shadowOf(ask).getMessage().toString());
		// The negative answer flags nothing.
		TestSupport.click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("No changes nothing", "", query("SELECT _id FROM history WHERE charged=1 UNION ALL SELECT _id FROM unit_history WHERE charged=1"));

		TestSupport.click(pickRange(a, R.id.btnUnchargedFlagDateRangeAsPaid, 42, "2024-03-05", "2024-03-06"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(first + "," + last, query("SELECT _id FROM history WHERE charged=1"));
		assertEquals(unit + "", query("SELECT _id FROM unit_history WHERE charged=1"));

		// Unpaid over 6 to 7 March finds 2 charged entries, last and the unit entry, because
		// nothing on the 7th was charged; first keeps its paid flag.
		ask = pickRange(a, R.id.btnUnchargedFlagDateRangeAsUnpaid, 52, "2024-03-06", "2024-03-07");
		assertEquals(ctx.getString(R.string.uncharged_by_date_range_confirm_dialog_title_unpaid), shadowOf(ask).getTitle().toString());
		assertEquals(String.format(ctx.getString(R.string.uncharged_by_date_range_confirm_dialog_text_unpaid), 2), shadowOf(ask).getMessage().toString());
		TestSupport.click(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals(first + "", query("SELECT _id FROM history WHERE charged=1"));
		assertEquals(last + "", query("SELECT _id FROM history WHERE charged=0"));
		assertEquals("", query("SELECT _id FROM unit_history WHERE charged=1"));
	}

	// ---------------------------------------------------------------------------------- older uncharged screen

	@Test
	public void olderUnchargedScreenOpensWithItsResources() throws Exception {
		activity(1, "Design", true, 1);
		time(1, "2024-03-05 09:00", "2024-03-05 10:00");
		units(1, 20240305, 2);
		Helpers.getActivitiesForCurrentActivityGroup(ctx);
		UnchargedActivity a = Robolectric.buildActivity(UnchargedActivity.class).setup().get();
		TestSupport.idle();

		// The older screen shows the same grouping as the listing, here with one entry of each
		// kind.
		assertEquals(Arrays.asList("Unit-based entries", "Design | Total: 2", day("2024-03-05") + " | Total: 2", "2 | Design",
				"Time-based entries", "Total: 1:00", "Design | Total: 1:00", day("2024-03-05") + " | Total: 1:00",
				"09:00 | 10:00 | Design | 1:00"), rows(a));
		assertFalse(a.isFinishing());
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// Its menu's cancel item shows the menu_cancel title and finishes the screen.
		assertEquals(ctx.getString(R.string.menu_cancel), menu.findItem(R.id.action_cancel).getTitle().toString());
		shadowOf(a).clickMenuItem(R.id.action_cancel);
		assertTrue(a.isFinishing());
	}
}
