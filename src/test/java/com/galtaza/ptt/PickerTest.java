/*
 * Exercises the date, time and unit picker activity in Robolectric: manual time and unit entries
 * started from the main menu, the single date, time and unit-count modes that hand a result back
 * to their caller, and the day comment. The static helpers save activities into the current group,
 * press keypad buttons for a typed string, press Next and then idle the main looper, and read back
 * the newest saved row by its largest id. The setUp step replaces the Singleton before each test,
 * so the current group and the full-version flag never carry over from an earlier test.
 */
package com.galtaza.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The date/time/unit picker: manual entries from the main menu, its single modes and the day comment. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	/**
	 * Keypad button ids indexed by digit value, so a character k maps to its button as DIGITS[k -
	 * '0'].
	 */
	static final int[] DIGITS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
			R.id.btn7, R.id.btn8, R.id.btn9 };

	@Before
	public void setUp() {
		TestSupport.resetSingleton();
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Saves a new activity in the current group, then loads that group's activities as the main
	 * screen would, so the picker's activity list includes it; the returned object carries the id
	 * the save gave it. A null unit mode and unit seconds make a plain time activity.
	 */
	static TTActivity addActivity(String name, Integer unitMode, Integer unitSeconds) {
		TTActivity a = new TTActivity();
		a.setActivityGroup(Singleton.getInstance().getCurrentActivityGroup());
		a.setLevel1(name);
		a.setUnitMode(unitMode);
		a.setUnitValueSeconds(unitSeconds);
		Helpers.saveActivity(ctx(), a, false, false);
		Helpers.getActivitiesForCurrentActivityGroup(ctx());
		return a;
	}

	/**
	 * An empty table gives max() a NULL, which getLong reads here as 0; the refused-entry test
	 * relies on that to prove nothing was saved.
	 */
	static long maxId(String table) {
		DatabaseManager db = new DatabaseManager(ctx());
		Cursor c = db.getReadableDatabase().rawQuery("SELECT max(_id) FROM " + table, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		db.close();
		return id;
	}

	/**
	 * One keypad click per character: '+' and '-' press the step buttons, and every other
	 * character is taken as a digit, so anything outside '0'..'9' would index outside DIGITS. For
	 * example, "0930" presses 0, 9, 3 and 0.
	 */
	static void type(Activity a, String keys) {
		for (char k : keys.toCharArray()) {
			a.findViewById(k == '+' ? R.id.btnPlus1 : k == '-' ? R.id.btnMinus1 : DIGITS[k - '0']).performClick();
		}
	}

	/**
	 * Idling after the click runs the work it posted, such as toasts, dialogs and finishing,
	 * before the test asserts on it.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		TestSupport.idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the intent that from started, checks that it targets cls, and builds that activity
	 * from the same intent so its extras reach it.
	 */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/**
	 * Takes a month from 1 to 12 and passes m - 1 to GregorianCalendar, whose months start at 0.
	 * For example, at(2024, 3, 15, 10, 20) is 15 March 2024 at 10:20:00 local time.
	 */
	static Date at(int y, int m, int d, int h, int min) {
		return new GregorianCalendar(y, m - 1, d, h, min).getTime();
	}

	/**
	 * Resetting after the read means the next call sees only a toast shown after this one.
	 */
	static String toast() {
		String t = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return t;
	}

	@Test
	public void manualEntryFromTheMainMenu() {
		MainActivity main = TestSupport.startMain().get();
		shadowOf(main).clickMenuItem(R.id.action_add_manual_entry);
		// With no activity yet, the menu item only shows a dialog asking for one and starts
		// nothing.
		assertEquals(main.getString(R.string.create_activity_first_dialog_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
		addActivity("Work", null, null);
		shadowOf(main).clickMenuItem(R.id.action_add_manual_entry);
		DatePickerDialogActivity p = next(main, DatePickerDialogActivity.class);
		assertEquals(main.getString(R.string.qdp_title_start_date), p.getTitle().toString());

		Date today = new Date();
		// Formatting today as ddMMyy gives six keys that fill the day, month and year pairs in
		// that order.
		type(p, new SimpleDateFormat("ddMMyy").format(today));
		click(p, R.id.btnNext);
		// The same digit fields are reused for the time steps; only the label above them changes
		// from month to start time.
		assertEquals(main.getString(R.string.qdp_label_time_of_day_start), text(p, R.id.lblMonth));
		type(p, "0930");
		click(p, R.id.btnNext);
		assertEquals(main.getString(R.string.qdp_label_time_of_day_end), text(p, R.id.lblMonth));
		// The end-time step opens with the start hour already filled in.
		assertEquals("09", text(p, R.id.txtDay1) + text(p, R.id.txtDay2));
		type(p, "1145");
		click(p, R.id.btnNext);
		// Next after the end time opens the activity list, where item 0 is "Work".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Work", text(p, R.id.txtActivity));
		((EditText) p.findViewById(R.id.txtComment)).setText("Planning");
		click(p, R.id.btnNext);
		assertTrue(p.isFinishing());

		HistoryEntry e = Helpers.getHistoryItem(ctx(), maxId("history"));
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(today);
		int y = c.get(GregorianCalendar.YEAR), m = c.get(GregorianCalendar.MONTH) + 1, d = c.get(GregorianCalendar.DAY_OF_MONTH);
		assertEquals(at(y, m, d, 9, 30), e.getStartTime());
		assertEquals(at(y, m, d, 11, 45), e.getEndTime());
		assertEquals("Planning", e.getComment());
		String screen = TestSupport.screenText(main);
		// The main screen shows the new entry's times and comment once the picker has finished.
		assertTrue(screen, screen.contains("09:30") && screen.contains("11:45") && screen.contains("Planning"));
	}

	/**
	 * The mistakes the manual entry checks: each is refused, the step stays, and a corrected entry is saved.
	 * A first day digit above 3 is refused (the leading 4 below), so the date typed is 31.04.24.
	 */
	@Test
	public void manualEntryRefusesInvalidDateEndBeforeStartAndBadComment() {
		addActivity("Work", null, null);
		DatePickerDialogActivity p = Robolectric.buildActivity(DatePickerDialogActivity.class).setup().get();
		// The leading 4 is refused as a first day digit, so the date becomes 31.04.24; Next then
		// refuses it because April has only 30 days.
		type(p, "4310424");
		click(p, R.id.btnNext);
		assertEquals(p.getString(R.string.qdp_invalid_date_toast), toast());
		// After the refusal the date step stays, and the six new digits replace the date with
		// 30.04.24.
		type(p, "300424");
		assertEquals(p.getString(R.string.qdp_label_month), text(p, R.id.lblMonth));
		click(p, R.id.btnNext);
		type(p, "1000");
		click(p, R.id.btnNext);
		// 09:59 ends before the 10:00 start, so it is refused and the end step stays.
		type(p, "0959");
		click(p, R.id.btnNext);
		assertEquals(p.getString(R.string.qdp_end_date_before_start_date), toast());
		type(p, "1000");
		click(p, R.id.btnNext);
		assertEquals("equal times are refused too", p.getString(R.string.qdp_end_date_before_start_date), toast());
		// 23:59 followed by + raises the hour past midnight, so the end becomes 00:59 on 1 May.
		type(p, "2359+");
		click(p, R.id.btnNext);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		EditText comment = (EditText) p.findViewById(R.id.txtComment);
		// A ';' or a '|' in the comment is refused with a toast, and the picker stays open with
		// nothing saved.
		for (String bad : new String[] { "a;b", "a|b" }) {
			comment.setText(bad);
			click(p, R.id.btnNext);
			assertEquals(p.getString(R.string.comment_invalid_characters), toast());
			assertFalse(p.isFinishing());
		}
		assertEquals(0, maxId("history"));
		comment.setText("");
		click(p, R.id.btnNext);
		HistoryEntry e = Helpers.getHistoryItem(ctx(), maxId("history"));
		assertEquals(at(2024, 4, 30, 10, 0), e.getStartTime());
		assertEquals("the + key carries past midnight", at(2024, 5, 1, 0, 59), e.getEndTime());
		assertNull("an empty comment is stored as null", e.getComment());
	}

	@Test
	public void manualUnitEntryFromTheMainMenu() {
		MainActivity main = TestSupport.startMain().get();
		addActivity("Work", null, null);
		// Only "Work" exists and it has no unit mode, so the unit menu item shows a dialog and
		// starts nothing.
		shadowOf(main).clickMenuItem(R.id.action_add_manual_unit_entry);
		assertEquals(main.getString(R.string.create_activity_with_units_first_dialog_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Each unit is worth 900 seconds, so the 12 units typed later come to 10800 s, which the
		// info label shows as 180 minutes, or 3 hours.
		TTActivity calls = addActivity("Calls", 2, 900);
		shadowOf(main).clickMenuItem(R.id.action_add_manual_unit_entry);
		DatePickerDialogActivity p = next(main, DatePickerDialogActivity.class);
		// Yesterday typed, then + steps from the typed day to today (the weekday follows the typed date).
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		type(p, new SimpleDateFormat("ddMMyy").format(yesterday));
		assertEquals(new SimpleDateFormat("EEEE").format(yesterday), text(p, R.id.txtWeekday));
		type(p, "+");
		assertEquals(new SimpleDateFormat("EEEE").format(new Date()), text(p, R.id.txtWeekday));
		click(p, R.id.btnNext);
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("only unit activities are offered", 1, list.getItems().length);
		list.clickOnItem(0);
		// The count starts at 1, and the typed 12 replaces it rather than adding to it.
		assertEquals("1", text(p, R.id.txtNumberOfUnits));
		type(p, "12");
		assertEquals("180 minutes / 3 hours", text(p, R.id.txtInfoLabel));
		click(p, R.id.btnNext);
		// The comment step repeats the chosen count at the end of its date line.
		assertTrue(text(p, R.id.txtDate).endsWith(": 12"));
		((EditText) p.findViewById(R.id.txtComment)).setText("Hotline");
		click(p, R.id.btnNext);
		assertTrue(p.isFinishing());

		HistoryEntryUnit u = Helpers.getHistoryItemUnit(ctx(), maxId("unit_history"));
		assertEquals(calls.getId(), u.getActivityId());
		assertEquals(12.0, u.getCount(), 0);
		assertEquals(Helpers.getDateInt(new Date()), u.getDateInt());
		assertEquals("Hotline", u.getComment());
		assertTrue(TestSupport.screenText(main).contains("Hotline"));

		// Started for a known activity (main's "as units"), the picker skips date and list and dates it today.
		p = Robolectric.buildActivity(DatePickerDialogActivity.class, new Intent(ctx(), DatePickerDialogActivity.class)
				.putExtra("type", "manual_unit_entry").putExtra("activityId", calls.getId())).setup().get();
		// With the activity given, the first Next takes the count of 3 and the second saves it
		// without a comment.
		type(p, "3");
		click(p, R.id.btnNext);
		click(p, R.id.btnNext);
		u = Helpers.getHistoryItemUnit(ctx(), maxId("unit_history"));
		assertEquals(3.0, u.getCount(), 0);
		assertEquals(Helpers.getDateInt(new Date()), u.getDateInt());
		assertNull(u.getComment());
	}

	/**
	 * Opens the picker in a single mode at the given time, with entry id 7 so the result can be
	 * checked for carrying the same id.
	 */
	static DatePickerDialogActivity picker(String type, Date time) {
		Intent i = new Intent(ctx(), DatePickerDialogActivity.class).putExtra("type", type).putExtra("entryId", 7L);
		return Robolectric.buildActivity(DatePickerDialogActivity.class, i.putExtra("timeInMillis", time.getTime()))
				.setup().get();
	}

	/**
	 * A finished single mode returns RESULT_OK with the entryId it was given, so its caller can
	 * match the result to its entry.
	 */
	static Intent result(Activity p) {
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		Intent r = shadowOf(p).getResultIntent();
		assertEquals(7L, r.getLongExtra("entryId", -1));
		return r;
	}

	@Test
	public void singleModesReturnTheirResult() {
		// The 33 extra seconds, and the 10:20 time, are dropped: the date mode returns midnight of
		// the chosen day.
		DatePickerDialogActivity p = picker("date", new Date(at(2024, 3, 15, 10, 20).getTime() + 33000));
		TextView month = (TextView) p.findViewById(R.id.txtMonth1);
		assertEquals("digits outside the focused pair are white", Color.WHITE, month.getCurrentTextColor());
		assertEquals("on the dark digit row", Color.BLACK, ((ColorDrawable) ((View) month.getParent()).getBackground()).getColor());
		assertEquals("150324", text(p, R.id.txtDay1) + text(p, R.id.txtDay2) + text(p, R.id.txtMonth1)
				+ text(p, R.id.txtMonth2) + text(p, R.id.txtYear1) + text(p, R.id.txtYear2));
		// In date mode, '-' moves the day back by one, from 15 to 14.
		type(p, "-");
		assertEquals("4", text(p, R.id.txtDay2));
		// These four digits replace the day and month while the year 24 stays; 29 February is
		// accepted because 2024 is a leap year.
		type(p, "2902");
		assertEquals(new SimpleDateFormat("EEEE").format(at(2024, 2, 29, 0, 0)), text(p, R.id.txtWeekday));
		click(p, R.id.btnNext);
		assertEquals(at(2024, 2, 29, 0, 0).getTime(), result(p).getLongExtra("newTime", -1));

		// Hour digits start with 0-2 and minute digits with 0-5; others are refused. + on the hour crosses midnight.
		p = picker("time", new Date(at(2024, 3, 15, 10, 20).getTime() + 33000));
		assertEquals("1020", text(p, R.id.txtDay1) + text(p, R.id.txtDay2) + text(p, R.id.txtMonth1) + text(p, R.id.txtMonth2));
		// Trace: the 3 is refused as a first hour digit, then 2 and 3 give 23; the 6 is refused as
		// a first minute digit, then 5 and 9 give 59; + turns 23:59 into 00:59 on 16 March, and
		// the seconds are dropped.
		type(p, "323659+");
		click(p, R.id.btnNext);
		assertEquals(at(2024, 3, 16, 0, 59).getTime(), result(p).getLongExtra("newTime", -1));

		// Its entry's activity may have had its unit mode turned off since (EditActivity allows it).
		TTActivity calls = addActivity("Calls", null, null);
		// Unit-count mode starts from the unitCount extra, which is shown as the whole number 3.
		p = Robolectric.buildActivity(DatePickerDialogActivity.class, new Intent(ctx(), DatePickerDialogActivity.class)
				.putExtra("type", "unit_count").putExtra("entryId", 7L).putExtra("unitCount", 3.0)
				.putExtra("activityId", calls.getId())).setup().get();
		assertEquals("3", text(p, R.id.txtNumberOfUnits));
		// Typing replaces the shown count, so 52 stands in place of 3.
		type(p, "52");
		assertEquals("52", text(p, R.id.txtNumberOfUnits));
		click(p, R.id.btnBackspace);
		// After backspace leaves 5, the steps down, up and down give 4.
		type(p, "-+-");
		assertEquals("4", text(p, R.id.txtNumberOfUnits));
		click(p, R.id.btnBackspace);
		// Even after backspace, '-' cannot take the count below 1.
		type(p, "-");
		assertEquals("the count stays at 1 or more", "1", text(p, R.id.txtNumberOfUnits));
		type(p, "8");
		click(p, R.id.btnNext);
		assertEquals(8.0, result(p).getDoubleExtra("newUnitCount", -1), 0);

		p = picker("time", new Date());
		// Both the cancel button and the cancel menu item finish the picker with RESULT_CANCELED.
		click(p, R.id.btnCancel);
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		p = picker("date", new Date());
		shadowOf(p).clickMenuItem(R.id.action_cancel);
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
	}

	@Test
	public void dayCommentFromTheMainMenu() {
		MainActivity main = TestSupport.startMain().get();
		addActivity("Work", null, null);
		shadowOf(main).clickMenuItem(R.id.action_add_day_comment);
		// The same request intent builds the picker and later carries its result back to main, as
		// the system does for a result-returning start.
		Intent request = shadowOf(main).getNextStartedActivity();
		DatePickerDialogActivity p = Robolectric.buildActivity(DatePickerDialogActivity.class, request).setup().get();
		// In this mode the Next button is labelled with the next-dialog text.
		assertEquals(main.getString(R.string.next_dialog), text(p, R.id.btnNext));
		// Next on the prefilled date returns today without any typing.
		click(p, R.id.btnNext);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		TestSupport.idle();

		// Main answers the picker's result with a dialog whose view is the comment field; its
		// positive button saves the comment for today in the current group.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText("Team day");
		TestSupport.click(dlg, DialogInterface.BUTTON_POSITIVE);
		DayComment c = Helpers.getDayComment(ctx(), new Date());
		assertEquals("Team day", c.getComment());
		assertEquals(Singleton.getInstance().getCurrentActivityGroup(), c.getActivityGroupId());
		assertTrue(TestSupport.screenText(main).contains("Team day"));
	}
}
