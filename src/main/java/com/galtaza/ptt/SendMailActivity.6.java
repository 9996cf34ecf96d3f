package com.galtaza.ptt;

import android.app.Activity;
import android.text.Html;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SendMailActivity extends Activity {

	/**
	 * Builds the report as two HTML tables: one for timed entries (from entries) and one for unit
	 * entries (from entriesUnit). Rows with id -1 are left out of both. The caption shows the
	 * range from "from" to "to".
	 */
	private String getHTMLForReportType1(Date from, Date to, List<HistoryEntry> entries, List<HistoryEntryUnit> entriesUnit) {
		String msg = "";
		String space = " ";
		
		msg += "<table width=100% summary='" + getString(R.string.mail_report_table_title) + "'>";
		msg += "<caption>";
		msg += getString(R.string.mail_report_table_title);
		msg += "<div id='sub_caption'>";
		msg += Helpers.fullDateFormatter.format(from);
		msg += space;
		msg += getString(R.string.mail_report_fields_to_title);
		msg += space;
		msg += Helpers.fullDateFormatter.format(to);
		msg += "</div>";
		msg += "</caption>";
		msg += "<thead>";
		msg += "<tr>";
		// The header order must match the order of the cells in the loop below. Adding or moving a
		// column means changing both places.
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_start_date) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_start_time) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_end_date) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_end_time) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_duration) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_activity) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level1) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level2) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level3) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_comment) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_annotation) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_billable) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_paid) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_ignore_unpaid) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_break) + "</th>";
		msg += "</tr>";
		msg += "</thead>";
		msg += "<tbody>";
		int i = 0;
		// Table Data	
		for (HistoryEntry entry : entries) {
			
			if (entry.getId() != -1) {	// Skip entries with id -1
				
				// The counter only advances for rows that are written. Skipped entries therefore
				// do not break the odd/even alternation.
				i++;
				// The first written row gets i = 1 and class 'odd', the second gets 'even', and so
				// on.
				if (i%2 == 0) {
					msg += "<tr class='even'>"; 
				} else {
					msg += "<tr class='odd'>";
				}
				
				String start_date = Helpers.fullDateDigitsFormatter.format(entry.getStartTime());
				String start_time = Helpers.hourFormatter.format(entry.getStartTime());
				
				String end_date = "...";
				String end_time = "...";
				// An entry with no end time, or an end time at or before the epoch, counts as
				// still open. Its end cells show "..." and its duration cell stays empty.
				if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) {
					end_date = Helpers.fullDateDigitsFormatter.format(entry.getEndTime());
					end_time = Helpers.hourFormatter.format(entry.getEndTime());
				}
				
				msg += "<td align='left'>" + start_date + "</td>";
				msg += "<td align='left'>" + start_time + "</td>";
				msg += "<td align='left'>" + end_date + "</td>";
				msg += "<td align='left'>" + end_time + "</td>";
				String duration = "";
				if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) {
					// The duration is passed as end minus start in milliseconds. For example,
					// 09:00 to 10:30 gives 5,400,000.
					duration = "" + Helpers.getDurationStringAsHours(entry.getEndTime().getTime() - entry.getStartTime().getTime(), false);
				}
				msg += "<td align='left'>" + duration + "</td>";
				
				String activity = entry.getDisplayString();
				// fromHtml(...).toString() reduces stored markup to plain text, so "<b>A</b> &amp;
				// B" becomes "A & B". The free-text fields below get the same treatment only when
				// they are non-null.
				activity = Html.fromHtml(activity).toString();
				msg += "<td align='left'>" + activity + "</td>";
				
				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
					level1 = Html.fromHtml(level1).toString();
				}
				msg += "<td align='left'>" + level1 + "</td>";
				
				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
					level2 = Html.fromHtml(level2).toString();
				}
				msg += "<td align='left'>" + level2 + "</td>";
				
				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
					level3 = Html.fromHtml(level3).toString();
				}
				msg += "<td align='left'>" + level3 + "</td>";
				
				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
					comment = Html.fromHtml(comment).toString();
				}
				msg += "<td align='left'>" + comment + "</td>";
				
				String annotation1 = "";
				String annotation1String = entry.getActivityAnnotation1();
				if (annotation1String != null) {
					annotation1 = annotation1String;
					annotation1 = Html.fromHtml(annotation1).toString();
				}
				msg += "<td align='left'>" + annotation1 + "</td>";
				
				// These four yes/no cells follow the last four headers: billable, paid, ignore
				// unpaid, break.
				if (entry.isChargeable()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.isCharged()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.isIgnoreChargedState()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.getIsBreak()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				msg += "</tr>";
			}
		}
		msg += "</tbody>";
		msg += "<tfoot>";
		msg += "<tr>";
		msg += "</tr>";
		msg += "</tfoot>";
		msg += "</table>";
		
		// unit entries
		msg += "<table width=100%>";
		msg += "<thead>";
		msg += "<tr>";
		// It has the same columns as the first table, except that the four start/end date and time
		// columns plus duration are replaced by date, count and unit value.
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_unit_date) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_unit_count) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_unit_value_in_seconds) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_activity) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level1) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level2) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_level3) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_comment) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_annotation) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_billable) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_paid) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_ignore_unpaid) + "</th>";
		msg += "<th align='left'>" + getString(R.string.mail_report_fields_is_break) + "</th>";
		msg += "</tr>";
		msg += "</thead>";
		msg += "<tbody>";
		// The counter is reset so that striping in the second table also starts with 'odd'.
		i = 0;
			
		for (HistoryEntryUnit entry : entriesUnit) {
			
			if (entry.getId() != -1) {	// Skip entries with id -1
				
				i++;
				if (i%2 == 0) {
					msg += "<tr class='even'>"; 
				} else {
					msg += "<tr class='odd'>";
				}
				
				// Unit entries carry only a day, stored as a date int, so they have no time-of-day
				// or end columns.
				String start_date = Helpers.fullDateDigitsFormatter.format(Helpers.getDateFromDateInt(entry.getDateInt()));
				
				msg += "<td align='left'>" + start_date + "</td>";
				
				String unitCount = String.valueOf(entry.getCount());
				// remove last zero if e.g. 12.0 or 13,0
				unitCount = unitCount.replaceFirst("[.,]0$", ""); 
				msg += "<td align='left'>" + unitCount + "</td>";
				
				String unitValueInSeconds = "";
				// getUnitMode() is compared with null, so it returns a reference type. The null
				// check must come first, because "== 2" unboxes the value and would throw on null.
				if (entry.getUnitMode() != null) {
					// The seconds value is filled only when the unit mode is 2. Every other mode
					// leaves the cell empty but still emits it, so the columns stay aligned.
					if (entry.getUnitMode() == 2) {
						unitValueInSeconds = String.valueOf(entry.getUnitValueInSeconds());
					}
				}
				msg += "<td align='left'>" + unitValueInSeconds + "</td>";
				
				String activity = entry.getDisplayString();
				activity = Html.fromHtml(activity).toString();
				msg += "<td align='left'>" + activity + "</td>";
				
				String level1 = "";
				if (entry.getLevel1() != null) {
					level1 = entry.getLevel1();
					level1 = Html.fromHtml(level1).toString();
				}
				msg += "<td align='left'>" + level1 + "</td>";
				
				String level2 = "";
				if (entry.getLevel2() != null) {
					level2 = entry.getLevel2();
					level2 = Html.fromHtml(level2).toString();
				}
				msg += "<td align='left'>" + level2 + "</td>";
				
				String level3 = "";
				if (entry.getLevel3() != null) {
					level3 = entry.getLevel3();
					level3 = Html.fromHtml(level3).toString();
				}
				msg += "<td align='left'>" + level3 + "</td>";
				
				String comment = "";
				if (entry.getComment() != null) {
					comment = entry.getComment();
					comment = Html.fromHtml(comment).toString();
				}
				msg += "<td align='left'>" + comment + "</td>";
				
				String annotation1 = "";
				String annotation1String = entry.getActivityAnnotation1();
				if (annotation1String != null) {
					annotation1 = annotation1String;
					annotation1 = Html.fromHtml(annotation1).toString();
				}
				msg += "<td align='left'>" + annotation1 + "</td>";
				
				if (entry.isChargeable()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.isCharged()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.isIgnoreChargedState()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				if (entry.getIsBreak()) {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.yes) + "</td>";
				} else {
					msg += "<td align='left'>" + getApplicationContext().getString(R.string.no) + "</td>";
				}
				
				msg += "</tr>";
			}
		}
		msg += "</tbody>";
		msg += "<tfoot>";
		msg += "<tr>";
		msg += "</tr>";
		msg += "</tfoot>";
		
		msg += "</table>";
		
		return msg;
	}
	
}
