package com.galtaza.ptt;

import android.app.Activity;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class SendMailActivity extends Activity {

	/**
	 * Builds the CSV text as one header row, then one row per unit entry, then one row per time
	 * entry. Entries with id -1 are skipped. Every row must keep the 15 header columns in the same
	 * order.
	 */
	private String getCSVForReportType1(Date fromDate, Date toDate, List<HistoryEntry> entries, List<HistoryEntryUnit> entriesUnit, char sepChar) {
		StringWriter stringWriter = new StringWriter();
		CSVWriter writer = new CSVWriter(stringWriter, sepChar);
		int count = 0;
		List<String> headerList = new ArrayList<String>();
		headerList.add(this.getString(R.string.mail_report_fields_start_datetime));
		headerList.add(this.getString(R.string.mail_report_fields_end_datetime));
		headerList.add(this.getString(R.string.mail_report_fields_duration));
		headerList.add(this.getString(R.string.mail_report_fields_unit_count));
		headerList.add(this.getString(R.string.mail_report_fields_unit_value_in_seconds));
		headerList.add(this.getString(R.string.mail_report_fields_activity));
		headerList.add(this.getString(R.string.mail_report_fields_level1));
		headerList.add(this.getString(R.string.mail_report_fields_level2));
		headerList.add(this.getString(R.string.mail_report_fields_level3));
		headerList.add(this.getString(R.string.mail_report_fields_comment));
		headerList.add(this.getString(R.string.mail_report_fields_annotation));
		headerList.add(this.getString(R.string.mail_report_fields_is_billable));
		headerList.add(this.getString(R.string.mail_report_fields_is_paid));
		headerList.add(this.getString(R.string.mail_report_fields_ignore_unpaid));
		headerList.add(this.getString(R.string.mail_report_fields_is_break));
		writer.writeNext(headerList.toArray(new String[headerList.size()]));

		// Unit entries carry only a day, not a time. The start column holds the date alone and the
		// end column stays empty.
		for (HistoryEntryUnit entry : entriesUnit) {
			// An id of -1 marks an entry that is left out of the export. The same check guards
			// every entry loop in this class.
			if (entry.getId().longValue() != -1L) {
				List<String> entryColumns = new ArrayList<String>();
				count++;

				// startDateTime
				String startDateString = Helpers.fullDateDigitsFormatter.format(Helpers.getDateFromDateInt(entry.getDateInt()));
				entryColumns.add(startDateString);

				entryColumns.add("");


				String durationString = "";
				// Only unit mode 2 gets a duration and a unit value. The count below is filled for
				// any non-null unit mode.
				if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
					// Duration in milliseconds is count times unit seconds times 1000. For
					// example, 3 units of 900 s give 2,700,000 ms, which is 45 minutes. In unit
					// mode 2 the count and the unit value must both be non-null, or unboxing
					// throws a NullPointerException.
					Double durationMillis = entry.getCount() * entry.getUnitValueInSeconds().intValue() * 1000d;
					durationString += Helpers.getDurationStringAsHours(Long.valueOf(durationMillis.longValue()), false);
				}
				entryColumns.add(durationString);

				String unitCountString = "";
				if ((entry.getUnitMode() != null) && (entry.getCount() != null)) {
					unitCountString = String.valueOf(entry.getCount().longValue());
				}
				entryColumns.add(unitCountString);

				if ((entry.getUnitMode() != null) && (entry.getUnitMode().intValue() == 2)) {
					String unitValueInSecondsString = entry.getUnitValueInSeconds()
							.toString();
					entryColumns.add(unitValueInSecondsString);
				} else {
					String unitValueInSecondsString = "";
					entryColumns.add(unitValueInSecondsString);
				}

				String displayString = entry.getDisplayString();
				entryColumns.add(displayString);

				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
				}
				entryColumns.add(level1);

				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
				}
				entryColumns.add(level2);

				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
				}
				entryColumns.add(level3);

				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
				}
				entryColumns.add(comment);

				String annotation1 = "";
				String annotation1String = entry.getActivityAnnotation1();
				if (annotation1String != null) {
					annotation1 = annotation1String;
				}
				entryColumns.add(annotation1);

				String billable;
				if (entry.isChargeable())
					billable = this.getApplicationContext().getString(R.string.yes);
				else
					billable = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(billable);

				String isPaid;
				if (entry.isCharged())
					isPaid = this.getApplicationContext().getString(R.string.yes);
				else
					isPaid = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(isPaid);

				String ignoreUnpaid;
				if (entry.isIgnoreChargedState())
					ignoreUnpaid = this.getApplicationContext().getString(R.string.yes);
				else
					ignoreUnpaid = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(ignoreUnpaid);

				String isBreak;
				if (entry.getIsBreak())
					isBreak = this.getApplicationContext().getString(R.string.yes);
				else
					isBreak = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(isBreak);

				writer.writeNext(entryColumns.toArray(new String[entryColumns.size()]));
			}
		}

		for (HistoryEntry entry : entries) {
			if (entry.getId().longValue() != -1L) {
				List<String> entryColumns = new ArrayList<String>();
				count++;

				String startDateString = Helpers.fullDateDigitsFormatter.format(entry.getStartTime());
				String startTimeString = Helpers.hourFormatter.format(entry.getStartTime());

				String endDateString = "...";
				String endTimeString = "...";
				// A null end time, or one at epoch 0, marks an entry still running. The end
				// columns then show "..." and the duration stays empty.
				if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) {
					endDateString = Helpers.fullDateDigitsFormatter.format(entry.getEndTime());
					endTimeString = Helpers.hourFormatter.format(entry.getEndTime());
				}

				String startDateTimeString = startDateString + " " + startTimeString;
				entryColumns.add(startDateTimeString);

				String endDateTimeString = "...";
				if (!(entry.getEndTime() == null || entry.getEndTime().getTime() == 0)) {
					endDateTimeString = endDateString + " " + endTimeString;
				}
				entryColumns.add(endDateTimeString);

				String durationString = "";
				if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) {
					// Duration is end minus start in milliseconds. Start is read without a null
					// check, so any entry that has an end time also needs a start time.
					durationString += Helpers.getDurationStringAsHours(
							Long.valueOf(entry.getEndTime().getTime() - entry.getStartTime().getTime()),
							false);
				}
				entryColumns.add(durationString);

				String unitCountString = "";
				entryColumns.add(unitCountString);

				String unitValueInSecondsString = "";
				entryColumns.add(unitValueInSecondsString);

				String displayString = entry.getDisplayString();
				entryColumns.add(displayString);


				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
				}
				entryColumns.add(level1);

				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
				}
				entryColumns.add(level2);

				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
				}
				entryColumns.add(level3);

				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
				}
				entryColumns.add(comment);

				String annotation1 = "";
				String annotation1String = entry.getActivityAnnotation1();
				if (annotation1String != null) {
					annotation1 = annotation1String;
				}
				entryColumns.add(annotation1);

				String billable;
				if (entry.isChargeable())
					billable = this.getApplicationContext().getString(R.string.yes);
				else
					billable = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(billable);

				String isPaid;
				if (entry.isCharged())
					isPaid = this.getApplicationContext().getString(R.string.yes);
				else
					isPaid = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(isPaid);

				String ignoreUnpaid;
				if (entry.isIgnoreChargedState())
					ignoreUnpaid = this.getApplicationContext().getString(R.string.yes);
				else
					ignoreUnpaid = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(ignoreUnpaid);

				String isBreak;
				if (entry.getIsBreak())
					isBreak = this.getApplicationContext().getString(R.string.yes);
				else
					isBreak = this.getApplicationContext().getString(R.string.no);
				entryColumns.add(isBreak);

				writer.writeNext(entryColumns.toArray(new String[entryColumns.size()]));
			}
		}
		// Closing flushes the CSV writer into the StringWriter, so the returned string holds every
		// row written.
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stringWriter.toString();
	}


	/**
	 * Writes an .xls workbook (HSSF, the binary format) to the app cache directory and returns
	 * that file. The sheet has two header rows, then unit entries, then time entries, skipping id
	 * -1.
	 */
	private File createCompactList1XLSFromData(String fileName, Date fromDate,
											   Date toDate, List<HistoryEntry> entries,
											   List<HistoryEntryUnit> entriesUnit)
			throws IOException {
		Workbook wb = new HSSFWorkbook();
		CreationHelper createHelper = wb.getCreationHelper();

		CellStyle cellStyleDate = wb.createCellStyle();
		cellStyleDate.setDataFormat(createHelper.createDataFormat().getFormat(
				"m/d/yy"));

		CellStyle cellStyleTimeOnly = wb.createCellStyle();
		cellStyleTimeOnly.setDataFormat(createHelper.createDataFormat()
				.getFormat("h:mm"));
		cellStyleTimeOnly.setAlignment(CellStyle.ALIGN_CENTER);

		Sheet sheet1 = wb.createSheet(this.getApplicationContext().getString(
				R.string.mail_report_xls_sheetname));

		Row row = sheet1.createRow(0);
		Row row2 = sheet1.createRow(1);
		// Freezes both header rows so they stay visible while scrolling; no columns are frozen.
		sheet1.createFreezePane(0, 2, 0, 2);

		CellStyle cs = wb.createCellStyle();
		cs.setFillForegroundColor((short) 22);
		cs.setFillPattern(CellStyle.SOLID_FOREGROUND);

		CellStyle csCenter = wb.createCellStyle();
		csCenter.setFillForegroundColor((short) 22);
		csCenter.setFillPattern(CellStyle.SOLID_FOREGROUND);
		csCenter.setAlignment(CellStyle.ALIGN_CENTER);

		CellStyle csNormalCentered = wb.createCellStyle();
		csNormalCentered.setAlignment(CellStyle.ALIGN_CENTER);

		CellStyle csNormalCenteredWordWrap = wb.createCellStyle();
		csNormalCenteredWordWrap.setAlignment(CellStyle.ALIGN_CENTER);
		csNormalCenteredWordWrap.setWrapText(true);

		CellStyle csNormalRightAlign = wb.createCellStyle();
		csNormalRightAlign.setAlignment(CellStyle.ALIGN_RIGHT);

		Cell cell = null;
		boolean reportContainsUnitEntries = false;
		if (entriesUnit.size() > 0) {
			reportContainsUnitEntries = true;
		}
		// Column indices are handed out in order. The units column exists only when there are unit
		// entries, and then Level1 through Comment shift one column to the right.
		int nextColumn = 0;
		int indexOfDate = nextColumn++;
		int indexOfFrom = nextColumn++;
		int indexOfTo = nextColumn++;
		int indexOfHours = nextColumn++;
		int indexOfUnits = -1;
		if (reportContainsUnitEntries) {
			indexOfUnits = nextColumn++;
		}
		int indexOfLevel1 = nextColumn++;
		int indexOfLevel2 = nextColumn++;
		int indexOfLevel3 = nextColumn++;
		int indexOfComment = nextColumn++;


		cell = row.createCell(indexOfDate);
		cell.setCellValue(this.getString(R.string.mail_report_fields_start_date_only));
		cell.setCellStyle(csCenter);
		cell = row2.createCell(indexOfDate);
		cell.setCellStyle(csCenter);

		cell = row.createCell(indexOfFrom);
		cell.setCellValue(this.getString(R.string.mail_report_fields_time));
		cell.setCellStyle(csCenter);
		cell = row2.createCell(indexOfFrom);
		cell.setCellValue(this.getString(R.string.mail_report_fields_from));
		cell.setCellStyle(csCenter);
		// Merges the time title over the From and To columns, which are fixed here as columns 1 to
		// 2. This only holds while indexOfFrom and indexOfTo stay 1 and 2. Moving those columns,
		// or placing the optional units column before them, means this range must change too.
		sheet1.addMergedRegion(new CellRangeAddress(0, 0, 1, 2));
		cell = row2.createCell(indexOfTo);
		cell.setCellValue(this.getString(R.string.mail_report_fields_to));
		cell.setCellStyle(csCenter);

		cell = row.createCell(indexOfHours);
		cell.setCellValue(this.getString(R.string.mail_report_fields_duration));
		cell.setCellStyle(csCenter);
		cell = row2.createCell(indexOfHours);
		cell.setCellStyle(csCenter);

		if (reportContainsUnitEntries) {
			cell = row.createCell(indexOfUnits);
			cell.setCellValue(this.getString(R.string.mail_report_fields_unit_count));
			cell.setCellStyle(csCenter);
			cell = row2.createCell(indexOfUnits);
			cell.setCellStyle(csCenter);
		}

		cell = row.createCell(indexOfLevel1);
		cell.setCellValue(this.getString(R.string.mail_report_fields_level1));
		cell.setCellStyle(cs);
		cell = row2.createCell(indexOfLevel1);
		cell.setCellStyle(cs);

		cell = row.createCell(indexOfLevel2);
		cell.setCellValue(this.getString(R.string.mail_report_fields_level2));
		cell.setCellStyle(cs);
		cell = row2.createCell(indexOfLevel2);
		cell.setCellStyle(cs);

		cell = row.createCell(indexOfLevel3);
		cell.setCellValue(this.getString(R.string.mail_report_fields_level3));
		cell.setCellStyle(cs);
		cell = row2.createCell(indexOfLevel3);
		cell.setCellStyle(cs);

		cell = row.createCell(indexOfComment);
		cell.setCellValue(this.getString(R.string.mail_report_fields_comment));
		cell.setCellStyle(cs);
		cell = row2.createCell(indexOfComment);
		cell.setCellStyle(cs);
		// set column width
		sheet1.setColumnWidth(indexOfDate, 3200);
		sheet1.setColumnWidth(indexOfFrom, 2500);
		sheet1.setColumnWidth(indexOfTo, 2500);
		sheet1.setColumnWidth(indexOfHours, 3000);
		if (reportContainsUnitEntries) {
			sheet1.setColumnWidth(indexOfUnits, 5000);
		}
		sheet1.setColumnWidth(indexOfLevel1, 4000);
		sheet1.setColumnWidth(indexOfLevel2, 4000);
		sheet1.setColumnWidth(indexOfLevel3, 8000);
		sheet1.setColumnWidth(indexOfComment, 10000);

		CellStyle cellStyleDateDayOnly = wb.createCellStyle();
		cellStyleDateDayOnly.setDataFormat(createHelper.createDataFormat()
				.getFormat("m/d/yy"));
		cellStyleDateDayOnly.setAlignment(CellStyle.ALIGN_CENTER);

		CellStyle csWordWrap = wb.createCellStyle();
		csWordWrap.setWrapText(true);

		// Rows 0 and 1 are the headers, so data starts at offset + 1.
		int offset = 1;
		int count = 0;

		for (HistoryEntryUnit entry : entriesUnit) {
			if (entry.getId().longValue() != -1L) {
				count++;
				// offset 1 plus a count of at least 1 puts the first data row at index 2, directly
				// below the two header rows. Both loops share count, so time entries follow unit
				// entries with no gap.
				org.apache.poi.ss.usermodel.Row dataRow = sheet1.createRow(offset + count);

				cell = dataRow.createCell(indexOfDate);
				// Excel stores dates as serial numbers; the cell style decides whether the day or
				// the time part is shown.
				cell.setCellValue(Helpers.getDateFromDateInt(entry.getDateInt()));
				cell.setCellStyle(cellStyleDateDayOnly);

				String durationString = "";
				if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
					// Uses the same duration rule as the CSV export (count times unit seconds
					// times 1000). The result is written as text, not as a numeric cell.
					Double durationMillis = entry.getCount() * entry.getUnitValueInSeconds().intValue() * 1000d;
					durationString += Helpers.getDurationStringAsHours(Long.valueOf(durationMillis.longValue()), false);
				}
				cell = dataRow.createCell(indexOfHours);
				cell.setCellValue(durationString);
				cell.setCellStyle(csNormalCentered);

				// indexOfUnits is -1 only when entriesUnit is empty, and then this loop never
				// runs, so it is always a real column here. The cell is created even when no count
				// is set, which leaves it blank.
				cell = dataRow.createCell(indexOfUnits);
				if ((entry.getUnitMode() != null) && (entry.getCount() != null)) {
					cell.setCellValue(entry.getCount().longValue());
					cell.setCellStyle(csNormalCentered);
				}

				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
				}
				cell = dataRow.createCell(indexOfLevel1);
				cell.setCellValue(level1);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
				}
				cell = dataRow.createCell(indexOfLevel2);
				cell.setCellValue(level2);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
				}
				cell = dataRow.createCell(indexOfLevel3);
				cell.setCellValue(level3);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
				}
				cell = dataRow.createCell(indexOfComment);
				cell.setCellValue(comment);
				cell.setCellStyle(csNormalCenteredWordWrap);
			}
		}

		for (HistoryEntry entry : entries) {
			if (entry.getId().longValue() != -1L) {
				count++;
				org.apache.poi.ss.usermodel.Row dataRow = sheet1.createRow(offset + count);

				cell = dataRow.createCell(indexOfDate);
				// Without a start time the date cell gets an empty string but keeps the date
				// style.
				if (entry.getStartTime() == null)
					cell.setCellValue("");
				else
					cell.setCellValue(entry.getStartTime());
				cell.setCellStyle(cellStyleDateDayOnly);

				// The Date and From cells hold the same Date value. Only the style differs,
				// showing the day in one and h:mm in the other.
				cell = dataRow.createCell(indexOfFrom);
				if (entry.getStartTime() == null
						|| entry.getStartTime().getTime() == 0L) {
					cell.setCellValue("");
				} else {
					cell.setCellValue(entry.getStartTime());
				}
				cell.setCellStyle(cellStyleTimeOnly);

				cell = dataRow.createCell(indexOfTo);
				if (entry.getEndTime() == null
						|| entry.getEndTime().getTime() == 0L) {
					cell.setCellValue("");
				} else {
					cell.setCellValue(entry.getEndTime());
				}
				cell.setCellStyle(cellStyleTimeOnly);

				String durationString = "";
				if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) {
					durationString = "" + Helpers.getDurationStringAsHours(
							Long.valueOf(entry.getEndTime().getTime() - entry.getStartTime().getTime()),
							false);
				}
				cell = dataRow.createCell(indexOfHours);
				cell.setCellValue(durationString);
				cell.setCellStyle(csNormalCentered);

				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
				}
				cell = dataRow.createCell(indexOfLevel1);
				cell.setCellValue(level1);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
				}
				cell = dataRow.createCell(indexOfLevel2);
				cell.setCellValue(level2);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
				}
				cell = dataRow.createCell(indexOfLevel3);
				cell.setCellValue(level3);
				cell.setCellStyle(csNormalCenteredWordWrap);

				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
				}
				cell = dataRow.createCell(indexOfComment);
				cell.setCellValue(comment);
				cell.setCellStyle(csNormalCenteredWordWrap);
			}
		}

		// The file name is used directly under the app cache directory. A file left from an
		// earlier export is overwritten, since FileOutputStream truncates it.
		File cacheFile = new File(getApplicationContext().getCacheDir()
				+ File.separator + fileName);

		cacheFile.createNewFile();

		FileOutputStream os = null;
		try {
			os = new FileOutputStream(cacheFile);
			wb.write(os);

		} catch (Exception ex) {

		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception ex) {
			}
		}
		return cacheFile;
	}

}
