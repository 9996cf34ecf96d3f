/*
 * Robolectric tests that drive the screens for changing one history entry. The screens are reached
 * from the row menu of the main screen: the change-duration form and the edit form, including a
 * running entry, plus the older manual entry forms. The fields main, work, entry and request are
 * shared state. openRowMenu fills the first three, and rowItem fills request. rowItem reads the
 * dialog and started activity that openRowMenu leaves behind, so openRowMenu must run first. The
 * edit forms are driven through their spinners by item text, and the results are checked by
 * reading the entry back from the database.
 */
package com.galtaza.ptt;

import static com.galtaza.ptt.PickerTest.addActivity;
import static com.galtaza.ptt.PickerTest.at;
import static com.galtaza.ptt.PickerTest.click;
import static com.galtaza.ptt.PickerTest.ctx;
import static com.galtaza.ptt.PickerTest.maxId;
import static com.galtaza.ptt.PickerTest.text;
import static com.galtaza.ptt.PickerTest.toast;
import static com.galtaza.ptt.PickerTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Change duration and edit entry, both from a row of the main screen, and the older ManualEntry forms. */
@RunWith(RobolectricTestRunner.class)
public class EntryEditTest {

	/**
	 * Set by openRowMenu; rowItem reads it for the activity started from the row menu.
	 */
	MainActivity main;
	TTActivity work;
	HistoryEntry entry;
	/**
	 * Intent that started the screen picked from the row menu; changeDurationFromARow reuses it to
	 * hand the result back to main and to open the same screen again.
	 */
	Intent request;

	@Before
	public void setUp() {
		// Runs before every test, so each test starts from a reset shared instance.
		TestSupport.resetSingleton();
	}

	/**
	 * Returns today's date at h:min through PickerTest.at; GregorianCalendar.MONTH counts from 0,
	 * so 1 is added before the month is passed on.
	 */
	static Date today(int h, int min) {
		GregorianCalendar c = new GregorianCalendar();
		return at(c.get(GregorianCalendar.YEAR), c.get(GregorianCalendar.MONTH) + 1, c.get(GregorianCalendar.DAY_OF_MONTH), h, min);
	}

	/** The main screen with one entry of "Work" today 09:00-10:30, and the row menu of that entry opened. */
	void openRowMenu() {
		// The main screen is started before the data is added; the idle call below lets it show
		// the new entry.
		main = TestSupport.startMain().get();
		work = addActivity("Work", null, null);
		entry = new HistoryEntry();
		entry.setActivityId(work.getId());
		entry.setStartTime(today(9, 0));
		entry.setEndTime(today(10, 30));
		// Saving does not hand back the stored row, so the entry is read again by the highest
		// history id to get the id the database gave it.
		Helpers.saveHistoryEntry(ctx(), entry, false, false);
		entry = Helpers.getHistoryItem(ctx(), maxId("history"));
		TestSupport.idle();
		ViewGroup table = (ViewGroup) main.findViewById(R.id.tableLayout);
		// Picks the first clickable row whose text, flattened by collect, contains the entry's
		// start "09:00", and taps it to open its menu.
		for (int i = 0; i < table.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			collect(table.getChildAt(i), sb);
			if (table.getChildAt(i).hasOnClickListeners() && sb.indexOf("09:00") >= 0) {
				table.getChildAt(i).performClick();
				TestSupport.idle();
				return;
			}
		}
		// Reached when no clickable row shows "09:00", that is when the entry was not listed.
		throw new AssertionError("no row for the entry");
	}

	/**
	 * Depth first, appends the text of each TextView under v, one per line; views that are neither
	 * TextView nor ViewGroup add nothing.
	 */
	static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	<T extends Activity> T rowItem(int which, Class<T> cls) {
		// Picks item which of the latest dialog, taken to be the row menu, and asserts that main
		// then started cls. It keeps that Intent in request and returns cls fully set up with it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		request = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(cls, request).setup().get();
	}

	@Test
	public void changeDurationFromARow() {
		// Item 3 of the row menu opens the duration form; the four digit fields hold the entry's
		// duration as hours and minutes, so 09:00 to 10:30 reads "0130".
		openRowMenu();
		ChangeDurationActivity cd = rowItem(3, ChangeDurationActivity.class);
		assertEquals("0130", text(cd, R.id.txtDay1) + text(cd, R.id.txtDay2) + text(cd, R.id.txtMonth1) + text(cd, R.id.txtMonth2));
		assertEquals(cd.getString(R.string.save), text(cd, R.id.btnNext));

		// A duration of 0000 is refused with a message, and the form stays open.
		type(cd, "0000");
		click(cd, R.id.btnNext);
		assertEquals(cd.getString(R.string.change_duration_minimum),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(cd.isFinishing());

		// The preset buttons step from hours to minutes: once an hour preset is used, option 2
		// offers ":15", and pressing it makes the digits read "0215".
		assertEquals("01:", text(cd, R.id.btnOption2));
		click(cd, R.id.btnOption3);
		assertEquals("the hour preset moves on to the minutes", ":15", text(cd, R.id.btnOption2));
		click(cd, R.id.btnOption2);
		assertEquals("0215", text(cd, R.id.txtDay1) + text(cd, R.id.txtDay2) + text(cd, R.id.txtMonth1) + text(cd, R.id.txtMonth2));
		type(cd, "-");
		// Keeping the end, the result is 75 minutes in milliseconds, together with the entry id
		// and "end".
		click(cd, R.id.rBtnFromEnd);
		click(cd, R.id.btnNext);
		assertTrue(cd.isFinishing());
		Intent r = shadowOf(cd).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(cd).getResultCode());
		assertEquals(75 * 60000L, r.getLongExtra("change_duration_result", -1));
		assertEquals((long) entry.getId(), r.getLongExtra("entryId", -1));
		assertEquals("end", r.getStringExtra("from"));

		// Handing the result to main applies it: keeping the end at 10:30, a 75 minute duration
		// moves the start to 09:15.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, r);
		HistoryEntry e = Helpers.getHistoryItem(ctx(), entry.getId());
		assertEquals("keeping the end moves the start", today(9, 15), e.getStartTime());
		assertEquals(today(10, 30), e.getEndTime());

		// The same request opens the form again; keep-start is the default, and Cancel closes it
		// with RESULT_CANCELED.
		cd = Robolectric.buildActivity(ChangeDurationActivity.class, request).setup().get();
		assertTrue("the start is kept by default", ((android.widget.RadioButton) cd.findViewById(R.id.rBtnFromStart)).isChecked());
		click(cd, R.id.btnCancel);
		assertTrue(cd.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cd).getResultCode());
	}

	/**
	 * Selects a spinner item by its text rather than its position; the assert fails, naming the
	 * item, when the adapter does not hold it.
	 */
	static void select(Activity a, int spinner, String item) {
		Spinner s = (Spinner) a.findViewById(spinner);
		@SuppressWarnings("unchecked")
		int pos = ((ArrayAdapter<String>) s.getAdapter()).getPosition(item);
		assertTrue(item, pos >= 0);
		s.setSelection(pos);
	}

	@Test
	public void editEntryFromARow() {
		openRowMenu();
		TTActivity other = addActivity("Other", null, null);
		// Gives the entry a comment so the edit form can be checked to load it.
		entry.setComment("old");
		Helpers.saveHistoryEntry(ctx(), entry, true, false);
		// Item 0 of the row menu opens the edit form, filled from the entry: activity Work, end
		// 10:30, the still-running row hidden and comment "old".
		EditHistoryItem ed = rowItem(0, EditHistoryItem.class);
		assertEquals("Work", ((Spinner) ed.findViewById(R.id.spinnerReportType)).getSelectedItem());
		assertEquals("10", ((Spinner) ed.findViewById(R.id.spinnerEndHour)).getSelectedItem());
		assertEquals("30", ((Spinner) ed.findViewById(R.id.spinnerEndMinutes)).getSelectedItem());
		assertEquals(View.GONE, ed.findViewById(R.id.tlEndTimeStillRunning).getVisibility());
		assertEquals("old", text(ed, R.id.txtComment));

		// An end hour of 7 comes before the 09:00 start, so saving only shows a toast.
		select(ed, R.id.spinnerEndHour, "7");
		shadowOf(ed).clickMenuItem(R.id.action_save);
		assertEquals(ed.getString(R.string.start_date_after_end_date), toast());
		select(ed, R.id.spinnerEndHour, "11");
		((EditText) ed.findViewById(R.id.txtComment)).setText("a|b");
		shadowOf(ed).clickMenuItem(R.id.action_save);
		assertEquals(ed.getString(R.string.comment_invalid_characters),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(ed.isFinishing());
		assertEquals("old", Helpers.getHistoryItem(ctx(), entry.getId()).getComment());

		// Start 08:00 plus 5 seconds gives today(8, 0) + 5000 ms; the end keeps the hour 11 chosen
		// above with minutes 30, and an empty comment is stored as null.
		select(ed, R.id.spinnerReportType, "Other");
		select(ed, R.id.spinnerStartHour, "8");
		select(ed, R.id.spinnerStartSeconds, "5");
		((EditText) ed.findViewById(R.id.txtComment)).setText("");
		shadowOf(ed).clickMenuItem(R.id.action_save);
		assertTrue(ed.isFinishing());
		HistoryEntry e = Helpers.getHistoryItem(ctx(), entry.getId());
		assertEquals(other.getId(), e.getActivityId());
		assertEquals(new Date(today(8, 0).getTime() + 5000), e.getStartTime());
		assertEquals(today(11, 30), e.getEndTime());
		assertNull(e.getComment());

		// The edit form is opened again directly by id for the delete path.
		ed = Robolectric.buildActivity(EditHistoryItem.class, new Intent(ctx(), EditHistoryItem.class).putExtra("id", entry.getId()))
				.setup().get();
		shadowOf(ed).clickMenuItem(R.id.action_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ed.getString(R.string.dlgDeleteHistoryItemMessage), shadowOf(confirm).getMessage().toString());
		// The negative button of the delete confirmation keeps both the entry and the form.
		TestSupport.click(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ed.isFinishing());
		shadowOf(ed).clickMenuItem(R.id.action_delete);
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ed.isFinishing());
		assertNull(Helpers.getHistoryItem(ctx(), entry.getId()));
		// Once the entry is gone, opening the form with its id closes it at once.
		assertTrue("an unknown id closes the screen", Robolectric.buildActivity(EditHistoryItem.class,
				new Intent(ctx(), EditHistoryItem.class).putExtra("id", entry.getId())).setup().get().isFinishing());
	}

	/** A running entry shows "still running" instead of its end; moving it to another activity moves the running flag. */
	@Test
	public void editRunningEntry() {
		main = TestSupport.startMain().get();
		work = addActivity("Work", null, null);
		TTActivity other = addActivity("Other", null, null);
		// Starting Work creates a running history entry, which gets the highest history id.
		Helpers.startActivity(ctx(), work.getId());
		long id = maxId("history");
		EditHistoryItem ed = Robolectric.buildActivity(EditHistoryItem.class, new Intent(ctx(), EditHistoryItem.class).putExtra("id", id))
				.setup().get();
		assertEquals(View.VISIBLE, ed.findViewById(R.id.tlEndTimeStillRunning).getVisibility());
		assertEquals(View.GONE, ed.findViewById(R.id.tlEndTime).getVisibility());
		// Moving the running entry to Other keeps the entry running and moves the running flag
		// from Work to Other.
		select(ed, R.id.spinnerReportType, "Other");
		shadowOf(ed).clickMenuItem(R.id.action_save);
		assertTrue(ed.isFinishing());
		HistoryEntry e = Helpers.getHistoryItem(ctx(), id);
		assertEquals(other.getId(), e.getActivityId());
		assertTrue(e.isRunning());
		assertFalse(Helpers.getCompleteActivity(ctx(), work.getId()).getIsRunning());
		assertTrue(Helpers.getCompleteActivity(ctx(), other.getId()).getIsRunning());
	}

	@Test
	public void olderManualEntryFormsStayRegisteredAndManualEntryOpens() throws Exception {
		// getActivityInfo throws NameNotFoundException for a class the manifest does not declare,
		// which fails the test through its throws clause.
		PackageManager pm = ctx().getPackageManager();
		pm.getActivityInfo(new ComponentName(ctx(), ManualEntryNew.class), 0);
		pm.getActivityInfo(new ComponentName(ctx(), ManualEntry.class), 0);

		work = addActivity("Work", null, null);
		// With Work as the only activity, the manual form preselects it, and its end fields
		// default to the current year, day and hour.
		ManualEntry m = Robolectric.buildActivity(ManualEntry.class).setup().get();
		assertEquals("Work", ((Spinner) m.findViewById(R.id.spinnerReportType)).getSelectedItem());
		Date now = new Date();
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(now);
		assertEquals(String.valueOf(c.get(GregorianCalendar.YEAR)), ((Spinner) m.findViewById(R.id.spinnerEndYear)).getSelectedItem());
		assertEquals(String.valueOf(c.get(GregorianCalendar.DAY_OF_MONTH)), ((Spinner) m.findViewById(R.id.spinnerEndDay)).getSelectedItem());
		assertEquals(String.valueOf(c.get(GregorianCalendar.HOUR_OF_DAY)), ((Spinner) m.findViewById(R.id.spinnerEndHour)).getSelectedItem());
		assertEquals(12, ((Spinner) m.findViewById(R.id.spinnerStartMonth)).getCount());
		assertTrue(m.findViewById(R.id.txtComment) instanceof EditText);
		// The options menu is created on a RoboMenu by hand, to check that it holds both save and
		// cancel.
		RoboMenu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_save) != null && menu.findItem(R.id.action_cancel) != null);
	}

	@Test
	public void manualEntryNewAsksForTheStartDateOnceAcrossARotation() {
		// setup starts the date picker for the start date; recreate stands in for a rotation,
		// after which no second picker may be started.
		ActivityController<ManualEntryNew> m = Robolectric.buildActivity(ManualEntryNew.class).setup();
		assertEquals(DatePickerDialogActivity.class.getName(), shadowOf(m.get()).getNextStartedActivity().getComponent().getClassName());
		m.recreate();
		assertNull("no second start picker", shadowOf(m.get()).getNextStartedActivity());
	}
}
