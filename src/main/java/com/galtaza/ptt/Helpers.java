/*
 * Static helpers that read and write the SQLite tables for activity groups, activities, time-based
 * history, unit-based history and daily comments, build the TableRow views that list them, format
 * durations and dates, and export everything as JSON. Each database method opens its own
 * DatabaseManager and closes it again before returning. Writes to history, activities and day
 * comments then notify listeners through Singleton, except the flag and display-order setters.
 * Singleton also holds the current group, the group and activity lists the loaders hand it, and a
 * day-comment cache. History times are stored as GMT text, with end_time 0 marking a running
 * entry, while unit history and day comments key days by yyyyMMdd integers.
 */
package com.galtaza.ptt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.allatori.annotations.Rename;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no instance state; the formatter fields below are
 * shared by all callers.
 */
@Rename
public class Helpers {

	/**
	 * Formats a count with no decimals; DecimalFormat rounds half-even by default, so 2.5 shows as
	 * 2 and 3.5 as 4.
	 */
	protected static DecimalFormat doubleFormatterAsInt = new DecimalFormat(
			"0");
	/**
	 * One decimal place with the default locale's separator, which is why the row builders strip a
	 * trailing point-zero or comma-zero afterwards.
	 */
	protected static DecimalFormat doubleFormatterSingleAfterComma = new DecimalFormat(
			"0.0");
	protected static SimpleDateFormat hourFormatter = new SimpleDateFormat(
			"HH:mm");
	/**
	 * Both date-instance formatters take the default locale once, when the class loads, so a later
	 * locale change is not picked up here.
	 */
	protected static DateFormat fullDateFormatter = DateFormat.getDateInstance(
			DateFormat.FULL, Locale.getDefault());
	protected static DateFormat shortDateFormatter = DateFormat
			.getDateInstance(DateFormat.SHORT, Locale.getDefault());
	protected static SimpleDateFormat fullLocalizedMonthFormatter = new SimpleDateFormat(
			"MMMM");
	protected static SimpleDateFormat fullLocalizedDayStringFormatter = new SimpleDateFormat(
			"EEEE");
	protected static SimpleDateFormat fullYearFormatter = new SimpleDateFormat(
			"yyyy");
	protected static SimpleDateFormat fullDateDigitsFormatter = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Turns a Date into the eight-digit yyyyMMdd text that getDateInt, getDateFromDateInt and
	 * getDayComment convert to and from an integer; the numeric order of those integers matches
	 * calendar order.
	 */
	protected static SimpleDateFormat fullDateDigitsForIntegerFormatter = new SimpleDateFormat(
			"yyyyMMdd");
	protected static SimpleDateFormat yearMonthFormatter = new SimpleDateFormat(
			"yyyy-MM");
	protected static SimpleDateFormat yearMonthFormatterForCalculations = new SimpleDateFormat(
			"yyyyMM");
	protected static SimpleDateFormat weekFormatter = new SimpleDateFormat("w");
	/**
	 * Parses the text that SQLite's datetime(...,'localtime') returns in the history queries; a
	 * single d still reads a two-digit day. No time zone is set, so the text is read as local
	 * time, matching the localtime conversion in the query.
	 */
	protected static SimpleDateFormat parserSDF = new SimpleDateFormat(
			"yyyy-MM-d HH:mm:ss");

	/**
	 * Linear scan of the activity list held by Singleton; returns null when no id matches. The id
	 * must be non-null, since id.equals is called on it directly.
	 */
	protected static String getActivityName(Long id) {
		String name = null;
		for (TTActivity a : Singleton.getInstance().getAllActivities()) {
			if (id.equals(a.getId())) {
				name = a.getDisplayString();
				break;
			}
		}

		return name;
	}

	protected static Vector<String> getAllActivitiesAsStringVector() {
		return getAllActivitiesAsStringVector(false);
	}

	/**
	 * With the flag set, activities whose unit mode is null or 0 are left out, which matches
	 * saveActivity storing a 0 unit mode as NULL; the order follows Singleton's list.
	 */
	protected static Vector<String> getAllActivitiesAsStringVector(
			boolean onlyUnitEnabledActivities) {
		Vector<String> strings = new Vector<String>();

		for (TTActivity a : Singleton.getInstance().getAllActivities()) {
			boolean addThis = true;

			if (onlyUnitEnabledActivities
					&& (a.getUnitMode() == null || a.getUnitMode() == 0)) {
				addThis = false;
			}

			if (addThis) {
				strings.add(a.getDisplayString());
			}
		}
		return strings;
	}

	/**
	 * Clearing every field first keeps the current time and day out of the result. With only year
	 * and week set and the day of week unset, the calendar resolves to its locale's first day of
	 * that week at local midnight, and week numbering follows the default calendar's locale rules.
	 */
	protected static Date getFirstDayOfWeekForCalendarWeek(int week, int year) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.WEEK_OF_YEAR, week);
		calendar.set(Calendar.YEAR, year);
		Date date = calendar.getTime();
		LogS.d("Helpers.getFirstDayOfWeekForCalendarWeek", "First day of "
				+ week + "/" + year + " is " + date);
		return date;
	}

	/**
	 * Returns the id of the first cached activity whose display string equals the given text, or
	 * null; when two activities share a display string, the earlier one in Singleton's list wins.
	 */
	protected static Long findActivityIdByDisplayString(String displayName) {
		Long id = null;
		for (TTActivity a : Singleton.getInstance().getAllActivities()) {
			if (a.getDisplayString().equals(displayName)) {
				id = a.getId();
				break;
			}
		}
		return id;
	}

	/**
	 * Same scan as getActivityName, but a null id is allowed here and simply yields null.
	 */
	protected static String getDisplayNameByActivityId(Long id) {
		String displayName = null;
		for (TTActivity a : Singleton.getInstance().getAllActivities()) {
			if (id != null && id.equals(a.getId())) {
				displayName = a.getDisplayString();
				break;
			}
		}
		return displayName;
	}

	/**
	 * Served from Singleton's group list when the id is found there; otherwise one query on
	 * activity_groups is made, and the result is null unless exactly one row matches.
	 */
	protected static ActivityGroup getActivityGroup(Context c, Long id) {
		for (ActivityGroup group : Singleton.getInstance().getAllGroups()) {
			if (id != null && id.equals(group.getId())) {
				return group;
			}
		}

		DatabaseManager db = new DatabaseManager(c);
		ActivityGroup group = null;

		String selectQuery = "SELECT _id, name, uuid FROM activity_groups WHERE _id="
				+ id;

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = dbh.rawQuery(selectQuery, null);

		if (cursor.getCount() == 1) {
			if (cursor.moveToFirst()) {
				group = new ActivityGroup();

				group.setId(Long.parseLong(cursor.getString(0)));
				group.setName(cursor.getString(1));
				group.setUuid(cursor.getString(2));
			}
		}

		cursor.close();
		dbh.close();
		db.close();

		return group;
	}

	/**
	 * Reads every daily_comment row across all groups in no particular order, as the JSON backup
	 * needs; an empty table gives an empty list.
	 */
	protected static List<DayComment> getDayCommentAll(Context c) {

		List<DayComment> list = new ArrayList<DayComment>();

		DatabaseManager db = new DatabaseManager(c);
		String selectQuery = "SELECT _id, comment, flag1, activity_group FROM daily_comment";

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = dbh.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				DayComment dayComment = new DayComment();

				dayComment.setId(cursor.getLong(0));
				dayComment.setComment(cursor.getString(1));
				dayComment.setFlag1(cursor.getInt(2));
				dayComment.setActivityGroupId(cursor.getLong(3));
				list.add(dayComment);

			} while (cursor.moveToNext());
		}

		cursor.close();
		dbh.close();
		db.close();

		LogS.d("Helpers.getDayCommentAll",
				"Read " + list.size() + " record(s).");

		return list;
	}

	/**
	 * Wraps both dates in default-zone calendars and defers to the Calendar overload, so any
	 * partial day counts as a whole one.
	 */
	protected static long daysBetween(Date startDate, Date endDate) {
		GregorianCalendar sC = new GregorianCalendar();
		sC.setTime(startDate);
		GregorianCalendar eC = new GregorianCalendar();
		eC.setTime(endDate);

		return daysBetween(sC, eC);
	}
	
	/**
	 * Compares year and day-of-year in the default time zone, so two instants on the same local
	 * day match even hours apart, while the same day number in different years does not.
	 */
	protected static boolean isSameDate(Date date1, Date date2)
	{
		GregorianCalendar cal1 = new GregorianCalendar();
		cal1.setTime(date1);
		GregorianCalendar cal2 = new GregorianCalendar();
		cal2.setTime(date2);

		boolean sameDate = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
		
		return sameDate;
	}

	/**
	 * Steps a clone forward one day at a time until it is no longer before the end, counting
	 * steps; cloning leaves the caller's calendar untouched. Start at 10:00, end two days later at
	 * 09:00: the first step reaches 10:00 next day (1), the second 10:00 the day after (2), which
	 * is not before the end, so the result is 2. An end at or before the start gives 0, and run
	 * time grows with the span.
	 */
	protected static long daysBetween(Calendar startDate, Calendar endDate) {
		Calendar date = (Calendar) startDate.clone();
		long daysBetween = 0;
		while (date.before(endDate)) {
			date.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

	/**
	 * Looks up the comment for the given day in the current group. The day becomes a yyyyMMdd
	 * integer that serves as the daily_comment _id and, prefixed with the group id and an
	 * underscore, as the cache key; on a miss the row is read and cached under that same key. No
	 * row gives null, and a miss is not cached, so the next call queries again.
	 */
	protected static DayComment getDayComment(Context c, Date date) {
		DayComment dayComment = null;

		Integer dayInt = null;

		try {
			dayInt = Integer.parseInt(fullDateDigitsForIntegerFormatter
					.format(date));
		} catch (NumberFormatException e) {
			LogS.d("Helpers.getDayComment", "NumberFormatException");
		}

		if (dayInt != null) {
			if (Singleton.getInstance().dayCommentCache.containsKey(Singleton
					.getInstance().getCurrentActivityGroup()
					+ "_"
					+ dayInt)) {
				LogS.d("Helpers.getDayComment",
						"Returning cached comment of the day.");
				dayComment = Singleton.getInstance().dayCommentCache.get(Singleton
						.getInstance().getCurrentActivityGroup()
						+ "_" + dayInt);
			} else {
				DatabaseManager db = new DatabaseManager(c);
				String selectQuery = "SELECT _id, comment, flag1, activity_group FROM daily_comment WHERE _id="
						+ dayInt
						+ " AND activity_group="
						+ Singleton.getInstance().getCurrentActivityGroup();

				SQLiteDatabase dbh = db.getReadableDatabase();
				Cursor cursor = dbh.rawQuery(selectQuery, null);

				if (cursor.getCount() == 1) {
					if (cursor.moveToFirst()) {
						dayComment = new DayComment();

						dayComment.setId(cursor.getLong(0));
						dayComment.setComment(cursor.getString(1));
						dayComment.setFlag1(cursor.getInt(2));
						dayComment.setActivityGroupId(cursor.getLong(3));

						Singleton.getInstance().dayCommentCache.put(Singleton.getInstance()
								.getCurrentActivityGroup()
								+ "_" + dayComment.getId(), dayComment);
					}
				}

				cursor.close();
				dbh.close();
				db.close();
			}

		}

		return dayComment;
	}

	/**
	 * Reads one unit_history row by id and returns null unless exactly one row matches. charged
	 * and ignore_charged count as set only when stored as 1, so NULL or 0 leaves those setters
	 * uncalled.
	 */
	protected static HistoryEntryUnit getHistoryItemUnit(Context c, Long id) {
		LogS.d("Helpers.getHistoryItemUnit",
				"Reading history item unit from database");

		DatabaseManager db = new DatabaseManager(c);

		HistoryEntryUnit entry = null;

		String selectQuery = "SELECT _id, uuid, date, activity_id, count, comment, charged, ignore_charged FROM unit_history WHERE _id="
				+ id;

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = dbh.rawQuery(selectQuery, null);

		if (cursor.getCount() == 1) {
			if (cursor.moveToFirst()) {
				entry = new HistoryEntryUnit();
				entry.setId(Long.parseLong(cursor.getString(0)));
				entry.setUuid(cursor.getString(1));
				entry.setDateInt(cursor.getInt(2));
				entry.setActivityId(Long.parseLong(cursor.getString(3)));
				entry.setCount(cursor.getDouble(4));
				entry.setComment(cursor.getString(5));

				int chargedState = cursor.getInt(6);
				if (chargedState == 1) {
					entry.setCharged(true);
				}
				int ignoreChargedState = cursor.getInt(7);
				if (ignoreChargedState == 1) {
					entry.setIgnoreChargedState(true);
				}

			}
		}

		cursor.close();
		dbh.close();
		db.close();

		return entry;
	}

	/**
	 * Get one history item
	 *
	 * @param id
	 * @return history entry (or null)
	 */
	protected static HistoryEntry getHistoryItem(Context c, Long id) {
		// The select appends start and end converted to local time; entry times come from those
		// aliased columns at indexes 9 and 10, not from the raw GMT text at indexes 2 and 4.
		LogS.d("Helpers.getHistoryItem", "Reading history item from database");

		DatabaseManager db = new DatabaseManager(c);

		HistoryEntry entry = null;

		String selectQuery = "SELECT "
				+ "_id, "
				+ "activity_id, "
				+ "start_time, "
				+ "start_offset, "
				+ "end_time, "
				+ "end_offset, "
				+ "comment, "
				+ "charged, "
				+ "ignore_charged, "
				+ "datetime(start_time,'localtime') AS startTime, "
				+ "datetime(end_time,'localtime') AS endTime, "
				+ "uuid "
				+ "FROM history WHERE _id=" + id;

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = dbh.rawQuery(selectQuery, null);

		if (cursor.getCount() == 1) {
			if (cursor.moveToFirst()) {
				entry = new HistoryEntry();
				entry.setId(Long.parseLong(cursor.getString(0)));
				entry.setActivityId(Long.parseLong(cursor.getString(1)));

				// start and end time as converted to local time by the query
				String startTimeString = cursor.getString(9);
				String startTimeOffsetString = cursor.getString(3);
				String endTimeString = cursor.getString(10);
				String endTimeOffsetString = cursor.getString(5);
				String uuid = cursor.getString(11);
				entry.setUuid(uuid);

				entry.setComment(cursor.getString(6));

				int chargedState = cursor.getInt(7);
				if (chargedState == 1) {
					entry.setCharged(true);
				}
				int ignoreChargedState = cursor.getInt(8);
				if (ignoreChargedState == 1) {
					entry.setIgnoreChargedState(true);
				}

				try {
					// A parse failure is only printed, so the returned entry can lack a start
					// time.
					entry.setStartTime(parserSDF.parse(startTimeString));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				try {
					entry.setEndTime(parserSDF.parse(endTimeString));

					// An end that parses to a time before the epoch is taken to mean the entry is
					// still running, so it is cleared to null, the same convention getHistory
					// follows.
					if (entry.getEndTime().getTime() < 0) {
						LogS.d("Helpers.getHistory",
								"End time is < 0, activity is running, resetting to null");
						entry.setEndTime(null);
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
		}

		cursor.close();
		dbh.close();
		db.close();

		return entry;
	}

	/**
	 * Formats in UTC with a literal Z suffix and no milliseconds; a new formatter is built per
	 * call rather than using the shared fields.
	 */
	protected static String dateToISOString(Date date) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(tz);
		String asISO = df.format(date);
		return asISO;
	}

	/**
	 * Gives the GMT text that queries compare, as text, against stored start_time values. SSS
	 * pads milliseconds to three digits, as they are stored: 45 ms gives ".045".
	 */
	protected static String dateToUTCString(Date date) {
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String ret = dateFormatGmt.format(date);
		LogS.d("dateToUTCString", "converted to: " + ret);
		return ret;
	}

	/**
	 * Overload for epoch milliseconds, used by getHistory's TODAY_VIEW window.
	 */
	protected static String dateToUTCString(Long millis) {
		Date date = new Date(millis);
		return dateToUTCString(date);
	}

	/**
	 * Null gives null; otherwise the yyyyMMdd day in the default time zone as an integer, which
	 * eight digits fit with room to spare.
	 */
	protected static Integer getDateInt(Date date) {
		Integer integer = null;
		if (date == null) {
			// do nothing
		} else {
			try {
				integer = Integer.parseInt(fullDateDigitsForIntegerFormatter
						.format(date));
			} catch (NumberFormatException e) {
				LogS.d("Helpers:getDateInt", "NumberFormatException");
			}
		}

		return integer;
	}

	/**
	 * Inverse of getDateInt: the digits are parsed back to local midnight of that day. Null in
	 * gives null out, and a parse failure is logged and also gives null.
	 */
	protected static Date getDateFromDateInt(Integer dateInt) {
		Date date = null;
		if (dateInt == null) {
			// do nothing
		} else {
			try {
				date = fullDateDigitsForIntegerFormatter.parse(dateInt
						.toString());
			} catch (ParseException e) {
				LogS.d("getDateFromDateInt",
						"ParseException: " + e.getMessage());
			}

		}
		return date;
	}

	/**
	 * Unit history is kept per day, not per instant, so every date filter compares the integer
	 * date column against getDateInt values rather than GMT text. Any filter but ALL limits rows
	 * to the current group through the activities join.
	 */
	protected static List<HistoryEntryUnit> getHistoryUnit(Context c,
														   HistoryFilter filter, Date fromDate, Date toDate) {

		LogS.d("Helpers.getHistoryUnit", "Reading history from database");

		Integer from = getDateInt(fromDate);
		Integer to = getDateInt(toDate);
		DatabaseManager db = new DatabaseManager(c);

		List<HistoryEntryUnit> historyList = new ArrayList<HistoryEntryUnit>();

		Date nowDate = new Date();

		Long millisBack = nowDate.getTime() - (1000 * 60 * 60 * 10);

		nowDate.setHours(0);
		nowDate.setMinutes(0);
		nowDate.setSeconds(0);

		String selectQuery = "SELECT unit_history._id, activity_id, date AS dateInt, is_break, comment, charged, ignore_charged, is_chargeable, level1, level2, level3, level4, count, unit_history.uuid as history_uuid, unit_value_seconds, unit_mode "
				+ "FROM unit_history, activities "
				+ "WHERE unit_history.activity_id=activities._id ";

		if (!filter.equals(HistoryFilter.ALL)) {
			selectQuery += "AND activity_group = "
					+ Singleton.getInstance().getCurrentActivityGroup() + " ";
		}

		switch (filter) {

		// Both bounds are inclusive whole days, so dates anywhere on the first and last day take
		// in those entire days.
		case FROM_TO:
			selectQuery += "AND date >='" + from + "' " + "AND date <='" + to
					+ "' " + "";
			selectQuery += " ORDER BY date";
			break;
		// Uncharged means chargeable or unset, not ignored and not charged, with NULL counting as
		// not set; saveHistoryEntryUnit writes NULL rather than 0 for clear flags, so the IS NULL
		// branches are what match most new rows. Sorting by levels first groups entries by the
		// activity hierarchy.
		case FROM_TO_UNCHARGED:
			selectQuery += "AND date >='" + from + "' " + "AND date <='" + to
					+ "' " + "";
			selectQuery += "AND ( is_chargeable=1 OR is_chargeable IS NULL) AND ( ignore_charged=0 OR ignore_charged IS NULL) AND ( charged=0 OR charged IS NULL) ";
			selectQuery += " ORDER BY level1, level2, level3, date";
			break;
		// Same chargeable and ignore rules, but only rows already marked charged=1, as
		// flagAsChargedUnit sets.
		case FROM_TO_CHARGED_IS_ONE:
			selectQuery += "AND date >='" + from + "' " + "AND date <='" + to
					+ "' " + "";
			selectQuery += "AND ( is_chargeable=1 OR is_chargeable IS NULL) AND ( ignore_charged=0 OR ignore_charged IS NULL) AND ( charged=1) ";
			selectQuery += " ORDER BY level1, level2, level3, date";
			break;
		// No date bounds: every uncharged unit entry of the current group.
		case UNCHARGED:
			selectQuery += "AND ( is_chargeable=1 OR is_chargeable IS NULL) AND ( ignore_charged=0 OR ignore_charged IS NULL) AND ( charged=0 OR charged IS NULL) ";
			selectQuery += " ORDER BY level1, level2, level3, date";
			break;
		// Uses today's day integer; if it cannot be built, nothing is appended, not even the ORDER
		// BY.
		case TODAY_VIEW: {
			Integer dayInt = getDateInt(nowDate);

			if (dayInt != null) {
				selectQuery += "AND (date='" + dayInt + "') ";
				selectQuery += " ORDER BY date";
			}
			break;
		}
		// ALL lands here with no group or date limit, only date order; the backup relies on this
		// to export every group.
		default:
			selectQuery += " ORDER BY date";
			break;
		}

		LogS.d("getHistoryUnit", selectQuery);

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = dbh.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int count = 0;
		if (cursor.moveToFirst()) {
			do {

				count++;
				// Each row is mapped inside its own try, so one row that fails to parse is skipped
				// and the rest still load.
				try {
					HistoryEntryUnit entry = new HistoryEntryUnit();
					entry.setId(Long.parseLong(cursor.getString(0)));
					entry.setActivityId(Long.parseLong(cursor.getString(1)));

					int dateInt = cursor.getInt(2);

					entry.setDateInt(dateInt);

					int isBreak = cursor.getInt(3);
					if (isBreak == 1) {
						entry.setIsBreak(true);
					}
					entry.setComment(cursor.getString(4));

					int isCharged = cursor.getInt(5);
					if (isCharged == 1) {
						entry.setCharged(true);
					}
					int ignoreCharged = cursor.getInt(6);
					if (ignoreCharged == 1) {
						entry.setIgnoreChargedState(true);
					}
					int isChargeable = cursor.getInt(7);
					if (isChargeable == 1) {
						entry.setChargeable(true);
					}

					entry.setLevel1(cursor.getString(8));
					entry.setLevel2(cursor.getString(9));
					entry.setLevel3(cursor.getString(10));
					entry.setLevel4(cursor.getString(11));

					Double unitCount = cursor.getDouble(12);
					entry.setCount(unitCount);
					entry.setUuid(cursor.getString(13));

					int unitValueInSeconds = cursor.getInt(14);
					entry.setUnitValueInSeconds(unitValueInSeconds);
					int unitMode = cursor.getInt(15);
					entry.setUnitMode(unitMode);

					LogS.d("Helpers.getHistoryUnit",
							"Record: date: " + entry.getDateInt());
					LogS.d("Helpers.getHistoryUnit",
							"Record: level1: " + entry.getLevel1());
					LogS.d("Helpers.getHistoryUnit",
							"Record: level2: " + entry.getLevel2());
					LogS.d("Helpers.getHistoryUnit", "----------------");

					historyList.add(entry);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} while (cursor.moveToNext());
		}

		cursor.close();
		dbh.close();
		db.close();

		LogS.d("Helpers.getHistoryUnit", "Read " + historyList.size()
				+ " record(s).");
		return historyList;
	}

	/**
	 * Counts by loading the full FROM_TO_UNCHARGED list through getHistory, so it follows that
	 * filter exactly, including leaving out running entries. Both dates must be non-null because
	 * they are logged first.
	 */
	protected static Integer getNumberOfHistoryRecordsForDateRange2(Context c,
																	Date startDate, Date endDate) {
		LogS.d("Helpers.getNumberOfRecordsForDateRange",
				"Reading number of records for date range: "
						+ startDate.toString() + " to " + endDate.toString());

		List<HistoryEntry> list = Helpers.getHistory(c,
				HistoryFilter.FROM_TO_UNCHARGED, startDate, endDate);

		return list.size();
	}

	@SuppressWarnings("unused")
	protected static Long getNumberOfHistoryRecordsForDateRange(Context c,
																Date startDate, Date endDate) {

		Long ret = null;

		LogS.d("Helpers.getNumberOfRecordsForDateRange",
				"Reading number of records for date range: "
						+ startDate.toString() + " to " + endDate.toString());

		DatabaseManager db = new DatabaseManager(c);

		// COUNT(*) of uncharged history in the current group whose GMT start_time text lies within
		// the bounds. Unlike getNumberOfHistoryRecordsForDateRange2 it does not test end_time, so
		// running entries count too; null comes back if no row is returned.
		String selectQuery = "SELECT COUNT(*) FROM history, activities "
				+ "WHERE history.activity_id=activities._id ";

		selectQuery += "AND activity_group = "
				+ Singleton.getInstance().getCurrentActivityGroup() + " ";

		selectQuery += "AND ( is_chargeable=1 OR is_chargeable IS NULL) AND ( ignore_charged=0 OR ignore_charged IS NULL) AND ( charged=0 OR charged IS NULL) ";

		selectQuery += "AND start_time>='" + dateToUTCString(startDate)
				+ "' AND start_time <='" + dateToUTCString(endDate) + "' ";

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = dbh.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int count = 0;
		if (cursor.moveToFirst()) {
			do {
				count++;
				ret = Long.parseLong(cursor.getString(0));

			} while (cursor.moveToNext());
		}

		LogS.d("Helpers.getNumberOfRecordsForDateRange", "Result: " + ret);

		cursor.close();
		dbh.close();
		db.close();

		return ret;
	}

	@SuppressWarnings("unused")
	protected static Long getNumberOfHistoryUnitRecordsForDateRange(Context c,
																	Date startDate, Date endDate) {

		Integer from = getDateInt(startDate);
		Integer to = getDateInt(endDate);

		Long ret = null;

		LogS.d("Helpers.getNumberOfHistoryUnitRecordsForDateRange",
				"Reading number of records for date range: " + from.toString()
						+ " to " + to.toString());

		DatabaseManager db = new DatabaseManager(c);

		// Day-integer count for unit_history using the same uncharged rules as getHistoryUnit's
		// UNCHARGED filter; both dates must be non-null because their integers are logged with
		// toString.
		String selectQuery = "SELECT COUNT(*) FROM unit_history, activities "
				+ "WHERE unit_history.activity_id=activities._id ";

		selectQuery += "AND activity_group = "
				+ Singleton.getInstance().getCurrentActivityGroup() + " ";

		selectQuery += "AND ( is_chargeable=1 OR is_chargeable IS NULL) AND ( ignore_charged=0 OR ignore_charged IS NULL) AND ( charged=0 OR charged IS NULL) ";

		selectQuery += "AND date>='" + from + "' AND date <='" + to + "' ";

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = dbh.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int count = 0;
		if (cursor.moveToFirst()) {
			do {
				count++;
				ret = Long.parseLong(cursor.getString(0));

			} while (cursor.moveToNext());
		}

		LogS.d("Helpers.getNumberOfHistoryUnitRecordsForDateRange", "Result: "
				+ ret);

		cursor.close();
		dbh.close();
		db.close();

		return ret;
	}

	/**
	 * Get some or all history items
	 *
	 * @param filter
	 * @return List of history entries
	 */
	protected static List<HistoryEntry> getHistory(Context c,
											   HistoryFilter filter, Date from, Date to) {

		// Builds one SQL string from the filter, joins history to activities for level names,
		// charge flags and unit settings, and maps each row to a HistoryEntry with local start and
		// end times.
		LogS.d("Helpers.getHistory", "Reading history from database");

		DatabaseManager db = new DatabaseManager(c);

		List<HistoryEntry> historyList = new ArrayList<HistoryEntry>();

		Date nowDate = new Date();

		// 10 hours back from now
		Long millisBack = nowDate.getTime() - (1000 * 60 * 60 * 10);

		// Zeroing hours, minutes and seconds gives local midnight, with milliseconds left as they
		// were; dateToUTCString later turns it into GMT text for the comparison.
		nowDate.setHours(0);
		nowDate.setMinutes(0);
		nowDate.setSeconds(0);

		String selectQuery = "SELECT history._id, activity_id, datetime(start_time,'localtime') AS startTime, datetime(end_time,'localtime') AS endTime, is_break, comment, charged, ignore_charged, is_chargeable, level1, level2, level3, level4, start_offset, end_offset, history.uuid as history_uuid, unit_value_seconds, unit_mode "
				+ "FROM history, activities "
				+ "WHERE history.activity_id=activities._id ";

		// Every filter but ALL limits rows to Singleton's current group.
		if (!filter.equals(HistoryFilter.ALL)) {
			selectQuery += "AND activity_group = "
					+ Singleton.getInstance().getCurrentActivityGroup() + " ";
		}

		switch (filter) {

		// start_time is fixed-width GMT text in the same yyyy-MM-dd HH:mm:ss.SSS pattern as
		// dateToUTCString, so SQLite's text comparison orders it by time and both bounds are
		// inclusive.
		case FROM_TO:
			selectQuery += "AND start_time>='" + dateToUTCString(from) + "' "
					+ "AND start_time <='" + dateToUTCString(to) + "' " + "";
			selectQuery += " ORDER BY startTime";
			break;
		// end_time holds integer 0 while running and GMT text once stopped; SQLite sorts any text
		// above any number, so end_time > 0 keeps only finished entries in the charge filters.
		case FROM_TO_UNCHARGED:
			selectQuery += "AND start_time>='" + dateToUTCString(from) + "' "
					+ "AND start_time <='" + dateToUTCString(to) + "' " + "";
			selectQuery += "AND ( is_chargeable=1 OR is_chargeable IS NULL) AND ( ignore_charged=0 OR ignore_charged IS NULL) AND ( charged=0 OR charged IS NULL) AND ( endTime > 0 ) AND ( end_time > 0 ) ";
			selectQuery += " ORDER BY level1, level2, level3, startTime";
			break;
		case FROM_TO_CHARGED_IS_ONE:
			selectQuery += "AND start_time>='" + dateToUTCString(from) + "' "
					+ "AND start_time <='" + dateToUTCString(to) + "' " + "";
			selectQuery += "AND ( is_chargeable=1 OR is_chargeable IS NULL) AND ( ignore_charged=0 OR ignore_charged IS NULL) AND ( charged=1 ) AND ( endTime > 0 ) AND ( end_time > 0 ) ";
			selectQuery += " ORDER BY level1, level2, level3, startTime";
			break;
		case UNCHARGED:
			selectQuery += "AND ( is_chargeable=1 OR is_chargeable IS NULL) AND ( ignore_charged=0 OR ignore_charged IS NULL) AND ( charged=0 OR charged IS NULL) AND ( endTime > 0 ) AND ( end_time > 0 ) ";
			selectQuery += " ORDER BY level1, level2, level3, startTime";
			break;
		// Shows entries that started since local midnight, started within the last ten hours, or
		// are still open with end_time 0, so an entry begun shortly before midnight stays visible
		// after it.
		case TODAY_VIEW:
			selectQuery += "AND (start_time>='" + dateToUTCString(nowDate)
					+ "' " + "OR start_time >='" + dateToUTCString(millisBack)
					+ "' OR end_time=0) ";
			selectQuery += " ORDER BY startTime";
			break;
		// ALL lands here: every group, ordered by local start time.
		default:
			selectQuery += " ORDER BY startTime";
			break;
		}

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = dbh.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int count = 0;
		if (cursor.moveToFirst()) {
			do {
				count++;
				HistoryEntry entry = new HistoryEntry();
				entry.setId(Long.parseLong(cursor.getString(0)));
				entry.setActivityId(Long.parseLong(cursor.getString(1)));

				// start and end time as converted to local time by the query
				String startTimeString = cursor.getString(2);
				String endTimeString = cursor.getString(3);

				try {
					entry.setStartTime(parserSDF.parse(startTimeString));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				try {
					// A NULL end_time is read as running too, alongside the stored 0 whose
					// converted text parses to a pre-epoch time below.
					if (endTimeString == null) {
						LogS.d("Helpers.getHistory",
								"End time is null, activity is presumably running, resetting to null");
						entry.setEndTime(null);
					} else {
						entry.setEndTime(parserSDF.parse(endTimeString));

						if (entry.getEndTime().getTime() < 0) {
							LogS.d("Helpers.getHistory",
									"End time is < 0, activity is running, resetting to null");
							entry.setEndTime(null);
						}
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}

				int isBreak = cursor.getInt(4);
				if (isBreak == 1) {
					entry.setIsBreak(true);
				}

				entry.setComment(cursor.getString(5));

				int isCharged = cursor.getInt(6);
				if (isCharged == 1) {
					entry.setCharged(true);
				}
				int ignoreCharged = cursor.getInt(7);
				if (ignoreCharged == 1) {
					entry.setIgnoreChargedState(true);
				}
				int isChargeable = cursor.getInt(8);
				if (isChargeable == 1) {
					entry.setChargeable(true);
				}

				entry.setLevel1(cursor.getString(9));
				entry.setLevel2(cursor.getString(10));
				entry.setLevel3(cursor.getString(11));
				entry.setLevel4(cursor.getString(12));

				// Offsets are minutes east of GMT as saveHistoryEntry or startActivity computed
				// them when the row was written.
				Double startTimeOffset = cursor.getDouble(13);
				Double endTimeOffset = cursor.getDouble(14);

				entry.setStartTimeOffset(startTimeOffset);
				entry.setEndTimeOffset(endTimeOffset);

				entry.setUuid(cursor.getString(15));

				// Unit columns come from the joined activity; a failure reading them leaves the
				// entry's unit fields unset, but the entry is still added.
				try {
					int unitValueInSeconds = cursor.getInt(16);
					entry.setUnitValueInSeconds(unitValueInSeconds);
					int unitMode = cursor.getInt(17);
					entry.setUnitMode(unitMode);
				} catch (Exception e) {
					e.printStackTrace();
				}

				historyList.add(entry);
			} while (cursor.moveToNext());
		}

		cursor.close();
		dbh.close();
		db.close();

		LogS.d("Helpers.getHistory", "Read " + historyList.size()
				+ " record(s).");
		return historyList;
	}

	/**
	 * Uses forceFormat off, so short and zero durations get the special texts below.
	 */
	protected static String getDurationStringAsHours(Long millis,
													 boolean leadingZero) {
		return getDurationStringAsHours(millis, leadingZero, false);
	}

	/**
	 * Whole hours and leftover minutes come from integer division of the long millis: 5,400,000 ms
	 * gives 1 hour and 90 - 60 = 30 minutes, shown as 1:30, or 01:30 with leadingZero. Minutes
	 * always get two digits; hours above 99 simply widen.
	 */
	protected static String getDurationStringAsHours(Long millis,
													 boolean leadingZero, boolean forceFormat) {
		String duration_string = "";

		Long hours = ((long) Math.floor((millis / (1000 * 60 * 60))));
		Long minutes = ((long) Math.floor((millis / (1000 * 60)) - (hours * 60)));
		Long seconds = ((long) Math.floor((millis / 1000) - (minutes * 60)
				- (hours * 60 * 60)));

		if (leadingZero) {
			duration_string += (hours < 10 ? "0" + hours : hours);
		} else {
			duration_string += hours;
		}

		duration_string += ":";
		duration_string += (minutes < 10 ? "0" + minutes : minutes);

		// Without forceFormat, anything under a minute shows as whole seconds (45,000 ms gives
		// 45s) and exactly zero shows as a dash; with forceFormat these keep the h:mm form, such
		// as 0:00.
		if (!forceFormat) {
			if (millis / 1000 < 60) {
				duration_string = (long) Math.floor((millis / 1000)) + "s";
			}
			if (millis == 0) {
				duration_string = "-";
			}
		}

		return duration_string;
	}

	/**
	 * Right-aligns text in a field of the given width: padLeft("7", 3, '0') gives "007", and text
	 * of exactly that width comes back unchanged. Text longer than the width yields an empty
	 * string, not a truncation.
	 */
	protected static String padLeft(String in, int size, char padChar) {
		char[] temp = null;
		String s;
		int posIniTemp = 0;

		if (in.length() <= size) {
			temp = new char[size];

			for (int i = 0; i < size; i++) {
				temp[i] = padChar;
			}

			posIniTemp = size - in.length();

			for (int i = 0; i < in.length(); i++) {
				temp[posIniTemp] = in.charAt(i);
				posIniTemp++;
			}

			s = new String(temp);
		} else {
			s = "";
		}

		return s;
	}

	/**
	 * Inflates a spacer row and sets the spacer text view's height in pixels; the layout's root
	 * must be a TableRow for the cast.
	 */
	protected static TableRow getSpacerRow(Context c, int height) {

		TableRow row = (TableRow) View.inflate(c, R.layout.tr_spacer, null);

		TextView txtSpacer = (TextView) row.findViewById(R.id.txtSpacer);

		txtSpacer.setHeight(height);

		return row;
	}

	/**
	 * Day header with the date in the locale's full style; sum and rest use a monospace face so
	 * digits line up across rows, and a null rest hides its view entirely instead of leaving a
	 * gap.
	 */
	protected static TableRow getHistoryRowForDate(Context c, Date date,
												   String sum, String rest) {

		TableRow row = (TableRow) View.inflate(c,
				R.layout.tr_history_day_header, null);

		TextView txtDate = (TextView) row.findViewById(R.id.txtDate);
		TextView txtSum = (TextView) row.findViewById(R.id.txtSum);
		TextView txtRest = (TextView) row.findViewById(R.id.txtRest);

		txtDate.setTextColor(Color.BLACK);
		txtSum.setTextColor(Color.BLACK);
		txtRest.setTextColor(Color.BLACK);

		String dateOut = fullDateFormatter.format(date);
		txtDate.setText(dateOut);
		txtSum.setText(sum);
		txtSum.setTypeface(Typeface.MONOSPACE);
		txtRest.setTypeface(Typeface.MONOSPACE);
		if (rest == null) {
			txtRest.setVisibility(View.GONE);
		} else {
			txtRest.setText(rest);
		}

		return row;
	}

	/**
	 * Returns null, not an empty row, when the day has no comment in the current group, so callers
	 * must check before adding it; the lookup goes through getDayComment and its cache.
	 */
	protected static TableRow getHistoryRowForDayComment(Context c, Date date) {

		TableRow row = (TableRow) View.inflate(c, R.layout.tr_day_comment, null);

		TextView txtComment = (TextView) row.findViewById(R.id.txtComment);
		txtComment.setTextColor(Color.BLACK);

		DayComment comment = Helpers.getDayComment(c, date);

		if (comment == null) {
			row = null;
		} else {
			txtComment.setText(comment.getComment());
		}

		return row;
	}

	/**
	 * Also returns null when the text is null, so callers check before adding.
	 */
	protected static TableRow getHistoryRowForUnchargedHeader(Context c,
															  String text) {

		TableRow row = (TableRow) View.inflate(c, R.layout.tr_uncharged_header,
				null);

		TextView txtComment = (TextView) row.findViewById(R.id.txtComment);
		txtComment.setTextColor(Color.BLACK);

		if (text == null) {
			row = null;
		} else {
			txtComment.setText(text);
		}

		return row;
	}

	protected static TableRow getSimpleTextViewRowForString(Context c,
															String textLeft, String textRight) {

		TableRow row = (TableRow) View.inflate(c, R.layout.tr_simpletextview,
				null);

		TextView txtText = (TextView) row.findViewById(R.id.txtText);
		TextView txtRight = (TextView) row.findViewById(R.id.txtRight);
		txtRight.setTypeface(Typeface.MONOSPACE);

		txtText.setTextColor(Color.BLACK);
		txtRight.setTextColor(Color.BLACK);

		txtText.setText(textLeft);
		txtRight.setText(textRight);

		return row;
	}

	/**
	 * Only the left text is filled, from the filter hint string; the right view keeps whatever the
	 * layout gives it.
	 */
	protected static TableRow getFilterActiveHintRow(Context c) {

		TableRow row = (TableRow) View
				.inflate(c, R.layout.tr_filter_hint, null);

		TextView txtText = (TextView) row.findViewById(R.id.txtText);
		TextView txtRight = (TextView) row.findViewById(R.id.txtRight);

		txtText.setTextColor(Color.BLACK);
		txtRight.setTextColor(Color.BLACK);

		txtText.setText(c.getString(R.string.history_filter_active_hint));

		return row;
	}

	protected static TableRow getLevelHeaderRow(Context c, String levelString) {
		TableRow row = (TableRow) View.inflate(c, R.layout.tr_level_header,
				null);

		TextView txtLevel = (TextView) row.findViewById(R.id.txtLevel);

		txtLevel.setText(levelString);

		return row;
	}

	/**
	 * Activity header for detailed listings: details and rest are hidden, and the centring rule on
	 * txtLevel is removed by setting CENTER_IN_PARENT to 0, which needs its layout params to be
	 * RelativeLayout ones for the cast.
	 */
	protected static TableRow getHistoryRowHeaderForActivity(Context c,
															 String displayString, String sum) {

		TableRow row = (TableRow) View.inflate(c,
				R.layout.tr_history_activity_header, null);

		TextView txtActivity = (TextView) row.findViewById(R.id.txtLevel);
		TextView txtSum = (TextView) row.findViewById(R.id.txtSum);

		TextView txtDetails = (TextView) row.findViewById(R.id.txtDetails);
		TextView txtRest = (TextView) row.findViewById(R.id.txtRest);

		// hide details
		txtDetails.setVisibility(View.GONE);

		// hide rest
		txtRest.setVisibility(View.GONE);

		// no longer center the activity text
		RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) txtActivity
				.getLayoutParams();
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		txtActivity.setLayoutParams(layoutParams);

		txtSum.setTypeface(Typeface.MONOSPACE);

		txtActivity.setText(displayString);
		txtSum.setText(sum);

		return row;
	}

	/**
	 * Same as getHistoryRowHeaderForActivity but on a layout without details, and the activity
	 * text keeps whatever alignment the layout gives it.
	 */
	protected static TableRow getHistoryRowHeaderForActivityWithoutDetails(
			Context c, String displayString, String sum) {

		TableRow row = (TableRow) View.inflate(c,
				R.layout.tr_history_activity_header_without_details, null);

		TextView txtActivity = (TextView) row.findViewById(R.id.txtLevel);
		TextView txtSum = (TextView) row.findViewById(R.id.txtSum);

		TextView txtDetails = (TextView) row.findViewById(R.id.txtDetails);
		TextView txtRest = (TextView) row.findViewById(R.id.txtRest);

		// hide details
		txtDetails.setVisibility(View.GONE);

		// hide rest
		txtRest.setVisibility(View.GONE);

		txtSum.setTypeface(Typeface.MONOSPACE);

		txtActivity.setText(displayString);
		txtSum.setText(sum);

		return row;
	}

	/**
	 * Get one history row (unit based)
	 *
	 * @param entry
	 * @return TableRow
	 */
	protected static TableRow getHistoryRowForHistoryEntryUnit(Context c,
															   HistoryEntryUnit entry, int alternateColor) {

		// The row is tagged with its entry below, so code handling the row can recover the entry.
		TableRow row = (TableRow) View.inflate(c, R.layout.tr_history_unit,
				null);

		TextView txtUnitCount = (TextView) row.findViewById(R.id.txtUnitCount);
		TextView txtActivity = (TextView) row.findViewById(R.id.txtActivity);
		TextView txtDuration = (TextView) row.findViewById(R.id.txtDuration);
		TextView txtComment = (TextView) row.findViewById(R.id.txtComment);

		txtUnitCount.setTextColor(Color.BLACK);
		txtActivity.setTextColor(Color.BLACK);
		txtDuration.setTextColor(Color.GRAY);
		txtComment.setTextColor(Color.GRAY);

		// The count is shown rounded to a whole number by doubleFormatterAsInt.
		String unitCountString = doubleFormatterAsInt.format(entry.getCount());
		txtUnitCount.setText("" + unitCountString);

		// For unit mode 2 the time value is seconds per unit times count, in minutes with one
		// decimal: 90 s times 3 is 270 s, giving 4.5, while 120 s times 3 is 360 s, giving 6.0,
		// which the regex trims to 6 whether the locale uses a point or a comma.
		if (entry.getUnitMode() != null && entry.getUnitMode() == 2) {
			Double duration = (((entry.getUnitValueInSeconds() * entry
					.getCount()) / 60));
			String durationText = doubleFormatterSingleAfterComma
					.format(duration);

			durationText = durationText.replaceFirst("[.,]0$", "");

			txtDuration.setText(durationText
					+ c.getString(R.string.abbreviation_for_minute));
		} else {
			txtDuration.setText("");
		}

		String activityName = Helpers.getActivityName(entry.getActivityId());
		txtActivity.setText(activityName);

		String comment = entry.getComment();
		if (comment != null) {
			txtComment.setText(comment);
		} else {
			txtComment.setText("");
		}

		// Alternates between two background colours by the parity of the caller's counter.
		if (alternateColor % 2 == 0) {
			row.setBackgroundColor(Color.parseColor("#ECE5B6"));
		} else {
			row.setBackgroundColor(Color.parseColor("#D1EAFF"));
		}

		row.setTag(entry);

		return row;
	}

	/**
	 * Get one history row
	 *
	 * @param entry
	 * @return TableRow
	 */
	protected static TableRow getHistoryRowForHistoryEntry(Context c,
														   HistoryEntry entry, int alternateColor) {

		// Time-based row: start and end in local HH:mm, duration, activity name and, for unit mode
		// 2, the number of units that duration amounts to.
		TableRow row = (TableRow) View.inflate(c, R.layout.tr_history, null);

		TextView txtStartTime = (TextView) row.findViewById(R.id.txtStartTime);
		TextView txtEndTime = (TextView) row.findViewById(R.id.txtEndTime);

		TextView txtActivity = (TextView) row.findViewById(R.id.txtLevel);
		TextView txtDuration = (TextView) row.findViewById(R.id.txtDuration);
		TextView txtComment = (TextView) row.findViewById(R.id.txtComment);
		TextView txtUnitCount = (TextView) row.findViewById(R.id.txtUnitCount);

		txtStartTime.setText(hourFormatter.format(entry.getStartTime()));

		Long diff = 0L;

		// A running entry shows an ellipsis as its end and is measured up to now, so its displayed
		// duration grows each time the row is rebuilt.
		if (entry.getEndTime() == null) {
			txtEndTime.setText("...");

			Date now = new Date();
			diff = now.getTime() - entry.getStartTime().getTime();
		} else {
			txtEndTime.setText(hourFormatter.format(entry.getEndTime()));

			diff = entry.getEndTime().getTime() - entry.getStartTime().getTime();
		}

		txtStartTime.setTextColor(Color.BLACK);
		txtEndTime.setTextColor(Color.BLACK);
		txtActivity.setTextColor(Color.BLACK);
		txtDuration.setTextColor(Color.GRAY);
		txtComment.setTextColor(Color.GRAY);
		txtUnitCount.setTextColor(Color.BLACK);

		// Under one second the duration stays blank; otherwise getDurationStringFromMillis formats
		// it, adding days past 24 hours.
		if (diff < 1000) {
			txtDuration.setText("");
		} else {
			txtDuration.setText(Helpers.getDurationStringFromMillis(diff));
		}

		// Units are whole elapsed seconds divided by the activity's seconds per unit: 5,400,500 ms
		// gives 5400 s, and at 60 s per unit that is 90.0, trimmed to 90. saveActivity keeps
		// seconds per unit at least 1 in this mode, which keeps the divisor positive.
		if (entry.getUnitMode() != null && entry.getUnitMode() == 2) {
			Double diffS = diff / 1000.0;
			Integer seconds = diffS.intValue();
			Double unitsD = ((double) seconds / (double) entry
					.getUnitValueInSeconds());

			String unitsString = doubleFormatterSingleAfterComma
					.format(unitsD);

			unitsString = unitsString.replaceFirst("[.,]0$", "");

			txtUnitCount.setText(unitsString);

			txtStartTime.setTextColor(Color.GRAY);
			txtEndTime.setTextColor(Color.GRAY);

		} else {
			txtUnitCount.setText("");
		}

		String activityName = Helpers.getActivityName(entry.getActivityId());
		txtActivity.setText(activityName);

		String comment = entry.getComment();
		if (comment != null) {
			txtComment.setText(comment);
		} else {
			txtComment.setText("");
		}

		if (alternateColor % 2 == 0) {
			row.setBackgroundColor(Color.parseColor("#ECE5B6"));
		} else {
			row.setBackgroundColor(Color.parseColor("#D1EAFF"));
		}

		row.setTag(entry);

		return row;
	}

	/**
	 * Get all activities of the current activity group
	 *
	 * @return List of activities
	 */
	@SuppressWarnings("unused")
	protected static List<TTActivity> __NOT_YET_USED_getAllActivities(Context c) {

		LogS.d("DB", "Reading activities from database");

		DatabaseManager db = new DatabaseManager(c);

		List<TTActivity> activityList = new ArrayList<TTActivity>();

		String selectQuery = "SELECT _id, level1, level2, level3, level4, is_running FROM activities "
				+ "WHERE activity_group = "
				+ Singleton.getInstance().getCurrentActivityGroup();

		selectQuery += " ORDER BY level1, level2, level3, level4";

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = dbh.rawQuery(selectQuery, null);

		int count = 0;

		// The finally block closes cursor and database even when a row fails to parse.
		try {
			if (cursor.moveToFirst()) {
				do {
					count++;
					TTActivity activity = new TTActivity();
					activity.setId(Long.parseLong(cursor.getString(0)));
					activity.setLevel1(cursor.getString(1));
					activity.setLevel2(cursor.getString(2));
					activity.setLevel3(cursor.getString(3));
					activity.setLevel4(cursor.getString(4));
					int runState = cursor.getInt(5);
					if (runState == 1) {
						activity.setIsRunning(true);
					}

					activityList.add(activity);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			dbh.close();
			db.close();
		}

		LogS.d("DB", "Read " + activityList.size() + " record(s).");
		return activityList;
	}

	/**
	 * Get one activity by id
	 *
	 * @param id
	 * @return TTActivity
	 */
	protected static TTActivity getCompleteActivity(Context c, Long id) {

		// Reads every column of one activity; _id is unique, so the loop runs at most once and no
		// match returns null. Nullable columns are applied only when present, so absent values
		// keep TTActivity's own defaults, and flags count as set only when stored as 1.
		TTActivity activity = null;

		DatabaseManager db = new DatabaseManager(c);

		String selectQuery = "SELECT _id, activity_group, is_running, is_archived, is_chargeable, is_break, level1, level2, level3, level4, annotation1, uuid, display_order, unit_mode, unit_value_seconds, unit_mode_default_action, unit_mode_default_count FROM activities WHERE _id="
				+ id;

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = dbh.rawQuery(selectQuery, null);

		try {
			if (cursor.moveToFirst()) {
				do {

					activity = new TTActivity();
					activity.setId(Long.parseLong(cursor.getString(0)));
					activity.setActivityGroup(Long.parseLong(cursor.getString(1)));

					int runState = cursor.getInt(2);
					if (runState == 1) {
						activity.setIsRunning(true);
					}
					int archivedState = cursor.getInt(3);
					if (archivedState == 1) {
						activity.setIsArchived(true);
					}
					int isChargeable = cursor.getInt(4);
					if (isChargeable == 1) {
						activity.setIsChargeable(true);
					}
					int isBreak = cursor.getInt(5);
					if (isBreak == 1) {
						activity.setIsBreak(true);
					}

					if (!cursor.isNull(6)) {
						activity.setLevel1(cursor.getString(6));
					}
					if (!cursor.isNull(7)) {
						activity.setLevel2(cursor.getString(7));
					}
					if (!cursor.isNull(8)) {
						activity.setLevel3(cursor.getString(8));
					}
					if (!cursor.isNull(9)) {
						activity.setLevel4(cursor.getString(9));
					}

					if (!cursor.isNull(10)) {
						activity.setAnnotation1(cursor.getString(10));
					}

					if (!cursor.isNull(11)) {
						activity.setUuid(cursor.getString(11));
					}

					if (!cursor.isNull(12)) {
						activity.setDisplayOrder(cursor.getInt(12));
					}

					if (!cursor.isNull(13)) {
						activity.setUnitMode(cursor.getInt(13));
					}

					if (!cursor.isNull(14)) {
						activity.setUnitValueSeconds(cursor.getInt(14));
					}

					if (!cursor.isNull(15)) {
						activity.setUnitModeDefaultAction(cursor.getInt(15));
					}

					if (!cursor.isNull(16)) {
						activity.setUnitModeDefaultCount(cursor.getDouble(16));
					}

				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			dbh.close();
			db.close();
		}

		return activity;
	}

	/**
	 * Splits millis into days, hours, minutes and seconds by integer division, subtracting the
	 * larger units: 90,061,000 ms gives 1 day, 25 - 24 = 1 hour and 1,501 - 60 - 1,440 = 1 minute,
	 * shown as "1d 1:01". Days appear only when there is at least one.
	 */
	protected static String getDurationStringFromMillis(Long millis) {
		String durationString = "";
		Long duration_days = (long) Math.floor((millis / (1000 * 60 * 60 * 24)));
		Long duration_hours = (long) Math.floor((millis / (1000 * 60 * 60))
				- (duration_days * 24));
		Long minutes = (long) Math.floor((millis / (1000 * 60))
				- (duration_hours * 60) - (duration_days * 60 * 24));
		Long duration_seconds = (long) Math.floor((millis / 1000)
				- (minutes * 60) - (duration_hours * 60 * 60)
				- (duration_days * 60 * 60 * 24));

		if (duration_days > 0) {
			durationString += duration_days + "d ";
		}

		durationString += duration_hours;
		durationString += ":";
		durationString += (minutes < 10 ? "0" + minutes : minutes);

		// Below one minute only seconds show: 45,000 ms gives 45s, and anything under a second
		// gives 0.
		if (millis / 1000 < 60) {
			durationString = duration_seconds + "s";
			if (duration_seconds == 0) {
				durationString = "0";
			}
		}

		return durationString;
	}

	/**
	 * Counts activities in every group, not only the current one; the count is read as text and
	 * parsed.
	 */
	protected static Long getNumberOfTotalActivities(Context c) {
		DatabaseManager db = new DatabaseManager(c);
		SQLiteDatabase dbh = db.getReadableDatabase();

		String countQuery = "SELECT count(*) FROM activities";
		Cursor countCursor = dbh.rawQuery(countQuery, null);
		countCursor.moveToFirst();
		Long rowCount = 0L;

		try {
			rowCount = Long.parseLong(countCursor.getString(0));

		} finally {
			if (countCursor != null && !countCursor.isClosed()) {
				countCursor.close();
			}
			dbh.close();
			db.close();
		}

		return rowCount;
	}

	/**
	 * Get all activity groups
	 *
	 * @return List of activity groups
	 */
	protected synchronized static List<ActivityGroup> getActivityGroups(Context c) {

		// Synchronized on the class like the other list loaders, so two threads cannot both see an
		// empty table and create the default group twice, or interleave the lists they hand to
		// Singleton.
		LogS.d("getActivityGroups", "Reading activity groups from database");

		DatabaseManager db = new DatabaseManager(c);

		Vector<ActivityGroup> globalList = new Vector<ActivityGroup>();

		SQLiteDatabase dbh = db.getReadableDatabase();

		// create default group when needed
		String countQuery = "SELECT count(*) FROM activity_groups";
		Cursor countCursor = dbh.rawQuery(countQuery, null);
		countCursor.moveToFirst();
		Long rowCount = Long.parseLong(countCursor.getString(0));
		countCursor.close();

		// An empty table first gets one group named from resources, so the list read below is not
		// empty unless that insert fails; saveGroup opens its own connection for the insert.
		if (rowCount == 0) {
			LogS.d("getActivityGroups", "Creating default group");
			ActivityGroup defaultGroup = new ActivityGroup();

			defaultGroup.setName(c.getString(R.string.default_group_name));
			saveGroup(c, defaultGroup, false, false);
		}

		List<ActivityGroup> groupList = new ArrayList<ActivityGroup>();

		String selectQuery = "SELECT _id, name, uuid FROM activity_groups";

		selectQuery += " ORDER BY name";

		Cursor cursor = dbh.rawQuery(selectQuery, null);

		int count = 0;

		try {
			if (cursor.moveToFirst()) {
				do {
					count++;
					ActivityGroup group = new ActivityGroup();
					group.setId(Long.parseLong(cursor.getString(0)));
					group.setName(cursor.getString(1));
					group.setUuid(cursor.getString(2));

					// Group 1 always shows the localized default name, whatever name is stored.
					if (group.getId() == 1) {
						group.setName(c
								.getString(R.string.default_group_name));
					}

					LogS.d("getActivityGroups",
							"Read group. Name: " + group.getName() + ", ID: "
									+ group.getId());

					groupList.add(group);

					globalList.add(group);

				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			dbh.close();
			db.close();
		}

		// The same groups, in name order, replace Singleton's group list, which getActivityGroup
		// checks before querying.
		Singleton.getInstance().setAllGroups(globalList);

		LogS.d("getActivityGroups", "Read " + groupList.size() + " record(s).");
		return groupList;
	}

	/**
	 * Reads only the ids of the current group's activities, ordered by levels, then loads each
	 * through getCompleteActivity, costing one extra query per activity. The result also replaces
	 * Singleton's activity list, which the name and id lookups near the top of this class scan.
	 */
	protected synchronized static List<TTActivity> getActivitiesForCurrentActivityGroup(
			Context c) {

		LogS.d("getActivitiesForCurrentActivityGroup",
				"Reading activities from database");

		DatabaseManager db = new DatabaseManager(c);

		Vector<TTActivity> globalList = new Vector<TTActivity>();

		List<TTActivity> activityList = new ArrayList<TTActivity>();

		String selectQuery = "SELECT _id FROM activities WHERE activity_group = "
				+ Singleton.getInstance().getCurrentActivityGroup();

		selectQuery += " ORDER BY level1, level2, level3, level4";

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = dbh.rawQuery(selectQuery, null);

		int count = 0;

		try {
			if (cursor.moveToFirst()) {
				do {
					Long id = Long.parseLong(cursor.getString(0));
					TTActivity readActivity = getCompleteActivity(c, id);
					if (readActivity != null) {
						activityList.add(readActivity);
						globalList.add(readActivity);
					}

					count++;
				} while (cursor.moveToNext());
			}

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			dbh.close();
			db.close();
		}

		Singleton.getInstance().setAllActivities(globalList);

		LogS.d("getActivitiesForCurrentActivityGroup",
				"Read " + activityList.size() + " record(s).");

		return activityList;
	}

	/**
	 * Like getActivitiesForCurrentActivityGroup but over every group, ordered by group then
	 * levels, and without touching Singleton's list; the backup uses it.
	 */
	protected synchronized static List<TTActivity> getActivitiesForAllActivityGroups(
			Context c) {

		DatabaseManager db = new DatabaseManager(c);

		List<TTActivity> activityList = new ArrayList<TTActivity>();

		String selectQuery = "SELECT _id FROM activities";

		selectQuery += " ORDER BY activity_group, level1, level2, level3, level4";

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = dbh.rawQuery(selectQuery, null);

		int count = 0;

		try {
			if (cursor.moveToFirst()) {
				do {
					Long id = Long.parseLong(cursor.getString(0));
					TTActivity readActivity = getCompleteActivity(c, id);
					if (readActivity != null) {
						activityList.add(readActivity);
					}

					count++;
				} while (cursor.moveToNext());
			}

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			dbh.close();
			db.close();
		}

		LogS.d("getActivitiesForAllActivityGroups", "Read "
				+ activityList.size() + " record(s).");

		return activityList;
	}

	/**
	 * Save group
	 *
	 * @param c
	 * @param newGroup
	 * @param isUpdate
	 * @param insertWithId
	 */
	protected static void saveGroup(Context c, ActivityGroup newGroup,
									boolean isUpdate, boolean insertWithId) {

		// Writes name and uuid, creating a random uuid on the passed group when it has none. With
		// insertWithId the caller's id is written too; otherwise SQLite assigns one and it is set
		// back on the group. A failed insert is logged and leaves the id unchanged, and no
		// listeners are notified.
		LogS.d("saveGroup", "Saving group");

		DatabaseManager db = new DatabaseManager(c);

		LogS.d("saveGroup", "Opening DB connection");

		SQLiteDatabase dbConn = db.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("name", newGroup.getName());

		if (newGroup.getUuid() == null) {
			newGroup.setUuid(UUID.randomUUID().toString());
		}

		values.put("uuid", newGroup.getUuid());

		if (insertWithId) {
			values.put("_id", newGroup.getId());
		}

		boolean wasUpdated = false;

		if (isUpdate) {
			int rowsAffected = dbConn.update("activity_groups", values, "_id="
					+ newGroup.getId(), null);
			LogS.d("saveGroup", "Rows affected (activity_groups): "
					+ rowsAffected);
			if (rowsAffected > 0) {
				wasUpdated = true;
			}
		} else {
			long newRowId = dbConn.insert("activity_groups", null, values);
			if (newRowId == -1) {
				LogS.e("saveGroup", "Error while adding group");
				dbConn.close();
				db.close();
				return;
			}
			newGroup.setId(newRowId);
			LogS.d("saveGroup", "New row ID (activity_groups): " + newRowId);
		}

		dbConn.close();
		db.close();
	}

	/**
	 * Save day comment
	 *
	 * @param c
	 * @param newComment
	 * @param isUpdate
	 * @param insertWithId
	 */
	protected static void saveDayComment(Context c, DayComment newComment,
										 boolean isUpdate, boolean insertWithId, boolean updateIfExists) {

		LogS.d("saveDayComment", "Saving day comment");

		DatabaseManager db = new DatabaseManager(c);

		LogS.d("saveDayComment", "Opening DB connection");

		SQLiteDatabase dbConn = db.getWritableDatabase();

		ContentValues values = new ContentValues();
		// The id is always written because getDayComment finds rows by _id equal to the day
		// integer, so the caller must supply it.
		values.put("_id", newComment.getId());
		values.put("comment", newComment.getComment());

		if (newComment.getFlag1() == null) {
			values.putNull("flag1");
		} else {
			values.put("flag1", newComment.getFlag1());
		}

		// A comment without a group gets the current group, both in the row and on the object, so
		// the cache key below uses it.
		if (newComment.getActivityGroupId() == null) {
			newComment.setActivityGroupId(Singleton.getInstance().getCurrentActivityGroup());
			values.put("activity_group", Singleton.getInstance()
					.getCurrentActivityGroup());
		} else {
			values.put("activity_group", newComment.getActivityGroupId());
		}

		boolean wasUpdated = false;
		boolean wasUpdatedAfterFailedInsert = false;
		boolean wasInserted = false;

		if (isUpdate) {
			int rowsAffected = dbConn.update("daily_comment", values, "_id="
					+ newComment.getId() + " AND activity_group="
					+ newComment.getActivityGroupId(), null);
			LogS.d("saveDayComment", "Rows affected (daily_comment): "
					+ rowsAffected);
			if (rowsAffected > 0) {
				wasUpdated = true;
			}
		} else {
			// try to insert
			long newRowId = dbConn.insert("daily_comment", null, values);

			// A -1 result is treated as an existing row: with updateIfExists it becomes an update
			// of that day in the same group, otherwise nothing is written.
			if (newRowId == -1) {
				// entry probably exists already - try to update
				if (updateIfExists) {
					LogS.d("saveDayComment",
							"Error while inserting, trying to update.");
					int rowsAffected = dbConn.update("daily_comment", values,
							"_id=" + newComment.getId()
									+ " AND activity_group="
									+ newComment.getActivityGroupId(), null);
					LogS.d("saveDayComment", "Rows affected (daily_comment): "
							+ rowsAffected);
					if (rowsAffected > 0) {
						wasUpdatedAfterFailedInsert = true;
					}
				} else {
					LogS.d("saveDayComment",
							"Error while inserting, not trying to update.");
				}
			} else {
				wasInserted = true;
				newComment.setId(newRowId);
				LogS.d("saveDayComment", "New row ID (daily_comment): "
						+ newRowId);
			}
		}

		// The cache key is group id, underscore, day id, the same form getDayComment reads and
		// deleteDayComment removes, so later reads see the new text without a query.
		if (wasInserted || wasUpdated || wasUpdatedAfterFailedInsert) {
			LogS.d("saveDayComment", "Putting new comment to cache.");

			Singleton.getInstance().dayCommentCache.put(newComment
					.getActivityGroupId()
					+ "_" + newComment.getId(), newComment);
		} else {
			LogS.d("saveDayComment", "Nothing happened.");
		}

		dbConn.close();
		db.close();

		// Listeners hear of a change after an update that touched a row, and of a new comment
		// after a fresh insert; when nothing was written, none are notified.
		if ((isUpdate && wasUpdated) || wasUpdatedAfterFailedInsert) {
			Singleton.getInstance()
					.notifyDayCommentListenersAboutChangedDayComment(newComment);
		} else if (wasInserted) {
			Singleton
					.getInstance()
					.notifyDayCommentListenersAboutNewlyCreatedDayComment(
							newComment);
		}
	}

	/**
	 * Save history entry unit
	 *
	 * @param c
	 * @param newEntry
	 * @param isUpdate
	 * @param insertWithId
	 */
	protected static void saveHistoryEntryUnit(Context c,
											   HistoryEntryUnit newEntry, boolean isUpdate, boolean insertWithId) {

		// Unit entries store their day as an integer; charged and ignore_charged are written as 1
		// or NULL, never 0, which the uncharged filters treat as unset. A missing uuid is created
		// on the passed entry itself.
		LogS.d("saveHistoryEntryUnit", "Saving history entry unit");

		DatabaseManager db = new DatabaseManager(c);

		SQLiteDatabase dbConn = db.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("activity_id", newEntry.getActivityId());

		if (newEntry.getUuid() == null) {
			newEntry.setUuid(UUID.randomUUID().toString());
		}

		values.put("uuid", newEntry.getUuid());

		values.put("date", newEntry.getDateInt());

		values.put("count", newEntry.getCount());

		if (newEntry.getComment() == null) {
			values.putNull("comment");
		} else {
			values.put("comment", newEntry.getComment());
		}

		if (newEntry.isCharged()) {
			values.put("charged", 1);
		} else {
			values.putNull("charged");
		}

		if (newEntry.isIgnoreChargedState()) {
			values.put("ignore_charged", 1);
		} else {
			values.putNull("ignore_charged");
		}

		if (insertWithId) {
			values.put("_id", newEntry.getId());
		}

		boolean wasUpdated = false;

		if (isUpdate) {
			int rowsAffected = dbConn.update("unit_history", values, "_id="
					+ newEntry.getId(), null);
			LogS.d("saveHistoryEntryUnit", "Rows affected (unit_history): "
					+ rowsAffected);
			if (rowsAffected > 0) {
				wasUpdated = true;
			}
		} else {
			long newRowId = dbConn.insert("unit_history", null, values);
			if (newRowId == -1) {
				LogS.e("saveHistoryEntryUnit",
						"Error while adding history entry unit");
				dbConn.close();
				db.close();
				return;
			}
			newEntry.setId(newRowId);
			LogS.d("saveHistoryEntryUnit", "New row ID (unit_history): "
					+ newRowId);
		}

		dbConn.close();
		db.close();

		// Only an update that touched a row is reported as a change; every other path that reaches
		// here, including an update that matched nothing, is reported as a new item.
		if (isUpdate && wasUpdated) {
			Singleton.getInstance()
					.notifyHistoryListenersAboutChangedHistoryItemUnit(newEntry);
		} else {
			Singleton
					.getInstance()
					.notifyHistoryListenersAboutNewlyCreatedHistoryItemUnit(
							newEntry);
		}
	}

	/**
	 * Save history entry
	 *
	 * @param c
	 * @param newEntry
	 * @param isUpdate
	 * @param insertWithId
	 */
	protected static void saveHistoryEntry(Context c, HistoryEntry newEntry,
										   boolean isUpdate, boolean insertWithId) {

		// start_time and end_time are written as GMT text in the yyyy-MM-dd HH:mm:ss.SSS form that
		// the history filters compare as text; charge flags are written as 1 or NULL, as for unit
		// entries.
		LogS.d("saveHistoryEntry", "Saving history entry");

		DatabaseManager db = new DatabaseManager(c);

		SQLiteDatabase dbConn = db.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("activity_id", newEntry.getActivityId());

		if (newEntry.getUuid() == null) {
			newEntry.setUuid(UUID.randomUUID().toString());
			LogS.d("saveHistoryEntry", "Created new uuid: "
					+ newEntry.getUuid());
		}

		values.put("uuid", newEntry.getUuid());

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		TimeZone gmtTime = TimeZone.getTimeZone("GMT");
		dateFormat.setTimeZone(gmtTime);

		values.put("start_time", dateFormat.format(newEntry.getStartTime()));

		// Offsets record the device's zone plus daylight saving in minutes at save time: a
		// one-hour zone in summer gives (3,600,000 + 3,600,000) / 60,000 = 120. They are written
		// only on insert, so edits keep the offsets of the original recording.
		if (!isUpdate) {
			Calendar cal = new GregorianCalendar();
			values.put("start_offset",
					(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000));
		}

		// A missing or pre-epoch end is stored as integer 0, the running marker that stopActivity,
		// isActivityStarted and the filters test.
		if (newEntry.getEndTime() == null || newEntry.getEndTime().getTime() < 0) {
			values.put("end_time", 0);
		} else {
			values.put("end_time", dateFormat.format(newEntry.getEndTime()));
		}

		if (!isUpdate) {
			Calendar cal = new GregorianCalendar();
			values.put("end_offset",
					(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000));
		}

		if (newEntry.getComment() == null) {
			values.putNull("comment");
		} else {
			values.put("comment", newEntry.getComment());
		}

		if (newEntry.isCharged()) {
			values.put("charged", 1);
		} else {
			values.putNull("charged");
		}

		if (newEntry.isIgnoreChargedState()) {
			values.put("ignore_charged", 1);
		} else {
			values.putNull("ignore_charged");
		}

		if (insertWithId) {
			values.put("_id", newEntry.getId());
		}

		boolean wasUpdated = false;

		if (isUpdate) {
			int rowsAffected = dbConn.update("history", values, "_id="
					+ newEntry.getId(), null);
			LogS.d("saveHistoryEntry", "Rows affected (history): "
					+ rowsAffected);
			if (rowsAffected > 0) {
				wasUpdated = true;
			}
		} else {
			long newRowId = dbConn.insert("history", null, values);
			if (newRowId == -1) {
				LogS.e("saveHistoryEntry", "Error while adding history entry");
				dbConn.close();
				db.close();
				return;
			}
			newEntry.setId(newRowId);
			LogS.d("saveHistoryEntry", "New row ID (history): " + newRowId);
		}

		dbConn.close();
		db.close();

		// Same notification rule as saveHistoryEntryUnit: a change only when an update touched a
		// row, otherwise a new item.
		if (isUpdate && wasUpdated) {
			Singleton.getInstance()
					.notifyHistoryListenersAboutChangedHistoryItem(newEntry);
		} else {
			Singleton.getInstance()
					.notifyHistoryListenersAboutNewlyCreatedHistoryItem(
							newEntry);
		}
	}

	/**
	 * Index 0 is the first month and values outside 0 to 11 return null; getMonths can hold a
	 * thirteenth entry, which the range check keeps out.
	 */
	protected static String getMonthForInt(int num) {
		String month = null;

		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] months = dfs.getMonths();
		if (num >= 0 && num <= 11) {
			month = months[num];
		}
		return month;
	}

	/**
	 * Save activity
	 *
	 * @param c
	 * @param newActivity
	 * @param isUpdate
	 * @param insertWithId
	 */
	protected static void saveActivity(Context c, TTActivity newActivity,
									   boolean isUpdate, boolean insertWithId) {

		// Flags here are written as 0 or 1, unlike history's charge flags, and unit settings of
		// null or 0 are stored as NULL so every reader treats them alike.
		LogS.d("saveActivity", "Saving activity");

		DatabaseManager db = new DatabaseManager(c);

		LogS.d("saveActivity", "Opening DB connection");

		SQLiteDatabase dbConn = db.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("activity_group", newActivity.getActivityGroup());
		values.put("level1", newActivity.getLevel1());
		values.put("level2", newActivity.getLevel2());
		values.put("level3", newActivity.getLevel3());
		values.put("level4", newActivity.getLevel4());

		if (newActivity.getUuid() == null) {
			newActivity.setUuid(UUID.randomUUID().toString());
		}

		values.put("uuid", newActivity.getUuid());

		values.put("annotation1", newActivity.getAnnotation1());

		if (newActivity.getDisplayOrder() == null) {
			values.putNull("display_order");
		} else {
			values.put("display_order", newActivity.getDisplayOrder());
		}

		if (newActivity.getIsRunning()) {
			values.put("is_running", 1);
		} else {
			values.put("is_running", 0);
		}

		if (newActivity.getIsArchived()) {
			values.put("is_archived", 1);
		} else {
			values.put("is_archived", 0);
		}

		if (newActivity.getIsChargeable()) {
			values.put("is_chargeable", 1);
		} else {
			values.put("is_chargeable", 0);
		}

		if (newActivity.getIsBreak()) {
			values.put("is_break", 1);
		} else {
			values.put("is_break", 0);
		}

		if (newActivity.getUnitMode() == null || newActivity.getUnitMode() == 0) {
			values.putNull("unit_mode");
		} else {
			values.put("unit_mode", newActivity.getUnitMode());
		}

		if (newActivity.getUnitModeDefaultAction() == null
				|| newActivity.getUnitModeDefaultAction() == 0) {
			values.putNull("unit_mode_default_action");
		} else {
			values.put("unit_mode_default_action",
					newActivity.getUnitModeDefaultAction());
		}

		if (newActivity.getUnitModeDefaultCount() == null
				|| newActivity.getUnitModeDefaultCount() == 0) {
			values.putNull("unit_mode_default_count");
		} else {
			values.put("unit_mode_default_count",
					newActivity.getUnitModeDefaultCount());
		}

		// Unit mode 2 needs at least one second per unit because the history row builder divides
		// elapsed seconds by it; a missing or non-positive value is set to 1 on the activity
		// itself before writing.
		if (newActivity.getUnitMode() != null && newActivity.getUnitMode() == 2) {
			if (newActivity.getUnitValueSeconds() == null
					|| newActivity.getUnitValueSeconds() <= 0) {
				newActivity.setUnitValueSeconds(1);
			}
		}

		if (newActivity.getUnitValueSeconds() == null) {
			values.putNull("unit_value_seconds");
		} else {
			values.put("unit_value_seconds", newActivity.getUnitValueSeconds());
		}

		if (insertWithId) {
			values.put("_id", newActivity.getId());
		}

		boolean wasUpdated = false;

		if (isUpdate) {
			int rowsAffected = dbConn.update("activities", values, "_id="
					+ newActivity.getId(), null);
			LogS.d("saveActivity", "Rows affected (activities): "
					+ rowsAffected);
			if (rowsAffected > 0) {
				wasUpdated = true;
			}
		} else {
			long newRowId = dbConn.insert("activities", null, values);
			if (newRowId == -1) {
				LogS.e("saveActivity", "Error while adding activity");
				dbConn.close();
				db.close();
				return;
			}
			newActivity.setId(newRowId);
			LogS.d("saveActivity", "New row ID (activities): " + newRowId);
		}

		dbConn.close();
		db.close();

		// Same rule as the other saves: changed only when an update touched a row, otherwise
		// reported as new.
		if (isUpdate && wasUpdated) {
			Singleton.getInstance().notifyActivityListenersAboutChangedActivity(
					newActivity);
		} else {
			Singleton
					.getInstance()
					.notifyActivityListenersAboutNewlyCreatedActivity(
							newActivity);
		}
	}

	/**
	 * True when the row's end_time reads back as "0", the running marker; false for any other
	 * value; null when no such row exists.
	 */
	protected static Boolean isHistoryItemRunning(Context c, Long id) {
		LogS.d("Helpers:isHistoryItemRunning", "called with id " + id);
		DatabaseManager db = new DatabaseManager(c);

		Boolean isRunning = null;

		String selectQuery = "SELECT _id, end_time from history where _id="
				+ id;

		SQLiteDatabase dbh = db.getReadableDatabase();
		Cursor cursor = dbh.rawQuery(selectQuery, null);

		try {
			if (cursor.getCount() == 1) {
				if (cursor.moveToFirst()) {
					String endDateString = cursor.getString(1);
					if ("0".equals(endDateString)) {
						isRunning = true;
					} else {
						isRunning = false;
					}
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			dbh.close();
			db.close();
		}

		return isRunning;
	}


	/**
	 * Removes the comment for one day and group. The cache entry goes only when a row was deleted,
	 * but listeners are told of the deletion either way.
	 */
	protected static void deleteDayComment(Context c, final Long id, final Long activityGroup){

		DatabaseManager db = new DatabaseManager(c);
		SQLiteDatabase dbConn = db.getWritableDatabase();

		String strFilter = "_id=" + id + " AND activity_group=" + activityGroup;

		int rowsAffected = dbConn.delete("daily_comment", strFilter, null);

		if (rowsAffected > 0) {
			Singleton.getInstance().dayCommentCache.remove(activityGroup
					+ "_" + id);
		}

		dbConn.close();
		db.close();

		Singleton.getInstance()
				.notifyDayCommentListenersAboutDeletedDayComment(id);

	}


	/**
	 * Deletes one unit row by id and notifies history listeners whether or not a row matched.
	 */
	protected static void deleteHistoryUnitEntry(Context c, final Long id,
												 final Long activityId){
		LogS.d("deleteHistoryUnitEntry", "Deleting history unit entry with id "
				+ id);
		DatabaseManager db = new DatabaseManager(c);

		LogS.d("deleteHistoryUnitEntry", "Opening DB connection");

		SQLiteDatabase dbConn = db.getWritableDatabase();

		String strFilter = "_id=" + id;
		int rowsAffected = dbConn.delete("unit_history", strFilter, null);
		LogS.d("deleteHistoryUnitEntry", "Rows affected (unit_history): "
				+ rowsAffected);

		dbConn.close();
		db.close();
		Singleton.getInstance()
				.notifyHistoryListenersAboutDeletedHistoryItemUnit(id);
	}


	/**
	 * Running state is read before the delete because the row is gone afterwards; only when the
	 * deleted row was still open is the activity's is_running cleared, using the activityId passed
	 * in.
	 */
	protected static void deleteHistoryEntry(Context c, final Long id, final Long activityId) {
		LogS.d("deleteHistoryEntry", "Deleting history entry with id " + id);
		Boolean was_running = isHistoryItemRunning(c, id);
		DatabaseManager db = new DatabaseManager(c);

		LogS.d("deleteHistoryEntry", "Opening DB connection");

		SQLiteDatabase dbConn = db.getWritableDatabase();

		String strFilter = "_id=" + id;
		int rowsAffected = dbConn.delete("history", strFilter, null);
		LogS.d("deleteHistoryEntry", "Rows affected (history): " + rowsAffected);

		if (was_running != null && was_running == true && rowsAffected > 0) {
			ContentValues activityValues = new ContentValues();
			activityValues.put("is_running", 0);
			String activityFilter = "_id=" + activityId;
			int activityRowsAffected = dbConn.update("activities",
					activityValues, activityFilter, null);
			LogS.d("deleteHistoryEntry",
					"Rows affected (activities): " + activityRowsAffected);
		}

		dbConn.close();
		db.close();
		Singleton.getInstance()
				.notifyHistoryListenersAboutDeletedHistoryItem(id);
	}

	/**
	 * Closes every open history row of this activity (end_time 0) with the current GMT time and
	 * offset, then clears is_running even if no row was open, and notifies listeners.
	 */
	protected static void stopActivity(Context c, final Long id) {

		LogS.d("stopActivity", "Stopping activity with id " + id);

		DatabaseManager db = new DatabaseManager(c);

		LogS.d("stopActivity", "Opening DB connection");
		SQLiteDatabase dbConn = db.getWritableDatabase();

		String strFilter = "activity_id=" + id + " AND end_time=0";
		ContentValues values = new ContentValues();

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		TimeZone gmtTime = TimeZone.getTimeZone("GMT");
		dateFormat.setTimeZone(gmtTime);

		Date date = new Date();
		values.put("end_time", dateFormat.format(date));

		Calendar cal = new GregorianCalendar();
		values.put("end_offset",
				((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000)));

		int rowsAffected = dbConn.update("history", values, strFilter, null);
		LogS.d("stopActivity", "Rows affected (history): " + rowsAffected);

		ContentValues activityValues = new ContentValues();
		activityValues.put("is_running", 0);
		String activityFilter = "_id=" + id;
		int activityRowsAffected = dbConn.update("activities", activityValues,
				activityFilter, null);
		LogS.d("stopActivity",
				"Rows affected (activities): " + activityRowsAffected);

		dbConn.close();
		db.close();

		Singleton.getInstance()
				.notifyActivityListenersAboutStoppedActivity(id);
	}

	/**
	 * True when at least one history row of this activity still has end_time 0.
	 */
	protected static boolean isActivityStarted(Context c, Long id) {
		LogS.d("isActivityStarted", "Called with id: " + id);
		DatabaseManager db = new DatabaseManager(c);

		LogS.d("isActivityStarted", "Opening DB connection");
		SQLiteDatabase dbConn = db.getReadableDatabase();

		String selectQuery = "SELECT * FROM 'history' WHERE activity_id='" + id
				+ "' AND end_time='0'";

		Cursor cursor = dbConn.rawQuery(selectQuery, null);
		int rowCount = cursor.getCount();

		cursor.close();
		dbConn.close();
		db.close();

		LogS.d("isActivityStarted", "Row count: " + rowCount);
		return rowCount > 0;
	}

	/**
	 * Sets charged=1 on one history row, moving it from the uncharged to the charged filters;
	 * listeners are not notified.
	 */
	protected static void flagAsCharged(Context c, final Long id) {
		LogS.d("flagAsCharged", "Flagging as charged: " + id);

		DatabaseManager db = new DatabaseManager(c);

		SQLiteDatabase dbConn = db.getWritableDatabase();

		String strFilter = "_id=" + id;
		ContentValues values = new ContentValues();
		values.put("charged", 1);

		int rowsAffected = dbConn.update("history", values, strFilter, null);

		dbConn.close();
		db.close();
		LogS.d("flagAsCharged", "Rows affected (history): " + rowsAffected);
	}

	protected static void flagAsChargedUnit(Context c, final Long id) {
		LogS.d("flagAsChargedUnit", "Flagging as charged: " + id);

		DatabaseManager db = new DatabaseManager(c);

		SQLiteDatabase dbConn = db.getWritableDatabase();

		String strFilter = "_id=" + id;
		ContentValues values = new ContentValues();
		values.put("charged", 1);

		int rowsAffected = dbConn.update("unit_history", values, strFilter,
				null);

		dbConn.close();
		db.close();
		LogS.d("flagAsChargedUnit", "Rows affected (unit_history): "
				+ rowsAffected);
	}

	/**
	 * A null order stores NULL; listeners are not notified.
	 */
	protected static void updateActivityDisplayOrder(Context c,
													 final Long activityId, final Integer newDisplayOrder) {
		LogS.d("updateActivityDisplayOrder", "Updating activity display order: "
				+ activityId + " to " + newDisplayOrder);

		DatabaseManager db = new DatabaseManager(c);

		SQLiteDatabase dbConn = db.getWritableDatabase();

		String strFilter = "_id=" + activityId;
		ContentValues values = new ContentValues();

		if (newDisplayOrder == null) {
			values.putNull("display_order");
		} else {
			values.put("display_order", newDisplayOrder);
		}

		int rowsAffected = dbConn.update("activities", values, strFilter, null);

		dbConn.close();
		db.close();
		LogS.d("updateActivityDisplayOrder", "Rows affected (activities): "
				+ rowsAffected);
	}

	/**
	 * ignore_charged=1 takes the row out of both the uncharged and the charged filters.
	 */
	protected static void flagAsIgnoreUnchargedState(Context c, final Long id) {
		LogS.d("flagAsIgnoreCharged", "Flagging as ignore uncharged state: "
				+ id);

		DatabaseManager db = new DatabaseManager(c);

		SQLiteDatabase dbConn = db.getWritableDatabase();

		String strFilter = "_id=" + id;
		ContentValues values = new ContentValues();
		values.put("ignore_charged", 1);

		int rowsAffected = dbConn.update("history", values, strFilter, null);

		dbConn.close();
		db.close();
		LogS.d("flagAsIgnoreCharged", "Rows affected (history): "
				+ rowsAffected);
	}

	protected static void flagAsIgnoreUnchargedStateUnit(Context c,
														 final Long id) {
		LogS.d("flagAsIgnoreUnchargedStateUnit",
				"Flagging as ignore uncharged state: " + id);

		DatabaseManager db = new DatabaseManager(c);

		SQLiteDatabase dbConn = db.getWritableDatabase();

		String strFilter = "_id=" + id;
		ContentValues values = new ContentValues();
		values.put("ignore_charged", 1);

		int rowsAffected = dbConn.update("unit_history", values, strFilter,
				null);

		dbConn.close();
		db.close();
		LogS.d("flagAsIgnoreUnchargedStateUnit",
				"Rows affected (unit_history): " + rowsAffected);
	}

	/**
	 * The preference is read as text defaulting to "true", and new Boolean(String) yields true
	 * only for "true", ignoring case.
	 */
	protected static boolean startActivity(Context c, final Long id) {
		LogS.d("startActivity", "Starting activity with id " + id);

		DatabaseManager db = new DatabaseManager(c);

		LogS.d("startActivity", "Opening DB connection");

		SQLiteDatabase dbConn = db.getWritableDatabase();
		Boolean onlyOne = new Boolean(Singleton.getInstance().getPref(
				SettingsActivity.ALLOW_ONLY_ONE_RUNNING_ACTIVITY, "true"));

		// With one running activity allowed, every open history row in every group is closed at
		// the current time, and every activity's is_running is cleared by an update without a
		// where clause, before the new start.
		if (onlyOne == true) { // stop other activities
			LogS.d("startActivity",
					"Only one running activity allowed, stopping others");
			String strFilter = "end_time=0";
			ContentValues values = new ContentValues();

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			TimeZone gmtTime = TimeZone.getTimeZone("GMT");
			dateFormat.setTimeZone(gmtTime);

			Date date = new Date();

			values.put("end_time", dateFormat.format(date));
			Calendar cal = new GregorianCalendar();
			values.put("end_offset",
					((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000)));

			int rowsAffected = dbConn.update("history", values, strFilter, null);
			LogS.d("startActivity", "Rows affected (history): " + rowsAffected);

			ContentValues activityValues = new ContentValues();
			activityValues.put("is_running", 0);
			int activityRowsAffected = dbConn.update("activities",
					activityValues, null, null);
			LogS.d("startActivity", "Rows affected (activities): "
					+ activityRowsAffected);
		}

		boolean success = false;

		// isActivityStarted opens its own connection; after the block above it can only find an
		// open row when several running activities are allowed.
		if (isActivityStarted(c, id)) {
			LogS.d("startActivity", "Activity with id " + id
					+ " is already started. Doing nothing.");

			// Toasts are shown from here, so this must run on a thread with a Looper, in practice
			// the main thread.
			Toast.makeText(c, R.string.error_0001_activity_already_started,
					Toast.LENGTH_SHORT).show();

			dbConn.close();
			db.close();
		} else {
			ContentValues values = new ContentValues();
			values.put("activity_id", id);
			values.put("uuid", UUID.randomUUID().toString());

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			TimeZone gmtTime = TimeZone.getTimeZone("GMT");
			dateFormat.setTimeZone(gmtTime);

			Date date = new Date();

			values.put("start_time", dateFormat.format(date));
			Calendar cal = new GregorianCalendar();
			values.put("start_offset",
					(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000));
			// A new entry starts open: end_time 0 marks it running until stopActivity or the block
			// above closes it, and only then is end_offset written.
			values.put("end_time", 0);

			long rowId = dbConn.insert("history", null, values);
			LogS.d("startActivity", "New row ID (history): " + rowId);

			if (rowId == -1) {
				LogS.d("DB", "Invalid row id: " + rowId + ". Stopping action.");
				dbConn.close();
				db.close();
			} else {

				ContentValues activityValues = new ContentValues();
				activityValues.put("is_running", 1);
				String strFilter = "_id=" + id;
				int activityRowsAffected = dbConn.update("activities",
						activityValues, strFilter, null);
				dbConn.close();
				db.close();
				LogS.d("startActivity", "Rows affected (activities): "
						+ activityRowsAffected);

				// Success needs exactly one activities row updated; otherwise the history row
				// stays inserted and only an error toast is shown.
				if (activityRowsAffected == 1) {
					LogS.d("startActivity", "Activity successfully started.");
					success = true;

					Toast.makeText(c, R.string.activity_started,
							Toast.LENGTH_SHORT).show();

					Singleton.getInstance()
							.notifyActivityListenersAboutStartedActivity(id);
				} else {
					LogS.e("startActivity",
							"History table modified but error while updating activities table.");

					Toast.makeText(
							c,
							R.string.error_0002_error_starting_activity,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		return success;
	}

	/**
	 * Negative ids are ignored. Rows in history and unit_history go first, then the activity. Day
	 * comments stay because they belong to the group. Then activity listeners are notified.
	 */
	protected static void deleteActivity(Context c, final Long id) {
		if (id >= 0L) {
			LogS.d("deleteActivity", "Deleting activity with id " + id);
			DatabaseManager db = new DatabaseManager(c);

			SQLiteDatabase dbConn = db.getWritableDatabase();

			// Both history tables key entries by activity_id, so one filter serves both deletes.
			String strFilterHistory = "activity_id=" + id;
			int rowsAffectedHistory = dbConn.delete("history",
					strFilterHistory, null);
			int rowsAffectedHistoryUnit = dbConn.delete("unit_history",
					strFilterHistory, null);

			String strFilter = "_id=" + id;
			int rowsAffectedActivities = dbConn.delete("activities", strFilter,
					null);

			LogS.d("deleteActivity", "Rows affected (history): "
					+ rowsAffectedHistory);
			LogS.d("deleteActivity", "Rows affected (unit_history): "
					+ rowsAffectedHistoryUnit);
			LogS.d("deleteActivity", "Rows affected (activities): "
					+ rowsAffectedActivities);

			dbConn.close();
			db.close();

			Singleton.getInstance().notifyActivityListenersAboutDeletedActivity(id);
		}
	}

	/**
	 * Writes only start_time, as GMT text, leaving start_offset at its inserted value. On success
	 * listeners get the entry re-read through getHistoryItem, so they see local times as now
	 * stored.
	 */
	protected static void extendHistoryEntryStartTime(Context c,
															   final Long historyEntryId, final Date timeToExtendStartTo) {

		LogS.d("extendHistoryEntryStartTime", "Modifying history entry");

		DatabaseManager db = new DatabaseManager(c);

		LogS.d("extendHistoryEntryStartTime", "Opening DB connection");

		SQLiteDatabase dbConn = db.getWritableDatabase();

		ContentValues values = new ContentValues();

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		TimeZone gmtTime = TimeZone.getTimeZone("GMT");
		dateFormat.setTimeZone(gmtTime);

		values.put("start_time", dateFormat.format(timeToExtendStartTo));

		boolean wasUpdated = false;

		int rowsAffected = dbConn.update("history", values, "_id="
				+ historyEntryId, null);

		LogS.d("extendHistoryEntryStartTime", "Rows affected (history): "
				+ rowsAffected);
		if (rowsAffected > 0) {
			wasUpdated = true;
		}

		dbConn.close();
		db.close();

		if (wasUpdated) {
			Singleton
					.getInstance()
					.notifyHistoryListenersAboutChangedHistoryItem(
							getHistoryItem(c, historyEntryId));
		}
	}

	/**
	 * Same as extendHistoryEntryStartTime, but for end_time; end_offset keeps its stored value.
	 */
	protected static void extendHistoryEntryEndTime(Context c,
															   final Long historyEntryId, final Date timeToExtendEndTo) {
		LogS.d("extendHistoryEntryEndTime", "Modifying history entry");

		DatabaseManager db = new DatabaseManager(c);

		LogS.d("extendHistoryEntryEndTime", "Opening DB connection");

		SQLiteDatabase dbConn = db.getWritableDatabase();

		ContentValues values = new ContentValues();

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		TimeZone gmtTime = TimeZone.getTimeZone("GMT");
		dateFormat.setTimeZone(gmtTime);

		values.put("end_time", dateFormat.format(timeToExtendEndTo));

		boolean wasUpdated = false;

		int rowsAffected = dbConn.update("history", values, "_id="
				+ historyEntryId, null);

		LogS.d("extendHistoryEntryEndTime", "Rows affected (history): "
				+ rowsAffected);
		if (rowsAffected > 0) {
			wasUpdated = true;
		}

		dbConn.close();
		db.close();

		if (wasUpdated) {
			Singleton
					.getInstance()
					.notifyHistoryListenersAboutChangedHistoryItem(
							getHistoryItem(c, historyEntryId));
		}
	}

	/**
	 * History and unit rows go first because their subselects need the group's activities to still
	 * exist; then the activities, the group and its day comments are deleted.
	 */
	protected static void deleteGroup(Context c, final Long id) {
		LogS.d("deleteGroup", "Deleting group with id: " + id);

		DatabaseManager db = new DatabaseManager(c);
		SQLiteDatabase dbConn = db.getWritableDatabase();

		dbConn.execSQL("DELETE FROM 'history' WHERE activity_id IN ( SELECT _id FROM 'activities' WHERE activity_group="
				+ id + " )");
		dbConn.execSQL("DELETE FROM 'unit_history' WHERE activity_id IN ( SELECT _id FROM 'activities' WHERE activity_group="
				+ id + " )");
		dbConn.execSQL("DELETE FROM 'activities' WHERE activity_group=" + id);
		dbConn.execSQL("DELETE FROM 'activity_groups' WHERE _id=" + id);
		dbConn.execSQL("DELETE FROM 'daily_comment' WHERE activity_group=" + id);

		dbConn.close();
		db.close();

		Singleton.getInstance().notifyGroupListenersAboutDeletedGroup(id);
	}

	/**
	 * Pretty-prints with an indent of one space; returns null only if serialising fails.
	 */
	protected static String getBackupDataAsJSONString(Context c) {
		JSONObject object = getBackupDataAsJSONObject(c);

		String data = null;

		try {
			data = object.toString(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Builds one object with meta, preferences, activity_groups, activities, history, unit_history
	 * and day_comments sections. Each section sits in its own try, so a JSON error drops that
	 * section while the rest is still exported.
	 */
	private static JSONObject getBackupDataAsJSONObject(Context c) {

		int CURRENT_BACKUP_VERSION = 2;

		JSONObject object = new JSONObject();

		JSONObject metaObject = new JSONObject();
		try {
			metaObject.put("version", CURRENT_BACKUP_VERSION);

			object.put("meta", metaObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Preferences are copied as plain string pairs, exactly as Singleton holds them.
		JSONObject prefsObject = new JSONObject();

		Properties prefs = Singleton.getInstance().getPrefs();
		Enumeration<?> enumeration = prefs.propertyNames();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			String value = prefs.getProperty(key);
			try {
				prefsObject.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			object.put("preferences", prefsObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray groupContainer = new JSONArray();
		try {
			// getActivityGroups may create the default group and replaces Singleton's group list
			// as a side effect of the backup.
			for (ActivityGroup g : Helpers.getActivityGroups(c)) {
				JSONObject groupObject = new JSONObject();
				groupObject.put("id", g.getId());
				groupObject.put("uuid", g.getUuid());
				groupObject.put("name", g.getName());

				groupContainer.put(groupObject);
			}
			object.put("activity_groups", groupContainer);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray activitiesContainer = new JSONArray();

		try {
			// Activities of every group; org.json's put with a null value removes the key, so null
			// annotations and levels are left out, and unset unit fields are skipped explicitly.
			for (TTActivity a : Helpers.getActivitiesForAllActivityGroups(c)) {
				JSONObject activityObject = new JSONObject();

				activityObject.put("id", a.getId());
				activityObject.put("uuid", a.getUuid());
				activityObject.put("activity_group", a.getActivityGroup());
				activityObject.put("is_archived", a.getIsArchived());
				activityObject.put("annotation", a.getAnnotation1());
				activityObject.put("is_break", a.getIsBreak());
				activityObject.put("is_chargeable", a.getIsChargeable());
				activityObject.put("level1", a.getLevel1());
				activityObject.put("level2", a.getLevel2());
				activityObject.put("level3", a.getLevel3());
				activityObject.put("level4", a.getLevel4());
				activityObject.put("is_running", a.getIsRunning());
				activityObject.put("display_order", a.getDisplayOrder());

				if (a.getUnitMode() != null) {
					activityObject.put("unit_mode", a.getUnitMode());
				}

				if (a.getUnitModeDefaultAction() != null) {
					activityObject.put("unit_mode_default_action",
							a.getUnitModeDefaultAction());
				}

				if (a.getUnitModeDefaultCount() != null) {
					activityObject.put("unit_mode_default_count",
							a.getUnitModeDefaultCount());
				}

				if (a.getUnitValueSeconds() != null) {
					activityObject.put("unit_value_seconds",
							a.getUnitValueSeconds());
				}

				activitiesContainer.put(activityObject);
			}
			object.put("activities", activitiesContainer);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray historyContainer = new JSONArray();
		try {
			// ALL spans every group. Times are exported as epoch milliseconds, and offsets as
			// stored minutes.
			for (HistoryEntry e : Helpers.getHistory(c, HistoryFilter.ALL, null,
					null)) {
				JSONObject eo = new JSONObject();

				eo.put("id", e.getId());
				eo.put("uuid", e.getUuid());
				eo.put("activity_id", e.getActivityId());
				eo.put("start_time", e.getStartTime().getTime());
				eo.put("start_time_offset", e.getStartTimeOffset());

				// A null or non-positive end becomes 0, matching the running marker in the table.
				if (e.getEndTime() == null || e.getEndTime().getTime() <= 0) {
					eo.put("end_time", 0);
				} else {
					eo.put("end_time", e.getEndTime().getTime());
				}

				eo.put("end_time_offset", e.getEndTimeOffset());
				eo.put("comment", e.getComment());
				eo.put("is_charged", e.isCharged());
				eo.put("ignore_charged", e.isIgnoreChargedState());

				historyContainer.put(eo);
			}
			object.put("history", historyContainer);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray historyUnitContainer = new JSONArray();
		try {
			// Unit entries keep their yyyyMMdd day integer instead of a timestamp.
			for (HistoryEntryUnit e : Helpers.getHistoryUnit(c,
					HistoryFilter.ALL, null, null)) {
				JSONObject eo = new JSONObject();

				eo.put("id", e.getId());
				eo.put("uuid", e.getUuid());
				eo.put("date", e.getDateInt());
				eo.put("activity_id", e.getActivityId());
				eo.put("count", e.getCount());
				eo.put("comment", e.getComment());
				eo.put("is_charged", e.isCharged());
				eo.put("ignore_charged", e.isIgnoreChargedState());

				historyUnitContainer.put(eo);
			}

			object.put("unit_history", historyUnitContainer);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray dayCommentContainer = new JSONArray();
		try {
			for (DayComment e : Helpers.getDayCommentAll(c)) {
				JSONObject eo = new JSONObject();

				eo.put("id", e.getId());
				eo.put("comment", e.getComment());
				eo.put("activity_group", e.getActivityGroupId());

				// A missing flag1 is exported as 0.
				if (e.getFlag1() == null) {
					eo.put("flag1", 0);
				} else {
					eo.put("flag1", e.getFlag1());
				}

				dayCommentContainer.put(eo);
			}

			object.put("day_comments", dayCommentContainer);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}
}
