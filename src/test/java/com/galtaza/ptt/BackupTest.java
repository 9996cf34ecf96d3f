/*
 * Tests the backup screen end to end: creating a backup in the app's external files directory,
 * listing it, deleting it and restoring it. A backup file is checked both raw, as marker lines
 * around a gzip Base64 JSON payload, and by what the app reads back. snapshot turns every group,
 * activity, time entry, unit entry and day comment into text, so a restore is proven by equal
 * snapshots before the backup and after the restore. The restore task's background work runs on a
 * paused executor. Each test therefore decides when that work runs and can inspect the screen
 * before, during and after it.
 */
package com.galtaza.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * The application context; backups are written to its external files directory.
	 */
	private final Context c = RuntimeEnvironment.getApplication();
	/** Runs the RestoreTask's doInBackground on a background thread when the test says so. */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() {
		TestSupport.resetSingleton();
		// The backup button checks the storage state; mounted lets it write, and one test later
		// sets it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// All AsyncTask background work now waits on this executor until a test calls runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	private BackupActivity open() {
		return Robolectric.buildActivity(BackupActivity.class).setup().get();
	}

	private static String listed(BackupActivity a) {
		ListView lv = a.findViewById(R.id.lvBackups);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			// One item text per line, so comparisons check the order of entries as well as their
			// content.
			sb.append(lv.getItemAtPosition(i)).append('\n');
		}
		return sb.toString();
	}

	private File createBackup(BackupActivity a) {
		// Comparing directory listings before and after finds the new file whatever timestamp its
		// name carries.
		File[] before = c.getExternalFilesDir(null).listFiles();
		a.findViewById(R.id.btnBackupToSD).performClick();
		TestSupport.idle();
		assertEquals(a.getString(R.string.backup_to_sd_success), ShadowToast.getTextOfLatestToast());
		File[] after = c.getExternalFilesDir(null).listFiles();
		// Exactly one file was added by the click.
		assertEquals(before.length + 1, after.length);
		for (File f : after) {
			if (!Arrays.asList(before).contains(f)) {
				return f;
			}
		}
		throw new AssertionError();
	}

	/** Taps the list entry, picks item (0 Restore, 1 Delete) and confirms with Yes. */
	private void tapAndConfirm(BackupActivity a, int entry, int item) {
		ListView lv = a.findViewById(R.id.lvBackups);
		// The item click opens a choice dialog. Picking an item opens a confirmation dialog, which
		// latestDialog then returns for the Yes click.
		shadowOf(lv).performItemClick(entry);
		shadowOf(TestSupport.latestDialog()).clickOnItem(item);
		TestSupport.click(TestSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	private static String status(BackupActivity a) {
		TextView t = a.findViewById(R.id.txtRestoreProgress);
		// A hidden progress view counts as empty, so "" means no restore status is shown.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/** Everything a backup holds, as the app reads it back. */
	private String snapshot() {
		StringBuilder sb = new StringBuilder();
		for (ActivityGroup g : Helpers.getActivityGroups(c)) {
			sb.append("group ").append(g.getId()).append(' ').append(g.getName()).append(' ').append(g.getUuid()).append('\n');
		}
		for (TTActivity a : Helpers.getActivitiesForAllActivityGroups(c)) {
			// The four flags are appended without spaces, for example "truefalsetruefalse".
			sb.append("activity ").append(a.getId()).append(' ').append(a.getUuid()).append(' ').append(a.getActivityGroup())
					.append(' ').append(a.getDisplayString()).append(' ').append(a.getLevel4()).append(' ').append(a.getAnnotation1()).append(' ')
					.append(a.getIsRunning()).append(a.getIsArchived()).append(a.getIsChargeable()).append(a.getIsBreak())
					.append(' ').append(a.getDisplayOrder()).append(' ').append(a.getUnitMode()).append(' ')
					.append(a.getUnitModeDefaultAction()).append(' ').append(a.getUnitModeDefaultCount()).append(' ')
					.append(a.getUnitValueSeconds()).append('\n');
		}
		for (HistoryEntry e : Helpers.getHistory(c, HistoryFilter.ALL, null, null)) {
			sb.append("entry ").append(e.getId()).append(' ').append(e.getUuid()).append(' ').append(e.getActivityId())
					.append(' ').append(e.getStartTime()).append(" - ").append(e.getEndTime()).append(' ')
					.append(Helpers.isHistoryItemRunning(c, e.getId())).append(' ').append(e.getComment()).append(' ')
					.append(e.isCharged()).append(e.isIgnoreChargedState()).append('\n');
		}
		for (HistoryEntryUnit e : Helpers.getHistoryUnit(c, HistoryFilter.ALL, null, null)) {
			sb.append("unit ").append(e.getId()).append(' ').append(e.getUuid()).append(' ').append(e.getActivityId())
					.append(' ').append(e.getDateInt()).append(' ').append(e.getCount()).append(' ').append(e.getComment())
					.append(' ').append(e.isCharged()).append(e.isIgnoreChargedState()).append('\n');
		}
		for (DayComment d : Helpers.getDayCommentAll(c)) {
			sb.append("day ").append(d.getId()).append(' ').append(d.getActivityGroupId()).append(' ')
					.append(d.getComment()).append(' ').append(d.getFlag1()).append('\n');
		}
		return sb.toString();
	}

	private TTActivity activity(long group, String level1, String level2, boolean running) {
		TTActivity a = new TTActivity();
		a.setActivityGroup(group);
		a.setLevel1(level1);
		a.setLevel2(level2);
		a.setIsChargeable(true);
		a.setIsRunning(running);
		Helpers.saveActivity(c, a, false, false);
		return a;
	}

	private void entry(TTActivity a, long start, Long end, String comment, boolean charged) {
		HistoryEntry e = new HistoryEntry();
		e.setActivityId(a.getId());
		e.setStartTime(new Date(start));
		e.setEndTime(end == null ? null : new Date(end));
		e.setComment(comment);
		e.setCharged(charged);
		Helpers.saveHistoryEntry(c, e, false, false);
	}

	private void makeData() {
		ActivityGroup home = new ActivityGroup();
		home.setName("Home");
		Helpers.saveGroup(c, home, false, false);

		// Group id 1 is used directly, next to Home, which gets whatever id its save produced.
		TTActivity work = activity(1, "Work", "Project X", true);
		work.setLevel4("Phase 1");
		Helpers.saveActivity(c, work, true, false);
		TTActivity calls = activity(1, "Calls", null, false);
		calls.setUnitMode(1);
		calls.setUnitModeDefaultCount(2.5);
		Helpers.saveActivity(c, calls, true, false);
		TTActivity garden = activity(home.getId(), "Garden", null, false);

		// Drops the milliseconds (12345 ms becomes 12000), so times read back match the times
		// written even if they are stored in whole seconds.
		long now = new Date().getTime() / 1000 * 1000;
		long hour = 3600 * 1000;
		entry(work, now - 3 * hour, now - 2 * hour, "Kick-off", true);
		// A null end time leaves this entry running; in the snapshot it shows as " null true
		// ongoing".
		entry(work, now - hour, null, "ongoing", false);
		// Two days back and in the Home group, so the backup holds entries from a second day and a
		// second group.
		entry(garden, now - 50 * hour, now - 48 * hour, null, false);

		HistoryEntryUnit u = new HistoryEntryUnit();
		u.setActivityId(calls.getId());
		u.setDateInt(Helpers.getDateInt(new Date()));
		u.setCount(3.0);
		u.setComment("three calls");
		Helpers.saveHistoryEntryUnit(c, u, false, false);

		DayComment d = new DayComment();
		// The day comment's id is the date itself as an integer.
		d.setId((long) Helpers.getDateInt(new Date()));
		d.setActivityGroupId(1L);
		d.setComment("Busy day");
		d.setFlag1(1);
		Helpers.saveDayComment(c, d, false, false, false);
	}

	@Test
	public void createWritesMarkedGzipBase64FileListedNewestFirst() throws Exception {
		MainActivity main = TestSupport.startMain().get();
		shadowOf(main).clickMenuItem(R.id.action_backup);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BackupActivity.class.getName(), intent.getComponent().getClassName());
		BackupActivity a = Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
		assertEquals("", listed(a));
		assertEquals(View.GONE, a.findViewById(R.id.txtExistingBackups).getVisibility());

		// A hand-written older backup checks both the newest-first order and how names are turned
		// into date and time.
		File older = new File(c.getExternalFilesDir(null), "ptt_backup_2001-02-03_04-05-06.ttb");
		Files.write(older.toPath(), "x".getBytes());
		File file = createBackup(a);
		assertTrue(file.getName().matches("ptt_backup_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.ttb"));
		String n = file.getName();
		// Characters 11 to 20 of the name are the date and 22 to 29 the time, with dashes turned
		// into colons. For example, ptt_backup_2001-02-03_04-05-06.ttb lists as "2001-02-03
		// 04:05:06".
		assertEquals(n.substring(11, 21) + " " + n.substring(22, 30).replace('-', ':') + "\n2001-02-03 04:05:06\n", listed(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtExistingBackups).getVisibility());

		// The -1 limit keeps a trailing empty piece, so exactly 3 parts also means the file ends
		// without a newline.
		String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n", -1);
		assertEquals(3, lines.length);
		assertEquals("##BACKUP-START##", lines[0]);
		assertEquals("##BACKUP-END##", lines[2]);
		// DONT_GUNZIP returns the raw bytes, which start with gzip's first magic byte 0x1f; the
		// plain decode just below unzips them.
		byte[] raw = net.iharder.Base64.decode(lines[1], net.iharder.Base64.DONT_GUNZIP);
		assertEquals("gzip", 0x1f, raw[0]);
		JSONObject json = new JSONObject(new String(net.iharder.Base64.decode(lines[1]), StandardCharsets.UTF_8));
		assertEquals(2, json.getJSONObject("meta").getInt("version"));
		for (String key : new String[] { "preferences", "activity_groups", "activities", "history", "unit_history", "day_comments" }) {
			assertTrue(key, json.has(key));
		}

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.findViewById(R.id.btnBackupToSD).performClick();
		assertEquals(a.getString(R.string.backup_no_sdcard_found), ShadowToast.getTextOfLatestToast());
		// With storage removed no file is added; only the older file and the created one remain.
		assertEquals(2, c.getExternalFilesDir(null).list().length);
	}

	/** Fills the database and backs it up, then wipes it as a new install does; gives what the backup holds. */
	private String backUpThenWipe() throws Exception {
		makeData();
		String before = snapshot();
		createBackup(open());
		// a new install: empty database, fresh app state; the backup file stays
		assertTrue(c.deleteDatabase("ptt.db"));
		TestSupport.resetSingleton();
		return before;
	}

	@Test
	public void roundTripRestoresEverythingIntoAnEmptyDatabase() throws Exception {
		String before = backUpThenWipe();
		// The running entry is in the backup, with a null end, the running flag and its comment.
		assertTrue(before, before.contains(" null true ongoing"));
		assertFalse(snapshot().contains("Work"));

		// as a user goes: Backup from the main screen's menu; the main screen stays behind it during the restore
		ActivityController<MainActivity> mainScreen = TestSupport.startMain();
		MainActivity main = mainScreen.get();
		shadowOf(main).clickMenuItem(R.id.action_backup);
		// Pausing and stopping the main screen matches how it sits behind the backup screen.
		mainScreen.pause().stop();
		BackupActivity a = Robolectric.buildActivity(BackupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		tapAndConfirm(a, 0, 0);
		// The restore has been queued but not run, so no status shows yet.
		assertEquals("", status(a));
		tapAndConfirm(a, 0, 0);
		// A second restore tap while one is pending is refused with a toast.
		assertEquals(a.getString(R.string.backup_restore_already_in_progress), ShadowToast.getTextOfLatestToast());
		// Exactly one task ran, so the refused tap queued nothing.
		assertEquals(1, background.runAll());
		// One main-looper task shows the first progress update; the idle after it delivers the
		// rest and the final message.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(a.getString(R.string.backup_progress_header) + "\n\n" + a.getString(R.string.backup_progress_preferences)
				+ "\n\n", status(a));
		TestSupport.idle();
		assertEquals("\n\n" + a.getString(R.string.backup_restore_success_message) + "\n\n", status(a));

		assertEquals(before, snapshot());

		// Restarting the main screen must show the restored activities and history.
		mainScreen.restart().resume();
		String screen = TestSupport.screenText(main);
		assertTrue(screen, screen.contains("Work: Project X"));
		assertTrue(screen, screen.contains("Calls"));
		assertTrue(screen, screen.contains("Kick-off"));
	}

	@Test
	public void restoreGoesOnWhenTheUserLeavesTheScreen() throws Exception {
		String before = backUpThenWipe();
		assertTrue(before, before.contains(" Phase 1 "));

		ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
		tapAndConfirm(screen.get(), 0, 0);
		// The screen is destroyed before the background work runs, and the restore still completes
		// afterwards.
		screen.pause().stop().destroy();
		assertEquals(1, background.runAll());
		TestSupport.idle();
		assertEquals(before, snapshot());
	}

	@Test
	public void restoreFailsWithoutMarkersOrWithBrokenPayloadAndChangesNothing() throws Exception {
		makeData();
		File good = createBackup(open());
		// Keeps only the payload line; the good file and the database are then removed, so none of
		// the broken files can restore anything.
		String payload = new String(Files.readAllBytes(good.toPath()), StandardCharsets.UTF_8).split("\n")[1];
		assertTrue(good.delete());
		assertTrue(c.deleteDatabase("ptt.db"));
		TestSupport.resetSingleton();
		String empty = snapshot();

		File dir = c.getExternalFilesDir(null);
		// Three broken files: a payload without markers, a payload cut in half, and a valid gzip
		// Base64 of "{}", which holds no meta.
		String[] contents = { payload, "##BACKUP-START##\n" + payload.substring(0, payload.length() / 2) + "\n##BACKUP-END##",
				"##BACKUP-START##\n" + net.iharder.Base64.encodeBytes("{}".getBytes(), net.iharder.Base64.GZIP) + "\n##BACKUP-END##" };
		for (int i = 0; i < contents.length; i++) {
			// Dates 03, 02 and 01 make the newest-first list put contents[i] at position i.
			Files.write(new File(dir, "ptt_backup_2020-01-0" + (3 - i) + "_10-00-00.ttb").toPath(), contents[i].getBytes());
		}
		BackupActivity a = open();
		String failed = "\n\n" + a.getString(R.string.backup_restore_failed_message);
		// Only the third gets the extra line, because its JSON parses but has no version.
		String[] expected = { failed + "\n\n", failed + "\n\n", failed + "\nVersion info not found.\n\n" };
		for (int i = 0; i < contents.length; i++) {
			tapAndConfirm(a, i, 0);
			background.runAll();
			TestSupport.idle();
			assertEquals(expected[i], status(a));
			// Failure text is shown in opaque red, 0xFFFF0000.
			assertEquals(0xFFFF0000, ((TextView) a.findViewById(R.id.txtRestoreProgress)).getCurrentTextColor());
		}
		// None of the failed restores changed the database.
		assertEquals(empty, snapshot());
	}

	@Test
	public void deleteRemovesTheFileAndItsEntry() {
		BackupActivity a = open();
		File file = createBackup(a);
		// Item 1 of the choice dialog is Delete.
		tapAndConfirm(a, 0, 1);
		assertFalse(file.exists());
		assertEquals(a.getString(R.string.backup_deleted_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("", listed(a));
	}

	@Test
	public void locationSpinnerListsThatFoldersBackups() {
		BackupActivity a = open();
		createBackup(a);
		String ours = listed(a);
		Spinner spinner = a.findViewById(R.id.spinnerBackupLocation);
		// Position 1 is the legacy location entry.
		assertEquals(a.getString(R.string.backup_location_legacy), spinner.getItemAtPosition(1));
		spinner.setSelection(1);
		TestSupport.idle();
		// Choosing the other folder lists that folder's backups, so the backup made here is
		// absent.
		assertFalse("/sdcard/ is listed instead", listed(a).contains(ours));
		spinner.setSelection(0);
		TestSupport.idle();
		assertEquals(ours, listed(a));
	}
}
