/*
 * Builds one page of activity history for a day, a week or a month: it reads the page date and
 * style from the fragment arguments, loads the time-based entries and the unit (count-based)
 * entries for that range, drops entries the shared activity filter excludes, and fills a
 * TableLayout. The table holds a header with work and other totals, per-day rows with day
 * comments, unit rows, gap rows between consecutive entries, and summary sections grouped by
 * level1, level1 plus level2, level2 alone, and all three levels. updateHistoryTable does all of
 * this on a ProgressAsyncTask worker thread and hands each view change to myHandler, so rows
 * appear in the order they were posted. Tapping a row opens dialogs that change data through
 * Helpers directly or start editor activities whose results return in onActivityResult. The
 * fragment registers with Singleton in onCreateView and unregisters in onDestroyView, and each
 * listener callback rebuilds the whole page by starting a new ProgressAsyncTask.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

/**
 * Acts as a listener of three kinds registered with Singleton. Each callback it receives, and the
 * dismissal of several of its dialogs, starts a fresh ProgressAsyncTask, so the page is always
 * rebuilt from stored data instead of patched row by row.
 */
public class HistoryFragment extends Fragment implements HistoryListener, DayCommentListener, ActivityFilterListener {

	protected HistoryPagerStyle style = HistoryPagerStyle.DAY;

	/**
	 * Bound to the looper of the thread that constructs the fragment. updateHistoryTable posts
	 * every view change here, and a handler runs its runnables in the order they were posted,
	 * which is what fixes the top-to-bottom order of the rows.
	 */
	final Handler myHandler = new Handler(); 
	/**
	 * inflater and container are kept from the latest onCreateView because the background rebuild
	 * and the click dialogs need them later; most context lookups in this class go through
	 * container.getContext(), so they depend on onCreateView having run first.
	 */
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	private Bundle savedInstanceState = null;
	/**
	 * Null, empty or any text not starting with "whitelist" or "blacklist" means no filtering.
	 * Otherwise an activity is matched when the string contains its id wrapped in colons: with
	 * "whitelist:3:7:" only entries of activities 3 and 7 stay, with "blacklist:3:7:" exactly
	 * those two are dropped.
	 */
	private String currentFilterString = null;
	
	/**
	 * pb is shown and tl hidden while a rebuild runs; the last runnable posted by
	 * updateHistoryTable and ProgressAsyncTask.onPostExecute both switch them back.
	 */
	ProgressBar pb = null;
	TableLayout tl = null;
	private View rootView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		LogS.d("HistoryFragment", "onCreateView");
		// A retained instance keeps its fields, including myHandler and currentFilterString,
		// across configuration changes; onCreateView still runs again each time, so the saved
		// inflater, container and views are replaced with the new ones here.
		this.setRetainInstance(true);
		this.inflater = inflater;
		this.container = container;
		this.savedInstanceState = savedInstanceState;
		this.rootView = inflater.inflate(R.layout.history_pager_detail, container, false);
		this.pb = (ProgressBar)this.rootView.findViewById(R.id.progressBar);
		this.tl = (TableLayout)this.rootView.findViewById(R.id.tl);
		// Takes the filter in force when the view is created; later changes come in through
		// filterChanged, which overwrites this field before it rebuilds.
		this.currentFilterString = Singleton.getInstance().currentActivityFilter;
		
		// Starts the first build. The view returned below is still empty; it gets its rows only
		// when the runnables posted by updateHistoryTable run.
		new ProgressAsyncTask().execute();
		
		// These three registrations are paired with the three removals in onDestroyView; add and
		// remove calls must stay matched when listeners are added or removed.
		Singleton.getInstance().addHistoryListener(this);
		Singleton.getInstance().addDayCommentListener(this);
		Singleton.getInstance().addActivityFilterListener(this);
		return this.rootView;
	}
	
	@Override
	public void onDestroyView() { 
		super.onDestroyView();
		LogS.d("HistoryFragment", "onDestroyView");
		// Undoes the registrations made in onCreateView for the view that is being destroyed.
		Singleton.getInstance().removeHistoryListener(this);
		Singleton.getInstance().removeDayCommentListener(this);
		Singleton.getInstance().removeActivityFilterListener(this);
	}
	
	@Override
	public void onResume() { 
		super.onResume();
		LogS.d("HistoryFragment", "onResume");
	}
	
	/**
	 * Runs on the ProgressAsyncTask worker thread. It computes bounds, lists, filters and sums
	 * here and builds the row views here too, but attaches nothing directly: every change to pb
	 * and tl goes through myHandler.post. The post order gives the table layout: top spacer,
	 * optional filter hint, header, day comment (day mode), then per-day headers, unit rows, gap
	 * rows and entry rows, then the four level summaries, a bottom spacer, and finally the switch
	 * from progress bar to table.
	 */
	private void updateHistoryTable() {
		LogS.d("HistoryFragment", "updateHistoryTable: " + this);
		
		// Posted first, so the table is cleared and hidden before any row posted later in this
		// call is added.
		myHandler.post(new Runnable() {
			public void run() {
				pb.setVisibility(View.VISIBLE);
				tl.setVisibility(View.GONE);
				tl.removeAllViews();
			}
		});

		// The arguments must hold "millis" and "style". getLong returns 0 when the key is absent,
		// and a missing style string would throw at the first equalsIgnoreCase below.
		Bundle args = this.getArguments();
		Long millis = args.getLong("millis");
		LogS.d("HistoryFragment", "updateHistoryTable: millis: " + new Date(millis));
		
		// This local shadows the field of the same name; only the local, parsed from the "style"
		// argument, steers the rest of the method. Matching ignores case, and any text other than
		// day, week or month leaves DAY.
		HistoryPagerStyle style = HistoryPagerStyle.DAY;
		String styleString = args.getString("style");
		if (styleString.equalsIgnoreCase("day")) {
			style = HistoryPagerStyle.DAY;
		}
		if (styleString.equalsIgnoreCase("week")) {
			style = HistoryPagerStyle.WEEK;
		}
		if (styleString.equalsIgnoreCase("month")) {
			style = HistoryPagerStyle.MONTH;
		}
		
		
		final View headerView;
		
		// Week pages use the header layout with the extra details line, which is filled with the
		// date range further down; day and month pages use the layout without it.
		if (style == HistoryPagerStyle.DAY || style == HistoryPagerStyle.MONTH) {
			headerView = this.inflater.inflate(R.layout.tr_history_activity_header_without_details, this.container, false);
		} else {
			headerView = this.inflater.inflate(R.layout.tr_history_activity_header, this.container, false);
		}
		
		Date date = new Date(millis);
		
		// fromDate is local midnight of the page date. Example: a page date of 14:30 on the 10th
		// gives fromDate 00:00:00.000 on the 10th; the next block starts from the page date again
		// and adds one day, giving toDate 00:00 on the 11th.
		GregorianCalendar gc = new GregorianCalendar();

		gc.setTime(date);
		gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gc.set(GregorianCalendar.MINUTE, 0);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);
		Date fromDate = gc.getTime();
		
		gc.setTime(date);
		gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gc.set(GregorianCalendar.MINUTE, 0);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);
		gc.add(GregorianCalendar.DAY_OF_YEAR, 1);
		Date toDate = gc.getTime();


		// Week mode replaces both bounds. The week number comes from weekFormatter, and the year
		// is the week's own year, which late in December may be the next one. toDate is the last
		// millisecond of the seventh day: 7 × 86,400,000 − 1 = 604,799,999 ms after fromDate.
		if (style == HistoryPagerStyle.WEEK) {
			// weekFormatter must produce only digits, since its text is parsed as an int. gc is
			// reset to the page date before getWeekYear because it still holds toDate, which is a
			// day later and, for a page date of 31 December, already in the next year.
			int weekNumber = Integer.parseInt(Helpers.weekFormatter.format(date));
			gc.setTime(date);
			fromDate = Helpers.getFirstDayOfWeekForCalendarWeek(weekNumber, gc.getWeekYear());
			toDate = new Date(fromDate.getTime() + AlarmManager.INTERVAL_DAY * 7 - 1);
		}
		
		// fromDate is already midnight, so setting DAY_OF_MONTH to 1 gives midnight on the first
		// of the month, and adding a month gives midnight on the first of the next one. Example: a
		// page date of 14 March yields 1 March 00:00 to 1 April 00:00.
		if (style == HistoryPagerStyle.MONTH) {
			gc.setTime(fromDate);
			gc.set(GregorianCalendar.DAY_OF_MONTH, 1);
			fromDate = gc.getTime();
			
			gc.setTime(fromDate);
			gc.add(GregorianCalendar.MONTH, 1);
			toDate = gc.getTime();
		}
		
		// toDateUnit is the upper bound for the unit query. In day and month mode it is pulled
		// back one day from toDate: a day page gets the same midnight as fromDate, and the March
		// example gets 31 March 00:00. In week mode it stays equal to toDate, the last millisecond
		// of the seventh day.
		gc.setTime(toDate);
		if (style == HistoryPagerStyle.DAY || style == HistoryPagerStyle.MONTH) { 
			// in Day Mode the toDate is one day in the future! 
			// same in month mode - here we take the first day of the next month
			gc.add(GregorianCalendar.DAY_OF_YEAR,  -1);
		}
		Date toDateUnit = gc.getTime();

		// Time entries are bounded by toDate and unit entries by toDateUnit; both lists are
		// filtered below and then read by the totals, the day rows and the level summaries.
		List<HistoryEntry> historyList = Helpers.getHistory(this.container.getContext(), HistoryFilter.FROM_TO, fromDate, toDate);
		List<HistoryEntryUnit> historyListUnit = Helpers.getHistoryUnit(this.container.getContext(), HistoryFilter.FROM_TO, fromDate, toDateUnit);

		
		// Check activity filters
		boolean filterActive = false;
		
		// Filtering runs only when the string starts with "whitelist" or "blacklist"; filterActive
		// then also makes the hint row appear at the top of the table.
		if (this.currentFilterString != null && this.currentFilterString.length() > 0) {
			boolean isWhitelist = false;
			boolean isBlacklist = false;
			if (this.currentFilterString.startsWith("whitelist")) {
				isWhitelist = true;
			}
			if (this.currentFilterString.startsWith("blacklist")) {
				isBlacklist = true;
			}
			if (isWhitelist || isBlacklist) {
				filterActive = true;
				
				// Entries to drop are collected first and removed afterwards, because removing
				// from historyList inside its own for-each loop would throw
				// ConcurrentModificationException.
				List<HistoryEntry> items2Remove = new ArrayList<HistoryEntry>();
				
				for (HistoryEntry entry : historyList) {
					if (isWhitelist) {
						// The colons around the id keep partial numbers from matching:
						// "blacklist:15:" does not contain ":5:", so an entry of activity 5 is
						// kept.
						if (!this.currentFilterString.contains(":" + entry.getActivityId() + ":")) {
							items2Remove.add(entry);
						}
					} 
					if (isBlacklist) {
						if (this.currentFilterString.contains(":" + entry.getActivityId() + ":")) {
							items2Remove.add(entry);
						}
					} 
				}
				
				for (HistoryEntry entry : items2Remove) {
					LogS.d("HistoryFragment", "Removing entry from history due to filter: " + entry.getDisplayString());
					historyList.remove(entry);
				}

				// The unit list gets the same test against the same string, so both kinds of
				// entries stay consistent across header totals, day rows and level summaries.
				List<HistoryEntryUnit> items2RemoveUnit = new ArrayList<HistoryEntryUnit>();
				
				for (HistoryEntryUnit entry : historyListUnit) {
					if (isWhitelist) {
						if (!this.currentFilterString.contains(":" + entry.getActivityId() + ":")) {
							items2RemoveUnit.add(entry);
						}
					} 
					if (isBlacklist) {
						if (this.currentFilterString.contains(":" + entry.getActivityId() + ":")) {
							items2RemoveUnit.add(entry);
						}
					} 
				}
				
				for (HistoryEntryUnit entry : items2RemoveUnit) {
					LogS.d("HistoryFragment", "Removing unit entry from history due to filter.");
					historyListUnit.remove(entry);
				}
			}
		}
		
		// The header title depends on the style: the full date for a day, the localized week label
		// plus week number and year for a week, and the localized month name plus year for a
		// month.
		final String dateString;
		switch (style) {
		case DAY: dateString = Helpers.fullDateFormatter.format(date); break;
		case WEEK: dateString = 
				this.container.getResources().getString(R.string.history_detail_calendar_week) 
				+ " " + Helpers.weekFormatter.format(date)
				+ " " + Helpers.fullYearFormatter.format(date); break;
		case MONTH: dateString = 
				Helpers.fullLocalizedMonthFormatter.format(date)
				+ " " + Helpers.fullYearFormatter.format(date); break;
		default: dateString = Helpers.fullDateFormatter.format(date);
		}
		
		// The first row posted for this build, so it lands directly below the cleared table's top.
		final TableRow spacerRow1 = Helpers.getSpacerRow(this.container.getContext(), 1);
		
		myHandler.post(new Runnable() {
			public void run() {
				tl.addView(spacerRow1);
			}
		});
		
		// Posted right after the top spacer, so the hint sits above the header whenever a
		// whitelist or blacklist filter removed or could have removed entries.
		if (filterActive) {
			final TableRow filterHintRow = Helpers.getFilterActiveHintRow(this.container.getContext()); 
			myHandler.post(new Runnable() {
				public void run() {
					tl.addView(filterHintRow);
				}
			});
		}

		// headerView is not attached yet, so these lookups only search the inflated row; their
		// text is set in the runnable below, which also attaches the row.
		final TextView txtActivity = (TextView)headerView.findViewById(R.id.txtLevel);
		final TextView txtDetails = (TextView)headerView.findViewById(R.id.txtDetails);
		final TextView txtSum = (TextView)headerView.findViewById(R.id.txtSum);
		final TextView txtRest = (TextView)headerView.findViewById(R.id.txtRest);
		
		myHandler.post(new Runnable() {
			public void run() {
				txtActivity.setText(dateString);
				txtDetails.setText("");
				// The details line starts hidden on every page; only week mode makes it visible
				// again, with the date range set further down.
				txtDetails.setVisibility(View.GONE);
				txtSum.setText("");
				txtRest.setText("");		
				tl.addView(headerView);
			}
		});
		
		// In day mode the comment row for the page date is placed directly under the header.
		// Helpers returns null when there is nothing to show, and then no row is added.
		if (style == HistoryPagerStyle.DAY) {
			final TableRow rowDayComment = Helpers.getHistoryRowForDayComment(this.container.getContext(), date);
			if (rowDayComment != null) {
				// The date is stored on the row so the click handler reads it back from the view
				// instead of capturing it.
				rowDayComment.setTag(date);
				rowDayComment.setOnClickListener(new View.OnClickListener() {  
					@Override  
			        public void onClick(final View arg0) {  
			            // The row turns light gray while its menu is open; the dismiss listener
			            // further down resets it.
			            arg0.setBackgroundColor(Color.LTGRAY);
			            // remember to set it back after action...
			            
			            Date rowCommentDate = (Date)arg0.getTag();
			            if (rowCommentDate != null) {
				            // The comment is read again at click time, so the menu works on the
				            // stored comment as it is now; when the lookup returns null no menu is
				            // shown.
				            final DayComment dayComment = Helpers.getDayComment(HistoryFragment.this.container.getContext(), rowCommentDate);
			            
				            if (dayComment != null) {
					            final CharSequence[] items = { 
					            		HistoryFragment.this.container.getContext().getString(R.string.menu_edit)
					            		, HistoryFragment.this.container.getContext().getString(R.string.menu_delete)
					            		, HistoryFragment.this.container.getContext().getString(R.string.menu_cancel)
					           		};
					            AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
					            builder.setTitle(HistoryFragment.this.getString(R.string.day_comment))
					            .setItems(items, new DialogInterface.OnClickListener() {
					            		public void onClick(DialogInterface dialog, int which) {
					            			// Item 0 edits the comment, item 1 asks for
					            			// confirmation before deleting it, and the last item,
					            			// Cancel, falls through to default and only resets the
					            			// row color.
					            			switch (which) {
					            			case 0 : editDayComment(dayComment.getId(), dayComment.getActivityGroupId()); break;
					            			case 1 : {
					            				new AlertDialog.Builder(HistoryFragment.this.container.getContext())
					            					.setTitle(R.string.dlgDeleteDayCommentTitle)
					            					.setMessage(R.string.dlgDeleteDayCommentMessage)
					            					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
												        public void onClick(DialogInterface dialog, int which) {
												        	// After the delete the page is rebuilt at once, so
												        	// the comment row disappears from the table.
												        	Helpers.deleteDayComment(HistoryFragment.this.container.getContext(), dayComment.getId(), dayComment.getActivityGroupId());
												        	new ProgressAsyncTask().execute();
													    }
					            					})
												    .setNegativeButton(R.string.no, null)
												    .show();
				            					break; 
				            				}
					            			// Reached for the Cancel item, index 2; it resets the
					            			// row to its fixed background color.
					            			default : arg0.setBackgroundColor(Color.parseColor("#FFFFCC"));
					            			}
					            		}
					            	});
					            AlertDialog dlg = builder.create();
					            // A list dialog closes after an item is chosen or on a touch
					            // outside, so this dismiss listener resets the row color on every
					            // path out of the menu.
					            dlg.setCanceledOnTouchOutside(true);
					            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {  
					                @Override  
					                public void onDismiss(final DialogInterface dialog) {
					                    arg0.setBackgroundColor(Color.parseColor("#FFFFCC"));
					                }
					            }); 
					            dlg.show();
			
				            }
			            }
			        }  
				});
				
				// Posted after the header runnable, so the comment row sits directly below the
				// header.
				myHandler.post(new Runnable() {
					public void run() {
						tl.addView(rowDayComment);
					}
				});
			}
		}
		
		// Example: for a week starting on a Monday the details read Monday's short date, a dash
		// and the following Sunday's, because toDate is the last millisecond of the seventh day
		// and formats as that day.
		if (style == HistoryPagerStyle.WEEK) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			final String dateInfo = df.format(fromDate) + " - " + df.format(toDate);
			
			myHandler.post(new Runnable() {
				public void run() {
			
					txtDetails.setText(dateInfo);
					txtDetails.setVisibility(View.VISIBLE);
				}
			});
		}

		// lastEndDate and lastHistoryItemId carry the previous real entry into the next loop step
		// for gap detection; the four Temp sums collect the header totals.
		Date lastEndDate = null;
		Long lastHistoryItemId = null;
		Long totalTimeMillisWorkTemp = 0L;
		Long totalTimeMillisRestTemp = 0L;
		Double totalTimeMillisWorkTempUnit = 0d;
		Double totalTimeMillisRestTempUnit = 0d;
		
		// now is taken once, so every running entry in the header totals and in the level
		// summaries is measured up to the same instant.
		Date now = new Date();

		for (HistoryEntry entry : historyList) {
			// An entry counts as finished only with a non-null end time after the epoch; otherwise
			// it is treated as running and measured up to now. Breaks add to the rest total,
			// everything else to the work total.
			if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) { 
				if (entry.getIsBreak()) {
					totalTimeMillisRestTemp += (entry.getEndTime().getTime() - entry.getStartTime().getTime());
				} else {
					totalTimeMillisWorkTemp += (entry.getEndTime().getTime() - entry.getStartTime().getTime());
				}
			} else {
				if (entry.getIsBreak()) {
					totalTimeMillisRestTemp += (now.getTime() - entry.getStartTime().getTime());
				} else {
					totalTimeMillisWorkTemp += (now.getTime() - entry.getStartTime().getTime());	
				}				
			}
		}
		
		for (HistoryEntryUnit entry : historyListUnit) {
			// TODO: we should get rid of Double!
			if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) { 
				if (entry.getIsBreak()) {
					totalTimeMillisRestTempUnit += (entry.getCount() * entry.getUnitValueInSeconds() * 1000);
				} else {
					totalTimeMillisWorkTempUnit += (entry.getCount() * entry.getUnitValueInSeconds() * 1000);
				}
			}
		}
		
		// longValue drops any fraction of a millisecond before the unit time is added to the
		// time-based total.
		if (totalTimeMillisWorkTempUnit > 0d) {
			Long sumMillisOfUnitBasedEntries = totalTimeMillisWorkTempUnit.longValue();
			totalTimeMillisWorkTemp += sumMillisOfUnitBasedEntries;
			
		}

		if (totalTimeMillisRestTempUnit > 0d) {
			Long sumMillisOfUnitBasedEntries = totalTimeMillisRestTempUnit.longValue();
			totalTimeMillisRestTemp += sumMillisOfUnitBasedEntries;
		}
		
		LogS.d("HistoryFragment:updateHistoryTable", "totalTimeMillisWorkTemp/1000: " + (totalTimeMillisWorkTemp / 1000) );
		LogS.d("HistoryFragment:updateHistoryTable", "totalTimeMillisWorkTempUnit/1000: " + (totalTimeMillisWorkTempUnit / 1000d) );
		
		// Final copies are needed because the anonymous runnable below can only capture
		// effectively final locals.
		final Long totalTimeMillisWork = totalTimeMillisWorkTemp;
		final Long totalTimeMillisRest = totalTimeMillisRestTemp;
		myHandler.post(new Runnable() {
			public void run() {
				txtSum.setTypeface(Typeface.MONOSPACE);
				txtRest.setTypeface(Typeface.MONOSPACE);
				
				String sumText = HistoryFragment.this.container.getContext().getString(R.string.history_header_work) + " ";
				// padLeft fills the duration to six characters, and the monospace typeface set
				// above lines the work and rest columns up.
				sumText += Helpers.padLeft(Helpers.getDurationStringAsHours(totalTimeMillisWork, false), 6, ' ');
					
				String restText = HistoryFragment.this.container.getContext().getString(R.string.history_header_other) + " ";
				restText += Helpers.padLeft(Helpers.getDurationStringAsHours(totalTimeMillisRest, false), 6, ' ');
				
				txtSum.setText(sumText);
				txtRest.setText(restText);
			}
		});
		
		// lastDay holds the day of month of the last real entry row; together with lastEntry being
		// null for the first row, it decides when a new day begins in the loop below.
		int lastDay = -1;
		HistoryEntry lastEntry = null;
		
		// need to fill "empty" days...
		List<HistoryEntry> historyEntriesFilledWithMissingDays = new ArrayList<HistoryEntry>(historyList);

		if (style != HistoryPagerStyle.DAY) {
			// Walks day by day from fromDate for as many days as Helpers.daysBetween returns for
			// the range, adding a placeholder for each day that has no time entry.
			long daysBetween = Helpers.daysBetween(fromDate, toDate);
			
			int offset = 0;
			int numberOfPlaceholdersAdded = 0;
			GregorianCalendar cal1 = new GregorianCalendar();
			cal1.setTime(fromDate);
			while (offset < daysBetween) {
				// check if we have an entry for current date
				boolean foundIt = false;
				
				boolean foundItUnit = false;
				
				for (HistoryEntry entry : historyList) {
					// The time-entry check matches by calendar date of the start time, so an entry
					// starting late on a day counts only for that day.
					if (Helpers.isSameDate(entry.getStartTime(), cal1.getTime())) {
						foundIt = true;
						break;
					}
				}

				for (HistoryEntryUnit entry : historyListUnit) {
					// Unit entries carry a date as an integer, so the check compares
					// Helpers.getDateInt of the current day with each entry's dateInt.
					if (Helpers.getDateInt(cal1.getTime()).intValue() == entry.getDateInt().intValue()) {
						foundItUnit = true;
						break;
					}
				}				
				
				if (!foundIt) {
					LogS.d("HistoryFragment:updateHistoryTable", "Adding placeholder for " + cal1.getTime());
					HistoryEntry newEntry = new HistoryEntry();
					// The two placeholder ids decide what the rows loop does: -2 marks a day that
					// has unit entries but no time entries, so its unit rows are still shown; -1
					// marks a day with neither, which shows only a day comment if one exists.
					if (foundItUnit) {
						newEntry.setId(-2L);
					} else {
						newEntry.setId(-1L);	
					}
					
					// A placeholder's start is midnight of its day, because cal1 starts at
					// fromDate, which is already midnight.
					newEntry.setStartTime(cal1.getTime());
					numberOfPlaceholdersAdded++;
					historyEntriesFilledWithMissingDays.add(newEntry);
				}
				
				cal1.add(GregorianCalendar.DAY_OF_YEAR, 1);

				offset++;
			}
			
			// Sorting by start time slots each placeholder into its day; it is skipped when
			// nothing was added, so the list then keeps the order it came in.
			if (numberOfPlaceholdersAdded > 0) {
				Collections.sort(historyEntriesFilledWithMissingDays, new Comparator<HistoryEntry>() {
				    public int compare(HistoryEntry o1, HistoryEntry o2) {
				        return (o1.getStartTime()).compareTo(o2.getStartTime());
				    }
				});
			}
		
		} else if (style == HistoryPagerStyle.DAY) {
			// On one specific day, we need an empty placeholder if there is no activity
			boolean foundIt = false;
				
			for (HistoryEntry entry : historyList) {
				if (Helpers.isSameDate(entry.getStartTime(), date)) {
					foundIt = true;
					break;
				}
			}
			
			// In day mode the placeholder gets -2 rather than -1 so that the rows loop still
			// enters its else branch and shows that day's unit rows, while the gap check and the
			// entry row are skipped for it.
			if (!foundIt) {
				LogS.d("HistoryFragment:updateHistoryTable", "Adding a day view placeholder for " + date);
				HistoryEntry newEntry = new HistoryEntry();
				newEntry.setId(-2L);
				
				newEntry.setStartTime(date);
				historyEntriesFilledWithMissingDays.add(newEntry);
			}
			
		}
		
		int count = 0;
		int colorAlternator = 0;
		// colorAlternator is raised once per item here and once more per unit row, and is passed
		// to the row builders.
		for (HistoryEntry entry : historyEntriesFilledWithMissingDays) { 
			count++;
			colorAlternator++;


			// The day of month serves as the day key. Within one week or one month no two days
			// share a day of month, and the list is in start-time order, so a change of this value
			// means a new day.
			final int thisDay = entry.getStartTime().getDate(); // accessor is deprecated!
			
			// A -1 placeholder shows something only when its day has a comment: a spacer, the date
			// row with empty sums, and the comment row. Days with neither entries nor comment
			// produce no rows.
			if (entry.getId() == -1L) {
				LogS.d("HistoryFragment:updateHistoryTable", "Found empty placeholder entry for " + entry.getStartTime());
				if (Helpers.getDayComment(this.container.getContext(), entry.getStartTime()) != null) {
					final TableRow spacerRow = Helpers.getSpacerRow(this.container.getContext(), 15);
					// Empty strings are passed as the work and rest texts, since this day has no
					// entries to sum.
					final TableRow row = Helpers.getHistoryRowForDate(this.container.getContext(), entry.getStartTime(), "", "");
					myHandler.post(new Runnable() {
						public void run() {
							tl.addView(spacerRow);
							tl.addView(row);  
						}
					});
					
					// Same comment row and menu as the day-mode row near the top, but for the
					// placeholder's own date.
					final TableRow rowDayComment = Helpers.getHistoryRowForDayComment(this.container.getContext(), entry.getStartTime());
					if (rowDayComment != null) {
						rowDayComment.setTag(entry.getStartTime());
						// Same menu as the day-mode comment row: the date is read back from the
						// tag, the comment is reloaded, and the choices are edit, delete with
						// confirmation, or cancel.
						rowDayComment.setOnClickListener(new View.OnClickListener() {  
							@Override  
					        public void onClick(final View arg0) {  
					            arg0.setBackgroundColor(Color.LTGRAY);
					            // remember to set it back after action...
					            
					            Date rowCommentDate = (Date)arg0.getTag();
					            if (rowCommentDate != null) {
						            final DayComment dayComment = Helpers.getDayComment(HistoryFragment.this.container.getContext(), rowCommentDate);
					            
						            if (dayComment != null) {
							            final CharSequence[] items = { 
							            		HistoryFragment.this.container.getContext().getString(R.string.menu_edit)
							            		, HistoryFragment.this.container.getContext().getString(R.string.menu_delete)
							            		, HistoryFragment.this.container.getContext().getString(R.string.menu_cancel)
							           		};
							            AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
							            builder.setTitle(HistoryFragment.this.getString(R.string.day_comment))
							            .setItems(items, new DialogInterface.OnClickListener() {
							            		public void onClick(DialogInterface dialog, int which) {
							            			switch (which) {
							            			case 0 : editDayComment(dayComment.getId(), dayComment.getActivityGroupId()); break;
							            			case 1 : {
							            				new AlertDialog.Builder(HistoryFragment.this.container.getContext())
							            					.setTitle(R.string.dlgDeleteDayCommentTitle)
							            					.setMessage(R.string.dlgDeleteDayCommentMessage)
							            					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
														        public void onClick(DialogInterface dialog, int which) {
														        	// After the delete the page is rebuilt at once so
														        	// the row disappears.
														        	Helpers.deleteDayComment(HistoryFragment.this.container.getContext(), dayComment.getId(), dayComment.getActivityGroupId());
														        	new ProgressAsyncTask().execute();
															    }
							            					})
														    .setNegativeButton(R.string.no, null)
														    .show();
						            					break; 
						            				}
							            			default : arg0.setBackgroundColor(Color.parseColor("#FFFFCC"));
							            			}
							            		}
							            	});
							            AlertDialog dlg = builder.create();
							            dlg.setCanceledOnTouchOutside(true);
							            // Resets the row color on every way the menu can close.
							            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {  
							                @Override  
							                public void onDismiss(final DialogInterface dialog) {
							                    arg0.setBackgroundColor(Color.parseColor("#FFFFCC"));
							                }
							            }); 
							            dlg.show();
					
						            }
					            }
					        }  
						});
						
						myHandler.post(new Runnable() {
							public void run() {
								tl.addView(rowDayComment);
							}
						});
					}
				}
			} else {

				// In week and month mode each new day starts with a spacer, a date row with that
				// day's totals, and its comment row. Day mode skips this block because the header
				// at the top already stands for the single day.
				if (style != HistoryPagerStyle.DAY && (lastEntry == null || lastDay != thisDay)) {			
	
					final TableRow spacerRow = Helpers.getSpacerRow(this.container.getContext(), 15);
					myHandler.post(new Runnable() {
						public void run() {
							tl.addView(spacerRow);
						}
					});
					// The day's totals are summed from scratch over the full filtered lists, not
					// from the running header totals, so each date row shows only its own day.
					Long totalTimeMillisWorkForThisDay = 0l;
					Long totalTimeMillisRestForThisDay = 0l;
					for (HistoryEntry daEntry : historyList) {
						boolean isSameDay = false;
						if (
								daEntry.getStartTime().getDate() == entry.getStartTime().getDate()
								&& daEntry.getStartTime().getMonth() == entry.getStartTime().getMonth()
								&& daEntry.getStartTime().getYear() == entry.getStartTime().getYear() 
								) {
							isSameDay = true;
						}
						if (isSameDay) {
							// Here only a null end time marks a running entry, which is then
							// measured up to a fresh now2 taken per entry.
							if (daEntry.getEndTime() == null) {
								// for currently running activities
								Date now2 = new Date();
								if (daEntry.getIsBreak()) {
									totalTimeMillisRestForThisDay += (now2.getTime() - daEntry.getStartTime().getTime());
								} else {
									totalTimeMillisWorkForThisDay += (now2.getTime() - daEntry.getStartTime().getTime());
								}
							} else {
								if (daEntry.getIsBreak()) {
									totalTimeMillisRestForThisDay += (daEntry.getEndTime().getTime() - daEntry.getStartTime().getTime());
								} else {
									totalTimeMillisWorkForThisDay += (daEntry.getEndTime().getTime() - daEntry.getStartTime().getTime());
								}
							}
						}
					}
	
					for (HistoryEntryUnit daEntry : historyListUnit) {
						// for unit based entries (NOT time based!)
						boolean isSameDay = false;
						// Unit entries are matched to the day through their integer date, compared
						// with getDateInt of this item's start time.
						if (
								daEntry.getDateInt().intValue() == Helpers.getDateInt(entry.getStartTime()).intValue()
								) {
							isSameDay = true;
						}
						if (isSameDay) {
							// only for const mode
							if (daEntry.getUnitMode() != null && daEntry.getUnitMode().intValue() == 2) {
								if (daEntry.getIsBreak()) {
									// Only unit mode 2 adds time, and each entry is cast to long
									// on its own, so fractions are cut per entry. Example: count
									// 1.5 with 60 seconds adds 90,000 ms.
									totalTimeMillisRestForThisDay += (long) (
											  daEntry.getCount() * daEntry.getUnitValueInSeconds() * 1000
											);
	
								} else {
									totalTimeMillisWorkForThisDay += (long) (
											  daEntry.getCount() * daEntry.getUnitValueInSeconds() * 1000
											);
								}
							}
						}
					}
					
					// Same label and six-character padding as the header totals, so the day rows
					// line up with them.
					String sumWorkString = this.container.getContext().getString(R.string.history_header_work) + " ";
					sumWorkString += Helpers.padLeft(Helpers.getDurationStringAsHours(totalTimeMillisWorkForThisDay, false), 6, ' ');
					
					String sumRestString = this.container.getContext().getString(R.string.history_header_other) + " ";
					sumRestString += Helpers.padLeft(Helpers.getDurationStringAsHours(totalTimeMillisRestForThisDay, false), 6, ' ');
					
					// Built on the worker thread and attached in the runnable, after the spacer
					// posted above.
					final TableRow row = Helpers.getHistoryRowForDate(this.container.getContext(), entry.getStartTime(), sumWorkString, sumRestString);
					myHandler.post(new Runnable() {
						public void run() {
							tl.addView(row);
						}
					});
	
					// Comment row for this day, placed directly below its date row when a comment
					// exists.
					final TableRow rowDayComment = Helpers.getHistoryRowForDayComment(this.container.getContext(), entry.getStartTime());
					if (rowDayComment != null) {
						rowDayComment.setTag(entry.getStartTime());
						// Same comment menu as the other comment rows: reload the comment from the
						// tagged date, then edit, delete with confirmation, or cancel.
						rowDayComment.setOnClickListener(new View.OnClickListener() {  
							@Override  
					        public void onClick(final View arg0) {  
					            arg0.setBackgroundColor(Color.LTGRAY);
					            // remember to set it back after action...
					            
					            Date rowCommentDate = (Date)arg0.getTag();
					            if (rowCommentDate != null) {
						            final DayComment dayComment = Helpers.getDayComment(HistoryFragment.this.container.getContext(), rowCommentDate);
					            
						            if (dayComment != null) {
							            final CharSequence[] items = { 
							            		HistoryFragment.this.container.getContext().getString(R.string.menu_edit)
							            		, HistoryFragment.this.container.getContext().getString(R.string.menu_delete)
							            		, HistoryFragment.this.container.getContext().getString(R.string.menu_cancel)
							           		};
							            AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
							            builder.setTitle(HistoryFragment.this.getString(R.string.day_comment))
							            .setItems(items, new DialogInterface.OnClickListener() {
							            		public void onClick(DialogInterface dialog, int which) {
							            			switch (which) {
							            			case 0 : editDayComment(dayComment.getId(), dayComment.getActivityGroupId()); break;
							            			case 1 : {
							            				new AlertDialog.Builder(HistoryFragment.this.container.getContext())
							            					.setTitle(R.string.dlgDeleteDayCommentTitle)
							            					.setMessage(R.string.dlgDeleteDayCommentMessage)
							            					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
														        public void onClick(DialogInterface dialog, int which) {
														        	// After the delete the page is rebuilt at once so
														        	// the row disappears.
														        	Helpers.deleteDayComment(HistoryFragment.this.container.getContext(), dayComment.getId(), dayComment.getActivityGroupId());
														        	new ProgressAsyncTask().execute();
															    }
							            					})
														    .setNegativeButton(R.string.no, null)
														    .show();
						            					break; 
						            				}
							            			default : arg0.setBackgroundColor(Color.parseColor("#FFFFCC"));
							            			}
							            		}
							            	});
							            AlertDialog dlg = builder.create();
							            dlg.setCanceledOnTouchOutside(true);
							            // Resets the row color on every way the menu can close.
							            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {  
							                @Override  
							                public void onDismiss(final DialogInterface dialog) {
							                    arg0.setBackgroundColor(Color.parseColor("#FFFFCC"));
							                }
							            }); 
							            dlg.show();
					
						            }
					            }
					        }  
						});
						
						myHandler.post(new Runnable() {
							public void run() {
								tl.addView(rowDayComment);
							}
						});
					}
				}
				
				// Runs for the first item of each day in every style, so each unit entry of that
				// day gets exactly one row, placed after the day header and before the day's time
				// entries.
				if (lastEntry == null || lastDay != thisDay) {
					
					for (final HistoryEntryUnit entryUnit : historyListUnit) {
						LogS.d("HistoryFragment.updateHistoryTable", "Unit record: " + entryUnit.getDateInt() + ", " + entryUnit.getCount() + " * " + entryUnit.getUnitValueInSeconds());
						// The match uses the integer date of this item's start; for -2
						// placeholders that start is midnight of the day, which gives the same
						// integer date.
						if (
								Helpers.getDateInt(entry.getStartTime()).intValue() == entryUnit.getDateInt().intValue()
								) {
							LogS.d("HistoryFragment.updateHistoryTable", "entryUnit.getUnitMode(): " + entryUnit.getUnitMode());
	
							if (entryUnit.getUnitMode() != null && entryUnit.getUnitMode().intValue() == 2 && entryUnit.getIsBreak()) {
							}
							// The row builder receives the current colorAlternator, which is then
							// raised so the next row gets the next value.
							final TableRow row = Helpers.getHistoryRowForHistoryEntryUnit(this.container.getContext(), entryUnit, colorAlternator);
							LogS.d("HistoryFragment.updateHistoryTable", "Adding row for Unit record: " + entryUnit.getCount() + " * " + entryUnit.getUnitValueInSeconds());
							colorAlternator++;
							
			                // Captured as locals so the click handler below works with the values
			                // this row was built from.
			                final Long entryId = entryUnit.getId();
			                final Long activityId = entryUnit.getActivityId();
			                Double unitCount = entryUnit.getCount();

			                // The row is registered for the context menu and also gets a click
			                // listener that opens a list menu.
			                registerForContextMenu(row);
			           		row.setOnClickListener(new View.OnClickListener() {  
			                    public void onClick(final View arg0) {  
			                        LogS.d("MainActivity:RowListener", "Clicked Unit ID: " + String.valueOf(entryId));
			                        // The row turns light gray while its menu is open.
			                        arg0.setBackgroundColor(Color.LTGRAY);
			                        // remember to set it back after action...
					                final CharSequence[] items = { 
					                		HistoryFragment.this.container.getContext().getString(R.string.menu_delete)
					                		, HistoryFragment.this.container.getContext().getString(R.string.menu_change_unit_count)
					                		, HistoryFragment.this.container.getContext().getString(R.string.menu_change_comment_sub)
					                		, HistoryFragment.this.container.getContext().getString(R.string.menu_cancel) 
					               		};
					                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
					                builder.setTitle("").setItems(items, new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int which) {
					                    	// Item 0 deletes after confirmation, item 1 opens the
					                    	// count picker, item 2 opens the comment menu, and
					                    	// item 3, Cancel, matches no case and does nothing
					                    	// besides closing.
					                    	switch (which) {
					                    	case 0: {
						                    		new AlertDialog.Builder(HistoryFragment.this.container.getContext())
					                					.setTitle(R.string.dlgDeleteEntryTitle)
					                					.setMessage(R.string.dlgDeleteEntryMessage)
					                					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
												            public void onClick(DialogInterface dialog, int which) {
						                    					// Deletes through Helpers with both the entry id and
						                    					// its activity id.
						                    					Helpers.deleteHistoryUnitEntry(HistoryFragment.this.container.getContext(), entryId, activityId); 
												            }
												        })
					                					.setNegativeButton(R.string.no, null)
					                					.show();
					                    		break; 
					                    		}
					                    	case 1: { 
					                				// Opens the picker in unit_count mode prefilled with
					                				// the current count; request code 149 routes its
					                				// answer to the unit-count branch of
					                				// onActivityResult.
					                				Intent intent = new Intent(HistoryFragment.this.container.getContext(), DatePickerDialogActivity.class);
					                				intent.putExtra("entryId", entryId);
					                				intent.putExtra("activityId", activityId);
					                				intent.putExtra("type", "unit_count");
					                				intent.putExtra("nextText", getString(R.string.save));
					                				intent.putExtra("title", getString(R.string.qdp_title_unit_count));
					                				intent.putExtra("unitCount", unitCount);
					                				LogS.d("MainActivity:RowListener", "startActivityForResult");
					                				startActivityForResult(intent, 149); 
					                				break; 
					    	                		}
					                    	case 2: { 
					                    			// The unit entry is reloaded by id so the comment
					                    			// menu edits stored data; a null result means no
					                    			// comment menu opens.
					                    			final HistoryEntryUnit thisItem = Helpers.getHistoryItemUnit(HistoryFragment.this.container.getContext(), entryId);
					                    			final String currentComment = thisItem == null ? null : thisItem.getComment();
					                    	        if (thisItem != null) {
					                    	            final CharSequence[] items = { 
					                    	            		HistoryFragment.this.container.getContext().getString(R.string.menu_edit)
					                    	            		, HistoryFragment.this.container.getContext().getString(R.string.menu_delete)
					                    	            		, HistoryFragment.this.container.getContext().getString(R.string.copy)
					                    	            		, HistoryFragment.this.container.getContext().getString(R.string.paste)
					                    	            		, HistoryFragment.this.container.getContext().getString(R.string.menu_cancel) 
					                    	           		};
					                    	            AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
					                    	            builder.setTitle(HistoryFragment.this.container.getContext().getString(R.string.global_comment))
					                    	            .setItems(items, new DialogInterface.OnClickListener() {
					                    	            		public void onClick(DialogInterface dialog, int which) {
					                    	            			switch (which) {
					                    	            			case 0 : { // EDIT
					                    	            					// The edit field is prefilled with the comment read
					                    	            					// when the menu opened, and the message shows the
					                    	            					// activity name with the entry's count.
					                    	            					final EditText input = new EditText(HistoryFragment.this.container.getContext());  
					                    	            					input.setText(currentComment);
					                    	            					AlertDialog alertToShow = new AlertDialog.Builder(HistoryFragment.this.container.getContext())
					                    	            			        	.setTitle(HistoryFragment.this.container.getContext().getString(R.string.global_comment))
					                    	            			        	.setMessage(Helpers.getActivityName(thisItem.getActivityId()) + " (" + thisItem.getCount() + ")")
					                    	            			        	.setView(input)
					                    	            			        	.setNeutralButton(HistoryFragment.this.container.getContext().getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
					                    	            			        	    public void onClick(DialogInterface dialog, int whichButton) {
					                    	            			        	    	new AlertDialog.Builder(HistoryFragment.this.container.getContext())
					      							            			            					.setTitle(R.string.dlgDeleteComment)
					      							            			            					.setMessage(R.string.dlgDeleteCommentMessage)
					      							            			            					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					      							            			        					        public void onClick(DialogInterface dialog, int which) {
					      							            			        					        	thisItem.setComment("");
					                		                    	            			        			Helpers.saveHistoryEntryUnit(HistoryFragment.this.container.getContext(), thisItem, true, false);
					                		                    	            			        			LogS.d("MainActivity:deleteCommentUnit", "Deleting comment for unit entry id # " + thisItem.getId());
					                		                    	            			        			Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_deleted), Toast.LENGTH_SHORT).show();
					      							            			        					        }
					      							            			            					})
					      							            			        					    .setNegativeButton(R.string.no, null)
					      							            			        					    .show();
					      							            			        					}		
					                    	            			        	    	
					                    	            			        	    }).setPositiveButton(HistoryFragment.this.container.getContext().getString(R.string.save), new DialogInterface.OnClickListener() {
					                    	            			        	    public void onClick(DialogInterface dialog, int whichButton) {
					                    	            			        	        Editable value = input.getText();
					                    	            			        	        String newComment = value.toString();
					                    	            			        	        boolean error = false;
					                    	            			        	        // Comments containing ";" or "|" are refused with a
					                    	            			        	        // message, and nothing is saved in that case.
					                    	            			        	        if (newComment.contains(";") || newComment.contains("|")) {
					                    	            			        	        	error = true;
																						    AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
																					        builder.setMessage(R.string.comment_invalid_characters)
					                    	            			        				.setPositiveButton(R.string.ok, null)
					                    	            			        				.create();
																					        builder.show();
				                    	            			        				}
					                    	            			        	       
					                    	            			        	        if (!error) {
					                		                    	            			thisItem.setComment(newComment);
					                		                    	            			Helpers.saveHistoryEntryUnit(HistoryFragment.this.container.getContext(), thisItem, true, false);
					                		                    	            			LogS.d("MainActivity:changeCommentUnit", "Saving comment for unit entry id # " + thisItem.getId() + ": " + newComment);
					                    	            			        	        }
					                    	            			        	    }
					                    	            			        	}).setNegativeButton(HistoryFragment.this.container.getContext().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
					                    	            			        	    public void onClick(DialogInterface dialog, int whichButton) {
					                    	            			        	    }
					                    	            			        	}).create();
					                    	            					// Asks the platform to show the soft keyboard with
					                    	            					// the dialog so the text can be typed straight away.
					                    	            					alertToShow.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					                    	            					alertToShow.show();
					                    	            					break; 
					                    	            				}
					                    	            			case 1 : 
					                    	            				new AlertDialog.Builder(HistoryFragment.this.container.getContext())
							            			            					.setTitle(R.string.dlgDeleteComment)
							            			            					.setMessage(R.string.dlgDeleteCommentMessage)
							            			            					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							            			        					        public void onClick(DialogInterface dialog, int which) {
							            			        					        	thisItem.setComment("");
		                	            			        	    	            			Helpers.saveHistoryEntryUnit(HistoryFragment.this.container.getContext(), thisItem, true, false);
		                	            			        	    	            			LogS.d("MainActivity:changeComment", "Deleting comment for entry id # " + thisItem.getId());
		                	            			        	    	            			Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_deleted), Toast.LENGTH_SHORT).show();
							            			                                    		}
							            			            					})
							            			        					    .setNegativeButton(R.string.no, null)
							            			        					    .show();
					                    	            			        	break;    
					                    	            			case 2:  
					    	                	                            	// Copies the comment as plain text with the
					    	                	                            	// localized comment label; when no clipboard service
					    	                	                            	// is returned nothing is copied and no toast is
					    	                	                            	// shown.
					    	                	                            	ClipboardManager clipboard = (ClipboardManager) HistoryFragment.this.container.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					    	                	                            	if (clipboard != null) {
			                	                       	    		        		ClipData clip = ClipData.newPlainText(HistoryFragment.this.container.getContext().getString(R.string.global_comment), currentComment);
					    	                	                            		clipboard.setPrimaryClip(clip);
					    	                	                            		LogS.d("MainActivity:changeComment", "Copied comment for entry id # " + thisItem.getId());
					    	                	                            		Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_copied), Toast.LENGTH_SHORT).show();
					    	                	                            	}
					                    	            					break; 
					                    	            			case 3:
					                    	         						ClipboardManager clipboard2 = (ClipboardManager) HistoryFragment.this.container.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					                    	         						HistoryFragment.this.container.getContext().getContentResolver();
					                    	         						if (clipboard2 != null) {
					                    	         							// Only the first item of the primary clip is read; a
					                    	         							// clip without text, or no clip at all, leads to the
					                    	         							// no-clipboard-data toast and the comment stays
					                    	         							// unchanged.
					                    	         							ClipData clip = clipboard2.getPrimaryClip();
					                                 						if (clip != null) {
					                                 							String text = null;
					                              
					                                 							// Gets the ClipData.Item object from the ClipData object
					                                 							ClipData.Item item = clip.getItemAt(0);
				                                           
					                                 							// Gets the text data from the item.
					                                 							CharSequence textAsCS = item.getText();
					                                 							if (textAsCS != null) {
					                                 								text=  textAsCS.toString();
				                                               	}
				                                               	
					                                 							if (text != null) {
		                	                            							    	thisItem.setComment(text);
		                	                            							    	Helpers.saveHistoryEntryUnit(HistoryFragment.this.container.getContext(), thisItem, true, false);
		                	                            							    	LogS.d("MainActivity:changeComment", "Pasting comment for entry id # " + thisItem.getId());
		                	                            							    	Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_pasted), Toast.LENGTH_SHORT).show();
					                                 							} else {
					                                 								Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_no_clipboard_data), Toast.LENGTH_SHORT).show();
					                                 							}
					                              
					                              
					                                 						} else {
					                                           
					                                 							// clip is null, so there is nothing in the
					                                 							// clipboard that can be pasted into the
					                                 							// EditText field
					                                 							Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_no_clipboard_data), Toast.LENGTH_SHORT).show();
					                                 						}
					                                 					}
					                    	            					break; 
					                    	            			}
					                    	            		}
					                    	            	});
															        AlertDialog dlg = builder.create();
					         			                    dlg.setCanceledOnTouchOutside(true);
					                    	                // When the comment menu closes the page is rebuilt,
					                    	                // so an edited comment shows up in the row.
					                    	                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {  
					                    	                    @Override  
					                    	                    public void onDismiss(final DialogInterface dialog) {
					                        	                   new ProgressAsyncTask().execute();
					                        	               }
					                        	            }); 
					                    	                dlg.show();
					                    	                }
					                    	            break; 
					                    	            }
					                    	}
					                    }
					                });
					                AlertDialog dlg = builder.create();
					                dlg.setCanceledOnTouchOutside(true);
					                // When the unit menu closes, for whichever item, the page is
					                // rebuilt from stored data; this also drops the gray
					                // highlight, since the row is replaced.
					                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {  
					                    @Override  
					                    public void onDismiss(final DialogInterface dialog) {
					                	   new ProgressAsyncTask().execute();
					                    }
					                }); 
					                dlg.show();
			                    }  
			                });  
			                
			                myHandler.post(new Runnable() {
								public void run() {
									tl.addView(row);
								}
							});
						}
					}	
				}
				
				// -2 placeholders stop here: they get no gap check and no entry row, and they do
				// not change lastEntry, lastDay or lastEndDate.
				if (entry.getId() != -2L) {
	
					// A final copy of the previous end time, since the gap dialog below captures
					// it after lastEndDate has moved on.
					final Date lastEndDateFinalCopy = lastEndDate;
					if (lastEndDate != null && (entry.getStartTime() != null)) {
						Long millisGap = (entry.getStartTime().getTime() - lastEndDate.getTime());
						// A gap row appears only for a pause above one minute and below ten hours.
						// Example: an end at 10:00 and a next start at 10:05 give 300,000 ms and a
						// row; a pause of 30 seconds or an overnight pause of 14 hours gives none.
						// lastEndDate is null after a running entry, so no gap follows it.
						if (millisGap > 60 * 1000 && millisGap < 10 * 3600 * 1000) {
							LogS.d("updateHistoryTable", "FOUND A GAP (" + millisGap + ")");
							if (lastHistoryItemId != null) {
								final HistoryGap gap = new HistoryGap();
								// The gap remembers the ids of the entries on both sides so its
								// actions can change either one.
								gap.durationInMillis = (entry.getStartTime().getTime() - lastEndDate.getTime());
								gap.historyEntryIdBefore = lastHistoryItemId;
								gap.historyEntryIdAfter = entry.getId();
								// The gap row is posted before this entry's own row, so it sits
								// between the two entries it separates.
								final TableRow row = (TableRow)inflater.inflate(R.layout.tr_history_gap, this.container, false);
								TextView txtEndTime = (TextView)row.findViewById(R.id.txtEndTime);
								txtEndTime.setText(Helpers.getDurationStringFromMillis(gap.durationInMillis));
						
								row.setTag(gap);
								// The gap row has its own fixed color, which both dismiss
								// listeners below restore.
								row.setBackgroundColor(Color.parseColor("#F7CBCB"));
								View.OnClickListener onClickListener = new View.OnClickListener() {  
									@Override  
									public void onClick(final View arg0) {  
										arg0.setBackgroundColor(Color.LTGRAY);
										final CharSequence[] items = { 
												HistoryFragment.this.container.getContext().getString(R.string.gap_action_extend_previous)
												, HistoryFragment.this.container.getContext().getString(R.string.gap_action_extend_following)
												, HistoryFragment.this.container.getContext().getString(R.string.gap_action_assign_new)
												, HistoryFragment.this.container.getContext().getString(R.string.menu_cancel) 
												};
										AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
										builder.setTitle(HistoryFragment.this.container.getContext().getString(R.string.history_item_gap_name))
										.setItems(items, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												switch (which) {
												// Extends the earlier entry's end up to this entry's
												// start, closing the gap from the left.
												case 0 : {
													extendEndTime(gap.historyEntryIdBefore, entry.getStartTime());	
													break;
												}
												// Moves this entry's start back to the earlier
												// entry's end, closing the gap from the right.
												case 1 : {
													extendStartTime(gap.historyEntryIdAfter, lastEndDateFinalCopy);
													break;
												}
												case 2 : {
													// Fills the gap with a new entry of a chosen
													// activity; the Vector is copied into an array
													// because the list dialog takes an array of items.
													Vector<String> choices = Helpers.getAllActivitiesAsStringVector();
													final String[] choicesString = new String[choices.size()];
													int index = 0;
													for (String choice : choices) {
														choicesString[index] = choice;
														index++;
													}
											        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
											        builder.setTitle(HistoryFragment.this.container.getContext().getString(R.string.gap_action_assign_new))
											        .setItems(choicesString, new DialogInterface.OnClickListener() {
											        	public void onClick(DialogInterface dialog, int which) {
											        		String chosenActivityString = choicesString[which];
											        		// The chosen text is mapped back to an activity id;
											        		// when no id is found nothing is saved.
											        		Long chosenActivityId = Helpers.findActivityIdByDisplayString(chosenActivityString);
											        		if (chosenActivityId != null) {
											        			LogS.d("Gap handler", "Assigning new activity: " + chosenActivityString);
											        			// The new entry spans exactly the gap, from the
											        			// earlier entry's end to this entry's start.
											        			HistoryEntry e = new HistoryEntry();
											        			e.setActivityId(chosenActivityId);
											        			e.setStartTime(lastEndDateFinalCopy);
											        			e.setEndTime(entry.getStartTime());
											        			Helpers.saveHistoryEntry(HistoryFragment.this.container.getContext(), e, false, false);
											        		}
											        	}
											        });
													AlertDialog dlg = builder.create();
													dlg.setCanceledOnTouchOutside(true);
													dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {  
										                @Override  
										                public void onDismiss(final DialogInterface dialog) {
										                    arg0.setBackgroundColor(Color.parseColor("#F7CBCB"));
										                }
										            }); 
													dlg.show();
													break;
												}
												}
											}
											// Both helpers pass the context and the data through
											// to Helpers; they are members of the anonymous click
											// listener so the cases above can call them by name.
											private void extendStartTime(final Long historyEntryIdAfter, final Date timeToExtendStartTo) {
												LogS.d("extendStartTime", "Extending start time");
												Helpers.extendHistoryEntryStartTime(HistoryFragment.this.container.getContext(), historyEntryIdAfter, timeToExtendStartTo);
											}
											private void extendEndTime(final Long historyEntryId, final Date timeToExtendEndTo) {
												LogS.d("extendEndTime", "Extending end time");
												Helpers.extendHistoryEntryEndTime(HistoryFragment.this.container.getContext(), historyEntryId, timeToExtendEndTo);
											}
					
										});
										AlertDialog dlg = builder.create();
										dlg.setCanceledOnTouchOutside(true);
										dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {  
							                @Override  
							                public void onDismiss(final DialogInterface dialog) {
							                    // Restores the gap color whenever the gap menu
							                    // closes.
							                    row.setBackgroundColor(Color.parseColor("#F7CBCB"));
							                }
							            }); 
										dlg.show();
								    }  
								};
								registerForContextMenu(row);
								row.setOnClickListener(onClickListener);

								myHandler.post(new Runnable() {
									public void run() {
										tl.addView(row); 
									}
								});
							}
	
						}
					}
					
					// Updated only after the gap check, so each gap is measured between this entry
					// and the previous real entry in list order.
					lastEndDate = entry.getEndTime();
					lastHistoryItemId = entry.getId();
	
					// The entry row gets the current colorAlternator; its click menu works on the
					// captured id, activity id and duration.
					final TableRow row = Helpers.getHistoryRowForHistoryEntry(this.container.getContext(), entry, colorAlternator);
	
					final Long entryId = entry.getId(); 
					final Long activityId = entry.getActivityId();
		            // A null duration is treated as a running entry: the change-duration item then
		            // shows a message instead of opening the editor.
		            final Long durationInMillis = entry.getDurationInMillis(true);
		            
	                registerForContextMenu(row);
	           		row.setOnClickListener(new View.OnClickListener() {  
	                    public void onClick(final View arg0) {  
	        				LogS.d("MainActivity:RowListener", " Clicked ID: " + String.valueOf(entryId));
	                        arg0.setBackgroundColor(Color.LTGRAY);
	        				CharSequence[] items = { 
	        						HistoryFragment.this.container.getContext().getString(R.string.menu_edit)
	        						, HistoryFragment.this.container.getContext().getString(R.string.menu_delete)
	        						, HistoryFragment.this.container.getContext().getString(R.string.menu_change_duration)
	        						, HistoryFragment.this.container.getContext().getString(R.string.menu_change_start_time)
	        						, HistoryFragment.this.container.getContext().getString(R.string.menu_change_end_time)
	        						, HistoryFragment.this.container.getContext().getString(R.string.menu_change_comment_sub)
	        						, HistoryFragment.this.container.getContext().getString(R.string.menu_cancel) 
	        		           		};
	        				AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
	        				// Items in order: edit, delete, change duration, change start, change
	        				// end, comment, and Cancel, which matches no case.
	        				builder.setTitle("").setItems(items, new DialogInterface.OnClickListener() {
	        				    public void onClick(DialogInterface dialog, int which) {
	        				    switch (which) {
	        				    	case 0 : {
	        				    		// Opens the full editor activity for this entry id.
	        				    		editHistoryItem(entryId);
	        				    		break;
	        				    	}
	        				    	case 1 : {
	        				    		new AlertDialog.Builder(HistoryFragment.this.container.getContext())
	        				    			.setTitle(R.string.dlgDeleteEntryTitle)
	        				    			.setMessage(R.string.dlgDeleteEntryMessage)
	        				    			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	        								        public void onClick(DialogInterface dialog, int which) {
	        				    					// Deletes through Helpers with both the entry id and
	        				    					// its activity id after confirmation.
	        				    					Helpers.deleteHistoryEntry(HistoryFragment.this.container.getContext(), entryId, activityId); 
	        				    		        }
	        				    			})
	        				    		.setNegativeButton(R.string.no, null).show();
	        				    		break; 
	        				    	}
	        		                case 2: { 
										// Starts the duration editor with the current duration;
										// request code 140 routes its answer to the duration
										// branch of onActivityResult.
										if (durationInMillis != null) {
			        		                Intent intent = new Intent(HistoryFragment.this.container.getContext(), ChangeDurationActivity.class);
			        		                intent.putExtra("entryId", entryId);
			        		                intent.putExtra("millis", durationInMillis);
			        		                startActivityForResult(intent, 140);
	        					        } else {
		        				        	AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
		        					        builder.setTitle("");
		        					        builder.setMessage(R.string.cannot_change_duration_of_running_activity)
		        					        .setPositiveButton(R.string.ok, null)
		        					        .create();
		        					        builder.show();
	        					        }
	        					        
		        				    	break; 
		        					}
	        		                case 3: { 
		                				// Opens the time picker prefilled with the current start;
		                				// request code 141 routes the answer to the start-time
		                				// branch.
		                				Intent intent = new Intent(HistoryFragment.this.container.getContext(), DatePickerDialogActivity.class);
		                				intent.putExtra("entryId", entryId);
		                				intent.putExtra("type", "time");
		                				intent.putExtra("nextText", getString(R.string.save));
		                				intent.putExtra("title", getString(R.string.qdp_title_start_time));
		                				intent.putExtra("timeInMillis", entry.getStartTime().getTime());
		                				startActivityForResult(intent, 141);
	    		                		break; 
	    		                		}
	        		                case 4: { 
		                				
	        		                	// A running entry has no end time to change, so a message
	        		                	// is shown; otherwise the picker opens prefilled with the
	        		                	// current end under request code 142.
	        		                	if (entry.isRunning()) {
	        				        	AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
	        					        builder.setTitle("");
	        					        builder.setMessage(R.string.cannot_change_end_time_of_running_activity)
	        					        .setPositiveButton(R.string.ok, null)
	        					        .create();
	        					        builder.show();
	        					        
	        				    	} else {

	        				    		Intent intentEndTime = new Intent(HistoryFragment.this.container.getContext(), DatePickerDialogActivity.class);
		                				intentEndTime.putExtra("entryId", entryId);
		                				intentEndTime.putExtra("type", "time");
		                				intentEndTime.putExtra("nextText", getString(R.string.save));
		                				intentEndTime.putExtra("title", getString(R.string.qdp_title_end_time));
		                				intentEndTime.putExtra("timeInMillis", entry.getEndTime().getTime());
		                				startActivityForResult(intentEndTime, 142);
	        				        }
	    		                		break; 
	    		                		}
	        				    	case 5 : { 
			        	    		    // The entry is reloaded by id so the comment menu edits
			        	    		    // stored data; a null result means no comment menu opens.
			        	    		    final HistoryEntry thisItem = Helpers.getHistoryItem(HistoryFragment.this.container.getContext(), entryId);
		        	    	    		final String currentComment = thisItem == null ? null : thisItem.getComment();
		        	    	            if (thisItem != null) {
		        	    	                final CharSequence[] items = { 
		        	    	                		HistoryFragment.this.container.getContext().getString(R.string.menu_edit)
		        	    	                		, HistoryFragment.this.container.getContext().getString(R.string.menu_delete)
		        	    	                		, HistoryFragment.this.container.getContext().getString(R.string.copy)
		        	    	                		, HistoryFragment.this.container.getContext().getString(R.string.paste)
		        	    	                		, HistoryFragment.this.container.getContext().getString(R.string.menu_cancel) 
		        	    	               		};
		        	    	                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
		        	    	                builder.setTitle(HistoryFragment.this.container.getContext().getString(R.string.global_comment))
		        	    	                .setItems(items, new DialogInterface.OnClickListener() {
		        	    	                	public void onClick(DialogInterface dialog, int which) {
		        	    	                		switch (which) {
		        	    	                		case 0 : { // EDIT
		        	    	    	                    	final EditText input = new EditText(HistoryFragment.this.container.getContext());  
		        	    	    	                    	// Prefilled with the comment read when the menu
		        	    	    	                    	// opened; the message names the activity.
		        	    	    	                    	input.setText(currentComment);
		        	    	                    		AlertDialog alertToShow = new AlertDialog.Builder(HistoryFragment.this.container.getContext())
		        	    	                        	.setTitle(HistoryFragment.this.container.getContext().getString(R.string.global_comment))
		        	    	                        	.setMessage(Helpers.getActivityName(thisItem.getActivityId()))
		        	    	                        	.setView(input)
		        	    	                        	.setNeutralButton(HistoryFragment.this.container.getContext().getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
		        	    	                        	    public void onClick(DialogInterface dialog, int whichButton) {
		        					    	                new AlertDialog.Builder(HistoryFragment.this.container.getContext())
		        					            						.setTitle(R.string.dlgDeleteComment)
		        					            						.setMessage(R.string.dlgDeleteCommentMessage)
		        					            						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        					        					            public void onClick(DialogInterface dialog, int which) {
		        					    		                    		thisItem.setComment("");
		        					    	    	            			Helpers.saveHistoryEntry(HistoryFragment.this.container.getContext(), thisItem, true, false);
		        					    	    	            			LogS.d("MainActivity:changeComment", "Deleting comment for entry id # " + thisItem.getId());
		        					    	    	            			Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_deleted), Toast.LENGTH_SHORT).show();
		        					            					    }
		        					            					})
		        					        					    .setNegativeButton(R.string.no, null)
		        					        					    .show();
		        					    					
		        	    	                        	    }
		        	    	                        	    
		        	    	                        	}).setPositiveButton(HistoryFragment.this.container.getContext().getString(R.string.save), new DialogInterface.OnClickListener() {
		        	    	                        	    public void onClick(DialogInterface dialog, int whichButton) {
		        	    	                        	        Editable value = input.getText();
		        	    	                        	        String newComment = value.toString();
		        	    	                        	        boolean error = false;
		        	    	                        	        // Comments containing ";" or "|" are refused with a
		        	    	                        	        // message, and nothing is saved in that case.
		        	    	                        	        if (newComment.contains(";") || newComment.contains("|")) {
		        	    	                        	        	error = true;
																    AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
															        builder.setMessage(R.string.comment_invalid_characters)
		        	    	                        				.setPositiveButton(R.string.ok, null)
		        	    	                        				.create();
															        builder.show();
	                    	            			        	}
		        	    	                        	        
		        	    	                        	        if (!error) {
			        			                    		thisItem.setComment(newComment);
			        			                			Helpers.saveHistoryEntry(HistoryFragment.this.container.getContext(), thisItem, true, false);
			        			                			LogS.d("MainActivity:changeComment", "Saving comment for entry id # " + thisItem.getId() + ": " + newComment);
		        	    	                        	        }
		        	    	                        	    }
		        	    	                        	}).setNegativeButton(HistoryFragment.this.container.getContext().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
		        	    	                        	    public void onClick(DialogInterface dialog, int whichButton) {
		        	    	                        	    }
		        	    	                        	}).create();
		        	    	                        	alertToShow.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        	    	                        	alertToShow.show();
		        	    	                    		break; 
		        	    	                		}
		        	    	                		case 1 : 
		        	    	                			// delete comment
		        			                    	new AlertDialog.Builder(HistoryFragment.this.container.getContext())
		        				            					.setTitle(R.string.dlgDeleteComment)
		        				            					.setMessage(R.string.dlgDeleteCommentMessage)
		        				            					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        				        					        public void onClick(DialogInterface dialog, int which) {
		        				    		                    		// Deleting clears the comment to an empty string and
		        				    		                    		// saves the entry, with a toast as confirmation.
		        				    		                    		thisItem.setComment("");
		        				    	    	            			Helpers.saveHistoryEntry(HistoryFragment.this.container.getContext(), thisItem, true, false);
		        				    	    	            			LogS.d("MainActivity:changeComment", "Deleting comment for entry id # " + thisItem.getId());
		        				    	    	            			Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_deleted), Toast.LENGTH_SHORT).show();
		        				            				        }
		        				            					})
		        				        					    .setNegativeButton(R.string.no, null)
		        				        					    .show();
		        	    	                        	break;    
		        	    	                		case 2:  
		        	                            	// Copies the comment as plain text with the
		        	                            	// localized comment label; when no clipboard service
		        	                            	// is returned nothing happens.
		        	                            	ClipboardManager clipboard = (ClipboardManager) HistoryFragment.this.container.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		        	                            	if (clipboard != null) {
		        			                    	    ClipData clip = ClipData.newPlainText(HistoryFragment.this.container.getContext().getString(R.string.global_comment), currentComment);
		        	                            		clipboard.setPrimaryClip(clip);
		        	                            		LogS.d("MainActivity:changeComment", "Copied comment for entry id # " + thisItem.getId());
		        	                            		Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_copied), Toast.LENGTH_SHORT).show();
		        	                            	}
		        	    	                		break; 
		        	                			case 3:
		        	     						ClipboardManager clipboard2 = (ClipboardManager) HistoryFragment.this.container.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		        	     						HistoryFragment.this.container.getContext().getContentResolver();
		        	     						if (clipboard2 != null) {
		        	     							// Only the first item of the primary clip is read;
		        	     							// with no clip or no text the comment stays
		        	     							// unchanged and a toast says so.
		        	     							ClipData clip = clipboard2.getPrimaryClip();
		                     						if (clip != null) {
		                     							String text = null;
		                  
		                     							// Gets the ClipData.Item object from the ClipData object
		                     							ClipData.Item item = clip.getItemAt(0);
	                                           
		                     							// Gets the text data from the item.
		                     							CharSequence textAsCS = item.getText();
		                     							if (textAsCS != null) {
		                     								text=  textAsCS.toString();
	                                               	}
	                                               	
		                     							if (text != null) {
		                     								thisItem.setComment(text);
		    	                            			Helpers.saveHistoryEntry(HistoryFragment.this.container.getContext(), thisItem, true, false);
		    	                            			LogS.d("MainActivity:changeComment", "Pasting comment for entry id # " + thisItem.getId());
		    	                            			Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_pasted), Toast.LENGTH_SHORT).show();
		                     							} else {
		                     								Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_no_clipboard_data), Toast.LENGTH_SHORT).show();
		                     							}
		                  
		                  
		                     						} else {
	                                           
		                     							// clip is null, so there is nothing in the
		                     							// clipboard that can be pasted into the
		                     							// EditText field
		                     							Toast.makeText(HistoryFragment.this.container.getContext(), HistoryFragment.this.container.getContext().getString(R.string.menu_comment_toast_no_clipboard_data), Toast.LENGTH_SHORT).show();
		                     						}
		                     					}
		        	    	                		break; 
		        	    	                		}
		        	    	                }
		        	    	            });
									         AlertDialog dlg = builder.create();
									         dlg.setCanceledOnTouchOutside(true);
								             // When the comment menu closes the page is rebuilt so
								             // the changed comment shows up.
								             dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {  
									             @Override  
									             public void onDismiss(final DialogInterface dialog) {
									                new ProgressAsyncTask().execute();
									             }
									         }); 
								             dlg.show();
		        	                    }
		        	    	            break; 
	    	            		}
	        				    }
	        				    }
	        				}); 
	        				AlertDialog dlg = builder.create();
	         			        dlg.setCanceledOnTouchOutside(true);
	             			    // When the entry menu closes, for whichever item, the page is
	             			    // rebuilt from stored data.
	             			    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {  
	             			        @Override  
	                    			public void onDismiss(final DialogInterface dialog) {
	             			    		new ProgressAsyncTask().execute();
	                    			}  
	                			}); 
	         			        dlg.show();
	    			}
	        		});  
	
					myHandler.post(new Runnable() {
						public void run() {
							tl.addView(row);
						}
					});

					// Only real entries update lastEntry and lastDay, so the next item starts a
					// new day exactly when its day of month differs from the last real entry's.
					lastEntry = entry;
					lastDay = thisDay;
				}
			}
		}
	
		
		// The four lists collect the distinct group keys in the order they first appear, time
		// entries before unit entries; Vector.contains keeps each key only once.
		Vector<String> level1List = new Vector<String>();
		Vector<String> level2List = new Vector<String>();
		Vector<String> level3List = new Vector<String>();
		Vector<String> level2HList = new Vector<String>(); // horizont. stats.
		
		for (HistoryEntry entry : historyList) {
			// Level 1 Stats
			if (
				(!level1List.contains(entry.getLevel1())) 
				&& (entry.getLevel1() != null)
				&& (entry.getLevel1().length() > 0)
			) { 
				level1List.add(entry.getLevel1());
			}
			
			// Level 2 Stats
			String level2 = "" + entry.getLevel1() + ": " + entry.getLevel2();
			
			if (
				(!level2List.contains(level2))
				&& (entry.getLevel2() != null)
				&& (entry.getLevel2().length() > 0)
				) { 
				level2List.add(level2);
			}
			
			// Horizontal Level 2 Stats
			String level2H = "*: " + entry.getLevel2();
			
			if (
				(!level2HList.contains(level2H))
				&& (entry.getLevel2() != null)
				&& (entry.getLevel2().length() > 0)
				) { 
				level2HList.add(level2H);
			}
			
			// Level 3 Stats
			String level3 = "" + entry.getLevel1() + ": " + entry.getLevel2() + ": " + entry.getLevel3();
			
			if (
				(!level3List.contains(level3))
				&& (entry.getLevel3() != null)
				&& (entry.getLevel3().length() > 0)
				) { 
				level3List.add(level3);
			}
			
		}

		for (HistoryEntryUnit entry : historyListUnit) {
			// Level 1 Stats
			if (
				(!level1List.contains(entry.getLevel1())) 
				&& (entry.getLevel1() != null)
				&& (entry.getLevel1().length() > 0)
			) { 
				level1List.add(entry.getLevel1());
			}
			
			// Level 2 Stats
			String level2 = "" + entry.getLevel1() + ": " + entry.getLevel2();
			
			if (
				(!level2List.contains(level2))
				&& (entry.getLevel2() != null)
				&& (entry.getLevel2().length() > 0)
				) { 
				level2List.add(level2);
			}
			
			// Horizontal Level 2 Stats
			String level2H = "*: " + entry.getLevel2();
			
			if (
				(!level2HList.contains(level2H))
				&& (entry.getLevel2() != null)
				&& (entry.getLevel2().length() > 0)
				) { 
				level2HList.add(level2H);
			}
			
			// Level 3 Stats
			String level3 = "" + entry.getLevel1() + ": " + entry.getLevel2() + ": " + entry.getLevel3();
			
			if (
				(!level3List.contains(level3))
				&& (entry.getLevel3() != null)
				&& (entry.getLevel3().length() > 0)
				) { 
				level3List.add(level3);
			}
			
		}
		
		// One row per level1 value, with its time total and, where the rules below allow, a count
		// in brackets.
		if (level1List.size() > 0) {
			
			final TableRow spacerRow = Helpers.getSpacerRow(this.container.getContext(), 20);
			
			myHandler.post(new Runnable() {
				public void run() {
					tl.addView(spacerRow);
				}
			});
			
			final TableRow headerRow = Helpers.getLevelHeaderRow(this.container.getContext(), this.container.getContext().getString(R.string.history_by_level1));
			
			myHandler.post(new Runnable() {
				public void run() {
					tl.addView(headerRow);
				}
			});
			
			// Declared outside the per-group loop, so once one group finds two different unit
			// values, the flag stays false for every later group in this section.
			boolean allActivitiesHaveSameUnitValue = true;
			
			for (String s : level1List) {
				Long sum = 0L;
				Integer lastUnitValue = null;
				Integer timeBasedRecordCount = 0;
				Double counterBasedTimeRecordsCount = null;
				boolean timebasedRecordWithCounterBasedUnitModeFound = false;
				// Time entries of this group add their duration, with running ones measured up to
				// now, and each one raises timeBasedRecordCount.
				for (HistoryEntry entry : historyList) {
					if (entry.getLevel1().equals(s)) {
						Long duration = 0L;
						if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) { 
							duration = entry.getEndTime().getTime() - entry.getStartTime().getTime(); 
						} else {
							duration = now.getTime() - entry.getStartTime().getTime();
						}
						sum += duration;
						timeBasedRecordCount++;
						// For mode 2 the first unit value seen is kept and compared with later
						// ones; mode 1 time entries are counted in counterBasedTimeRecordsCount.
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							if (lastUnitValue == null) {
								lastUnitValue = entry.getUnitValueInSeconds();
							} else {
								if (lastUnitValue.intValue() != entry.getUnitValueInSeconds().intValue())
									allActivitiesHaveSameUnitValue = false;
							}
						} else if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 1) {
							timebasedRecordWithCounterBasedUnitModeFound = true;
							if (counterBasedTimeRecordsCount == null)
								counterBasedTimeRecordsCount = 1d;
							else
								counterBasedTimeRecordsCount++;
						}
					}
				}
				
				boolean isUnitCounter = false;
				Double unitCounterCount = null;
				boolean unitRecordWithTimeBasedUnitModeFound = false;
				for (HistoryEntryUnit entry : historyListUnit) {
					LogS.d("HistoryFragment:updateHistoryTable", "unit entry: " + entry.getLevel1() + ", mode: " + entry.getUnitMode());
					
					if (entry.getLevel1().equals(s)) {
						Long duration = 0L;
						// Mode 2 unit entries add count × seconds × 1000 to the same time sum as
						// the time entries.
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							duration = (long) (entry.getCount() * entry.getUnitValueInSeconds() * 1000d);
							sum += duration;
							unitRecordWithTimeBasedUnitModeFound = true;
						} else if (entry.getUnitMode() == null || entry.getUnitMode().intValue() == 1 || entry.getUnitMode().intValue() == 0) {
							isUnitCounter = true;
							LogS.d("HistoryFragment:updateHistoryTable", "isCounter: " + isUnitCounter);
							if (unitCounterCount == null)
								unitCounterCount = entry.getCount();
							else
								unitCounterCount = unitCounterCount + entry.getCount();
							LogS.d("HistoryFragment:updateHistoryTable", "unitCounterCount: " + unitCounterCount);
						}
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							if (lastUnitValue == null) {
								lastUnitValue = entry.getUnitValueInSeconds();
							} else {
								if (lastUnitValue.intValue() != entry.getUnitValueInSeconds().intValue())
									allActivitiesHaveSameUnitValue = false;
							}
						}
					}
				}
				
				String sumString = Helpers.getDurationStringAsHours(sum, false);
				
				// A group with no time but with counter entries shows the bare count, with a
				// trailing ".0" or ",0" removed: a count of 4.0 shows as "4".
				if (sum.longValue() == 0l && isUnitCounter && unitCounterCount != null) {
					String doubleString = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
					doubleString = doubleString.replaceFirst("[.,]0$", "");
					sumString = doubleString;
				}
				
				// With time, a known unit value and matching unit values, the time is also shown
				// in units. Example: 5,400,000 ms with a unit of 1800 seconds gives 3, shown as
				// "(3)", followed by " + n" when counter entries exist.
				if (sum.longValue() != 0 && lastUnitValue != null && allActivitiesHaveSameUnitValue) {
					// show unit value display!
					Double d = (sum.doubleValue() / 1000 / lastUnitValue);
					String ds = Helpers.doubleFormatterSingleAfterComma.format(d);
					ds = ds.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + ds + ")";
					if (unitCounterCount != null && unitCounterCount > 0) {
						String uccs = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
						uccs = uccs.replaceFirst("[.,]0$", "");
						sumString += " + " + uccs;
					}
				} else if (unitCounterCount != null && sum.longValue() != 0 && allActivitiesHaveSameUnitValue && unitRecordWithTimeBasedUnitModeFound == false) {
					String counterString = "" + (unitCounterCount + timeBasedRecordCount);
					counterString = counterString.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + counterString + ")";
				} else if (unitCounterCount == null && counterBasedTimeRecordsCount != null && sum.longValue() != 0 && timebasedRecordWithCounterBasedUnitModeFound) {
					String counterString = "" + Helpers.doubleFormatterSingleAfterComma.format(counterBasedTimeRecordsCount);
					counterString = counterString.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + counterString + ")";
				} else {
					LogS.d("HistoryFragment:updateHistoryTable", "Would have shown a unit value but there are different unit values!");
				}
				
				
				// Key and sum text go into one row, posted after the section header and after the
				// rows of earlier groups.
				final TableRow sumRow = Helpers.getSimpleTextViewRowForString(this.container.getContext(), s, sumString);
				myHandler.post(new Runnable() {
					public void run() {
						tl.addView(sumRow);
					}
				});
			}
		}
		
		// Same rules as the level1 section, applied to the "level1: level2" keys.
		if (level2List.size() > 0) {
			
			final TableRow spacerRow = Helpers.getSpacerRow(this.container.getContext(), 10);
			
			myHandler.post(new Runnable() {
				public void run() {
					tl.addView(spacerRow);
				}
			});
			
			final TableRow headerRow = Helpers.getLevelHeaderRow(this.container.getContext(), this.container.getContext().getString(R.string.history_by_level2));
			
			myHandler.post(new Runnable() {
				public void run() {
					tl.addView(headerRow);
				}
			});
			
			// As in the level1 section, this flag spans all groups of the section.
			boolean allActivitiesHaveSameUnitValue = true;
			
			for (String s : level2List) {
				Long sum = 0L;
				Integer lastUnitValue = null;
				Integer timeBasedRecordCount = 0;
				Double counterBasedTimeRecordsCount = null;
				boolean timebasedRecordWithCounterBasedUnitModeFound = false;
				for (HistoryEntry entry : historyList) {
					String level2 = "" + entry.getLevel1() + ": " + entry.getLevel2();
					if (level2.equals(s)) {
						Long duration = 0L;
						if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) { 
							duration = entry.getEndTime().getTime() - entry.getStartTime().getTime(); 
						} else {
							duration = now.getTime() - entry.getStartTime().getTime();
						}
						sum += duration;
						timeBasedRecordCount++;
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							if (lastUnitValue == null) {
								lastUnitValue = entry.getUnitValueInSeconds();
							} else {
								if (lastUnitValue.intValue() != entry.getUnitValueInSeconds().intValue())
									allActivitiesHaveSameUnitValue = false;
							}
						} else if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 1) {
							timebasedRecordWithCounterBasedUnitModeFound = true;
							if (counterBasedTimeRecordsCount == null)
								counterBasedTimeRecordsCount = 1d;
							else
								counterBasedTimeRecordsCount++;
						}
					}
				}
				
				boolean isUnitCounter = false;
				Double unitCounterCount = null;
				boolean unitRecordWithTimeBasedUnitModeFound = false;
				for (HistoryEntryUnit entry : historyListUnit) {
					String level2 = "" + entry.getLevel1() + ": " + entry.getLevel2();
					if (level2.equals(s)) {
						Long duration = 0L;
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							duration = (long) (entry.getCount() * entry.getUnitValueInSeconds() * 1000d);
							sum += duration;
							unitRecordWithTimeBasedUnitModeFound = true;
						} else if (entry.getUnitMode() == null || entry.getUnitMode().intValue() == 1 || entry.getUnitMode().intValue() == 0) {
							isUnitCounter = true;
							if (unitCounterCount == null)
								unitCounterCount = entry.getCount();
							else
								unitCounterCount = unitCounterCount + entry.getCount();
						}
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							if (lastUnitValue == null) {
								lastUnitValue = entry.getUnitValueInSeconds();
							} else {
								if (lastUnitValue.intValue() != entry.getUnitValueInSeconds().intValue())
									allActivitiesHaveSameUnitValue = false;
							}
						} else if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 1) {
							timebasedRecordWithCounterBasedUnitModeFound = true;
							if (counterBasedTimeRecordsCount == null)
								counterBasedTimeRecordsCount = 1d;
							else
								counterBasedTimeRecordsCount++;
						}
					}
				}
				
				String sumString = Helpers.getDurationStringAsHours(sum, false);
				
				if (sum.longValue() == 0l && isUnitCounter && unitCounterCount != null) {
					String doubleString = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
					doubleString = doubleString.replaceFirst("[.,]0$", "");
					sumString = doubleString;
				}
				
				if (sum.longValue() != 0 && lastUnitValue != null && allActivitiesHaveSameUnitValue) {
					// show unit value display!
					Double d = (sum.doubleValue() / 1000 / lastUnitValue);
					String ds = Helpers.doubleFormatterSingleAfterComma.format(d);
					ds = ds.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + ds + ")";
					if (unitCounterCount != null && unitCounterCount > 0) {
						String uccs = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
						uccs = uccs.replaceFirst("[.,]0$", "");
						sumString += " + " + uccs;
					}
				} else if (unitCounterCount != null && sum.longValue() != 0 && allActivitiesHaveSameUnitValue && unitRecordWithTimeBasedUnitModeFound == false) {
					String counterString = "" + (unitCounterCount + timeBasedRecordCount);
					counterString = counterString.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + counterString + ")";
				} else if (unitCounterCount == null && counterBasedTimeRecordsCount != null && sum.longValue() != 0 && timebasedRecordWithCounterBasedUnitModeFound) {
					String counterString = "" + Helpers.doubleFormatterSingleAfterComma.format(counterBasedTimeRecordsCount);
					counterString = counterString.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + counterString + ")";
				} else {
					LogS.d("HistoryFragment:updateHistoryTable", "L2: Would have shown a unit value but there are different unit values!");
				}
				
				
				final TableRow sumRow = Helpers.getSimpleTextViewRowForString(this.container.getContext(), s, sumString);
				myHandler.post(new Runnable() {
					public void run() {
						tl.addView(sumRow);
					}
				});
			}
		}

		// Same rules again, applied to the level2 name alone across all level1 values.
		if (level2HList.size() > 0) {
			
			final TableRow spacerRow = Helpers.getSpacerRow(this.container.getContext(), 10);
			
			myHandler.post(new Runnable() {
				public void run() {
					tl.addView(spacerRow);
				}
			});
			
			final TableRow headerRow = Helpers.getLevelHeaderRow(this.container.getContext(), this.container.getContext().getString(R.string.history_by_level2_horizontal));
			
			myHandler.post(new Runnable() {
				public void run() {
					tl.addView(headerRow);
				}
			});
			
			boolean allActivitiesHaveSameUnitValue = true;
			
			for (String s : level2HList) {
				Long sum = 0L;
				Integer lastUnitValue = null;
				Integer timeBasedRecordCount = 0;
				Double counterBasedTimeRecordsCount = null;
				boolean timebasedRecordWithCounterBasedUnitModeFound = false;
				for (HistoryEntry entry : historyList) {
					String level2H = "*: " + entry.getLevel2();
					if (level2H.equals(s)) {
						Long duration = 0L;
						if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) { 
							duration = entry.getEndTime().getTime() - entry.getStartTime().getTime(); 
						} else {
							duration = now.getTime() - entry.getStartTime().getTime();
						}
						sum += duration;
						timeBasedRecordCount++;
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							if (lastUnitValue == null) {
								lastUnitValue = entry.getUnitValueInSeconds();
							} else {
								if (lastUnitValue.intValue() != entry.getUnitValueInSeconds().intValue())
									allActivitiesHaveSameUnitValue = false;
							}
						} else if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 1) {
							timebasedRecordWithCounterBasedUnitModeFound = true;
							if (counterBasedTimeRecordsCount == null)
								counterBasedTimeRecordsCount = 1d;
							else
								counterBasedTimeRecordsCount++;
						}
					}
				}
				
				boolean isUnitCounter = false;
				Double unitCounterCount = null;
				boolean unitRecordWithTimeBasedUnitModeFound = false;
				for (HistoryEntryUnit entry : historyListUnit) {
					String level2H = "*: " + entry.getLevel2();
					if (level2H.equals(s)) {
						Long duration = 0L;
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							duration = (long) (entry.getCount() * entry.getUnitValueInSeconds() * 1000d);
							sum += duration;
							unitRecordWithTimeBasedUnitModeFound = true;
						} else if (entry.getUnitMode() == null || entry.getUnitMode().intValue() == 1 || entry.getUnitMode().intValue() == 0) {
							isUnitCounter = true;
							if (unitCounterCount == null)
								unitCounterCount = entry.getCount();
							else
								unitCounterCount = unitCounterCount + entry.getCount();
						}
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							if (lastUnitValue == null) {
								lastUnitValue = entry.getUnitValueInSeconds();
							} else {
								if (lastUnitValue.intValue() != entry.getUnitValueInSeconds().intValue())
									allActivitiesHaveSameUnitValue = false;
							}
						}
					}
				}
				
				String sumString = Helpers.getDurationStringAsHours(sum, false);
				
				if (sum.longValue() == 0l && isUnitCounter && unitCounterCount != null) {
					String doubleString = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
					doubleString = doubleString.replaceFirst("[.,]0$", "");
					sumString = doubleString;
				}
				
				if (sum.longValue() != 0 && lastUnitValue != null && allActivitiesHaveSameUnitValue) {
					// show unit value display!
					Double d = (sum.doubleValue() / 1000 / lastUnitValue);
					String ds = Helpers.doubleFormatterSingleAfterComma.format(d);
					ds = ds.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + ds + ")";
					if (unitCounterCount != null && unitCounterCount > 0) {
						String uccs = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
						uccs = uccs.replaceFirst("[.,]0$", "");
						sumString += " + " + uccs;
					}
				} else if (unitCounterCount != null && sum.longValue() != 0 && allActivitiesHaveSameUnitValue && unitRecordWithTimeBasedUnitModeFound == false) {
					String counterString = "" + (unitCounterCount + timeBasedRecordCount);
					counterString = counterString.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + counterString + ")";
				} else if (unitCounterCount == null && counterBasedTimeRecordsCount != null && sum.longValue() != 0 && timebasedRecordWithCounterBasedUnitModeFound) {
					String counterString = "" + Helpers.doubleFormatterSingleAfterComma.format(counterBasedTimeRecordsCount);
					counterString = counterString.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + counterString + ")";
				} else {
					LogS.d("HistoryFragment:updateHistoryTable", "L2H: Would have shown a unit value but there are different unit values!");
				}
				
				
				final TableRow sumRow = Helpers.getSimpleTextViewRowForString(this.container.getContext(), s, sumString);
				myHandler.post(new Runnable() {
					public void run() {
						tl.addView(sumRow);
					}
				});
			}
		}

		// Same rules again, applied to the full three-level keys.
		if (level3List.size() > 0) {
			
			final TableRow spacerRow = Helpers.getSpacerRow(this.container.getContext(), 10);
			
			myHandler.post(new Runnable() {
				public void run() {
					tl.addView(spacerRow);
				}
			});
			
			final TableRow headerRow = Helpers.getLevelHeaderRow(this.container.getContext(), this.container.getContext().getString(R.string.history_by_level3));
			
			myHandler.post(new Runnable() {
				public void run() {
					tl.addView(headerRow);
				}
			});
			
			
			// entries
			boolean allActivitiesHaveSameUnitValue = true;
			
			for (String s : level3List) {
				Long sum = 0L;
				Integer lastUnitValue = null;
				Integer timeBasedRecordCount = 0;
				Double counterBasedTimeRecordsCount = null;
				boolean timebasedRecordWithCounterBasedUnitModeFound = false;
				for (HistoryEntry entry : historyList) {
					String level3 = "" + entry.getLevel1() + ": " + entry.getLevel2() + ": " + entry.getLevel3();
					if (level3.equals(s)) {
						Long duration = 0L;
						if (entry.getEndTime() != null && entry.getEndTime().getTime() > 0) { 
							duration = entry.getEndTime().getTime() - entry.getStartTime().getTime(); 
						} else {
							duration = now.getTime() - entry.getStartTime().getTime();
						}
						sum += duration;
						timeBasedRecordCount++;
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							if (lastUnitValue == null) {
								lastUnitValue = entry.getUnitValueInSeconds();
							} else {
								if (lastUnitValue.intValue() != entry.getUnitValueInSeconds().intValue())
									allActivitiesHaveSameUnitValue = false;
							}
						} else if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 1) {
							timebasedRecordWithCounterBasedUnitModeFound = true;
							if (counterBasedTimeRecordsCount == null)
								counterBasedTimeRecordsCount = 1d;
							else
								counterBasedTimeRecordsCount++;
						}
					}
				}
				
				boolean isUnitCounter = false;
				Double unitCounterCount = null;
				boolean unitRecordWithTimeBasedUnitModeFound = false;
				for (HistoryEntryUnit entry : historyListUnit) {
					String level3 = "" + entry.getLevel1() + ": " + entry.getLevel2() + ": " + entry.getLevel3();
					if (level3.equals(s)) {
						Long duration = 0L;
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							duration = (long) (entry.getCount() * entry.getUnitValueInSeconds() * 1000d);
							sum += duration;
							unitRecordWithTimeBasedUnitModeFound = true;
						} else if (entry.getUnitMode() == null || entry.getUnitMode().intValue() == 1 || entry.getUnitMode().intValue() == 0) {
							isUnitCounter = true;
							if (unitCounterCount == null)
								unitCounterCount = entry.getCount();
							else
								unitCounterCount = unitCounterCount + entry.getCount();
						}
						if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 2) {
							if (lastUnitValue == null) {
								lastUnitValue = entry.getUnitValueInSeconds();
							} else {
								if (lastUnitValue.intValue() != entry.getUnitValueInSeconds().intValue())
									allActivitiesHaveSameUnitValue = false;
							}
						} else if (entry.getUnitMode() != null && entry.getUnitMode().intValue() == 1) {
							timebasedRecordWithCounterBasedUnitModeFound = true;
							if (counterBasedTimeRecordsCount == null)
								counterBasedTimeRecordsCount = 1d;
							else
								counterBasedTimeRecordsCount++;
						}
					}
				}
				
				String sumString = Helpers.getDurationStringAsHours(sum, false);
				
				if (sum.longValue() == 0l && isUnitCounter && unitCounterCount != null) {
					String doubleString = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
					doubleString = doubleString.replaceFirst("[.,]0$", "");
					sumString = doubleString;
				}
				
				if (sum.longValue() != 0 && lastUnitValue != null && allActivitiesHaveSameUnitValue) {
					// show unit value display!
					Double d = (sum.doubleValue() / 1000 / lastUnitValue);
					String ds = Helpers.doubleFormatterSingleAfterComma.format(d);
					ds = ds.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + ds + ")";
					if (unitCounterCount != null && unitCounterCount > 0) {
						String uccs = Helpers.doubleFormatterSingleAfterComma.format(unitCounterCount);
						uccs = uccs.replaceFirst("[.,]0$", "");
						sumString += " + " + uccs;
					}
				} else if (unitCounterCount != null && sum.longValue() != 0 && allActivitiesHaveSameUnitValue && unitRecordWithTimeBasedUnitModeFound == false) {
					String counterString = "" + (unitCounterCount + timeBasedRecordCount);
					counterString = counterString.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + counterString + ")";
				} else if (unitCounterCount == null && counterBasedTimeRecordsCount != null && sum.longValue() != 0 && timebasedRecordWithCounterBasedUnitModeFound) {
					String counterString = "" + Helpers.doubleFormatterSingleAfterComma.format(counterBasedTimeRecordsCount);
					counterString = counterString.replaceFirst("[.,]0$", "");
					sumString = sumString + " (" + counterString + ")";
				} else {
					LogS.d("HistoryFragment:updateHistoryTable", "L2: Would have shown a unit value but there are different unit values!");
				}
				
				
				final TableRow sumRow = Helpers.getSimpleTextViewRowForString(this.container.getContext(), s, sumString);
				myHandler.post(new Runnable() {
					public void run() {
						tl.addView(sumRow);
					}
				});
			}
		}

		// The last posted runnable adds a bottom spacer, then hides the progress bar and shows the
		// finished table.
		final TableRow spacerRow2 = Helpers.getSpacerRow(this.container.getContext(), 50);
		
		myHandler.post(new Runnable() {
			public void run() {
				tl.addView(spacerRow2);

				// Show it all again
				pb.setVisibility(View.GONE);
				tl.setVisibility(View.VISIBLE);

			}
		});
		
	}

	
	/**
	 * Opens the edit dialog for one day comment; without an id nothing happens.
	 */
	private void editDayComment(Long id, Long activityGroupId) {
		if (id != null) {
			Date commentDay = null;
			try {
				// The id's decimal digits are parsed back into the comment's date with
				// fullDateDigitsForIntegerFormatter; when parsing fails no dialog is shown.
				commentDay = Helpers.fullDateDigitsForIntegerFormatter.parse("" + id);
			} catch (ParseException e) {
				e.printStackTrace();
				return;
			}
			
			String currentComment = "";
			// The stored comment prefills the field, and whether it existed is passed to the save
			// call below.
			final DayComment existingComment = Helpers.getDayComment(this.container.getContext(), commentDay);
			boolean commentExisted = false;
			if (existingComment != null) {
				commentExisted = true;
				currentComment = existingComment.getComment();
			}
			
			final boolean commentExistedFinal = commentExisted;
			
			final EditText input = new EditText(this.container.getContext());  
			input.setText(currentComment);
        	AlertDialog alertToShow = new AlertDialog.Builder(this.container.getContext())
        	.setTitle(this.container.getContext().getString(R.string.day_comment))
        	.setMessage(Helpers.fullDateFormatter.format(commentDay))
        	.setView(input)
        	.setPositiveButton(this.container.getContext().getString(R.string.save), new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int whichButton) {
        	        Editable value = input.getText();
        	        String newComment = value.toString();
        	    	// An empty text saves nothing and leaves the stored comment unchanged.
        	    	if (newComment.length() > 0) {
	        	        boolean error = false;
	        	        // Comments containing ";" or "|" are refused with a message, and nothing
	        	        // is saved in that case.
	        	        if (newComment.contains(";") || newComment.contains("|")) {
	        	        	error = true;
						    AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFragment.this.container.getContext());
					        builder.setMessage(R.string.comment_invalid_characters)
	        				.setPositiveButton(R.string.ok, null)
	        				.create();
					        builder.show();
    			        }
	        	       
	        	        if (!error) {

		    		        DayComment newDayComment = new DayComment();
			                newDayComment.setId(id);
			                newDayComment.setComment(newComment);
			                // The new comment keeps the same id, which encodes its day; its
			                // activity group comes from Singleton's current group.
			                newDayComment.setActivityGroupId(Singleton.getInstance().getCurrentActivityGroup());

			                Helpers.saveDayComment(HistoryFragment.this.container.getContext(), newDayComment, commentExistedFinal, false, true);
	            			LogS.d("editDayComment", "Saving comment for day: " + value.toString());
	        	        }
    	        	}
        	    }
        	}).setNegativeButton(this.container.getContext().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int whichButton) {
        	    }
        	}).create();
        	// Asks the platform to show the soft keyboard together with the dialog.
        	alertToShow.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        	alertToShow.show();
		}
	}

	
	/**
	 * Hands the id to the editor activity; this call expects no result back.
	 */
	private void editHistoryItem(Long id) {
		Intent intent = new Intent(this.container.getContext(), EditHistoryItem.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	/**
	 * All six history callbacks respond the same way: a full rebuild in a new ProgressAsyncTask,
	 * whatever the entry or id given.
	 */
	@Override
	public void historyItemDeleted(Long id) {
		LogS.d("HistoryFragment", "historyItemDeleted");
		new ProgressAsyncTask().execute();
	}

	@Override
	public void historyItemChanged(HistoryEntry entry) {
		LogS.d("HistoryFragment", "historyItemChanged");
		new ProgressAsyncTask().execute();
	}

	@Override
	public void historyItemCreated(HistoryEntry entry) {
		LogS.d("HistoryFragment", "historyItemCreated");
		new ProgressAsyncTask().execute();
	}

	@Override
	public void historyItemUnitCreated(HistoryEntryUnit entry) {
		LogS.d("HistoryFragment", "historyItemUnitCreated");
		new ProgressAsyncTask().execute();
	}

	@Override
	public void historyItemUnitChanged(HistoryEntryUnit entry) {
		LogS.d("HistoryFragment", "historyItemUnitChanged");
		new ProgressAsyncTask().execute();
	}

	@Override
	public void historyItemUnitDeleted(Long id) {
		LogS.d("HistoryFragment", "historyItemUnitDeleted");
		new ProgressAsyncTask().execute();
	}
	
	/**
	 * Dispatches on the request codes used by the row menus: 140 for duration, 141 for start time,
	 * 142 for end time and 149 for unit count. A result other than RESULT_OK changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode == 140) {
	        if (resultCode == Activity.RESULT_OK) {  
	        	// -1 is the "absent" default of the extras, so a returned id or value of -1 is
	        	// treated as missing and nothing is saved.
	        	Long entryId = data.getLongExtra("entryId", -1L);
	        	if (entryId == -1L) entryId = null;
	        	Long newMillis = data.getLongExtra("change_duration_result", -1L);
	        	if (newMillis == -1L) newMillis = null;
	        	
	        	// Check from
	        	String from = data.getStringExtra("from");
	        	LogS.d("HistoryFragment", "from: " + from);
	        	boolean fromStart = true;
	        	// "end" keeps the end fixed and moves the start; any other value or none keeps the
	        	// start fixed and moves the end.
	        	if (from != null && "end".equals(from)) {
	        		fromStart = false;
	        	}
	        	if (entryId != null && newMillis != null) {
	        		
	        		LogS.d("HistoryFragment", "Changing duration of item #" + entryId + " to " + Helpers.getDurationStringAsHours(newMillis, true));
	        		HistoryEntry thisEntry = Helpers.getHistoryItem(this.container.getContext(), entryId);
	        		if (thisEntry != null) {
	        			// Example: a start at 09:00 with 5,400,000 ms gives an end at 10:30; from
	        			// the end, an end at 12:00 gives a start at 10:30.
	        			if (fromStart) {
		        			thisEntry.setEndTime(new Date(thisEntry.getStartTime().getTime() + newMillis));
	        			} else {
		        			thisEntry.setStartTime(new Date(thisEntry.getEndTime().getTime() - newMillis));
	        			}
	        			Helpers.saveHistoryEntry(this.container.getContext(), thisEntry, true, false);
	        		}
	        	}
	        }
	    }
	    
	    if (requestCode == 141) {
	        if (resultCode == Activity.RESULT_OK) {  
	        	Long entryId = data.getLongExtra("entryId", -1L);
	        	if (entryId == -1L) entryId = null;
	        	Long newStartTimeInMillis = data.getLongExtra("newTime", -1L);
	        	if (newStartTimeInMillis == -1L) newStartTimeInMillis = null;

	        	if (entryId != null && newStartTimeInMillis != null) {
	        		Date newStartTime = new Date(newStartTimeInMillis);
	        		LogS.d("HistoryFragment", "Changing start time of item #" + entryId + " to " + newStartTime);
	        		HistoryEntry thisEntry = Helpers.getHistoryItem(this.container.getContext(), entryId);
	        		if (thisEntry != null) {
	        			// A running entry may not start after now, and a finished one must start
	        			// strictly before its end: an end at 10:00 with a new start at 10:00 is
	        			// refused.
	        			boolean inTheFuture = false;
	        			boolean notBeforeEndTime = false;
	        			
	        			if (thisEntry.isRunning()) {
	        				Date now = new Date();
	        				if (now.getTime() < newStartTime.getTime()) {
	        					inTheFuture = true;
	        				}
	        			} else if (thisEntry.getEndTime().getTime() <= newStartTime.getTime()) {
	        				// check if newStartTime is too late for entry (startTime not before endTime)
	        				notBeforeEndTime = true;
	        			}
	        			
	        			if (inTheFuture) {
	        				AlertDialog.Builder builder = new AlertDialog.Builder(this.container.getContext());
					        builder.setMessage(R.string.start_time_cannot_be_in_the_future_for_running_activities)
	        				.setPositiveButton(R.string.ok, null)
	        				.create();
					        builder.show();
	        			} else if (notBeforeEndTime) {
	        				AlertDialog.Builder builder = new AlertDialog.Builder(this.container.getContext());
					        builder.setMessage(R.string.start_time_must_be_before_end_time)
	        				.setPositiveButton(R.string.ok, null)
	        				.create();
					        builder.show();
	        			} else {
	        				thisEntry.setStartTime(newStartTime);
	        				Helpers.saveHistoryEntry(this.container.getContext(), thisEntry, true, false);
	        			}
	        		}
	        	}
	        }
	    }
	    
	    if (requestCode == 142) {
	    	// Editing end time
	        if (resultCode == Activity.RESULT_OK) {  
	        	Long entryId = data.getLongExtra("entryId", -1L);
	        	if (entryId == -1L) entryId = null;
	        	Long newEndTimeInMillis = data.getLongExtra("newTime", -1L);
	        	if (newEndTimeInMillis == -1L) newEndTimeInMillis = null;
	        	if (entryId != null && newEndTimeInMillis != null) {
	        		Date newEndTime = new Date(newEndTimeInMillis);
	        		LogS.d("HistoryFragment", "Changing end time of item #" + entryId + " to " + newEndTime);
	        		HistoryEntry thisEntry = Helpers.getHistoryItem(this.container.getContext(), entryId);
	        		// The new end must lie strictly after the start; an equal time is refused with
	        		// a message.
	        		if (thisEntry != null) {
	        			//check if endTime is <= startTime
	        			if (thisEntry.getStartTime().getTime() >= newEndTime.getTime()) {
	        				AlertDialog.Builder builder = new AlertDialog.Builder(this.container.getContext());
					        builder.setMessage(R.string.end_time_must_be_after_start_time)
	        				.setPositiveButton(R.string.ok, null)
	        				.create();
					        builder.show();
	        				
	        			} else {
	            			// ok
	        				thisEntry.setEndTime(newEndTime);
	        				Helpers.saveHistoryEntry(this.container.getContext(), thisEntry, true, false);
	        			}

	        		}
	        	}
	        }
	    }
	    
	    if (requestCode == 149) {
	        // unit count
	        if (resultCode == Activity.RESULT_OK) {  
	        	Long entryId = data.getLongExtra("entryId", -1L);
	        	// The -1 check runs before the clamp below; otherwise a missing count would be
	        	// raised to 1 and saved.
	        	Double newUnitCount = data.getDoubleExtra("newUnitCount", -1d);
	        	if (entryId == -1L) entryId = null;
	        	if (newUnitCount == -1d) newUnitCount = null;
	        	// Counts below 1 are raised to 1: 0.5 is stored as 1.
	        	if (newUnitCount != null && newUnitCount < 1d) newUnitCount = 1d;
	        	if (entryId != null && newUnitCount != null) {
	        		LogS.d("HistoryFragment:onActivityResult", "Changing unit count of entry id #" + entryId + " to " + newUnitCount);
	        		HistoryEntryUnit thisEntry = Helpers.getHistoryItemUnit(this.container.getContext(), entryId);
	        		if (thisEntry != null) {
	        			thisEntry.setCount(newUnitCount);
	        			Helpers.saveHistoryEntryUnit(this.container.getContext(), thisEntry, true, false);
	        		}
	        	}
	        }
	    }
	}

	/**
	 * The three day-comment callbacks respond the same way: a full rebuild in a new
	 * ProgressAsyncTask.
	 */
	@Override
	public void dayCommentDeleted(Long id) {
		LogS.d("HistoryFragment", "dayCommentDeleted");
		new ProgressAsyncTask().execute();
	}

	@Override
	public void dayCommentChanged(DayComment dayComment) {
		LogS.d("HistoryFragment", "dayCommentChanged: " + this);
		new ProgressAsyncTask().execute();
	}

	@Override
	public void dayCommentAdded(DayComment dayComment) {
		LogS.d("HistoryFragment", "dayCommentAdded");
		new ProgressAsyncTask().execute();
	}
	
	@Override
	public void filterChanged(String newFilterString) {
		LogS.d("HistoryFragment", "filterChanged: " + newFilterString);
		// The filter is stored before the rebuild starts, because updateHistoryTable reads the
		// field.
		this.currentFilterString = newFilterString;
		new ProgressAsyncTask().execute();
	}

	/**
	 * Each rebuild uses a new instance, since an AsyncTask can run only once; doInBackground does
	 * the work and onPostExecute returns to the main thread at the end.
	 */
	public class ProgressAsyncTask extends AsyncTask<Void, Integer, Void> {
		int myProgress;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myProgress = 0;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Shows the table again on the main thread after the background work returns.
			pb.setVisibility(View.GONE);
			tl.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on the worker thread; every view change inside is posted to myHandler rather
			// than made here.
			updateHistoryTable();
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}

}
