package com.galtaza.ptt;

import android.app.Activity;
import android.content.Context;
import android.text.Html;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SendMailActivity extends Activity {
    /**
     * Builds the report as one HTML table. It starts with a caption holding the optional user name
     * and the date range. Then, per month, calendar week and day, comes a header with work and
     * other totals, followed by the day's unit rows and entry rows. It ends with one total row per
     * level1 value. Breaks count as other, everything else as work.
     */
    private String getHTMLForReportType2(
        Date startTime_, Date endTime_, List<HistoryEntry> history_, List<HistoryEntryUnit> historyUnit_, String currentUserName_) {
        String sHTML = "";


        sHTML += "<table class='t2'>";

        sHTML += "<caption class='t2'>";
        sHTML += getString(R.string.mail_report_table_title);
        if ((currentUserName_ != null) && (currentUserName_.length() > 0)) {
            sHTML += "<div id='sub_caption_name'>";
            // Html.fromHtml turns the name's markup into text, and only that text is appended.
            sHTML += Html.fromHtml(currentUserName_);
            sHTML += "</div>";
        }
        sHTML += "<div id='sub_caption'>";
        sHTML += Helpers.fullDateFormatter.format(startTime_);
        sHTML += " ";
        sHTML += getString(R.string.mail_report_fields_to_title);
        sHTML += " ";
        sHTML += Helpers.fullDateFormatter.format(endTime_);
        sHTML += "</div>";
        sHTML += "</caption>";

        sHTML += "<tbody>";


        int iCnt = 0;
        int iLastRowCount = 0;
        String sLastMonth = null;
        String sThisMonthString = null;
        String sLastWeek = null;
        Long millisThisMonthWork;
        Long millisThisMonthRest;
        Long millis;

        Vector<String> level1Values = new Vector<String>();
        Vector<String> level2Values = new Vector<String>();
        Vector<String> level3Values = new Vector<String>();
        Vector<String> level2HierarchyValues = new Vector<String>();
        for (HistoryEntry currentEntry: history_) {
            // Vector.contains keeps each value once in first-seen order. Null and empty level1
            // values are left out.
            if ((!level1Values.contains(currentEntry.getLevel1())) && (currentEntry.getLevel1() != null) && (currentEntry.getLevel1().length() > 0)) {
                level1Values.add(currentEntry.getLevel1());
            }

            // The level2 key carries its level1 prefix, so equal level2 names under different
            // level1 values stay separate. A null level1 appears as "null" in the key.
            String currentLevel2Value = currentEntry.getLevel1() + ": " + currentEntry.getLevel2();
            if ((!level2Values.contains(currentLevel2Value)) && (currentEntry.getLevel2() != null) && (currentEntry.getLevel2().length() > 0)) {
                level2Values.add(currentLevel2Value);
            }

            // "*: " takes the place of level1, so this list holds each level2 name once across all
            // level1 values.
            String currentLevel2HierarchyValue = "*: " + currentEntry.getLevel2();
            if ((!level2HierarchyValues.contains(currentLevel2HierarchyValue)) && (currentEntry.getLevel2() != null) && (currentEntry.getLevel2().length() > 0)) {
                level2HierarchyValues.add(currentLevel2HierarchyValue);
            }

            String currentLevel3Value = currentEntry.getLevel1() + ": " + currentEntry.getLevel2() + ": " + currentEntry.getLevel3();
            if ((!level3Values.contains(currentLevel3Value)) && (currentEntry.getLevel3() != null) && (currentEntry.getLevel3().length() > 0)) {
                level3Values.add(currentLevel3Value);
            }
        }
        for (HistoryEntryUnit currentEntryUnit: historyUnit_) {
            if ((!level1Values.contains(currentEntryUnit.getLevel1())) && (currentEntryUnit.getLevel1() != null) && (currentEntryUnit.getLevel1().length() > 0)) {
                level1Values.add(currentEntryUnit.getLevel1());
            }

            String currentLevel2Value = currentEntryUnit.getLevel1() + ": " + currentEntryUnit.getLevel2();
            if ((!level2Values.contains(currentLevel2Value)) && (currentEntryUnit.getLevel2() != null) && (currentEntryUnit.getLevel2().length() > 0)) {
                level2Values.add(currentLevel2Value);
            }

            String currentLevel2HierarchyValue = "*: " + currentEntryUnit.getLevel2();
            if ((!level2HierarchyValues.contains(currentLevel2HierarchyValue)) && (currentEntryUnit.getLevel2() != null) && (currentEntryUnit.getLevel2().length() > 0)) {
                level2HierarchyValues.add(currentLevel2HierarchyValue);
            }

            String currentLevel3Value = currentEntryUnit.getLevel1() + ": " + currentEntryUnit.getLevel2() + ": " + currentEntryUnit.getLevel3();
            if ((!level3Values.contains(currentLevel3Value)) && (currentEntryUnit.getLevel3() != null) && (currentEntryUnit.getLevel3().length() > 0)) {
                level3Values.add(currentLevel3Value);
            }
        }










        String lastDateString = null;
        for (HistoryEntry m: history_) {
            iCnt++;
            sThisMonthString = Helpers.yearMonthFormatter.format(m.getStartTime());
            // A header is written whenever the month key differs from the previous entry's, so
            // history_ is expected in start-time order. A month that reappears after another gets
            // a second header and a repeated sum. The spacer row goes only before the second and
            // later months.
            if ((sLastMonth == null) || (!sLastMonth.equals(sThisMonthString))) {
                if (sLastMonth != null) {
                    sHTML += "<tr><td class='noborder'>&nbsp;</td></tr>";
                }

                millisThisMonthWork = Long.valueOf(0);
                millisThisMonthRest = Long.valueOf(0);
                for (HistoryEntry currentHistoryEntry: history_) {
                    // Entries with id -1 still open month, week and day headers through the outer
                    // loop. They add nothing to these sums and get no detail row.
                    if (currentHistoryEntry.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryCalendarWeek = Helpers.yearMonthFormatter.format(currentHistoryEntry.getStartTime());
                    if (sThisMonthString.equals(sCurrentHistoryEntryCalendarWeek)) {
                        // Get millis
                        if ((currentHistoryEntry.getEndTime() != null) && (currentHistoryEntry.getEndTime().getTime() > 0)) {
                            millis = currentHistoryEntry.getEndTime().getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisMonthRest += millis;
                            } else {
                                millisThisMonthWork += millis;
                            }
                        } else {
                            // An entry with no end, or an end of 0 or less, is still running and
                            // counts up to the current time. Each such entry reads the clock anew,
                            // so month, week and day sums may differ by a few ms.
                            Date now = new Date();
                            millis = now.getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisMonthRest += millis;
                            } else {
                                millisThisMonthWork += millis;
                            }
                        }
                    }
                }

                // Add HistoryUnits
                for (HistoryEntryUnit currentHistoryEntryUnit: historyUnit_) {
                    if (currentHistoryEntryUnit.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryCalendarWeek = Helpers.yearMonthFormatter.format(Helpers.getDateFromDateInt(currentHistoryEntryUnit.getDateInt()));
                    if (sThisMonthString.equals(sCurrentHistoryEntryCalendarWeek)) {
                        // getUnitMode() is boxed, so the null test must come first; comparing null
                        // with == 2 would unbox it and throw NullPointerException. Only mode 2
                        // units carry time; other modes add nothing here.
                        if ((currentHistoryEntryUnit.getUnitMode() != null) && (currentHistoryEntryUnit.getUnitMode() == 2)) {
                            if (currentHistoryEntryUnit.getIsBreak()) {
                                // Count × seconds per unit × 1000 gives milliseconds. This is done
                                // in double so fractional counts survive, e.g. 2.5 × 60 × 1000 =
                                // 150,000 ms. The cast drops any fraction of a millisecond.
                                millisThisMonthRest += (long)(((double)currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000));
                            } else {
                                millisThisMonthWork += (long)(((double)currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000));
                            }
                        }
                    }
                }

                sHTML += "<tr class='month t2_blue'>";
                sHTML += "<td align='left' colspan=4 class='t2_monthname t2'>" + Helpers.fullLocalizedMonthFormatter.format(m.getStartTime()) + " " + Helpers.fullYearFormatter.format(m.getStartTime()) + "</td>";
                sHTML += "<td align='right' class='t2'>";
                sHTML += "<table class='details'>";
                sHTML += "<tr>";
                sHTML += "<td class='details t2'>" + getString(R.string.history_header_work) + "&nbsp;</td>";
                sHTML += "<td class='details t2' width='1*'>" + Helpers.getDurationStringAsHours(millisThisMonthWork, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "<tr>";
                sHTML += "<td class='details t2'>" + getString(R.string.history_header_other) + "&nbsp;</td>";
                sHTML += "<td class='details t2' width='1*'>" + Helpers.getDurationStringAsHours(millisThisMonthRest, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "</table>";
                sHTML += "<td class='t2'></td>";
                sHTML += "</td>";
                sHTML += "</tr>";
            }
            sLastMonth = Helpers.yearMonthFormatter.format(m.getStartTime());

            Long millisThisCalendarWeekWork;
            Long millisThisCalendarWeekRest;
            String sThisCalendarWeekString = Helpers.weekFormatter.format(m.getStartTime());
            // The week header depends only on a change of week key, not on a new month. A week
            // spanning two months gets its header once, under the earlier month, and its sums
            // include entries from both months.
            if ((sLastWeek == null) || (!sLastWeek.equals(sThisCalendarWeekString))) {
                if (sLastWeek != null) {
                    sHTML += "<tr><td class='noborder'>&nbsp;</td></tr>";
                }

                millisThisCalendarWeekWork = Long.valueOf(0);
                millisThisCalendarWeekRest = Long.valueOf(0);
                for (HistoryEntry currentHistoryEntry: history_) {
                    if (currentHistoryEntry.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryCalendarWeek = Helpers.weekFormatter.format(currentHistoryEntry.getStartTime());
                    if (sThisCalendarWeekString.equals(sCurrentHistoryEntryCalendarWeek)) {
                        // Get millis
                        if ((currentHistoryEntry.getEndTime() != null) && (currentHistoryEntry.getEndTime().getTime() > 0)) {
                            millis = currentHistoryEntry.getEndTime().getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisCalendarWeekRest += millis;
                            } else {
                                millisThisCalendarWeekWork += millis;
                            }
                        } else {
                            Date now = new Date();
                            millis = now.getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisCalendarWeekRest += millis;
                            } else {
                                millisThisCalendarWeekWork += millis;
                            }
                        }
                    }
                }

                // Add HistoryUnits
                for (HistoryEntryUnit currentHistoryEntryUnit: historyUnit_) {
                    if (currentHistoryEntryUnit.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryCalendarWeek = Helpers.weekFormatter.format(Helpers.getDateFromDateInt(currentHistoryEntryUnit.getDateInt()));
                    if (sThisCalendarWeekString.equals(sCurrentHistoryEntryCalendarWeek)) {
                        if ((currentHistoryEntryUnit.getUnitMode() != null) && (currentHistoryEntryUnit.getUnitMode() == 2)) {
                            if (currentHistoryEntryUnit.getIsBreak()) {
                                millisThisCalendarWeekRest += (long)(((double)currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000));
                            } else {
                                millisThisCalendarWeekWork += (long)(((double)currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000));
                            }
                        }
                    }
                }

                // The week number text is parsed back to an int. Integer.valueOf throws
                // NumberFormatException if weekFormatter yields anything but digits.
                // Date.getYear() counts from 1900, so adding 1900 gives the calendar year.
                Date calendarWeekFrom = Helpers.getFirstDayOfWeekForCalendarWeek(Integer.valueOf(Helpers.weekFormatter.format(m.getStartTime())),
                    m.getStartTime().getYear() + 1900);
                // The week end is the start plus 604,800,000 ms (7 × 24 × 60 × 60 × 1000) minus 1
                // ms, so the short date lands on the week's last day rather than the next week's
                // first. The product is computed in int and fits. Four weeks written the same way
                // (2,419,200,000) would overflow.
                Date calendarWeekTo = new Date(calendarWeekFrom.getTime() + (7 * 24 * 60 * 60 * 1000) - 1);
                // SHORT follows the default locale's short date pattern, so the range text varies
                // by locale.
                java.text.DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
                String sCalendarWeekDates = dateFormatter.format(calendarWeekFrom) + " - " + dateFormatter.format(calendarWeekTo);

                sHTML += "<tr class='t2_gray'>";
                sHTML += "<td align='left' colspan=4 class='t2'>" + getString(R.string.history_detail_calendar_week) + " " + Helpers.weekFormatter.format(m.getStartTime()) + "<br/>" + sCalendarWeekDates + "</td>";
                sHTML += "<td align='right' class='t2' width='1*'>";
                sHTML += "<table class='details'>";
                sHTML += "<tr>";
                sHTML += "<td class='details t2'>" + getString(R.string.history_header_work) + "&nbsp;</td>";
                sHTML += "<td class='details t2' width='1*'>" + Helpers.getDurationStringAsHours(millisThisCalendarWeekWork, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "<tr>";
                sHTML += "<td class='details t2'>" + getString(R.string.history_header_other) + "&nbsp;</td>";
                sHTML += "<td class='details t2' width='1*'>" + Helpers.getDurationStringAsHours(millisThisCalendarWeekRest, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "</table>";
                sHTML += "</td>";
                sHTML += "<td class='t2'></td>";
                sHTML += "</tr>";
            }
            sLastWeek = Helpers.weekFormatter.format(m.getStartTime());

            // check if this is the start of a day
            Long millisThisDayWork;
            Long millisThisDayRest;
            String sThisDayString = Helpers.fullDateDigitsFormatter.format(m.getStartTime());
            if ((lastDateString == null) || (!lastDateString.equals(sThisDayString))) {
                // Start of day: show info
                // Get sum of time per day
                millisThisDayWork = Long.valueOf(0);
                millisThisDayRest = Long.valueOf(0);
                for (HistoryEntry currentHistoryEntry: history_) {
                    if (currentHistoryEntry.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryDay = Helpers.fullDateDigitsFormatter.format(currentHistoryEntry.getStartTime());
                    if (sThisDayString.equals(sCurrentHistoryEntryDay)) {
                        // Get millis
                        if ((currentHistoryEntry.getEndTime() != null) && (currentHistoryEntry.getEndTime().getTime() > 0)) {
                            millis = currentHistoryEntry.getEndTime().getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisDayRest += millis;
                            } else {
                                millisThisDayWork += millis;
                            }
                        } else {
                            Date now = new Date();
                            millis = now.getTime() - currentHistoryEntry.getStartTime().getTime();
                            if (currentHistoryEntry.getIsBreak()) {
                                millisThisDayRest += millis;
                            } else {
                                millisThisDayWork += millis;
                            }
                        }
                    }
                }

                // Add HistoryUnits
                for (HistoryEntryUnit currentHistoryEntryUnit: historyUnit_) {
                    if (currentHistoryEntryUnit.getId() == -1) {
                        continue;
                    }
                    String sCurrentHistoryEntryUnitDay = Helpers.fullDateDigitsFormatter.format(Helpers.getDateFromDateInt(currentHistoryEntryUnit.getDateInt()));
                    if (sThisDayString.equals(sCurrentHistoryEntryUnitDay)) {
                        if ((currentHistoryEntryUnit.getUnitMode() != null) && (currentHistoryEntryUnit.getUnitMode() == 2)) {
                            if (currentHistoryEntryUnit.getIsBreak()) {
                                millisThisDayRest += (long)(((double)currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000));
                            } else {
                                millisThisDayWork += (long)(((double)currentHistoryEntryUnit.getCount() * currentHistoryEntryUnit.getUnitValueInSeconds() * 1000));
                            }
                        }
                    }
                }

                sHTML += "<tr>";
                sHTML += "<td align='left' width='1*' colspan=4 class='t2'>" + Helpers.fullDateFormatter.format(m.getStartTime()) + "</td>";
                sHTML += "<td align='right' class='t2 noverticalpadding'>";
                sHTML += "<table class='details'>";
                sHTML += "<tr>";
                sHTML += "<td class='details'>" + getString(R.string.history_header_work) + "&nbsp;</td>";
                sHTML += "<td class='details' width='1*'>" + Helpers.getDurationStringAsHours(millisThisDayWork, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "<tr>";
                sHTML += "<td class='details'>" + getString(R.string.history_header_other) + "&nbsp;</td>";
                sHTML += "<td class='details' width='1*'>" + Helpers.getDurationStringAsHours(millisThisDayRest, true) + "</td>";
                sHTML += "</tr>";
                sHTML += "</table>";
                sHTML += "</td>";
                sHTML += "<td class='t2'></td>";
                sHTML += "</tr>";

                // The day comment's markup is reduced to plain text before it goes into the cell.
                DayComment comment = Helpers.getDayComment(this, m.getStartTime());
                if (comment != null) {
                    String commentAsPlainText = comment.getComment();
                    commentAsPlainText = Html.fromHtml(commentAsPlainText).toString();

                    sHTML += "<tr class='day_comment'>";
                    sHTML += "<td width='10px' class='t2_whitebackground noborder vp5'></td>";
                    sHTML += "<td align='left' colspan=4 class='vp5' valign='top'>" + commentAsPlainText + "</td>";
                    sHTML += "<td class='t2 t2_whitebackground'></td>";
                    sHTML += "</tr>";
                }

                // Show HistoryUnitEntries for this day
                for (HistoryEntryUnit currentHistoryEntryUnit: historyUnit_) {
                    if (currentHistoryEntryUnit.getId() == -1) {
                        continue;
                    }
                    // Both sides are unboxed with intValue(). Comparing two Integer objects with
                    // == would test identity, which fails outside the small cached range.
                    if (Helpers.getDateInt(m.getStartTime()).intValue() == currentHistoryEntryUnit.getDateInt().intValue()) {
                        String sCount = Helpers.doubleFormatterSingleAfterComma.format(currentHistoryEntryUnit.getCount());
                        // Strips a trailing ".0" or ",0", whichever decimal separator the
                        // formatter's locale uses. For example, "3,0" becomes "3" while "2,5"
                        // stays.
                        sCount = sCount.replaceFirst("[.,]0$", "");

                        String sValue = "&nbsp;";
                        if ((currentHistoryEntryUnit.getUnitMode() != null) && (currentHistoryEntryUnit.getUnitMode() == 2)) {
                            // Minutes are count × seconds per unit / 60, e.g. 3 × 90 / 60 = 4.5,
                            // shown as "4.5" plus the minute abbreviation.
                            Double dValue = ((double) currentHistoryEntryUnit.getCount() * (double)currentHistoryEntryUnit.getUnitValueInSeconds()) / 60.0;
                            sValue = Helpers.doubleFormatterSingleAfterComma.format(dValue);
                            sValue = sValue.replaceFirst("[.,]0$", "");
                            sValue += getString(R.string.abbreviation_for_minute);
                        }

                        String displayString = currentHistoryEntryUnit.getDisplayString();
                        displayString = Html.fromHtml(displayString).toString();
                        String sComment = "&nbsp;";
                        if (currentHistoryEntryUnit.getComment() != null) {
                            sComment = Html.fromHtml(currentHistoryEntryUnit.getComment()).toString();
                        }
                        // One counter stripes unit rows, entry rows and level1 total rows, so even
                        // and odd alternate across the whole table. Header and spacer rows do not
                        // advance it.
                        iLastRowCount++;
                        if ((iLastRowCount % 2) == 0) {
                            sHTML += "<tr class='even vp5'>";
                        } else {
                            sHTML += "<tr class='odd vp5'>";
                        }
                        sHTML += "<td width='10px' class='t2_whitebackground noborder vp5'></td>";
                        sHTML += "<td align='left' colspan=2 width='1*' class='vp5' valign='top'>" + sCount + "<br/><span class='t2_graytext'>" + sValue + "</span></td>";
                        sHTML += "<td align='left' colspan=2 class='vp5' valign='top'>" + displayString + "<br/><span class='t2_graytext'>" + sComment + "</span></td>";
                        sHTML += "<td class='t2 t2_whitebackground'></td>";
                        sHTML += "</tr>";
                    }
                }
            }
            lastDateString = Helpers.fullDateDigitsFormatter.format(m.getStartTime());












            if (m.getId() != -1) {
                iLastRowCount++;
                if ((iLastRowCount % 2) == 0) {
                    sHTML += "<tr class='even vp5'>";
                } else {
                    sHTML += "<tr class='odd vp5'>";
                }

                String sStartTime = Helpers.fullDateDigitsFormatter.format(m.getStartTime());
                sStartTime = Helpers.hourFormatter.format(m.getStartTime());
                // A running entry shows "..." as its end and its duration up to now.
                String sEndTime = "...";
                if ((m.getEndTime() != null) && (m.getEndTime().getTime() > 0)) {
                    sEndTime = Helpers.fullDateDigitsFormatter.format(m.getEndTime());
                    sEndTime = Helpers.hourFormatter.format(m.getEndTime());
                }

                String sDuration = null;
                if ((m.getEndTime() == null) || (m.getEndTime().getTime() <= 0)) {
                    Date now = new Date();
                    sDuration = Helpers.getDurationStringAsHours(Long.valueOf(now.getTime() - m.getStartTime().getTime()), true);
                } else {
                    sDuration = Helpers.getDurationStringAsHours(Long.valueOf(m.getEndTime().getTime() - m.getStartTime().getTime()), true);
                }

                String sComment = "&nbsp;";
                if (m.getComment() != null) {
                    sComment = Html.fromHtml(m.getComment()).toString();
                }
                String displayString = m.getDisplayString();
                displayString = Html.fromHtml(displayString).toString();
                String sValue = "&nbsp;";
                if ((m.getUnitMode() != null) && (m.getUnitMode() == 2)) {
                    Double dValue = 0.0;
                    Long millisValue = Long.valueOf(0);
                    if ((m.getEndTime() != null) && (m.getEndTime().getTime() > 0)) {
                        millisValue = m.getEndTime().getTime() - m.getStartTime().getTime();
                    } else {
                        Date now = new Date();
                        millisValue = now.getTime() - m.getStartTime().getTime();
                    }
                    Double dSeconds = millisValue / 1000.0;
                    // whole seconds only
                    Integer iSeconds = dSeconds.intValue();
                    // Units are whole elapsed seconds over the unit length, e.g. 125,700 ms gives
                    // 125 s, and 125 / 60 = 2.083…, shown as "2.1". The division is in double, so
                    // a unit length of 0 gives Infinity (or NaN for 0 s) instead of an exception.
                    dValue = iSeconds.doubleValue() / m.getUnitValueInSeconds().intValue();
                    sValue = Helpers.doubleFormatterSingleAfterComma.format(dValue);
                    sValue = sValue.replaceFirst("[.,]0$", "");
                }

                sHTML += "<td width='10px' class='t2_whitebackground noborder vp5'></td>";
                sHTML += "<td align='left' width='1*' class='vp5' valign='top'>" + sStartTime + "<br/><span class='t2_graytext'>" + sValue + "</span></td>";
                sHTML += "<td align='left' width='1*' class='vp5' valign='top'>" + sEndTime + "<br/><span class='t2_graytext'>" + sDuration + "</span></td>";
                sHTML += "<td align='left' colspan=2 class='vp5' valign='top'>" + displayString + "<br/><span class='t2_graytext'>" + sComment + "</span></td>";
                sHTML += "<td class='t2 t2_whitebackground'></td>";
                sHTML += "</tr>";
            }
        }

        // One "now" serves all level1 totals, so running entries are measured to the same instant
        // here.
        Date now = new Date();
        Long millisSum = 0L;
        if (level1Values.size() > 0) {
            sHTML += "<tr><td class='noborder'>&nbsp;</td></tr>";
            sHTML += "<tr class='t2_gray'>";
            sHTML += "<td align='left' colspan=4 class='t2'>" + getString(R.string.history_by_level1) + "</td>";
            sHTML += "<td align='right' class='t2' width='1*'></td>";
            sHTML += "<td class='t2'></td>";
            sHTML += "</tr>";


            sHTML += "<tr><td class='noborder'>&nbsp;</td></tr>";
            Integer lastUnitValue;
            // This flag is set once for the whole totals section and is not reset inside the loop.
            // After any level1 group meets two different unit lengths, later groups also skip the
            // unit figure.
            boolean allActivitiesWithSamePrecalculatedUnitValue = true;
            Integer timeBasedRecordsCount = 0;
            Double unitCounterCount;
            boolean isCounter;
            boolean unitBasedRecordsFound;
            boolean timeBasedRecordsFoundWithUnitCountingNeeded;
            Double timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded;
            // Groups follow first appearance: values from entries first, then values found only in
            // units. Null or empty level1 values get no group.
            for (String currentLevel1Value: level1Values) {
                millisSum = 0L;
                lastUnitValue = null;
                timeBasedRecordsCount = 0;
                timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded = null;
                timeBasedRecordsFoundWithUnitCountingNeeded = false;
                for (HistoryEntry hhistoryentry: history_) {
                    if (hhistoryentry.getLevel1().equals(currentLevel1Value)) {
                        millis = 0L;
                        if ((hhistoryentry.getEndTime() != null) && (hhistoryentry.getEndTime().getTime() > 0)) {
                            millis = hhistoryentry.getEndTime().getTime() - hhistoryentry.getStartTime().getTime();
                        } else {
                            millis = now.getTime() - hhistoryentry.getStartTime().getTime();
                        }
                        millisSum += millis;

                        timeBasedRecordsCount++;
                        if ((hhistoryentry.getUnitMode() != null) && (hhistoryentry.getUnitMode() == 2)) {
                            if (lastUnitValue == null) {
                                lastUnitValue = hhistoryentry.getUnitValueInSeconds();
                            } else if (lastUnitValue.intValue() != hhistoryentry.getUnitValueInSeconds().intValue()) {
                                allActivitiesWithSamePrecalculatedUnitValue = false;
                            }
                        } else if ((hhistoryentry.getUnitMode() != null) && (hhistoryentry.getUnitMode() == 1)) {
                            timeBasedRecordsFoundWithUnitCountingNeeded = true;
                            if (timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded == null) {
                                timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded = 1D;
                            } else {
                                timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded++;
                            }
                        }
                    }
                }
                isCounter = false;
                unitCounterCount = null;
                unitBasedRecordsFound = false;
                for (HistoryEntryUnit currenthistoryUnitEntry: historyUnit_) {
                    if (currenthistoryUnitEntry.getLevel1().equals(currentLevel1Value)) {
                        millis = 0L;
                        if ((currenthistoryUnitEntry.getUnitMode() != null) && (currenthistoryUnitEntry.getUnitMode() == 2)) {
                            millis += (long)(((double)currenthistoryUnitEntry.getCount() * currenthistoryUnitEntry.getUnitValueInSeconds() * 1000));
                            millisSum += millis;
                            unitBasedRecordsFound = true;
                        } else if ((currenthistoryUnitEntry.getUnitMode() == null) || (currenthistoryUnitEntry.getUnitMode() == 1) ||
                            (currenthistoryUnitEntry.getUnitMode() == 0)) {
                            // A null, 0 or 1 unit mode makes the unit a plain counter: its count
                            // is summed but never turned into time. The null test comes first so
                            // the == 1 and == 0 comparisons only unbox non-null values.
                            isCounter = true;
                            LogS.d("HistoryFragment:updateHistoryTable", "isCounter: " + isCounter);

                            if (unitCounterCount == null) {
                                unitCounterCount = (currenthistoryUnitEntry.getCount());
                            } else {
                                unitCounterCount += currenthistoryUnitEntry.getCount();
                            }
                            LogS.d("HistoryFragment:updateHistoryTable", "unitCounterCount: " + unitCounterCount);
                        }
                        if ((currenthistoryUnitEntry.getUnitMode() != null) && (currenthistoryUnitEntry.getUnitMode() == 2)) {
                            if (lastUnitValue == null) {
                                lastUnitValue = currenthistoryUnitEntry.getUnitValueInSeconds();
                            } else if (lastUnitValue.intValue() != currenthistoryUnitEntry.getUnitValueInSeconds().intValue()) {
                                allActivitiesWithSamePrecalculatedUnitValue = false;
                            }
                        }
                    }
                }
                // The level1 cell starts as hours. With no time but some counters, it shows the
                // counter sum instead, e.g. 4 counted units gives "4".
                String sSum = Helpers.getDurationStringAsHours(millisSum, false);
                if ((millisSum == 0) && (isCounter) && (unitCounterCount != null)) {
                    String sCount = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
                    sCount = sCount.replaceFirst("[.,]0$", "");
                    sSum = sCount;
                }
                // With one common unit length, the elapsed time is also shown in units, e.g.
                // 7,200,000 ms / 1000 / 900 s = 8 appended as "(8)". Counter sums are then added
                // as " + n".
                if ((millisSum != 0) && (lastUnitValue != null) && allActivitiesWithSamePrecalculatedUnitValue) {
                    Double dUnits = (((double)millisSum / 1000.0) / lastUnitValue);
                    String sUnits = Helpers.doubleFormatterSingleAfterComma.format(dUnits);
                    sUnits = sUnits.replaceFirst("[.,]0$", "");
                    sSum = sSum + " (" + sUnits + ")";
                    if ((unitCounterCount != null) && (unitCounterCount > 0)) {
                        String sCounterValues = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
                        sCounterValues = sCounterValues.replaceFirst("[.,]0$", "");
                        sSum = sSum + " + " + sCounterValues;
                    }
                } else if ((unitCounterCount != null) && (millisSum != 0) && allActivitiesWithSamePrecalculatedUnitValue && !unitBasedRecordsFound) {
                    String sUnits2 = "" + (unitCounterCount + timeBasedRecordsCount);
                    sUnits2 = sUnits2.replaceFirst("[.,]0$", "");
                    sSum = sSum + " (" + sUnits2 + ")";
                } else if ((unitCounterCount == null) && (timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded != null) && (millisSum != 0) && timeBasedRecordsFoundWithUnitCountingNeeded) {
                    String sUnits2 = "";
                    sUnits2 += Helpers.doubleFormatterSingleAfterComma.format(timeBasedRecordsCountNeedingCountingBecauseOfUnitCountingNeeded);
                    sUnits2 = sUnits2.replaceFirst("[.,]0$", "");
                    sSum = sSum + " (" + sUnits2 + ")";
                } else {
                    // This branch is also reached when none of the figures apply, not only when
                    // unit lengths differ.
                    LogS.d("HistoryFragment:updateHistoryTable", "Would have shown a unit value but there are different unit values!");
                }

                iLastRowCount++;
                if ((iLastRowCount % 2) == 0) {
                    sHTML += "<tr class='even vp5'>";
                } else {
                    sHTML += "<tr class='odd vp5'>";
                }
                sHTML += "<td width='10px' class='t2_whitebackground noborder vp5'></td>";
                sHTML += "<td colspan=3 align='left' width='auto' class='vp5' valign='top'>" + currentLevel1Value + "</td>";
                sHTML += "<td align='right' colspan=1 class='vp5' valign='top'>" + sSum + "</td>";
                sHTML += "<td class='t2 t2_whitebackground'></td>";
                sHTML += "</tr>";
            }
        }

        sHTML += "<tr><td class='noborder'>&nbsp;</td></tr>";
        sHTML += "</tbody>";


        sHTML += "<tfoot>";
        sHTML += "<tr>";
        sHTML += "</tr>";
        sHTML += "</tfoot>";


        sHTML += "</table>";
        return (sHTML);
    }

    /**
     * Each type carries a fixed numeric id. forString matches its decimal text, e.g. "4" gives
     * DAILY_DETAILS_HTML, and returns null for unknown text or null input. Changing an id changes
     * which strings match.
     */
    private enum ReportType {
        DETAILS_LIST_HTML(1),
        DETAILS_LIST_XLS(2),
        DETAILS_LIST_CSV(3),
        DAILY_DETAILS_HTML(4),
        GROUPED_BY_ACTIVITIES_XLS(5),
        XML_EXPORT_1(6),
        COMPACT_LIST_1_XLS(7);

        private int internalId;

        private ReportType(int internalId_) {
            internalId = internalId_;
        }

        public String getInternalIdAsString() {
            return (String.valueOf(internalId));
        }

        public static ReportType forString(String value_) {
            for (ReportType currentObject: ReportType.values()) {
                if (currentObject.getInternalIdAsString().equals(value_)) {
                    return(currentObject);
                }
            }

            return (null);
        }
    }

    /**
     * Writes sBody plus a line separator as UTF-8 to a file in the app's cache directory. An
     * existing file of that name is overwritten: createNewFile only reports whether it made a new
     * file, and FileOutputStream truncates.
     */
    public static void createCachedFile(Context context, String sFileName, String sBody) throws IOException {
        File file = new File(context.getCacheDir() + File.separator + sFileName);
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
        PrintWriter pw = new PrintWriter(osw);
        pw.println(sBody);
        pw.flush();
        // Closing the PrintWriter also closes the writer and stream beneath it.
        pw.close();
    }

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it never fails at run time, and a checked
        // exception leaves without a throws clause. The RuntimeException return type is never
        // produced. It lets a caller write "throw rethrow$(e);" so the compiler sees that path
        // end.
        throw (T) thrown;
    }
}
