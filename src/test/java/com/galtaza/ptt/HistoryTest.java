/*
 * Robolectric tests of the history screens. Helpers store activities and entries through Helpers.
 * The tests start HistoryActivity, then start each tab's HistoryDetailActivity by hand from the
 * Intent the tab holds. They run the queued page builds with settle() and read the shown page's
 * table back as text rows to compare with expected strings. The static ctx and worker are replaced
 * by prepare() before each test, after the singleton is reset. Data must be saved before the
 * screens are built, and settle() must follow every page change before rows are read.
 */
package com.galtaza.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadows.ShadowToast;

/** History (day, week and month pages), go to date and the activity filter. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * Application context that every helper saves through; prepare() sets it again before each
	 * test.
	 */
	static Context ctx;
	/** HistoryFragment builds its table in an AsyncTask: it runs on this executor when settle() says so. */
	static PausedExecutorService worker;

	@Before
	public void setUp() {
		prepare();
	}

	/**
	 * The singleton is reset first so nothing from an earlier test stays cached. A fresh executor
	 * is made each time so that page builds queued by one test never run in the next.
	 */
	static void prepare() {
		TestSupport.resetSingleton();
		ctx = RuntimeEnvironment.getApplication();
		worker = new PausedExecutorService();
		// From here on the AsyncTasks queue on worker and run only when runAll() is called.
		ShadowPausedAsyncTask.overrideExecutor(worker);
	}

	/** Runs the queued table builds and the rows they post until nothing is left. */
	static void settle() {
		// Idling the main looper can queue new builds, and running builds posts rows back to the
		// looper. The loop therefore repeats until a round of runAll() runs no task, which leaves
		// both queues empty. The looper is always idled at least once.
		do {
			TestSupport.idle();
		} while (worker.runAll() > 0);
	}

	/**
	 * Saves an activity in group 1 and returns the id the save gives it.
	 */
	static long activity(String l1, String l2, String l3) {
		TTActivity a = new TTActivity();
		a.setLevel1(l1);
		a.setLevel2(l2);
		a.setLevel3(l3);
		a.setActivityGroup(1L);
		Helpers.saveActivity(ctx, a, false, false);
		// Called only for its effect after the save; the returned list is discarded.
		Helpers.getActivitiesForCurrentActivityGroup(ctx);
		return a.getId();
	}

	/**
	 * A negative minutes leaves the end time null, which makes a running entry. minutes is widened
	 * to long before the multiplication, so 60 gives 3,600,000 ms with no int overflow.
	 */
	static long entry(long activityId, Date from, int minutes) {
		HistoryEntry e = new HistoryEntry();
		e.setActivityId(activityId);
		e.setStartTime(from);
		e.setEndTime(minutes < 0 ? null : new Date(from.getTime() + minutes * 60000L));
		Helpers.saveHistoryEntry(ctx, e, false, false);
		return e.getId();
	}

	/** That day (days from today) at that hour. */
	static Date at(int days, int hour, int minute) {
		// Relative to the current clock: the days are added first and then the time is set. So
		// at(-1, 12, 0) is yesterday at noon, with seconds and millis zeroed so that dates built
		// twice compare equal.
		GregorianCalendar c = new GregorianCalendar();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	static String day(Date d) {
		// Uses the app's own formatter, so expected headings match the page text in any default
		// locale.
		return Helpers.fullDateFormatter.format(d);
	}

	/**
	 * Robolectric's TabHost keeps the tabs but starts no activity in them: this does the host's part and starts
	 * the tab's activity with the Intent that HistoryActivity gave the tab.
	 */
	static HistoryDetailActivity tab(HistoryActivity h, int label, String style) {
		// setup() takes the activity through create, start and resume, which queues its page
		// builds; settle() then runs them.
		HistoryDetailActivity d = Robolectric.buildActivity(HistoryDetailActivity.class, tabIntent(h, label, style)).setup().get();
		settle();
		return d;
	}

	static Intent tabIntent(HistoryActivity h, int label, String style) {
		// The tab spec is found by its localized label used as tag. The asserts check its label,
		// its target class and its "style" extra before the Intent is returned.
		ShadowTabSpec spec = shadowOf(shadowOf(h.getTabHost()).getSpecByTag(ctx.getString(label)));
		assertEquals(ctx.getString(label), spec.getIndicatorLabel());
		Intent intent = spec.getContentAsIntent();
		assertEquals(HistoryDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(style, intent.getStringExtra("style"));
		return intent;
	}

	/** The page that the tab's pager shows. */
	static HistoryFragment page(HistoryDetailActivity d) {
		ViewPager p = (ViewPager) d.findViewById(R.id.pager);
		// For the current position, instantiateItem hands back the fragment the adapter holds for
		// it, whose view contains the table.
		return (HistoryFragment) d.mPagerAdapter.instantiateItem(p, p.getCurrentItem());
	}

	/** The page's table rows, each as the texts of its visible views joined by " | ". */
	static List<String> rows(HistoryDetailActivity d) {
		List<String> out = new ArrayList<String>();
		for (View row : views(d)) {
			String t = text(row);
			// Rows with no visible text, such as spacers, are left out, so the expected lists name
			// only rows with content.
			if (t.length() > 0) {
				out.add(t);
			}
		}
		return out;
	}

	static List<View> views(HistoryDetailActivity d) {
		TableLayout tl = (TableLayout) page(d).getView().findViewById(R.id.tl);
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < tl.getChildCount(); i++) {
			out.add(tl.getChildAt(i));
		}
		return out;
	}

	static String text(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb);
		return sb.toString();
	}

	/**
	 * Depth-first walk: an invisible view is skipped together with its children, and each
	 * non-empty trimmed TextView text is appended after a " | ". For example, cells "09:00",
	 * "10:00", "Work: Mail: Inbox" and "1:00" become "09:00 | 10:00 | Work: Mail: Inbox | 1:00". A
	 * CheckBox is a TextView, so its label is read too.
	 */
	static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString().trim();
			if (t.length() > 0) {
				sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	@Test
	public void historyFromTheMainMenuShowsDayWeekAndMonthPages() {
		long work = activity("Work", "Mail", "Inbox");
		long home = activity("Home", "Mail", null);
		TTActivity lunch = new TTActivity();
		lunch.setLevel1("Lunch");
		lunch.setIsBreak(true);
		lunch.setActivityGroup(1L);
		Helpers.saveActivity(ctx, lunch, false, false);
		TTActivity calls = new TTActivity();
		calls.setLevel1("Calls");
		// Calls counts units: with 600 s per unit, the 3 units saved below give 1800 s, which the
		// pages show as 30 min and 0:30 (3).
		calls.setUnitMode(2);
		calls.setUnitValueSeconds(600);
		calls.setActivityGroup(1L);
		Helpers.saveActivity(ctx, calls, false, false);
		entry(work, at(0, 9, 0), 60);
		entry(home, at(0, 10, 30), 30);
		entry(lunch.getId(), at(0, 12, 0), 45);
		HistoryEntryUnit u = new HistoryEntryUnit();
		u.setActivityId(calls.getId());
		u.setDateInt(Helpers.getDateInt(at(0, 0, 0)));
		u.setCount(3d);
		Helpers.saveHistoryEntryUnit(ctx, u, false, false);
		DayComment dc = new DayComment();
		// A day comment's id is the date int of its day, here today's.
		dc.setId((long) Helpers.getDateInt(at(0, 0, 0)));
		dc.setComment("Busy day");
		dc.setActivityGroupId(1L);
		Helpers.saveDayComment(ctx, dc, false, false, true);

		MainActivity main = TestSupport.startMain().get();
		shadowOf(main).clickMenuItem(R.id.action_history);
		// The menu click only records the started Intent, so the test builds HistoryActivity from
		// it.
		HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(ctx.getString(R.string.history_swipe_hint), ShadowToast.getTextOfLatestToast());
		RoboMenu menu = new RoboMenu(h);
		h.onCreateOptionsMenu(menu);
		// The three titles are concatenated so that one assertion checks all of them.
		assertEquals(ctx.getString(R.string.history_menu_go_to_date) + ctx.getString(R.string.history_menu_filter) + ctx.getString(R.string.menu_cancel),
				"" + menu.findItem(R.id.action_goto_date).getTitle() + menu.findItem(R.id.action_filter).getTitle() + menu.findItem(R.id.action_cancel).getTitle());

		Date today = at(0, 12, 0);
		// The unit row comes first, then the timed entries in start order, with untracked gaps
		// between them: 10:00–10:30 gives 0:30 and 11:00–12:00 gives 1:00. The level 2 total
		// across level 1 adds Work: Mail 1:00 and Home: Mail 0:30 to get 1:30.
		List<String> entries = Arrays.asList("3 | Calls | 30 min", "09:00 | 10:00 | Work: Mail: Inbox | 1:00", "Untracked time | 0:30",
				"10:30 | 11:00 | Home: Mail | 0:30", "Untracked time | 1:00", "12:00 | 12:45 | Lunch | 0:45",
				"Totals by level 1", "Work | 1:00", "Home | 0:30", "Lunch | 0:45", "Calls | 0:30 (3)",
				"Totals by level 2", "Work: Mail | 1:00", "Home: Mail | 0:30",
				"Totals by level 2 (across level 1)", "*: Mail | 1:30", "Totals by level 3", "Work: Mail: Inbox | 1:00");
		// Work is 1:00 + 0:30 + the 0:30 of units = 2:00. Other is the 45 minutes of Lunch, the
		// break activity.
		String totals = "Work:   2:00 | Other:   0:45";

		HistoryDetailActivity dayTab = tab(h, R.string.history_day, "day");
		List<String> expected = new ArrayList<String>(Arrays.asList(day(today) + " | " + totals, "Busy day"));
		expected.addAll(entries);
		assertEquals(expected, rows(dayTab));

		HistoryDetailActivity weekTab = tab(h, R.string.history_week, "week");
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(today);
		// The week span runs from the default locale's first day of the week through six days
		// later, formatted as SHORT dates.
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		Date first = c.getTime();
		c.add(Calendar.DAY_OF_YEAR, 6);
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		expected = new ArrayList<String>(Arrays.asList(
				"Week " + Helpers.weekFormatter.format(today) + " " + Helpers.fullYearFormatter.format(today) + " | " + df.format(first) + " - " + df.format(c.getTime()) + " | " + totals,
				day(today) + " | " + totals, "Busy day"));
		expected.addAll(entries);
		assertEquals(expected, rows(weekTab));

		HistoryDetailActivity monthTab = tab(h, R.string.history_month, "month");
		// Every entry lies today, so the month page differs from the week page only in its heading
		// row.
		expected.set(0, Helpers.fullLocalizedMonthFormatter.format(today) + " " + Helpers.fullYearFormatter.format(today) + " | " + totals);
		assertEquals(expected, rows(monthTab));

		// Swiping back shows the day, week and month before, without today's entries.
		for (HistoryDetailActivity d : Arrays.asList(dayTab, weekTab, monthTab)) {
			((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(HistoryDetailActivity.maxItems / 2 - 1);
		}
		settle();
		// A period with no entries shows only its heading, with "-" for both totals.
		assertEquals(Arrays.asList(day(at(-1, 12, 0)) + " | Work:      - | Other:      -"), rows(dayTab));
		c.setTime(today);
		c.add(Calendar.WEEK_OF_YEAR, -1);
		// Only the week number of the heading is checked, and the size check shows the week before
		// holds no other row.
		assertTrue(rows(weekTab).get(0).startsWith("Week " + Helpers.weekFormatter.format(c.getTime()) + " "));
		assertEquals(1, rows(weekTab).size());
		c.setTime(today);
		c.add(Calendar.MONTH, -1);
		assertEquals(Arrays.asList(Helpers.fullLocalizedMonthFormatter.format(c.getTime()) + " " + Helpers.fullYearFormatter.format(c.getTime()) + " | Work:      - | Other:      -"), rows(monthTab));

		shadowOf(h).clickMenuItem(R.id.action_cancel);
		assertTrue(h.isFinishing());
	}

	@Test
	public void goToDatePagesEveryTab() {
		// The first day from the day after tomorrow on that lies in December but in week 1: its week page spans the new year.
		int ahead = 2;
		// Walks forward from two days ahead until a December day falls in week 1 of the default
		// calendar; ahead ends as that day's offset from today.
		GregorianCalendar c = new GregorianCalendar();
		c.add(Calendar.DAY_OF_YEAR, ahead);
		while (c.get(Calendar.MONTH) != Calendar.DECEMBER || c.get(Calendar.WEEK_OF_YEAR) != 1) {
			c.add(Calendar.DAY_OF_YEAR, 1);
			ahead++;
		}
		// 1 June of the last earlier year that has 53 weeks: the weeks back to it are more than 52 a year.
		int back = 0;
		// Walks back day by day to a 1 June in an earlier year whose week year has 53 weeks; back
		// ends as a negative offset.
		c = new GregorianCalendar();
		int thisYear = c.get(Calendar.YEAR);
		while (c.get(Calendar.YEAR) == thisYear || c.get(Calendar.DAY_OF_MONTH) != 1 || c.get(Calendar.MONTH) != Calendar.JUNE
				|| c.getWeeksInWeekYear() != 53) {
			c.add(Calendar.DAY_OF_YEAR, -1);
			back--;
		}
		long work = activity("Work", null, null);
		// One hour from noon on the December week-1 day, 40 days back, tomorrow and the June day,
		// so each date gets exactly one entry.
		for (int days : new int[] { ahead, -40, 1, back }) {
			entry(work, at(days, 12, 0), 60);
		}
		HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		List<HistoryDetailActivity> tabs = Arrays.asList(tab(h, R.string.history_day, "day"),
				tab(h, R.string.history_week, "week"), tab(h, R.string.history_month, "month"));

		for (int days : new int[] { ahead, -40, 1, back }) {
			shadowOf(h).clickMenuItem(R.id.action_goto_date);
			ShadowActivity.IntentForResult picker = shadowOf(h).getNextStartedActivityForResult();
			// The picker is expected with this request code, a "date" type, the next-button text,
			// the start-date title and a start time within a minute of now.
			assertEquals(1582656, picker.requestCode);
			assertEquals(DatePickerDialogActivity.class.getName(), picker.intent.getComponent().getClassName());
			assertEquals("date", picker.intent.getStringExtra("type"));
			assertEquals(ctx.getString(R.string.next_dialog), picker.intent.getStringExtra("nextText"));
			assertEquals(ctx.getString(R.string.qdp_title_start_date), picker.intent.getStringExtra("title"));
			assertTrue(Math.abs(picker.intent.getLongExtra("timeInMillis", 0) - System.currentTimeMillis()) < 60000);
			// The picker answers with the chosen day at midnight.
			shadowOf(h).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("newTime", at(days, 0, 0).getTime()));
			settle();
			// The day tab must head with the chosen date and one hour of Work.
			assertTrue(rows(tabs.get(0)).get(0).startsWith(day(at(days, 0, 0)) + " | Work:   1:00"));
			for (HistoryDetailActivity d : tabs) {
				// The message names the tab style and the offset, so a failure points to the tab
				// and date that did not page.
				assertTrue(d.getIntent().getStringExtra("style") + " " + days, rows(d).contains("12:00 | 13:00 | Work | 1:00"));
			}
		}
	}

	/** Opens the filter screen from the menu with the Intent HistoryActivity sends, expecting this filter in it. */
	static ActivityFilterActivity filterScreen(HistoryActivity h, String filter) {
		// The asserted "filter" extra is the filter currently in use, an empty string when none is
		// set. Idling lets the list fill before its rows are read.
		shadowOf(h).clickMenuItem(R.id.action_filter);
		ShadowActivity.IntentForResult started = shadowOf(h).getNextStartedActivityForResult();
		assertEquals(1635925, started.requestCode);
		assertEquals(filter, started.intent.getStringExtra("filter"));
		ActivityFilterActivity f = Robolectric.buildActivity(ActivityFilterActivity.class, started.intent).setup().get();
		TestSupport.idle();
		return f;
	}

	static String checks(ActivityFilterActivity f) {
		TestSupport.idle();
		ListView lv = (ListView) f.findViewById(R.id.lv);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			// Each row gives its label followed by "+ " when checked or "- " otherwise, in list
			// order.
			sb.append(((TextView) row.findViewById(R.id.label)).getText()).append(((CheckBox) row.findViewById(R.id.check)).isChecked() ? "+ " : "- ");
		}
		return sb.toString();
	}

	/** Presses a button of the filter screen and hands its result to HistoryActivity. */
	static void press(HistoryActivity h, ActivityFilterActivity f, int button) {
		// The screen must finish on the click. Its result code and Intent are then handed to
		// HistoryActivity as the system would, and settle() lets the pages rebuild with the new
		// filter.
		f.findViewById(button).performClick();
		assertTrue(f.isFinishing());
		shadowOf(h).receiveResult(shadowOf(h).peekNextStartedActivity(), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		settle();
	}

	@Test
	public void filterShowsOnlyTheCheckedActivities() {
		long work = activity("Work", "Mail", null);
		long home = activity("Home", null, null);
		entry(work, at(0, 9, 0), 60);
		entry(home, at(0, 11, 0), 30);
		HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		HistoryDetailActivity d = tab(h, R.string.history_day, "day");
		String hint = ctx.getString(R.string.history_filter_active_hint);
		String workRow = "09:00 | 10:00 | Work: Mail | 1:00", homeRow = "11:00 | 11:30 | Home | 0:30";

		ActivityFilterActivity f = filterScreen(h, "");
		assertEquals("Home- Work: Mail- ", checks(f));
		((ListView) f.findViewById(R.id.lv)).getChildAt(1).findViewById(R.id.check).performClick();
		assertEquals("Home- Work: Mail+ ", checks(f));
		press(h, f, R.id.btnSave);
		// A saved filter lists each kept activity id, each followed by a colon, after
		// "whitelist:".
		assertEquals("whitelist:" + work + ":", Singleton.getInstance().currentActivityFilter);
		List<String> rows = rows(d);
		// While a filter is set, the page's first row is the hint that a filter is active.
		assertEquals(hint, rows.get(0));
		assertTrue(rows.contains(workRow));
		assertFalse(rows.contains(homeRow));

		f = filterScreen(h, "whitelist:" + work + ":");
		assertEquals("Home- Work: Mail+ ", checks(f));
		f.findViewById(R.id.btnSelectAll).performClick();
		assertEquals("Home+ Work: Mail+ ", checks(f));
		f.findViewById(R.id.btnSelectNone).performClick();
		assertEquals("Home- Work: Mail- ", checks(f));
		press(h, f, R.id.btnCancel);
		// The rows are compared as a whole, so any rebuild that changed content would fail here.
		assertEquals("a cancelled filter screen changes nothing", rows, rows(d));

		f = filterScreen(h, "whitelist:" + work + ":");
		f.findViewById(R.id.btnSelectAll).performClick();
		press(h, f, R.id.btnSave);
		rows = rows(d);
		assertEquals(hint, rows.get(0));
		assertTrue(rows.contains(workRow) && rows.contains(homeRow));

		// The Intent carries both ids in the order home then work, because select-all saved both.
		press(h, filterScreen(h, "whitelist:" + home + ":" + work + ":"), R.id.btnClearFilter);
		assertEquals("", Singleton.getInstance().currentActivityFilter);
		rows = rows(d);
		assertFalse(rows.contains(hint));
		assertTrue(rows.contains(workRow) && rows.contains(homeRow));

		// a blacklist names the activities left out: they show unchecked, and saving keeps the same ones as a whitelist
		f = Robolectric.buildActivity(ActivityFilterActivity.class,
				new Intent(ctx, ActivityFilterActivity.class).putExtra("filter", "blacklist:" + home + ":")).setup().get();
		assertEquals("Home- Work: Mail+ ", checks(f));
		f.findViewById(R.id.btnSave).performClick();
		// The whitelist keeps only Work: Mail, the one activity the blacklist did not name.
		assertEquals("whitelist:" + work + ":", shadowOf(f).getResultIntent().getStringExtra("com.galtaza.ptt.filterResult"));
	}

	@Test
	public void leavingTheWeekTabBeforeItsPagesAreBuiltDoesNotCrash() {
		HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ActivityController<HistoryDetailActivity> week = Robolectric.buildActivity(HistoryDetailActivity.class,
				tabIntent(h, R.string.history_week, "week")).setup();
		// Only the main looper runs, so the three page builds stay queued on worker while the
		// activity is torn down.
		TestSupport.idle();
		week.pause().stop().destroy();
		// runAll() returns how many tasks ran. The idle after it hands their results to the
		// destroyed activity, and the test passes as long as that throws nothing.
		assertEquals("the builds of the three pages still run", 3, worker.runAll());
		TestSupport.idle();
	}
}
