/*
 * Robolectric tests of the mail report screen, SendMailActivity. fillRange() stores three
 * activities with timed, running and unit entries and a day comment over three days. send() and
 * sendFor() fill the form, pick the report type by its 1-based number, press send and take the
 * started Intent. attachment() reads the attached file back through the content provider, and the
 * tests parse it as HTML text, an XLS sheet with POI, CSV lines or an XML DOM. Other tests cover
 * the form's presets and kept values, sends that fail, the external copy and the provider's
 * registration. alphaStart, adminStart and runningStart are set only by fillRange(), so tests that
 * read them must call it first.
 */
package com.galtaza.ptt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class MailReportTest {

	/**
	 * Base of every attachment URI; the localized file name is appended to it.
	 */
	private static final String AUTHORITY = "content://com.galtaza.ptt.mailattachment.provider/";
	private static final String TO = "boss@example.com";

	private Application app;
	private Date alphaStart;
	private Date adminStart;
	private Date runningStart;
	/** Ids above 127, which Long caches no more. */
	private long nextActivityId = 200;

	@Before
	public void setUp() {
		TestSupport.resetSingleton();
		app = RuntimeEnvironment.getApplication();
	}

	/** 4 to 6 March 2024: two timed activities on the 4th with a unit entry, a day comment only on the 5th, a running entry on the 6th. */
	private void fillRange() {
		long alpha = activity("Project", "Alpha", null, null);
		long admin = activity("Admin", null, null, null);
		long calls = activity("Calls", null, 2, 900);
		// The starts are kept so that the XLS tests can compare date cells with them.
		alphaStart = at(4, 9, 0);
		adminStart = at(4, 11, 0);
		runningStart = at(6, 8, 0);
		// Alpha runs 09:00–10:30, which is 1:30, and carries a comment. Admin runs 11:00–11:45,
		// which is 0:45. The third entry has no end, so it is still running.
		entry(alpha, alphaStart, at(4, 10, 30), "spec review");
		entry(admin, adminStart, at(4, 11, 45), null);
		entry(alpha, runningStart, null, null);
		HistoryEntryUnit unit = new HistoryEntryUnit();
		unit.setActivityId(calls);
		// The unit entry lies on the first day of the range. 3 units of 900 s make 2700 s, which
		// is the 0:45 the reports show for Calls.
		unit.setDateInt(20240304);
		unit.setCount(3.0);
		unit.setComment("hotline");
		Helpers.saveHistoryEntryUnit(app, unit, false, false);
		DayComment comment = new DayComment();
		// The comment's id is the date int of the middle day, which has no entries, so that day
		// appears in a report only through the comment.
		comment.setId(20240305L);
		comment.setActivityGroupId(1L);
		comment.setComment("Team offsite");
		Helpers.saveDayComment(app, comment, false, true, false);
		Helpers.getActivitiesForCurrentActivityGroup(app); // as the main screen loads them
	}

	private long activity(String level1, String level2, Integer unitMode, Integer unitSeconds) {
		TTActivity a = new TTActivity();
		// Each call takes the next id, so alpha, admin and calls get 200, 201 and 202 in
		// fillRange().
		a.setId(nextActivityId++);
		// Every activity gets "<level1> note" as annotation 1, which the CSV shows, for example
		// "Calls note".
		a.setAnnotation1(level1 + " note");
		a.setActivityGroup(1L);
		a.setLevel1(level1);
		a.setLevel2(level2);
		a.setUnitMode(unitMode);
		a.setUnitValueSeconds(unitSeconds);
		Helpers.saveActivity(app, a, false, true);
		return a.getId();
	}

	private void entry(long activityId, Date start, Date end, String comment) {
		HistoryEntry e = new HistoryEntry();
		e.setActivityId(activityId);
		e.setStartTime(start);
		e.setEndTime(end);
		e.setComment(comment);
		Helpers.saveHistoryEntry(app, e, false, false);
	}

	private static Date at(int day, int hour, int minute) {
		// Local time within the fixed month, with seconds and millis at zero, so values equal the
		// date cells the sheets hold.
		return new GregorianCalendar(2024, Calendar.MARCH, day, hour, minute).getTime();
	}

	private SendMailActivity screen() {
		// A new screen on each call, so the form starts from the values saved last.
		return Robolectric.buildActivity(SendMailActivity.class).setup().get();
	}

	/** Fills the form for 4 to 6 March 2024 with the report type (1..7), sends, and checks the mail intent. */
	private Intent send(SendMailActivity a, int type, int bodyRes) {
		Intent sent = sendFor(a, type, 2024, Calendar.MARCH, 4, 6);
		assertNotNull("a mail is sent", sent);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertArrayEquals(new String[] { TO }, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(a.getString(R.string.mail_report_mail_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(a.getString(bodyRes), sent.getStringExtra(Intent.EXTRA_TEXT));
		return sent;
	}

	/** Fills the form for these days of one month with the report type (1..7), sends, and gives the mail intent, if one went out. */
	private Intent sendFor(SendMailActivity a, int type, int year, int month, int fromDay, int toDay) {
		((TextView) a.findViewById(R.id.txtMailRecipient)).setText(TO);
		((TextView) a.findViewById(R.id.txtReportedUsername)).setText("Jane Doe");
		((DatePicker) a.findViewById(R.id.dpFrom)).updateDate(year, month, fromDay);
		((DatePicker) a.findViewById(R.id.dpTo)).updateDate(year, month, toDay);
		((Spinner) a.findViewById(R.id.spinnerReportType)).setSelection(type - 1);
		TestSupport.idle();
		shadowOf(a).clickMenuItem(R.id.action_send);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The attached file, read as another app does: through the content URI and the provider. */
	private byte[] attachment(Intent sent, int fileNameRes, String type) throws Exception {
		// The URI must be the authority plus the localized file name. The type is what the
		// provider's getType answers, and the bytes are read through the resolver as a receiving
		// app would read them.
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(AUTHORITY + app.getString(fileNameRes), uri.toString());
		ContentResolver resolver = app.getContentResolver();
		assertEquals(type, resolver.getType(uri));
		try (InputStream in = resolver.openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	private Sheet xls(byte[] bytes) throws Exception {
		// Only the first sheet of the workbook is examined.
		return new HSSFWorkbook(new ByteArrayInputStream(bytes)).getSheetAt(0);
	}

	private static String text(Row row, int column) {
		return row.getCell(column).getStringCellValue();
	}

	@Test
	public void formFromMainMenuPresetsAndValuesKeptForNextTime() {
		MainActivity main = TestSupport.startMain().get();
		shadowOf(main).clickMenuItem(R.id.action_mail_report);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SendMailActivity.class.getName(), open.getComponent().getClassName());
		SendMailActivity a = Robolectric.buildActivity(SendMailActivity.class, open).setup().get();

		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_send));
		assertNotNull(menu.findItem(R.id.action_cancel));

		Spinner spinner = a.findViewById(R.id.spinnerReportType);
		int[] types = { R.string.mail_report_type_1, R.string.mail_report_type_2, R.string.mail_report_type_3,
				R.string.mail_report_type_4, R.string.mail_report_type_5, R.string.mail_report_type_6, R.string.mail_report_type_7 };
		assertEquals(types.length, spinner.getCount());
		for (int i = 0; i < types.length; i++) {
			assertEquals(a.getString(types[i]), spinner.getItemAtPosition(i));
		}
		View username = a.findViewById(R.id.txtReportedUsername);
		// Only position 3, report type 4, shows the name field and its label; position 4 hides it
		// again.
		assertEquals("the name is for the daily details only", View.GONE, username.getVisibility());
		spinner.setSelection(3);
		TestSupport.idle();
		assertEquals(View.VISIBLE, username.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.lblReportedUsername).getVisibility());
		spinner.setSelection(4);
		TestSupport.idle();
		assertEquals(View.GONE, username.getVisibility());

		DatePicker from = a.findViewById(R.id.dpFrom);
		DatePicker to = a.findViewById(R.id.dpTo);
		LocalDate today = LocalDate.now();
		// Unless changed, the form runs from yesterday to today.
		assertEquals(today.minusDays(1), date(from));
		assertEquals(today, date(to));
		LocalDate lastWeek = today.minusWeeks(1);
		LocalDate lastMonth = today.minusMonths(1).withDayOfMonth(1);
		// The three preset items in order: last week Monday to Sunday, the whole previous month,
		// and the whole current month. lengthOfMonth() gives the last day, for example 30 for
		// June.
		LocalDate[][] presets = {
				{ lastWeek.with(DayOfWeek.MONDAY), lastWeek.with(DayOfWeek.SUNDAY) },
				{ lastMonth, lastMonth.withDayOfMonth(lastMonth.lengthOfMonth()) },
				{ today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth()) } };
		for (int i = 0; i < presets.length; i++) {
			a.findViewById(R.id.btnPresets).performClick();
			// Each preset is picked from the latest dialog, so the button must be clicked again
			// before each pick.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			assertEquals("preset " + i, presets[i][0], date(from));
			assertEquals("preset " + i, presets[i][1], date(to));
		}

		((TextView) a.findViewById(R.id.txtMailRecipient)).setText(TO);
		((TextView) username).setText("Jane Doe");
		spinner.setSelection(3);
		((CheckBox) a.findViewById(R.id.chkUseSDCard)).setChecked(true);
		TestSupport.idle();
		shadowOf(a).clickMenuItem(R.id.action_send);
		// The values are saved on send, so the restart below can read them back.
		assertNotNull(shadowOf(a).getNextStartedActivity());

		// next time: a new start of the app reads the prefs back from the database
		TestSupport.resetSingleton();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_mail_report);
		a = Robolectric.buildActivity(SendMailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TestSupport.idle();
		assertEquals(TO, ((TextView) a.findViewById(R.id.txtMailRecipient)).getText().toString());
		assertEquals("Jane Doe", ((TextView) a.findViewById(R.id.txtReportedUsername)).getText().toString());
		assertEquals(3, ((Spinner) a.findViewById(R.id.spinnerReportType)).getSelectedItemPosition());
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtReportedUsername).getVisibility());
		assertTrue(((CheckBox) a.findViewById(R.id.chkUseSDCard)).isChecked());

		shadowOf(a).clickMenuItem(R.id.action_cancel);
		assertTrue(a.isFinishing());
	}

	private static LocalDate date(DatePicker p) {
		return LocalDate.of(p.getYear(), p.getMonth() + 1, p.getDayOfMonth());
	}

	@Test
	public void detailsListHtml() throws Exception {
		fillRange();
		Intent sent = send(screen(), 1, R.string.mail_report_mail_body);
		String html = new String(attachment(sent, R.string.mail_report_filename, "text/html"), StandardCharsets.UTF_8);
		assertTrue(html.startsWith("<!DOCTYPE html>"));
		// The alpha row: start date and time, end date and time, 1:30, the full name, level 1,
		// level 2, an empty level 3, and the comment.
		assertTrue(html.contains("<td align='left'>2024-03-04</td><td align='left'>09:00</td><td align='left'>2024-03-04</td>"
				+ "<td align='left'>10:30</td><td align='left'>1:30</td><td align='left'>Project: Alpha</td><td align='left'>Project</td>"
				+ "<td align='left'>Alpha</td><td align='left'></td><td align='left'>spec review</td>"));
		assertTrue(html.contains("<td align='left'>11:00</td><td align='left'>2024-03-04</td><td align='left'>11:45</td><td align='left'>0:45</td><td align='left'>Admin</td>"));
		// A running entry shows "..." for end date and time and an empty duration.
		assertTrue("running entry", html.contains("<td align='left'>2024-03-06</td><td align='left'>08:00</td><td align='left'>...</td><td align='left'>...</td><td align='left'></td>"));
		// The unit row gives the unit count and the seconds per unit in place of times.
		assertTrue("unit entry", html.contains("<td align='left'>2024-03-04</td><td align='left'>3</td><td align='left'>900</td><td align='left'>Calls</td>"));
		// split() gives one more piece than there are matches, so 5 pieces mean 4 data rows.
		assertEquals("three time rows and one unit row", 4, html.split("<tr class='(odd|even)'>").length - 1);
	}

	@Test
	public void detailsListXls() throws Exception {
		fillRange();
		Intent sent = send(screen(), 2, R.string.mail_report_mail_body_xls);
		Sheet sheet = xls(attachment(sent, R.string.mail_report_filename_xls, "application/vnd.ms-excel"));
		assertEquals(app.getString(R.string.mail_report_xls_sheetname), sheet.getSheetName());
		assertEquals(app.getString(R.string.mail_report_fields_is_break), text(sheet.getRow(0), 13));
		// getLastRowNum() is 0-based, so 4 means five rows, with the unit row placed before the
		// timed rows.
		assertEquals("header, the unit entry, three time entries", 4, sheet.getLastRowNum());
		Row unit = sheet.getRow(1);
		// A unit entry's date cell holds midnight of its day.
		assertEquals(at(4, 0, 0), unit.getCell(0).getDateCellValue());
		assertEquals("0:45", text(unit, 2));
		assertEquals(3, unit.getCell(3).getNumericCellValue(), 0);
		assertEquals("hotline", text(unit, 8));
		Row alpha = sheet.getRow(2);
		assertEquals(alphaStart, alpha.getCell(0).getDateCellValue());
		assertEquals(at(4, 10, 30), alpha.getCell(1).getDateCellValue());
		assertEquals("1:30", text(alpha, 2));
		assertEquals("Project: Alpha", text(alpha, 4));
		assertEquals("Alpha", text(alpha, 6));
		assertEquals(adminStart, sheet.getRow(3).getCell(0).getDateCellValue());
		Row running = sheet.getRow(4);
		assertEquals(runningStart, running.getCell(0).getDateCellValue());
		// The running entry's end and duration cells are empty strings.
		assertEquals("", text(running, 1));
		assertEquals("", text(running, 2));
	}

	@Test
	public void detailsListCsv() throws Exception {
		fillRange();
		Intent sent = send(screen(), 3, R.string.mail_report_mail_body_csv);
		// trim() drops the final line break, so the split gives the header and four rows. Fields
		// are quoted and separated by semicolons.
		String[] lines = new String(attachment(sent, R.string.mail_report_filename_csv, "text/csv"), StandardCharsets.UTF_8).trim().split("\n");
		assertEquals(5, lines.length);
		assertTrue(lines[0].startsWith("\"Start\";\"End\";\"Duration\";"));
		// The unit line has an empty end, 0:45, count 3, 900 s, name and level 1 "Calls", empty
		// levels 2 and 3, its comment, the annotation, and four "No" flags.
		assertEquals("\"2024-03-04\";\"\";\"0:45\";\"3\";\"900\";\"Calls\";\"Calls\";\"\";\"\";\"hotline\";\"Calls note\";\"No\";\"No\";\"No\";\"No\"", lines[1]);
		assertEquals("\"2024-03-04 09:00\";\"2024-03-04 10:30\";\"1:30\";\"\";\"\";\"Project: Alpha\";\"Project\";\"Alpha\";\"\";\"spec review\";\"Project note\";\"No\";\"No\";\"No\";\"No\"", lines[2]);
		assertTrue(lines[3].startsWith("\"2024-03-04 11:00\";\"2024-03-04 11:45\";\"0:45\";"));
		// A running entry gets "..." as end and an empty duration, as in the HTML list.
		assertTrue("running entry", lines[4].startsWith("\"2024-03-06 08:00\";\"...\";\"\";"));
	}

	@Test
	public void dailyDetailsHtmlWithCommentOnlyDay() throws Exception {
		fillRange();
		Intent sent = send(screen(), 4, R.string.mail_report_mail_body);
		String html = new String(attachment(sent, R.string.mail_report_filename, "text/html"), StandardCharsets.UTF_8);
		// The name entered in the form appears in the caption only for this report type.
		assertTrue(html.contains("<div id='sub_caption_name'>Jane Doe</div>"));
		assertTrue("the day with only a comment", html.contains(Helpers.fullDateFormatter.format(at(5, 0, 0))));
		assertTrue(html.contains("<tr class='day_comment'><td width='10px' class='t2_whitebackground noborder vp5'></td>"
				+ "<td align='left' colspan=4 class='vp5' valign='top'>Team offsite</td>"));
		// Under end 10:30 the gray line gives the duration as 01:30, and the comment sits under
		// the activity name.
		assertTrue(html.contains(">09:00<br/><span class='t2_graytext'>&nbsp;</span></td><td align='left' width='1*' class='vp5' valign='top'>10:30<br/>"
				+ "<span class='t2_graytext'>01:30</span></td><td align='left' colspan=2 class='vp5' valign='top'>Project: Alpha<br/><span class='t2_graytext'>spec review</span>"));
		// The unit row shows the count with its time, 3 × 900 s = 45 minutes, in gray beneath.
		assertTrue("unit row", html.contains(">3<br/><span class='t2_graytext'>45" + app.getString(R.string.abbreviation_for_minute) + "</span>"));
		assertTrue("running entry", html.contains(">08:00<br/><span class='t2_graytext'>&nbsp;</span></td><td align='left' width='1*' class='vp5' valign='top'>...<br/>"));
		String total = "<td colspan=3 align='left' width='auto' class='vp5' valign='top'>%s</td><td align='right' colspan=1 class='vp5' valign='top'>%s</td>";
		assertTrue(html.contains(String.format(total, "Admin", "0:45")));
		// A unit activity's total gives the time, followed by the unit count in brackets.
		assertTrue(html.contains(String.format(total, "Calls", "0:45 (3)")));
		// Only the start of the Project total cell is checked, because its running entry counts up
		// to the moment the report is made.
		assertTrue("running entries count up to now", html.contains("valign='top'>Project</td><td align='right' colspan=1 class='vp5' valign='top'>"));
	}

	@Test
	public void dailyDetailsForAWeekOneDayOfDecember() throws Exception {
		// Walks back from the last day of December while the default calendar puts the day in week
		// 1, then steps one day forward to the first December day of that week.
		GregorianCalendar day = new GregorianCalendar(2024, Calendar.DECEMBER, 31);
		while (day.get(Calendar.WEEK_OF_YEAR) == 1) {
			day.add(Calendar.DAY_OF_YEAR, -1);
		}
		day.add(Calendar.DAY_OF_YEAR, 1);
		long project = activity("Project", null, null, null);
		entry(project, new Date(day.getTimeInMillis() + 9 * 3600000L), new Date(day.getTimeInMillis() + 10 * 3600000L), null);

		Intent sent = sendFor(screen(), 4, 2024, Calendar.DECEMBER, day.get(Calendar.DAY_OF_MONTH), 31);
		String html = new String(attachment(sent, R.string.mail_report_filename, "text/html"), StandardCharsets.UTF_8);
		// Moves to the first day of that week, so the expected span runs from there through six
		// days later, in SHORT dates that may lie in January.
		day.set(Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek());
		java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
		String week = df.format(day.getTime());
		day.add(Calendar.DAY_OF_YEAR, 6);
		assertTrue(html, html.contains(" 1<br/>" + week + " - " + df.format(day.getTime()) + "</td>"));
	}

	@Test
	public void xlsThatCannotBeWrittenSendsNoMail() {
		fillRange();
		// A directory made under the XLS file name in the cache keeps the report file from being
		// written. mkdirs() returning true shows that nothing held that path before.
		File blocked = new File(app.getCacheDir(), app.getString(R.string.mail_report_filename_xls));
		assertTrue(blocked.mkdirs());
		for (int type : new int[] { 5, 7 }) {
			// Report types 5 and 7 both write this file, and neither may start a mail when it
			// cannot.
			assertNull("report type " + type, sendFor(screen(), type, 2024, Calendar.MARCH, 4, 6));
		}
	}

	@Test
	public void groupedByActivitiesXls() throws Exception {
		fillRange();
		Intent sent = send(screen(), 5, R.string.mail_report_mail_body_xls);
		Sheet sheet = xls(attachment(sent, R.string.mail_report_filename_xls, "application/vnd.ms-excel"));
		assertEquals(app.getString(R.string.mail_report_xls_sheet_name), sheet.getSheetName());
		assertEquals(app.getString(R.string.mail_report_xls_header_from), text(sheet.getRow(0), 0));
		// Rows 0 to 2 hold the range header, row 3 holds the column titles, and data starts at row
		// 4.
		assertEquals(app.getString(R.string.mail_report_fields_level1), text(sheet.getRow(3), 0));
		Row admin = null, calls = null, project = null, running = null;
		int alphaRows = 0;
		for (int r = 4; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			String level1 = text(row, 0);
			String level2 = text(row, 1);
			// A detail row holds its start date in column 3, which POI stores as NUMERIC. Any
			// other row counts as a group header, and the first header per level 1 is taken.
			boolean header = row.getCell(3) == null || row.getCell(3).getCellTypeEnum() != CellType.NUMERIC;
			if (header && level1.equals("Admin") && admin == null) admin = row;
			if (header && level1.equals("Calls") && calls == null) calls = row;
			if (header && level1.equals("Project") && project == null) project = row;
			if (!header && level2.equals("Alpha")) {
				alphaRows++;
				if (row.getCell(3).getDateCellValue().equals(runningStart)) running = row;
			}
		}
		assertEquals("0:45", text(admin, 5));
		assertEquals("0:45", text(calls, 5));
		assertEquals(3, calls.getCell(7).getNumericCellValue(), 0);
		// Project's total is alpha's finished 1:30 alone.
		assertEquals("a still running entry adds nothing", "1:30", text(project, 5));
		// The two Alpha detail rows are the finished entry and the running one.
		assertEquals(2, alphaRows);
		assertEquals("", text(running, 4));
		// The running row's empty duration cell carries a cell comment saying the activity is
		// still running.
		assertEquals(app.getString(R.string.mail_report_xls_cell_comment_activity_is_still_running),
				running.getCell(4).getCellComment().getString().getString());
	}

	@Test
	public void xmlExport() throws Exception {
		fillRange();
		Intent sent = send(screen(), 6, R.string.mail_report_mail_body_xml);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(attachment(sent, R.string.mail_report_filename_xml, "text/xml")));
		assertEquals("report", doc.getDocumentElement().getTagName());
		// Only timed entries are entry elements, in start order, so item 2 is the running one.
		assertEquals(3, doc.getElementsByTagName("entry").getLength());
		Element alpha = (Element) doc.getElementsByTagName("entry").item(0);
		assertEquals("2024-03-04", value(alpha, "startDate"));
		assertEquals("10:30", value(alpha, "endTime"));
		// 09:00 to 10:30 is 90 minutes × 60 = 5400 seconds.
		assertEquals("5400", value(alpha, "durationInSeconds"));
		assertEquals("Project: Alpha", value(alpha, "activity"));
		assertEquals("spec review", value(alpha, "comment"));
		assertEquals("1", value(alpha, "isWorkingTime"));
		Element running = (Element) doc.getElementsByTagName("entry").item(2);
		assertEquals("08:00", value(running, "startTime"));
		assertEquals("", value(running, "endDateTime"));
		assertEquals("", value(running, "durationInSeconds"));
		assertEquals(1, doc.getElementsByTagName("unitBasedEntry").getLength());
		Element unit = (Element) doc.getElementsByTagName("unitBasedEntry").item(0);
		assertEquals("2024-03-04", value(unit, "date"));
		// The count is written as a double, hence "3.0".
		assertEquals("3.0", value(unit, "unitCount"));
		assertEquals("900", value(unit, "unitValueInSeconds"));
		assertEquals("Calls", value(unit, "level1"));
	}

	private static String value(Element e, String tag) {
		// Takes the text of the first descendant element with that tag.
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}

	@Test
	public void compactListXls() throws Exception {
		fillRange();
		Intent sent = send(screen(), 7, R.string.mail_report_mail_body_xls);
		Sheet sheet = xls(attachment(sent, R.string.mail_report_filename_xls, "application/vnd.ms-excel"));
		assertEquals(app.getString(R.string.mail_report_fields_time), text(sheet.getRow(0), 1));
		// The column titles span two header rows.
		assertEquals(app.getString(R.string.mail_report_fields_to), text(sheet.getRow(1), 2));
		// The units column appears when the range holds unit entries.
		assertEquals("units column when there are unit entries", app.getString(R.string.mail_report_fields_unit_count), text(sheet.getRow(0), 4));
		// Row numbers are 0-based, so 5 means six rows.
		assertEquals("two header rows, the unit entry, three time entries", 5, sheet.getLastRowNum());
		Row unit = sheet.getRow(2);
		assertEquals(at(4, 0, 0), unit.getCell(0).getDateCellValue());
		assertEquals("0:45", text(unit, 3));
		assertEquals(3, unit.getCell(4).getNumericCellValue(), 0);
		assertEquals("Calls", text(unit, 5));
		Row alpha = sheet.getRow(3);
		assertEquals(alphaStart, alpha.getCell(1).getDateCellValue());
		assertEquals(at(4, 10, 30), alpha.getCell(2).getDateCellValue());
		assertEquals("1:30", text(alpha, 3));
		assertEquals("Alpha", text(alpha, 6));
		assertEquals("spec review", text(alpha, 8));
		assertEquals("Admin", text(sheet.getRow(4), 5));
		Row running = sheet.getRow(5);
		assertEquals(runningStart, running.getCell(1).getDateCellValue());
		assertEquals("", text(running, 2));
		assertEquals("", text(running, 3));
	}

	@Test
	public void useSdCardAlsoWritesTheAppsExternalFolder() throws Exception {
		fillRange();
		// The external copy is written only while storage reports as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SendMailActivity a = screen();
		((CheckBox) a.findViewById(R.id.chkUseSDCard)).setChecked(true);

		Intent html = send(a, 1, R.string.mail_report_mail_body);
		File copy = new File(a.getExternalFilesDir(null), app.getString(R.string.mail_report_filename));
		// With the box checked, the mail carries a file URI of the copy in the app's external
		// folder in place of the provider URI.
		assertEquals(Uri.fromFile(copy), html.getParcelableExtra(Intent.EXTRA_STREAM));
		String cached = new String(Files.readAllBytes(new File(app.getCacheDir(), copy.getName()).toPath()), StandardCharsets.UTF_8);
		assertTrue(cached.contains("spec review"));
		// The cache file is still written, and the external copy holds the same text without its
		// surrounding whitespace.
		assertEquals(cached.trim(), new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

		Intent xls = send(a, 2, R.string.mail_report_mail_body_xls);
		copy = new File(a.getExternalFilesDir(null), app.getString(R.string.mail_report_filename_xls));
		assertEquals(Uri.fromFile(copy), xls.getParcelableExtra(Intent.EXTRA_STREAM));
		// For XLS the two files are byte for byte equal.
		assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), copy.getName()).toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void noMailAppShowsTheErrorAndKeepsTheForm() {
		// With activity checking on, starting an Intent that no activity resolves fails, as it
		// would with no mail app installed.
		shadowOf(app).checkActivities(true);
		SendMailActivity a = screen();
		((TextView) a.findViewById(R.id.txtMailRecipient)).setText(TO);
		shadowOf(a).clickMenuItem(R.id.action_send);
		assertEquals(app.getString(R.string.error_no_mail_activity_found),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A new screen shows the recipient, so it was saved even though the send failed.
		assertEquals("the recipient is kept", TO, screen().<TextView>findViewById(R.id.txtMailRecipient).getText().toString());
	}

	@Test
	public void providerIsRegisteredAndServesCachedFilesReadOnly() throws Exception {
		ProviderInfo info = app.getPackageManager().resolveContentProvider("com.galtaza.ptt.mailattachment.provider", 0);
		assertEquals(MailAttachmentProvider.class.getName(), info.name);
		// The provider is not exported. Access comes only through the URI grant that the manifest
		// allows.
		assertFalse(info.exported);
		assertTrue("the send intent grants the mail app read access", info.grantUriPermissions);
		ContentResolver resolver = app.getContentResolver();
		try {
			// A name with no file in the cache must fail with FileNotFoundException.
			resolver.openInputStream(Uri.parse(AUTHORITY + "missing.html"));
			fail();
		} catch (FileNotFoundException expected) {
		}
		File cached = new File(app.getCacheDir(), "kept.csv");
		Files.write(cached.toPath(), "a;b".getBytes(StandardCharsets.UTF_8));
		// Opening or writing for output must fail with an IOException. The file is then checked to
		// be unchanged.
		try (OutputStream out = resolver.openOutputStream(Uri.parse(AUTHORITY + "kept.csv"))) {
			out.write('x');
			fail();
		} catch (IOException expected) {
		}
		assertEquals("a;b", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
	}
}
