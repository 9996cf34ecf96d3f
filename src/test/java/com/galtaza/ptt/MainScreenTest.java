package com.galtaza.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.resetSingleton();
	}

	// ---- helpers ----

	static TTActivity activity(String level1, String level2, Integer unitMode) {
		TTActivity a = new TTActivity();
		a.setLevel1(level1);
		a.setLevel2(level2);
		a.setActivityGroup(1L);
		a.setUnitMode(unitMode);
		a.setUnitValueSeconds(unitMode != null && unitMode == 2 ? 900 : null);
		Helpers.saveActivity(RuntimeEnvironment.getApplication(), a, false, false);
		return a;
	}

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

	private MainActivity start() {
		main = TestSupport.startMain().get();
		ShadowAlertDialog.reset();
		return main;
	}

	/** The rows of a table on the main screen, each row's texts joined by '|'. */
	private String rows(int tableId) {
		ViewGroup tl = (ViewGroup) main.findViewById(tableId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tl.getChildCount(); i++) {
			texts(tl.getChildAt(i), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('|');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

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
		return (ToggleButton) row(tableId, name + "|").findViewById(R.id.tgl_status);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void item(int which) {
		shadowOf(dialog()).clickOnItem(which);
		TestSupport.idle();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private static boolean running(TTActivity a) {
		return Helpers.getCompleteActivity(RuntimeEnvironment.getApplication(), a.getId()).getIsRunning();
	}

	private List<HistoryEntry> history() {
		return Helpers.getHistory(ctx, HistoryFilter.ALL, null, null);
	}

	// ---- job 1: create an activity ----

	@Test
	public void newActivityIsSavedInTheGroupAndStartedWhenSetActive() {
		activity("Work", "Mail", null);
		Singleton.getInstance().setPref(SettingsActivity.PREF_TIME_BASED_ACTIVITY_DEFAULT_UNIT_VALUE_IN_SECONDS, "90");
		start();
		shadowOf(main).clickMenuItem(R.id.action_add_new_activity);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewActivity.class.getName(), intent.getComponent().getClassName());
		NewActivity na = Robolectric.buildActivity(NewActivity.class, intent).setup().get();

		AutoCompleteTextView level1 = (AutoCompleteTextView) na.findViewById(R.id.txtLevel1);
		AutoCompleteTextView level2 = (AutoCompleteTextView) na.findViewById(R.id.txtLevel2);
		assertEquals("Work", level1.getAdapter().getItem(0));
		level1.setText("Work");
		level1.requestFocus();
		level2.requestFocus();
		assertEquals("Mail", level2.getAdapter().getItem(0));
		level2.setText("Calls");
		((TextView) na.findViewById(R.id.txtLevel3)).setText("Jim");
		((TextView) na.findViewById(R.id.txtAnnotation)).setText("P-7");
		((Spinner) na.findViewById(R.id.spinnerUnitMode)).setSelection(2);
		TestSupport.idle();
		EditText seconds = (EditText) na.findViewById(R.id.txtUnitValueInSeconds);
		assertEquals("90", seconds.getText().toString());
		seconds.setText("120");
		((CheckBox) na.findViewById(R.id.chkIsBillable)).setChecked(true);
		((CheckBox) na.findViewById(R.id.chkNotWorkingTime)).setChecked(true);
		((CheckBox) na.findViewById(R.id.chkSetActive)).setChecked(true);
		shadowOf(na).clickMenuItem(R.id.action_save);
		TestSupport.idle();
		assertTrue(na.isFinishing());

		Long id = Helpers.findActivityIdByDisplayString("Work: Calls: Jim");
		TTActivity a = Helpers.getCompleteActivity(ctx, id);
		assertEquals(Long.valueOf(1), a.getActivityGroup());
		assertEquals("P-7", a.getAnnotation1());
		assertEquals(Integer.valueOf(2), a.getUnitMode());
		assertEquals(Integer.valueOf(120), a.getUnitValueSeconds());
		assertTrue(a.getIsChargeable() && a.getIsBreak() && a.getIsRunning());
		assertTrue(Helpers.isActivityStarted(ctx, id));
		assertNotNull(row(R.id.tableLayoutRunningActivities, "Work: Calls: Jim|"));
	}

	@Test
	public void newActivityRejectsBadCharactersAndDuplicates() {
		activity("Work", "Mail", null);
		start();
		NewActivity na = Robolectric.buildActivity(NewActivity.class).setup().get();
		TextView level1 = (TextView) na.findViewById(R.id.txtLevel1);
		TextView level2 = (TextView) na.findViewById(R.id.txtLevel2);
		TextView annotation = (TextView) na.findViewById(R.id.txtAnnotation);

		level1.setText("a;b");
		shadowOf(na).clickMenuItem(R.id.action_save);
		assertEquals(na.getString(R.string.activity_invalid_characters), message(dialog()));

		level1.setText("Home");
		annotation.setText("x|y");
		shadowOf(na).clickMenuItem(R.id.action_save);
		assertEquals(na.getString(R.string.annotation_invalid_characters), message(dialog()));

		level1.setText("WORK");
		level2.setText("mail");
		annotation.setText("");
		shadowOf(na).clickMenuItem(R.id.action_save);
		assertEquals(na.getString(R.string.dlgDuplicateActivityNameTitle), shadowOf(dialog()).getTitle().toString());

		assertFalse(na.isFinishing());
		assertEquals(Long.valueOf(1), Helpers.getNumberOfTotalActivities(ctx));
	}

	// ---- job 2: start and stop ----

	@Test
	public void toggleStartsAndStopsOneAtATimeOrSeveral() {
		TTActivity a = activity("Alpha", null, null);
		TTActivity b = activity("Beta", null, null);
		start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.textViewHint).getVisibility());

		toggle(R.id.tableLayoutStoppedActivities, "Alpha").performClick();
		assertTrue(running(a));
		assertTrue(toggle(R.id.tableLayoutRunningActivities, "Alpha").isChecked());
		assertEquals(View.GONE, main.findViewById(R.id.textViewHint).getVisibility());
		assertNull(history().get(0).getEndTime());

		toggle(R.id.tableLayoutStoppedActivities, "Beta").performClick();
		assertTrue(running(b));
		assertFalse("only one running: Alpha stopped", running(a));
		assertNotNull(row(R.id.tableLayoutStoppedActivities, "Alpha|"));

		toggle(R.id.tableLayoutRunningActivities, "Beta").performClick();
		assertFalse(running(b));
		for (HistoryEntry e : history()) {
			assertNotNull("entry closed", e.getEndTime());
		}
		assertEquals(2, history().size());

		Singleton.getInstance().setPref(SettingsActivity.ALLOW_ONLY_ONE_RUNNING_ACTIVITY, "false");
		toggle(R.id.tableLayoutStoppedActivities, "Alpha").performClick();
		toggle(R.id.tableLayoutStoppedActivities, "Beta").performClick();
		assertTrue(running(a) && running(b));
		assertEquals("", rows(R.id.tableLayoutStoppedActivities));
	}

	@Test
	public void unitActivityAsksHowToStart() {
		TTActivity u = activity("Calls", null, 1);
		start();
		toggle(R.id.tableLayoutStoppedActivities, "Calls").performClick();
		AlertDialog chooser = dialog();
		assertEquals(4, shadowOf(chooser).getItems().length);
		assertEquals(main.getString(R.string.menu_start_activity_choose_mode_dialog_option_standard_unit) + " (1)",
				shadowOf(chooser).getItems()[2].toString());
		item(2);
		List<HistoryEntryUnit> units = Helpers.getHistoryUnit(ctx, HistoryFilter.TODAY_VIEW, null, null);
		assertEquals(1, units.size());
		assertEquals(Double.valueOf(1), units.get(0).getCount());
		assertFalse(running(u));
		assertFalse(toggle(R.id.tableLayoutStoppedActivities, "Calls").isChecked());

		toggle(R.id.tableLayoutStoppedActivities, "Calls").performClick();
		item(1);
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(DatePickerDialogActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals("manual_unit_entry", picker.getStringExtra("type"));
		assertEquals(u.getId().longValue(), picker.getLongExtra("activityId", -1));
		assertFalse(toggle(R.id.tableLayoutStoppedActivities, "Calls").isChecked());

		toggle(R.id.tableLayoutStoppedActivities, "Calls").performClick();
		dialog().cancel();
		TestSupport.idle();
		assertFalse(toggle(R.id.tableLayoutStoppedActivities, "Calls").isChecked());
		assertFalse(running(u));

		toggle(R.id.tableLayoutStoppedActivities, "Calls").performClick();
		item(0);
		assertTrue(running(u));
	}
}
