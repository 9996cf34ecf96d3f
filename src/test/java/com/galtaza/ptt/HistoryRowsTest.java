/*
 * Robolectric tests that tap rows of a history page and act on the menus that open. The rows cover
 * time entries, unit entries, day comments and untracked gaps. The data and the page come from the
 * shared HistoryTest helpers, and the page under test is kept in d. tap finds a row in d and
 * returns its menu, and choose picks a menu item. answer plays the part of the screen the page
 * started for a result, and type and confirm answer the dialogs that follow. After every action
 * settle is called before the tests read the rows or the database again.
 */
package com.galtaza.ptt;

import static com.galtaza.ptt.HistoryTest.activity;
import static com.galtaza.ptt.HistoryTest.at;
import static com.galtaza.ptt.HistoryTest.ctx;
import static com.galtaza.ptt.HistoryTest.entry;
import static com.galtaza.ptt.HistoryTest.rows;
import static com.galtaza.ptt.HistoryTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Tapping the rows of a history page: time entries, unit entries, day comments and gaps. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRowsTest {
	/**
	 * Page under test; open or a test sets it, and tap and answer act on it.
	 */
	HistoryDetailActivity d;

	@Before
	public void setUp() {
		HistoryTest.prepare();
	}

	/**
	 * Builds a history screen, switches it to the tab with this label and style, and keeps the
	 * page in d.
	 */
	HistoryDetailActivity open(int label, String style) {
		return d = HistoryTest.tab(Robolectric.buildActivity(HistoryActivity.class).setup().get(), label, style);
	}

	/** Taps the first row of the page whose text contains this and returns the menu it opens. */
	AlertDialog tap(String text) {
		for (View row : HistoryTest.views(d)) {
			if (HistoryTest.text(row).contains(text)) {
				row.performClick();
				return TestSupport.latestDialog();
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows(d));
	}

	/**
	 * Clicks the item at this index and lets the page settle before anything is checked.
	 */
	static void choose(AlertDialog menu, int item) {
		shadowOf(menu).clickOnItem(item);
		settle();
	}

	/**
	 * The strings of these resource ids, in order, for comparing with a dialog's items.
	 */
	static String[] strings(int... ids) {
		String[] s = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			s[i] = ctx.getString(ids[i]);
		}
		return s;
	}

	/** Answers the screen that the page started for a result; returns the Intent that started it. */
	Intent answer(int requestCode, Intent data) {
		// The request code is compared on its low 16 bits only, so bits set above them on the way
		// do not matter. The result is then returned with RESULT_OK and data.
		ShadowActivity.IntentForResult started = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode & 0xffff);
		shadowOf(d).receiveResult(started.intent, Activity.RESULT_OK, data);
		settle();
		return started.intent;
	}

	/** Types into the latest dialog's text field and presses its save button. */
	static void type(String text) {
		AlertDialog edit = TestSupport.latestDialog();
		((EditText) shadowOf(edit).getView()).setText(text);
		TestSupport.click(edit, DialogInterface.BUTTON_POSITIVE);
		settle();
	}

	static void confirm() {
		TestSupport.click(TestSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		settle();
	}

	static String message() {
		return shadowOf(TestSupport.latestDialog()).getMessage().toString();
	}

	/**
	 * Checks that the picker was started with its type, a Save button label and the title.
	 */
	static void assertPicker(Intent picker, String type, int title) {
		assertEquals(DatePickerDialogActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(type, picker.getStringExtra("type"));
		assertEquals(ctx.getString(R.string.save), picker.getStringExtra("nextText"));
		assertEquals(ctx.getString(title), picker.getStringExtra("title"));
	}

	@Test
	public void timeEntryEditDurationStartEndAndDelete() {
		long a = entry(activity("Work", null, null), at(0, 9, 0), 60);
		open(R.string.history_day, "day");

		AlertDialog menu = tap("09:00 | 10:00 | Work | 1:00");
		// The menu indices used below: 0 edit, 1 delete, 2 duration, 3 start, 4 end, 5 comment, 6
		// cancel.
		assertArrayEquals(strings(R.string.menu_edit, R.string.menu_delete, R.string.menu_change_duration, R.string.menu_change_start_time,
				R.string.menu_change_end_time, R.string.menu_change_comment_sub, R.string.menu_cancel), shadowOf(menu).getItems());
		choose(menu, 0);
		Intent edit = shadowOf(d).getNextStartedActivity();
		assertEquals(EditHistoryItem.class.getName(), edit.getComponent().getClassName());
		assertEquals(a, edit.getLongExtra("id", -1));

		choose(tap("09:00 | 10:00 | Work"), 2);
		// Request 140 is the duration form; it gets the current 60 minutes as 3600000 ms. Keeping
		// the start at 09:00, 45 minutes sets the end to 09:45.
		Intent duration = answer(140, new Intent().putExtra("change_duration_result", 45 * 60000L).putExtra("entryId", a).putExtra("from", "start"));
		assertEquals(ChangeDurationActivity.class.getName(), duration.getComponent().getClassName());
		assertEquals(a, duration.getLongExtra("entryId", -1));
		assertEquals(3600000L, duration.getLongExtra("millis", -1));
		assertEquals(at(0, 9, 45), Helpers.getHistoryItem(ctx, a).getEndTime());
		choose(tap("09:00 | 09:45 | Work | 0:45"), 2);
		// Keeping the end at 09:45, 30 minutes moves the start to 09:15.
		answer(140, new Intent().putExtra("change_duration_result", 30 * 60000L).putExtra("entryId", a).putExtra("from", "end"));
		assertEquals(at(0, 9, 15), Helpers.getHistoryItem(ctx, a).getStartTime());

		choose(tap("09:15 | 09:45 | Work | 0:30"), 3);
		// Request 141 is the start picker; it gets the old start 09:15 and returns 08:30.
		Intent start = answer(141, new Intent().putExtra("newTime", at(0, 8, 30).getTime()).putExtra("entryId", a));
		assertPicker(start, "time", R.string.qdp_title_start_time);
		assertEquals(a, start.getLongExtra("entryId", -1));
		assertEquals(at(0, 9, 15).getTime(), start.getLongExtra("timeInMillis", -1));
		choose(tap("08:30 | 09:45 | Work | 1:15"), 4);
		// Request 142 is the end picker; it gets the old end 09:45 and returns 10:15, giving 1:45.
		Intent end = answer(142, new Intent().putExtra("newTime", at(0, 10, 15).getTime()).putExtra("entryId", a));
		assertPicker(end, "time", R.string.qdp_title_end_time);
		assertEquals(at(0, 9, 45).getTime(), end.getLongExtra("timeInMillis", -1));
		assertEquals(at(0, 10, 15), Helpers.getHistoryItem(ctx, a).getEndTime());

		choose(tap("08:30 | 10:15 | Work | 1:45"), 1);
		confirm();
		assertNull(Helpers.getHistoryItem(ctx, a));
		assertFalse(rows(d).toString().contains("| Work |"));
	}

	@Test
	public void timeEntryCommentEditCopyDeleteAndPaste() {
		long a = entry(activity("Work", null, null), at(0, 9, 0), 60);
		open(R.string.history_day, "day");
		// Item 5 opens the comment menu: 0 edit, 1 delete, 2 copy, 3 paste, 4 cancel.
		choose(tap("| Work |"), 5);
		AlertDialog comment = TestSupport.latestDialog();
		assertEquals(ctx.getString(R.string.global_comment), shadowOf(comment).getTitle().toString());
		assertArrayEquals(strings(R.string.menu_edit, R.string.menu_delete, R.string.copy, R.string.paste, R.string.menu_cancel), shadowOf(comment).getItems());
		choose(comment, 0);
		// A ';' in the comment is refused and nothing is stored.
		type("Call; Bob");
		assertEquals(ctx.getString(R.string.comment_invalid_characters), message());
		assertNull(Helpers.getHistoryItem(ctx, a).getComment());

		choose(tap("| Work |"), 5);
		choose(TestSupport.latestDialog(), 0);
		type("Call Bob");
		assertEquals("Call Bob", Helpers.getHistoryItem(ctx, a).getComment());

		choose(tap("09:00 | 10:00 | Work | 1:00 | Call Bob"), 5);
		// Copy puts the comment on the clipboard; the paste further down takes it from there.
		choose(TestSupport.latestDialog(), 2);
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Call Bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(ctx.getString(R.string.menu_comment_toast_copied), ShadowToast.getTextOfLatestToast());

		choose(tap("| Work |"), 5);
		choose(TestSupport.latestDialog(), 1);
		confirm();
		// Deleting leaves an empty comment rather than null.
		assertEquals("", Helpers.getHistoryItem(ctx, a).getComment());
		assertTrue(rows(d).contains("09:00 | 10:00 | Work | 1:00"));

		choose(tap("| Work |"), 5);
		choose(TestSupport.latestDialog(), 3);
		assertEquals("Call Bob", Helpers.getHistoryItem(ctx, a).getComment());
		assertEquals(ctx.getString(R.string.menu_comment_toast_pasted), ShadowToast.getTextOfLatestToast());
		assertTrue(rows(d).contains("09:00 | 10:00 | Work | 1:00 | Call Bob"));
	}

	@Test
	public void unitEntryCountCommentAndDelete() {
		long calls = activity("Calls", null, null);
		HistoryEntryUnit u = new HistoryEntryUnit();
		u.setActivityId(calls);
		u.setDateInt(Helpers.getDateInt(new Date()));
		u.setCount(2d);
		Helpers.saveHistoryEntryUnit(ctx, u, false, false);
		open(R.string.history_day, "day");

		AlertDialog menu = tap("2 | Calls");
		assertArrayEquals(strings(R.string.menu_delete, R.string.menu_change_unit_count, R.string.menu_change_comment_sub, R.string.menu_cancel),
				shadowOf(menu).getItems());
		choose(menu, 1);
		// Request 149 is the unit count picker; it gets the entry id, the activity id and the old
		// count 2.
		Intent count = answer(149, new Intent().putExtra("newUnitCount", 5d).putExtra("entryId", u.getId()));
		assertPicker(count, "unit_count", R.string.qdp_title_unit_count);
		assertEquals(u.getId().longValue(), count.getLongExtra("entryId", -1));
		assertEquals(calls, count.getLongExtra("activityId", -1));
		assertEquals(2d, count.getDoubleExtra("unitCount", -1), 0);
		assertEquals(5d, Helpers.getHistoryItemUnit(ctx, u.getId()).getCount(), 0);

		choose(tap("5 | Calls"), 1);
		// 0.5 is stored as 1.
		answer(149, new Intent().putExtra("newUnitCount", 0.5d).putExtra("entryId", u.getId()));
		assertEquals("a count below 1 is raised to 1", 1d, Helpers.getHistoryItemUnit(ctx, u.getId()).getCount(), 0);

		// Item 2 of the unit menu opens the comment menu, whose item 0 edits.
		choose(tap("1 | Calls"), 2);
		choose(TestSupport.latestDialog(), 0);
		type("Ten calls");
		assertEquals("Ten calls", Helpers.getHistoryItemUnit(ctx, u.getId()).getComment());
		assertTrue(rows(d).contains("1 | Calls | Ten calls"));

		choose(tap("1 | Calls"), 0);
		confirm();
		assertNull(Helpers.getHistoryItemUnit(ctx, u.getId()));
		assertFalse(rows(d).toString().contains("Calls"));
	}

	@Test
	public void dayCommentEditOnTheDayPageDeleteOnTheWeekPage() {
		DayComment dc = new DayComment();
		dc.setId((long) Helpers.getDateInt(new Date()));
		dc.setComment("Busy day");
		dc.setActivityGroupId(1L);
		// A day comment for today in group 1; the day and week tabs of one history screen both
		// show it, so an edit on one page can be checked on the other.
		Helpers.saveDayComment(ctx, dc, false, false, true);
		HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		HistoryDetailActivity week = HistoryTest.tab(h, R.string.history_week, "week");
		d = HistoryTest.tab(h, R.string.history_day, "day");

		AlertDialog menu = tap("Busy day");
		assertEquals(ctx.getString(R.string.day_comment), shadowOf(menu).getTitle().toString());
		assertArrayEquals(strings(R.string.menu_edit, R.string.menu_delete, R.string.menu_cancel), shadowOf(menu).getItems());
		choose(menu, 0);
		assertEquals("Busy day", ((EditText) shadowOf(TestSupport.latestDialog()).getView()).getText().toString());
		// A '|' is refused, and an empty text leaves the comment as it was.
		type("Busy | day");
		assertEquals(ctx.getString(R.string.comment_invalid_characters), message());
		choose(tap("Busy day"), 0);
		type("");
		assertEquals("an empty text saves nothing", "Busy day", Helpers.getDayComment(ctx, new Date()).getComment());
		choose(tap("Busy day"), 0);
		type("Calm day");
		assertEquals("Calm day", Helpers.getDayComment(ctx, new Date()).getComment());
		assertTrue(rows(d).contains("Calm day"));
		assertTrue(rows(week).contains("Calm day"));

		// The week page becomes d so the delete is tapped there.
		d = week;
		choose(tap("Calm day"), 1);
		confirm();
		assertNull(Helpers.getDayComment(ctx, new Date()));
		assertEquals(1, rows(week).size());
	}

	@Test
	public void gapRowsExtendTheEntriesOrGetANewOne() {
		// Work runs 9:00-10:00, 10:30-11:00, 12:00-12:30 and 14:00-15:00, which leaves gaps of
		// 0:30, 1:00 and 1:30.
		long work = activity("Work", null, null);
		activity("Home", null, null);
		long a = entry(work, at(0, 9, 0), 60);
		entry(work, at(0, 10, 30), 30);
		long c = entry(work, at(0, 12, 0), 30);
		entry(work, at(0, 14, 0), 60);
		open(R.string.history_day, "day");

		AlertDialog menu = tap("Untracked time | 0:30");
		assertEquals(ctx.getString(R.string.history_item_gap_name), shadowOf(menu).getTitle().toString());
		assertArrayEquals(strings(R.string.gap_action_extend_previous, R.string.gap_action_extend_following, R.string.gap_action_assign_new,
				R.string.menu_cancel), shadowOf(menu).getItems());
		// Extending the previous entry over the 10:00-10:30 gap moves the end of entry a to 10:30.
		choose(menu, 0);
		assertEquals(at(0, 10, 30), Helpers.getHistoryItem(ctx, a).getEndTime());
		assertTrue(rows(d).contains("09:00 | 10:30 | Work | 1:30"));

		// Extending the following entry over the 11:00-12:00 gap moves the start of entry c to
		// 11:00.
		choose(tap("Untracked time | 1:00"), 1);
		assertEquals(at(0, 11, 0), Helpers.getHistoryItem(ctx, c).getStartTime());

		// A new entry fills the 12:30-14:00 gap; the labels are offered as Home, Work, and item 0
		// picks Home.
		choose(tap("Untracked time | 1:30"), 2);
		AlertDialog labels = TestSupport.latestDialog();
		assertArrayEquals(new String[] { "Home", "Work" }, shadowOf(labels).getItems());
		choose(labels, 0);
		List<String> rows = rows(d);
		assertTrue(rows.contains("12:30 | 14:00 | Home | 1:30"));
		assertFalse(rows.toString().contains("Untracked"));
		// Five entries now, and in start order the new one comes fourth (index 3), after 9:00,
		// 10:30 and 11:00.
		List<HistoryEntry> all = Helpers.getHistory(ctx, HistoryFilter.FROM_TO, at(0, 0, 0), at(1, 0, 0));
		assertEquals(5, all.size());
		assertEquals(at(0, 12, 30), all.get(3).getStartTime());
		assertEquals(at(0, 14, 0), all.get(3).getEndTime());
	}

	@Test
	public void changesThatWouldBreakAnEntryAreRefused() {
		long desk = activity("Desk", null, null);
		TTActivity phone = new TTActivity();
		phone.setLevel1("Phone");
		phone.setIsRunning(true);
		phone.setActivityGroup(1L);
		Helpers.saveActivity(ctx, phone, false, false);
		Helpers.getActivitiesForCurrentActivityGroup(ctx);
		long a = entry(desk, at(0, 9, 0), 60);
		// A length of -1 makes a running entry for Phone starting at 00:01, with no end.
		long r = entry(phone.getId(), at(0, 0, 1), -1);
		open(R.string.history_day, "day");

		choose(tap("| Desk |"), 3);
		// A start equal to the 10:00 end is refused, as is an end equal to the 09:00 start; the
		// entry keeps 09:00-10:00.
		answer(141, new Intent().putExtra("newTime", at(0, 10, 0).getTime()).putExtra("entryId", a));
		assertEquals(ctx.getString(R.string.start_time_must_be_before_end_time), message());
		choose(tap("| Desk |"), 4);
		answer(142, new Intent().putExtra("newTime", at(0, 9, 0).getTime()).putExtra("entryId", a));
		assertEquals(ctx.getString(R.string.end_time_must_be_after_start_time), message());
		assertEquals(at(0, 9, 0), Helpers.getHistoryItem(ctx, a).getStartTime());
		assertEquals(at(0, 10, 0), Helpers.getHistoryItem(ctx, a).getEndTime());

		// A running entry has no end: its duration and end cannot change, and its start cannot move past now.
		choose(tap("... | Phone"), 2);
		// For the running entry, duration and end are refused with a message before any picker is
		// started, which the null check below confirms.
		assertEquals(ctx.getString(R.string.cannot_change_duration_of_running_activity), message());
		choose(tap("... | Phone"), 4);
		assertEquals(ctx.getString(R.string.cannot_change_end_time_of_running_activity), message());
		assertNull(shadowOf(d).getNextStartedActivityForResult());
		choose(tap("... | Phone"), 3);
		// A start one hour after now is refused, and the running entry keeps its start and its
		// null end.
		answer(141, new Intent().putExtra("newTime", System.currentTimeMillis() + 3600000).putExtra("entryId", r));
		assertEquals(ctx.getString(R.string.start_time_cannot_be_in_the_future_for_running_activities), message());
		assertEquals(at(0, 0, 1), Helpers.getHistoryItem(ctx, r).getStartTime());
		assertNull(Helpers.getHistoryItem(ctx, r).getEndTime());

		// Deleting the running entry stops its activity.
		choose(tap("... | Phone"), 1);
		confirm();
		assertNull(Helpers.getHistoryItem(ctx, r));
		assertFalse(Helpers.getCompleteActivity(ctx, phone.getId()).getIsRunning());
	}
}
