package com.galtaza.ptt;

import android.app.Activity;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds report exports from history entries: an XLS file in the cache directory and an XML
 * string.
 */
public class SendMailActivity extends Activity {

	/**
	 * Builds a one-sheet XLS with a frozen, filterable header row and one row per entry whose id
	 * is not -1, unit-based entries first and then time-based ones. The workbook is written to the
	 * cache directory under fileName, replacing any file of that name.
	 */
	private File createXLSFromData(String fileName, final Date fromDate,
			final Date toDate, final List<HistoryEntry> entities,
			final List<HistoryEntryUnit> unitEntities) throws IOException {
		Workbook wb = new HSSFWorkbook();
		CreationHelper createHelper = wb.getCreationHelper();
		CellStyle cellStyleDate = wb.createCellStyle();
		cellStyleDate.setDataFormat(createHelper.createDataFormat().getFormat(
				"m/d/yy h:mm"));

		Sheet sheet1 = wb.createSheet(getApplicationContext().getString(
				R.string.mail_report_xls_sheetname));
		Row row = sheet1.createRow(0);
		// Splits below row 0 so the header row stays visible while scrolling.
		sheet1.createFreezePane(0, 1, 0, 1);

		CellStyle cs = wb.createCellStyle();
		cs.setFillForegroundColor((short) 22);
		cs.setFillPattern(CellStyle.SOLID_FOREGROUND);

		// Column indexes in display order. The header and both entry loops address cells only
		// through these, so changing a value here moves that column everywhere.
		final int START = 0;
		final int END = 1;
		final int DURATION = 2;
		final int UNITS = 3;
		final int ACTIVITY = 4;
		final int LEVEL1 = 5;
		final int LEVEL2 = 6;
		final int LEVEL3 = 7;
		final int COMMENT = 8;
		final int ANNOTATION_1 = 9;
		final int IS_BILLABLE = 10;
		final int IS_PAID = 11;
		final int IGNORE_PAID = 12;
		final int IS_BREAK = 13;

		// Must name the highest column index, since the auto-filter range is derived from it.
		final int LAST = IS_BREAK;

		Cell c;
		c = row.createCell(START);
		c.setCellValue(getString(R.string.mail_report_fields_start_datetime));
		c.setCellStyle(cs);
		c = row.createCell(END);
		c.setCellValue(getString(R.string.mail_report_fields_end_datetime));
		c.setCellStyle(cs);
		c = row.createCell(DURATION);
		c.setCellValue(getString(R.string.mail_report_fields_duration));
		c.setCellStyle(cs);
		c = row.createCell(UNITS);
		c.setCellValue(getString(R.string.mail_report_fields_unit_count));
		c.setCellStyle(cs);
		c = row.createCell(ACTIVITY);
		c.setCellValue(getString(R.string.mail_report_fields_activity));
		c.setCellStyle(cs);
		c = row.createCell(LEVEL1);
		c.setCellValue(getString(R.string.mail_report_fields_level1));
		c.setCellStyle(cs);
		c = row.createCell(LEVEL2);
		c.setCellValue(getString(R.string.mail_report_fields_level2));
		c.setCellStyle(cs);
		c = row.createCell(LEVEL3);
		c.setCellValue(getString(R.string.mail_report_fields_level3));
		c.setCellStyle(cs);
		c = row.createCell(COMMENT);
		c.setCellValue(getString(R.string.mail_report_fields_comment));
		c.setCellStyle(cs);
		c = row.createCell(ANNOTATION_1);
		c.setCellValue(getString(R.string.mail_report_fields_annotation));
		c.setCellStyle(cs);
		c = row.createCell(IS_BILLABLE);
		c.setCellValue(getString(R.string.mail_report_fields_is_billable));
		c.setCellStyle(cs);
		c = row.createCell(IS_PAID);
		c.setCellValue(getString(R.string.mail_report_fields_is_paid));
		c.setCellStyle(cs);
		c = row.createCell(IGNORE_PAID);
		c.setCellValue(getString(R.string.mail_report_fields_ignore_unpaid));
		c.setCellStyle(cs);
		c = row.createCell(IS_BREAK);
		c.setCellValue(getString(R.string.mail_report_fields_is_break));
		c.setCellStyle(cs);

		// Takes one letter from the alphabet at position LAST - 1; with LAST = 13 that is
		// substring(12, 13), "M", so the filter range is A1:M1. LAST must stay between 1 and 26 or
		// substring throws.
		String lastColumn = new StringBuilder()
				.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ").substring(LAST - 1, LAST);
		LogS.d("SendMailActivity:createXLSFromData",
				"lastColumn: " + lastColumn);
		sheet1.setAutoFilter(CellRangeAddress.valueOf("A1:" + lastColumn + "1"));

		// Widths are in 1/256 of a character, so 4200 is about 16 characters.
		sheet1.setColumnWidth(START, 4200);
		sheet1.setColumnWidth(END, 4200);
		// A German default locale gets a narrower duration column and a wider unit-count column;
		// every other locale uses 3000 for both.
		if ("deu".equals(Locale.getDefault().getISO3Language())) {
			sheet1.setColumnWidth(DURATION, 2200);
			sheet1.setColumnWidth(UNITS, 5000);
		} else {
			sheet1.setColumnWidth(DURATION, 3000);
			sheet1.setColumnWidth(UNITS, 3000);
		}
		sheet1.setColumnWidth(ACTIVITY, 7000);
		sheet1.setColumnWidth(LEVEL1, 4000);
		sheet1.setColumnWidth(LEVEL2, 4000);
		sheet1.setColumnWidth(LEVEL3, 4000);
		sheet1.setColumnWidth(COMMENT, 10000);
		sheet1.setColumnWidth(ANNOTATION_1, 5000);
		sheet1.setColumnWidth(IS_BILLABLE, 5000);
		sheet1.setColumnWidth(IS_PAID, 3300);
		sheet1.setColumnWidth(IGNORE_PAID, 7200); 
		sheet1.setColumnWidth(IS_BREAK, 4500);

		CellStyle cellStyleDateDayOnly = wb.createCellStyle();
		cellStyleDateDayOnly.setDataFormat(createHelper.createDataFormat()
				.getFormat("m/d/yy"));

		CellStyle csWordWrap = wb.createCellStyle();
		csWordWrap.setWrapText(true);

		// Row 0 is the header. i grows only for written entries, so skipped ids leave no blank
		// rows.
		int i = 0;
		// unit-based entries first, then time-based entries
		for (HistoryEntryUnit n : unitEntities) {
			if(n.getId() != -1) {
				i = i + 1;
				row = sheet1.createRow(i);

				c = row.createCell(START);
				// Unit-based entries carry only a day, so the start cell uses the date-only style
				// and no END cell is created.
				c.setCellValue(Helpers.getDateFromDateInt(n.getDateInt()));
				c.setCellStyle(cellStyleDateDayOnly);
				
				String durationString = "";
				// duration string
				if (n.getUnitMode() != null
						&& n.getUnitMode() == 2) {
					// Only unit mode 2 gets a duration: count × seconds per unit × 1000 ms, e.g. 3
					// units of 900 s give 2,700,000 ms. In this mode getCount() and
					// getUnitValueInSeconds() must both be non-null or unboxing throws; intValue
					// drops any fraction of the per-unit seconds.
					Double durationMillis = n.getCount()
							* n.getUnitValueInSeconds().intValue() * 1000.0;
					durationString = ""
							+ Helpers.getDurationStringAsHours(
									durationMillis.longValue(), false);
				}

				c = row.createCell(DURATION);
				c.setCellValue(durationString);

				c = row.createCell(UNITS);
				// longValue drops any fractional part of the count, e.g. 2.5 is shown as 2.
				if (n.getUnitMode() != null && n.getCount() != null) {
					c.setCellValue(n.getCount().longValue());
				}

				String displayString = n.getDisplayString();
				c = row.createCell(ACTIVITY);
				c.setCellValue(displayString);

				String s1 = "";
				if (n.getLevel1() != null) {
					s1 = n.getLevel1();
				}
				c = row.createCell(LEVEL1);
				c.setCellValue(s1);

				String s2 = "";
				if (n.getLevel2() != null) {
					s2 = n.getLevel2();
				}
				c = row.createCell(LEVEL2);
				c.setCellValue(s2);

				String s3 = "";
				if (n.getLevel3() != null) {
					s3 = n.getLevel3();
				}
				c = row.createCell(LEVEL3);
				c.setCellValue(s3);

				String comment = "";
				if (n.getComment() != null) {
					comment = n.getComment();
				}
				row.createCell(COMMENT).setCellValue(comment);

				String annotation1 = "";
				String a1 = n.getActivityAnnotation1();
				if (a1 != null) {
					annotation1 = a1;
				}
				row.createCell(ANNOTATION_1).setCellValue(annotation1);

				c = row.createCell(IS_BILLABLE);
				if (n.isChargeable() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IS_PAID);
				if (n.isCharged() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IGNORE_PAID);
				if (n.isIgnoreChargedState() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IS_BREAK);
				if (n.getIsBreak() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}
			}
		}

		for (HistoryEntry n : entities) {
			if(n.getId() != -1) {
				i = i + 1;
				row = sheet1.createRow(i);

				c = row.createCell(START);

				if (n.getStartTime() == null) {
					c.setCellValue("");
				} else {
					// A Date is stored as a numeric serial; the date style applied below makes it
					// display as a date and time.
					c.setCellValue(n.getStartTime());
				}
				c.setCellStyle(cellStyleDate);

				c = row.createCell(END);

				// An end time of 0 (the epoch) is treated like null, i.e. an entry not yet ended,
				// and leaves the cell empty.
				if (n.getEndTime() == null || n.getEndTime().getTime() == 0) {
					c.setCellValue("");
				} else {
					c.setCellValue(n.getEndTime());
				}

				c.setCellStyle(cellStyleDate);

				// duration string
				String durationString = "";
				// Duration is computed only for ended entries, and getStartTime() must then be
				// non-null, since it is read without a check.
				if (n.getEndTime() != null && n.getEndTime().getTime() > 0) {
					durationString = ""
							+ Helpers.getDurationStringAsHours(
									n.getEndTime().getTime()
											- n.getStartTime().getTime(), false);
				}

				c = row.createCell(DURATION);
				c.setCellValue(durationString);

				String displayString = n.getDisplayString();
				c = row.createCell(ACTIVITY);
				c.setCellValue(displayString);

				String s1 = "";
				if (n.getLevel1() != null) {
					s1 = n.getLevel1();
				}
				c = row.createCell(LEVEL1);
				c.setCellValue(s1);

				String s2 = "";
				if (n.getLevel2() != null) {
					s2 = n.getLevel2();
				}
				c = row.createCell(LEVEL2);
				c.setCellValue(s2);

				String s3 = "";
				if (n.getLevel3() != null) {
					s3 = n.getLevel3();
				}
				c = row.createCell(LEVEL3);
				c.setCellValue(s3);

				String c1 = "";
				if (n.getComment() != null) {
					c1 = n.getComment();
				}
				row.createCell(COMMENT).setCellValue(c1);

				String a1 = "";
				String an1 = n.getActivityAnnotation1();
				if (an1 != null) {
					a1 = an1;
				}
				row.createCell(ANNOTATION_1).setCellValue(a1);

				c = row.createCell(IS_BILLABLE);
				if (n.isChargeable() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IS_PAID);
				if (n.isCharged() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IGNORE_PAID);
				if (n.isIgnoreChargedState() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}

				c = row.createCell(IS_BREAK);
				if (n.getIsBreak() == true) {
					c.setCellValue(getApplicationContext().getString(
							R.string.yes));
				} else {
					c.setCellValue(getApplicationContext().getString(R.string.no));
				}
			}
		}

		// store the XLS document
		File xlsFileInCache = new File(getApplicationContext().getCacheDir()
				+ File.separator + fileName);
		// Has no effect if the file exists; FileOutputStream then truncates it before writing.
		xlsFileInCache.createNewFile();

		FileOutputStream fileOut = null;
		try {
			// Any failure while opening or writing is swallowed, so the returned File can exist
			// with partial or no content, and the caller cannot tell from this method.
			fileOut = new FileOutputStream(xlsFileInCache);
			wb.write(fileOut);
		} catch (Exception e) {
			// catch exception, but do nothing
		} finally {
			// close the output stream if open
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (Exception e) {
					// catch exception, but do nothing
				}
			}
		}

		return xlsFileInCache;
	}

	/**
	 * Copies src to dst in 1 KB chunks, creating or truncating dst. read returns -1 at end of
	 * stream, which ends the loop.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Returns the report as an indented UTF-8 XML string with root <report>. Time-based <entry>
	 * elements come first, then <unitBasedEntry> elements, the reverse of the XLS order. Entries
	 * with id -1 are skipped, and flags are written as "1" or "0".
	 */
	private String getXMLForExportType1(final Date fromDate, final Date toDate,
			final List<HistoryEntry> entities,
			final List<HistoryEntryUnit> unitEntities)
			throws IllegalArgumentException, IllegalStateException, IOException {
		String XML_ELEMENT_NAME_TIME_BASED_ENTRY = "entry";
		String XML_ELEMENT_NAME_UNIT_BASED_ENTRY = "unitBasedEntry";
		XmlSerializer xs = Xml.newSerializer();
		StringWriter sw = new StringWriter();
		xs.setOutput(sw);
		xs.startDocument("UTF-8", true);
		xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
				true);

		xs.startTag(null, "report");

		int i = 0;
		// time-based entries
		for (HistoryEntry n : entities) {
			if(n.getId() != -1) {
				i = i + 1;
				xs.startTag(null, XML_ELEMENT_NAME_TIME_BASED_ENTRY);
				xs.attribute(null, "uuid", n.getUuid());
				xs.attribute(null, "rowId", "" + n.getId());

				String startTimeString = "", startDateString = "", endTimeString = "", endDateString = "", startDateTimeString = "", endDateTimeString = "";

				// Start time is required here, because the formatters are called on it without a
				// null check.
				startDateString = Helpers.fullDateDigitsFormatter.format(n.getStartTime());

				startTimeString = Helpers.hourFormatter.format(n.getStartTime());
				startDateTimeString = Helpers.dateToISOString(n.getStartTime());

				// As in the XLS export, a null or zero end time means not ended. The end elements
				// are still written, empty, so every entry has the same children.
				if (n.getEndTime() != null && n.getEndTime().getTime() > 0) {
					endDateString = Helpers.fullDateDigitsFormatter.format(n.getEndTime());
					
					endTimeString = Helpers.hourFormatter.format(n.getEndTime());
					endDateTimeString = Helpers.dateToISOString(n.getEndTime());
				}
				xs.startTag(null, "startDateTime");
				xs.text(startDateTimeString);
				xs.endTag(null, "startDateTime");

				xs.startTag(null, "startDate");
				xs.text(startDateString);
				xs.endTag(null, "startDate");

				xs.startTag(null, "startTime");
				xs.text(startTimeString);
				xs.endTag(null, "startTime");

				xs.startTag(null, "endDateTime");
				xs.text(endDateTimeString);
				xs.endTag(null, "endDateTime");

				xs.startTag(null, "endDate");
				xs.text(endDateString);
				xs.endTag(null, "endDate");

				xs.startTag(null, "endTime");
				xs.text(endTimeString);
				xs.endTag(null, "endTime");

				String elapsedSecondsString = "";
				// Integer division truncates to whole seconds, e.g. 90,500 ms gives "90".
				if (n.getEndTime() != null && n.getEndTime().getTime() > 0) {
					elapsedSecondsString = ""
							+ ((n.getEndTime().getTime() - n.getStartTime()
									.getTime()) / 1000);
				}

				xs.startTag(null, "durationInSeconds");
				xs.text(elapsedSecondsString);
				xs.endTag(null, "durationInSeconds");

				String durationString = "";
				if (n.getEndTime() != null && n.getEndTime().getTime() > 0) {
					durationString = ""
							+ Helpers.getDurationStringAsHours(
									n.getEndTime().getTime()
											- n.getStartTime().getTime(), false);
				}
				xs.startTag(null, "durationString");
				xs.text(durationString);
				xs.endTag(null, "durationString");

				String displayString = n.getDisplayString();
				xs.startTag(null, "activity");
				xs.text(displayString);
				xs.endTag(null, "activity");

				String s1 = "";
				if (n.getLevel1() != null) {
					s1 = n.getLevel1();
				}
				xs.startTag(null, "level1");
				xs.text(s1);
				xs.endTag(null, "level1");

				String s2 = "";
				if (n.getLevel2() != null) {
					s2 = n.getLevel2();
				}
				xs.startTag(null, "level2");
				xs.text(s2);
				xs.endTag(null, "level2");

				String s3 = "";
				if (n.getLevel3() != null) {
					s3 = n.getLevel3();
				}
				xs.startTag(null, "level3");
				xs.text(s3);
				xs.endTag(null, "level3");

				String c1 = "";
				if (n.getComment() != null) {
					c1 = n.getComment();
				}
				xs.startTag(null, "comment");
				xs.text(c1);
				xs.endTag(null, "comment");

				String a1 = "";
				String an1 = n.getActivityAnnotation1();
				if (an1 != null) {
					a1 = an1;
				}
				xs.startTag(null, "annotation");
				xs.text(a1);
				xs.endTag(null, "annotation");

				xs.startTag(null, "isBillable");
				if (n.isChargeable() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "isBillable");

				xs.startTag(null, "isPaid");
				if (n.isCharged() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "isPaid");

				xs.startTag(null, "ignorePaidStatus");
				if (n.isIgnoreChargedState() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "ignorePaidStatus");

				// Inverse of the break flag: a break writes 0, working time writes 1.
				xs.startTag(null, "isWorkingTime");
				if (n.getIsBreak() == true) {
					xs.text("0");
				} else {
					xs.text("1");
				}
				xs.endTag(null, "isWorkingTime");

				xs.endTag(null, XML_ELEMENT_NAME_TIME_BASED_ENTRY);
			}
		}

		// unit-based entries
		for (HistoryEntryUnit n : unitEntities) {
			if(n.getId() != -1) {
				i = i + 1;
				xs.startTag(null, XML_ELEMENT_NAME_UNIT_BASED_ENTRY);
				xs.attribute(null, "uuid", n.getUuid());
				xs.attribute(null, "rowId", "" + n.getId());

				String startDateString = Helpers.fullDateDigitsFormatter
						.format(Helpers.getDateFromDateInt(n.getDateInt()));
				xs.startTag(null, "date");
				xs.text(startDateString);
				xs.endTag(null, "date");

				DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
				dfs.setDecimalSeparator(',');
				// String.valueOf on a null count writes the text "null".
				String unitCountString = String.valueOf(n.getCount());
				xs.startTag(null, "unitCount");
				xs.text(unitCountString);
				xs.endTag(null, "unitCount");
				
				// unitValueInSeconds is written only in unit mode 2, so other modes have no such
				// element; in mode 2 a null value throws on toString().
				if (n.getUnitMode() != null
						&& n.getUnitMode() == 2) {
					String unitValueInSecondsString = n
							.getUnitValueInSeconds().toString();

					xs.startTag(null, "unitValueInSeconds");
					xs.text(unitValueInSecondsString);
					xs.endTag(null, "unitValueInSeconds");
				}

				String displayString = n.getDisplayString();
				xs.startTag(null, "activity");
				xs.text(displayString);
				xs.endTag(null, "activity");

				String s1 = "";
				if (n.getLevel1() != null) {
					s1 = n.getLevel1();
				}
				xs.startTag(null, "level1");
				xs.text(s1);
				xs.endTag(null, "level1");

				String s2 = "";
				if (n.getLevel2() != null) {
					s2 = n.getLevel2();
				}
				xs.startTag(null, "level2");
				xs.text(s2);
				xs.endTag(null, "level2");

				String s3 = "";
				if (n.getLevel3() != null) {
					s3 = n.getLevel3();
				}
				xs.startTag(null, "level3");
				xs.text(s3);
				xs.endTag(null, "level3");

				String c1 = "";
				if (n.getComment() != null) {
					c1 = n.getComment();
				}
				xs.startTag(null, "comment");
				xs.text(c1);
				xs.endTag(null, "comment");

				String a1 = "";
				String an1 = n.getActivityAnnotation1();
				if (an1 != null) {
					a1 = an1;
				}
				xs.startTag(null, "annotation");
				xs.text(a1);
				xs.endTag(null, "annotation");

				xs.startTag(null, "isBillable");
				if (n.isChargeable() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "isBillable");

				xs.startTag(null, "isPaid");
				if (n.isCharged() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "isPaid");

				xs.startTag(null, "ignorePaidStatus");
				if (n.isIgnoreChargedState() == true) {
					xs.text("1");
				} else {
					xs.text("0");
				}
				xs.endTag(null, "ignorePaidStatus");

				xs.startTag(null, "isWorkingTime");
				if (n.getIsBreak() == true) {
					xs.text("0");
				} else {
					xs.text("1");
				}
				xs.endTag(null, "isWorkingTime");

				xs.endTag(null, XML_ELEMENT_NAME_UNIT_BASED_ENTRY);
			}
		}

		xs.endTag(null, "report");
		xs.endDocument();

		return sw.toString();
	}
}
