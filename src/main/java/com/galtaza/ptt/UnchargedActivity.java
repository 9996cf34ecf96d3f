/*
 * Lists a user's uncharged history entries and lets them flag, ignore or edit each one. The list
 * has two sections, unit-based entries with counts and time-based entries with start and end
 * times. onResume starts a ProgressAsyncTask, whose background thread runs updateView. updateView
 * reads both lists through Helpers, builds header, date, spacer and entry rows, and posts every
 * change to the table through myHandler so it runs on the main thread. Tapping a row opens an
 * action dialog, and dismissing it reloads the list. Time edits go to child activities under
 * request codes 140, 141 and 142, and onActivityResult validates the result and saves it.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

public class UnchargedActivity extends Activity {
	/**
	 * pb is shown while a reload runs and tl holds the generated rows; both are set in onCreate
	 * and only changed inside posted runnables or onPostExecute, which run on the main thread.
	 */
	ProgressBar pb = null;
	TableLayout tl = null;
	/**
	 * The handler is created with the activity on the main thread, so it is bound to the main
	 * looper, and runnables posted from the background task run there in the order they were
	 * posted.
	 */
	final Handler myHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_uncharged);
		
		pb = (ProgressBar)findViewById(R.id.progressBar);
		tl = (TableLayout)findViewById(R.id.tl);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.uncharged, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogS.d("UnchargedActivity", item.getItemId() + ": " + item.getTitle());
		boolean handled = false;
		// Only the cancel item is handled here, by closing the activity; any other item goes to
		// the default Activity handling.
		switch (item.getItemId()) {
			case R.id.action_cancel:
				LogS.d("UnchargedActivity", "Cancel");
				finish();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		LogS.d("UnchargedActivity", "onResume");
		// The list reloads every time the activity comes to the foreground, including on return
		// from the edit, duration and time-picker screens. Android delivers onActivityResult
		// before onResume, so a value saved there is already stored when this reload reads the
		// database.
		new ProgressAsyncTask().execute();
	}
	
	/**
	 * Runs on the AsyncTask's worker thread. Rows are built here, but they are only attached to tl
	 * inside posted runnables, so the final table order is the order of the posts below.
	 */
	private void updateView() {
		// Cleanup
		myHandler.post(new Runnable() {
			public void run() {
				pb.setVisibility(View.VISIBLE);
				tl.setVisibility(TableLayout.GONE);
				tl.removeAllViews();
			}
		});
		
		//
		// unit-based items
		//
		LogS.d("UnchargedActivity.getUnchargedItems", "Reading history units from database");
		final List<HistoryEntryUnit> historyListUnit = Helpers.getHistoryUnit(getApplicationContext(), HistoryFilter.UNCHARGED, null, null);
		LogS.d("UnchargedActivity", "Read " + historyListUnit.size() + " record(s).");
		
		//
		// time-based items
		//
		LogS.d("UnchargedActivity.getUnchargedItems", "Reading history from database");
		final List<HistoryEntry> historyList = Helpers.getHistory(getApplicationContext(), HistoryFilter.UNCHARGED, null, null);
		LogS.d("UnchargedActivity", "Read " + historyList.size() + " record(s).");
		
		//
		// Populate table
		//
		if (historyList.size() == 0 && historyListUnit.size() == 0) {
			myHandler.post(new Runnable() {
				public void run() {
					TextView tv = new TextView(UnchargedActivity.this);
					TableLayout.LayoutParams p = new TableLayout.LayoutParams();
					p.setMargins(12, 12, 12, 0);
					tv.setLayoutParams(p);
					tv.setText(R.string.uncharged_none_found);
					tl.addView(tv);
				}
			});
		} else {
			//
			// unit-based item - generate table contents
			//
			if (historyListUnit.size() > 0) {
				// The unit-section title is only added when a time-based section follows, so a
				// list with one kind of entry has no section headers.
				if (historyList.size()> 0) {
					myHandler.post(new Runnable() {
						public void run() {
							TableRow row = Helpers.getHistoryRowForUnchargedHeader(UnchargedActivity.this.getApplicationContext(), UnchargedActivity.this.getString(R.string.uncharged_header_unit_based));
							tl.addView(row);
						}
					});
				}
				// count numbers the entry rows in order, and lastEntry and lastDay hold the
				// previous entry so the loop can tell where a new activity or a new day begins.
				int count = 0;
				HistoryEntryUnit lastEntry = null;
				int lastDay = -1;
				Double totalActivitySum = 0d;
				
				for (HistoryEntryUnit entry : historyListUnit) {
					count++;
					int thisDay = entry.getDateInt();
					
					// The sum is reset on each entry but only recalculated and used when the
					// activity changes from the previous entry.
					totalActivitySum = 0d;
					
					// The unary plus yields a numeric value, so the comparison is by value even if
					// the getter returns a boxed number. A header appears for each run of
					// consecutive entries with the same activity id.
					if (lastEntry == null || lastEntry.getActivityId() != +entry.getActivityId()) {
						// calculate sum per activity
						for (HistoryEntryUnit entry2 : historyListUnit) {
							if (entry2.getActivityId() == +entry.getActivityId()) {
								totalActivitySum += entry2.getCount();
							}
						}	
					}
					
					// add header for new categories
					if (lastEntry == null || lastEntry.getActivityId() != +entry.getActivityId()) {
						final TableRow spacerRow = Helpers.getSpacerRow(getApplicationContext(), 20);
						String s1 = Helpers.doubleFormatterSingleAfterComma.format(totalActivitySum);
						// Drops a trailing separator-plus-zero for either decimal separator, so
						// "3.0" or "3,0" prints as "3" while "3.5" is unchanged.
						s1 = s1.replaceFirst("[.,]0$", "");
						String sumString = getApplicationContext().getString(R.string.uncharged_sum) + " " + s1;
						final TableRow row = Helpers.getHistoryRowHeaderForActivity(getApplicationContext(), Helpers.getActivityName(entry.getActivityId()), sumString);
						myHandler.post(new Runnable() {public void run() {
							tl.addView(spacerRow);
							tl.addView(row);
						}});
					}
					
					// add date for first record on this date
					if (lastEntry == null || lastDay != thisDay || lastEntry.getActivityId() != +entry.getActivityId()) {
						// calculate sum per day for this activity
						final TableRow spacerRow = Helpers.getSpacerRow(getApplicationContext(), 5);
						Double totalActivitySumForThisDay = 0d;
						
						for (HistoryEntryUnit entry2 : historyListUnit) {
							// intValue unboxes both dates so they are compared as numbers rather
							// than as Integer references.
							boolean isSameDay = (entry.getDateInt().intValue() == entry2.getDateInt().intValue());
							
							if (entry2.getActivityId() == +entry.getActivityId() && isSameDay) {
								totalActivitySumForThisDay += entry2.getCount();
							}
						}
						
						String s1 = Helpers.doubleFormatterSingleAfterComma.format(totalActivitySumForThisDay);
						s1 = s1.replaceFirst("[.,]0$", "");
						String sumString = getApplicationContext().getString(R.string.uncharged_sum) + " " + s1;
						final Date dateForRow = Helpers.getDateFromDateInt(entry.getDateInt());
						final TableRow row = Helpers.getHistoryRowForDate(getApplicationContext(), dateForRow, sumString, null);
						myHandler.post(new Runnable() {public void run() {
							tl.addView(spacerRow);
							tl.addView(row);
						}});
					}
					
					// add history entry
					final TableRow row = Helpers.getHistoryRowForHistoryEntryUnit(getApplicationContext(), entry, count);
					// registerForContextMenu is called on each entry row as it is built.
					registerForContextMenu(row);
					
					final Long entryId = entry.getId();
					
					View.OnClickListener onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The grey highlight marks the tapped row; it disappears when the
							// dismiss listener rebuilds the table.
							v.setBackgroundColor(Color.LTGRAY);
							CharSequence items[] = new CharSequence[] { getApplicationContext().getString(R.string.uncharged_action_set_charged),
																		 getApplicationContext().getString(R.string.uncharged_action_ignore_charged),
											 						     getApplicationContext().getString(R.string.menu_cancel)
										 };

							AlertDialog.Builder builder = new AlertDialog.Builder(UnchargedActivity.this);
							builder.setTitle("").setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// which is the index into items: 0 marks the entry charged, 1
									// marks it ignored, and 2 (Cancel) falls to default and does
									// nothing.
									switch (which) {
										case 0:
											UnchargedActivity.this.flagAsChargedUnit(entry.getId());
											break;
										case 1:
											UnchargedActivity.this.ignoreUnchargedStateUnit(entry.getId());
											break;
										default:
											break;
									}
								}
							});
							AlertDialog dlg = builder.create();
							dlg.setCanceledOnTouchOutside(true);
							// Every way the dialog closes, including Cancel or a touch outside,
							// reruns the loader so the table reflects any flag just written.
							dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
								@Override
								public void onDismiss(DialogInterface dlg) {
									new ProgressAsyncTask().execute();
								}
							});
							dlg.show();
						}
					};
					
					row.setOnClickListener(onClickListener);
					myHandler.post(new Runnable() {
						public void run() {
							tl.addView(row);
						}
					});
					lastEntry = entry;
					lastDay = thisDay;
				}
			}
			
			//
			// time-based items - generate table contents
			//
			if (historyList.size() != 0) {
				// Two spacers and a title separate the time section from a unit section above it;
				// with no unit section, no title is added.
				if (historyListUnit.size() > 0) {
					myHandler.post(new Runnable() {
						public void run() {
							tl.addView(Helpers.getSpacerRow(getApplicationContext(), 20));
							tl.addView(Helpers.getSpacerRow(getApplicationContext(), 20));
							TableRow row = Helpers.getHistoryRowForUnchargedHeader(UnchargedActivity.this.getApplicationContext(), UnchargedActivity.this.getString(R.string.uncharged_header_time_based));
							tl.addView(row);
						}
					});
				}
				int count = 0;
				HistoryEntry lastEntry = null;
				int lastDay = -1;
				Long totalActivitySum = 0L;
				
				int numberOfTimeBasedItems = 0;
				// Adds end minus start in milliseconds for every entry to get a grand total; for
				// example, 09:00 to 10:30 adds 5,400,000.
				for (HistoryEntry entry : historyList) {
					numberOfTimeBasedItems++;
					totalActivitySum += entry.getEndTime().getTime() - entry.getStartTime().getTime();
				}
				
				// The grand-total row has an empty label and is framed by two 20-high spacers,
				// before any per-activity header.
				if (numberOfTimeBasedItems > 0) {
					final TableRow spacerRow = Helpers.getSpacerRow(getApplicationContext(), 20);
					String sumString = getApplicationContext().getString(R.string.uncharged_sum) + " " + Helpers.getDurationStringAsHours(totalActivitySum, false);
					final TableRow headerRow = Helpers.getSimpleTextViewRowForString(getApplicationContext(), "", sumString);
					final TableRow spacerRow2 = Helpers.getSpacerRow(getApplicationContext(), 20);
					
					myHandler.post(new Runnable() {
						public void run() {
							tl.addView(spacerRow);
							tl.addView(headerRow);
							tl.addView(spacerRow2);
						}
					});
				}
					
				for (final HistoryEntry entry : historyList) {
					count++;
					// getDate returns only the day of the month (1 to 31), so entries on the 5th
					// of two different months share the same thisDay value.
					int thisDay = entry.getStartTime().getDate();
					
					totalActivitySum = 0L;
					
					if (lastEntry == null || lastEntry.getActivityId() != +entry.getActivityId()) {
						// calculate sum per activity
						for (HistoryEntry entry2 : historyList) {
							// Entries without an end time are left out of the per-activity total.
							if (entry2.getEndTime() != null) {
								if (entry2.getActivityId() == +entry.getActivityId()) {
									totalActivitySum += entry2.getEndTime().getTime() - entry2.getStartTime().getTime();
								}
							}
						}
					}
					
					// add header for new activities
					if (lastEntry == null || lastEntry.getActivityId() != +entry.getActivityId()) {
						final TableRow spacerRow = Helpers.getSpacerRow(getApplicationContext(), 20);
						String sumString = getApplicationContext().getString(R.string.uncharged_sum) + " " + Helpers.getDurationStringAsHours(totalActivitySum, false);
						final TableRow row = Helpers.getHistoryRowHeaderForActivity(getApplicationContext(), Helpers.getActivityName(entry.getActivityId()), sumString);
						myHandler.post(new Runnable() {public void run() {
					
							tl.addView(spacerRow);
							tl.addView(row);
						}});
					}
					
					// add time stamp for first entry in this activity
					if (lastEntry == null || lastDay != thisDay || ((entry.getStartTime().getTime() - lastEntry.getEndTime().getTime()) > 48*60*60*1000) || lastEntry.getActivityId() != +entry.getActivityId()) {
						final TableRow spacerRow = Helpers.getSpacerRow(getApplicationContext(), 5);
						
						// calculate sum per day
						Long totalActivitySumForThisDay = 0L;
						
						for (HistoryEntry entry2 : historyList) {
							// don't include running activities
							if (entry2.getEndTime() != null) {
								// Same day means the same day of month, month and year, using
								// Date's local-time getters.
								boolean isSameDay = (entry2.getStartTime().getDate() == entry.getStartTime().getDate() && entry2.getStartTime().getMonth() == entry.getStartTime().getMonth() && entry2.getStartTime().getYear() == entry.getStartTime().getYear());
								
								if (entry2.getActivityId() == +entry.getActivityId() && isSameDay) {
									totalActivitySumForThisDay += entry2.getEndTime().getTime() - entry2.getStartTime().getTime();
								}
							}
						}
						
						String sumString = getApplicationContext().getString(R.string.uncharged_sum) + " " + Helpers.getDurationStringAsHours(totalActivitySumForThisDay, false);
						final TableRow row = Helpers.getHistoryRowForDate(getApplicationContext(), entry.getStartTime(), sumString, null);
						myHandler.post(new Runnable() {public void run() {
							tl.addView(spacerRow);
							tl.addView(row);
						}});
					}
					
					// add history entry
					final TableRow row = Helpers.getHistoryRowForHistoryEntry(getApplicationContext(), entry, count);
					registerForContextMenu(row);
					
					final Long entryId = entry.getId();
					// The duration is captured when the row is built; a null value makes option 3
					// show a message that a running activity's duration cannot be changed.
					final Long durationInMillis = entry.getDurationInMillis(true);
					
					View.OnClickListener onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setBackgroundColor(Color.LTGRAY);
							CharSequence items[] = new CharSequence[] { getApplicationContext().getString(R.string.uncharged_action_set_charged), 
																		 getApplicationContext().getString(R.string.uncharged_action_ignore_charged),
																		 getApplicationContext().getString(R.string.menu_edit),
																		 getApplicationContext().getString(R.string.menu_change_duration),
																		 getApplicationContext().getString(R.string.menu_change_start_time),
																		 getApplicationContext().getString(R.string.menu_change_end_time),
						 										  	     getApplicationContext().getString(R.string.menu_cancel)
										 };

							AlertDialog.Builder builder = new AlertDialog.Builder(UnchargedActivity.this);
							builder.setTitle("").setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Indices follow items: 0 charged, 1 ignore, 2 edit, 3
									// duration, 4 start time, 5 end time, and 6 (Cancel) goes to
									// default.
									switch (which) {
										case 0:
											UnchargedActivity.this.flagAsCharged(entry.getId());
											break;
										case 1:
											UnchargedActivity.this.ignoreUnchargedState(entry.getId());
											break;
										case 2:
											UnchargedActivity.this.editHistoryItem(entry.getId());
											break;
										case 3:
											if (durationInMillis != null) {
												Intent intent = new Intent(getApplicationContext(), ChangeDurationActivity.class);
												intent.putExtra("entryId", entryId);
												intent.putExtra("millis", durationInMillis);
												// Request code 140 is matched in onActivityResult,
												// which applies the returned duration.
												startActivityForResult(intent, 140);
											} else {
												AlertDialog.Builder builder = new AlertDialog.Builder(UnchargedActivity.this);
												builder.setTitle("")
													   .setMessage(R.string.cannot_change_duration_of_running_activity)
													   .setPositiveButton(R.string.ok, null)
													   .create();
												builder.show();
											}
											
											break;
										case 4:
											// Variables declared in one switch case share scope
											// with the later cases, so case 5 reuses this intent
											// variable.
											Intent intent;
											intent = new Intent(getApplicationContext(), DatePickerDialogActivity.class);
											intent.putExtra("entryId", entryId);
											intent.putExtra("type", "time");
											intent.putExtra("nextText", getString(R.string.save));
											intent.putExtra("title", getString(R.string.qdp_title_start_time));
											intent.putExtra("timeInMillis", entry.getStartTime().getTime());
											startActivityForResult(intent, 141);
											
											break;
										case 5:
											// Checked before getEndTime is read below, since a
											// running entry's end time cannot be edited.
											if (entry.isRunning()) {
												AlertDialog.Builder builder = new AlertDialog.Builder(UnchargedActivity.this);
												builder.setTitle("")
													   .setMessage(R.string.cannot_change_end_time_of_running_activity)
													   .setPositiveButton(R.string.ok, null)
													   .create();
												builder.show();
												
												break;
											}
											intent = new Intent(getApplicationContext(), DatePickerDialogActivity.class);
											intent.putExtra("entryId", entryId);
											intent.putExtra("type", "time");
											intent.putExtra("nextText", getString(R.string.save));
											intent.putExtra("title", getString(R.string.qdp_title_end_time));
											intent.putExtra("timeInMillis", entry.getEndTime().getTime());
											startActivityForResult(intent, 142);
											
											break;
										default:
											break;
									}
								}
							});
							AlertDialog dlg = builder.create();
							dlg.setCanceledOnTouchOutside(true);
							dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dlg) {
									new ProgressAsyncTask().execute();
								}
							});
							dlg.show();
						}
					};
					
					row.setOnClickListener(onClickListener);
					myHandler.post(new Runnable() {
						public void run() {
							tl.addView(row);
						}
					});
					lastEntry = entry;
					lastDay = thisDay;
				}
			}
		}
	}
	
	/**
	 * ignoreUnchargedState and the three methods after it each pass the id straight to the
	 * matching Helpers call with the application context. The Unit variants handle unit-based
	 * entries; the others handle time-based ones.
	 */
	private void ignoreUnchargedState(Long id) {
		Helpers.flagAsIgnoreUnchargedState(getApplicationContext(), id);
	}
	
	private void ignoreUnchargedStateUnit(Long id) {
		Helpers.flagAsIgnoreUnchargedStateUnit(getApplicationContext(), id);
	}
	
	private void flagAsCharged(Long id) {
		Helpers.flagAsCharged(getApplicationContext(), id);
	}
	
	private void flagAsChargedUnit(Long id) {
		Helpers.flagAsChargedUnit(getApplicationContext(), id);
	}
	
	private void editHistoryItem(Long id) {
		// EditHistoryItem receives the id under the key "id" and is started without a request
		// code, so its changes show through the reload in onResume.
		Intent intent = new Intent(this, EditHistoryItem.class);
		intent.putExtra("id", id);
		
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 140 && resultCode == RESULT_OK) {
			// -1 is the default value used to mean the extra was absent; it is turned into null,
			// and the update only runs when both the id and the value are present.
			Long entryId = data.getLongExtra("entryId", -1);
			if (entryId == -1) {
				entryId = null;
			}
			Long newMillis = data.getLongExtra("change_duration_result", -1);
			if (newMillis == -1) {
				newMillis = null;
			}
			String from = data.getStringExtra("from");
			LogS.d("UnchargedActivity", "from: " + from);
			// The duration is applied from the start unless the picker returned "end". For
			// example, with start 09:00 and 2 hours, the end becomes 11:00; from the end with end
			// 17:00, the start becomes 15:00.
			boolean fromStart = true;
			if (from != null && "end".equals(from)) {
				fromStart = false;
			}
			
			if (entryId != null && newMillis != null) {
				
				LogS.d("UnchargedActivity", "Changing duration of item #" + entryId + " to " + Helpers.getDurationStringAsHours(newMillis, true));
				HistoryEntry thisEntry = Helpers.getHistoryItem(getApplicationContext(), entryId);
				if (thisEntry != null) {
					if (fromStart) {
						thisEntry.setEndTime(new Date(thisEntry.getStartTime().getTime() + newMillis));
					} else {
						thisEntry.setStartTime(new Date(thisEntry.getEndTime().getTime() - newMillis));
					}
					Helpers.saveHistoryEntry(getApplicationContext(), thisEntry, true, false);
				}
			}
		}
		
		if (requestCode == 141 && resultCode == RESULT_OK) {
			Long entryId = data.getLongExtra("entryId", -1);
			if (entryId == -1) {
				entryId = null;
			}
			Long newStartTimeInMillis = data.getLongExtra("newTime", -1);
			if (newStartTimeInMillis == -1) {
				newStartTimeInMillis = null;
			}
			
			if (entryId != null && newStartTimeInMillis != null) {
				Date newStartTime = new Date(newStartTimeInMillis);
				LogS.d("UnchargedActivity", "Changing start time of item #" + entryId + " to " + newStartTime);
				HistoryEntry thisEntry = Helpers.getHistoryItem(getApplicationContext(), entryId);
				if (thisEntry != null) {
					// A running entry has no end time, so its new start is only checked against
					// the current time: a start in the future shows a message instead of being
					// saved.
					if (thisEntry.isRunning()) {
						Date now = new Date();
						if (now.getTime() < newStartTime.getTime()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(R.string.start_time_cannot_be_in_the_future_for_running_activities)
								   .setPositiveButton(R.string.ok, null)
								   .create();
							builder.show();
						} else {
							thisEntry.setStartTime(newStartTime);
							Helpers.saveHistoryEntry(getApplicationContext(), thisEntry, true, false);
						}
					} else {
						// For a finished entry, a start equal to or after the end is rejected; for
						// example, with the end at 12:00, a new start of 12:00 is refused.
						if (thisEntry.getEndTime().getTime() <= newStartTime.getTime()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(R.string.start_time_must_be_before_end_time)
								   .setPositiveButton(R.string.ok, null)
								   .create();
							builder.show();
						} else {
							thisEntry.setStartTime(newStartTime);
							Helpers.saveHistoryEntry(getApplicationContext(), thisEntry, true, false);
						}
					}
				}
			}
		}
		
		if (requestCode == 142 && resultCode == RESULT_OK) {
			Long entryId = data.getLongExtra("entryId", -1);
			if (entryId == -1) {
				entryId = null;
			}
			Long newEndTimeInMillis = data.getLongExtra("newTime", -1);
			if (newEndTimeInMillis == -1) {
				newEndTimeInMillis = null;
			}
			
			if (entryId != null && newEndTimeInMillis != null) {
				Date newEndTime = new Date(newEndTimeInMillis);
				LogS.d("UnchargedActivity", "Changing end time of item #" + entryId + " to " + newEndTime);
				HistoryEntry thisEntry = Helpers.getHistoryItem(getApplicationContext(), entryId);
				if (thisEntry != null) {
					// The new end must be strictly after the stored start; an equal time is
					// rejected with a message and nothing is saved.
					if (thisEntry.getStartTime().getTime() >= newEndTime.getTime()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.end_time_must_be_after_start_time)
							   .setPositiveButton(R.string.ok, null)
							   .create();
						builder.show();
					} else {
						thisEntry.setEndTime(newEndTime);
						Helpers.saveHistoryEntry(getApplicationContext(), thisEntry, true, false);
					}
				}
			}
		}
	}
	
	/**
	 * An AsyncTask instance can only be executed once, so every reload creates a new one.
	 * doInBackground runs updateView on a worker thread, and onPostExecute then runs on the main
	 * thread.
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
            
            // Hides the progress bar and shows the table once updateView has returned, after its
            // runnables were queued on the main thread.
            pb.setVisibility(View.GONE);
            tl.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
        	updateView();
            
        	return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
}
