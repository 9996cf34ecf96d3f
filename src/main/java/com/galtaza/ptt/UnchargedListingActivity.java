/*
 * Lists unit-based and time-based history records fetched with the UNCHARGED filter, grouped under
 * activity and day headers that show sums, and lets the user mark each record charged, ignore it,
 * or change its times. Each onResume starts a ProgressAsyncTask, whose background step runs
 * updateView to read both lists through Helpers and post every TableLayout change to myHandler.
 * The task's onPostExecute then hides the progress bar and shows the table. Tapping a row opens an
 * action dialog, and dismissing that dialog starts the task again. Start, end and duration edits
 * come back through onActivityResult, which checks the new times before saving them.
 */
package com.galtaza.ptt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

public class UnchargedListingActivity extends FragmentActivity {
    /**
     * Both views are looked up in onCreate and then changed from the handler runnables and from
     * onPostExecute, so they must be set before the first onResume starts the task.
     */
    ProgressBar pb = null;
    TableLayout tl = null;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. Runnables posted from the background task therefore run on the UI thread, in the
     * order they were posted.
     */
    final Handler myHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogS.d("UnchargedListingActivity", "onCreate");

        // The layout must provide the progressBar and tl ids that are looked up below.
        setContentView(R.layout.activity_uncharged);

        pb = (ProgressBar) findViewById(R.id.progressBar);
        tl = (TableLayout) findViewById(R.id.tl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogS.d("UnchargedListingActivity", "onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is left empty; returning true still lets the options menu be shown.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogS.d("UnchargedActivity", "onResume");
        // The task runs on every resume, including the return from the duration, time-picker and
        // edit activities. That is how changes saved in onActivityResult or elsewhere reach the
        // table.
        ProgressAsyncTask progressTask = new ProgressAsyncTask();
        progressTask.execute();
    }

    /**
     * Runs on the AsyncTask's worker thread. Database reads and row construction happen here, but
     * every change to tl is wrapped in a Runnable and posted to myHandler. The table is rebuilt
     * from scratch on each call, so the order of posts decides the order of rows.
     */
    private void updateView() {

        // Posted first so the old rows are cleared and the table hidden behind the progress bar
        // before any new row is added.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                pb.setVisibility(View.VISIBLE);
                tl.setVisibility(View.GONE);
                tl.removeAllViews();
            }
        });

        // fetch the uncharged items...
        LogS.d("UnchargedActivity.getUnchargedItems", "Reading history units from database");
        // Both lists are read in full before anything is drawn, because the section headers below
        // depend on whether each list is empty.
        List<HistoryEntryUnit> historyListUnit = Helpers.getHistoryUnit(getApplicationContext(), HistoryFilter.UNCHARGED, null, null);
        LogS.d("UnchargedActivity", "Read " + historyListUnit.size() + " record(s).");

        LogS.d("UnchargedActivity.getUnchargedItems", "Reading history from database");
        List<HistoryEntry> historyList = Helpers.getHistory(getApplicationContext(), HistoryFilter.UNCHARGED, null, null);
        LogS.d("UnchargedActivity", "Read " + historyList.size() + " record(s).");

        // The "none found" text is added only when both lists are empty; otherwise each non-empty
        // list gets its own section.
        if (historyList.size() == 0 && historyListUnit.size() == 0) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    TextView tv = new TextView(UnchargedListingActivity.this);
                    TableLayout.LayoutParams p = new TableLayout.LayoutParams();
                    // The margins are in raw pixels, because LayoutParams does not convert units.
                    p.setMargins(12, 12, 12, 0);
                    tv.setLayoutParams(p);
                    tv.setText(R.string.uncharged_none_found);
                    tl.addView(tv);
                }
            });
        } else {
            // count numbers the rows inside a section and is reset at the start of each section.
            // lastDay is declared here, outside both sections, and holds the last day seen so that
            // date headers are emitted only when the day changes.
            int count;
            int lastDay = -1;
            HistoryEntryUnit lastEntry = null;

            // show unit based logs
            if (historyListUnit.size() > 0) {

                // The "unit based" title is shown only when the time-based section will also
                // appear, so a single section has no title.
                if (historyList.size() > 0) {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TableRow row = Helpers.getHistoryRowForUnchargedHeader(getApplicationContext(), getString(R.string.uncharged_header_unit_based));
                            tl.addView(row);
                        }
                    });
                }

                // count is incremented before each row is built, so the first row passed to
                // Helpers has number 1.
                count = 0;

                for (final HistoryEntryUnit entry : historyListUnit) {
                    count++;

                    final int thisDay = entry.getDateInt();

                    Double totalActivitySum = 0d;

                    // The total is computed only when a new activity header is about to be drawn.
                    // A header is drawn for each run of consecutive entries with the same activity
                    // id. For example, with ids A, A, B the first A sums the counts of both A
                    // entries and the second A adds no header. The unary plus makes the right side
                    // primitive, so ids are compared by value even when they are boxed.
                    if (lastEntry == null || lastEntry.getActivityId() != +entry.getActivityId()) {
                        // The whole list is scanned, so an activity's header total covers all of
                        // its entries, not just the current run.
                        for (HistoryEntryUnit entry2 : historyListUnit) {
                            if (entry2.getActivityId() == +entry.getActivityId()) {
                                totalActivitySum += entry2.getCount();
                            }
                        }
                    }

                    if (lastEntry == null || lastEntry.getActivityId() != +entry.getActivityId()) {
                        final TableRow spacerRow = Helpers.getSpacerRow(getApplicationContext(), 20);

                        String s1 = Helpers.doubleFormatterSingleAfterComma.format(totalActivitySum);
                        // Drops a trailing ".0" or ",0" from the formatted number, whichever
                        // decimal separator the formatter used. So "3,0" becomes "3", while "2,5"
                        // stays as it is.
                        s1 = s1.replaceFirst("[.,]0$", "");
                        final String sumString = getApplicationContext().getString(R.string.uncharged_sum) + " " + s1;

                        // Row objects are built on the worker thread, and only the addView calls
                        // are deferred to the UI thread.
                        final TableRow row1 = Helpers.getHistoryRowHeaderForActivity(getApplicationContext(), Helpers.getActivityName(entry.getActivityId()), sumString);

                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                tl.addView(spacerRow);
                                tl.addView(row1);
                            }
                        });
                    }

                    // show date info
                    if (lastEntry == null || lastDay != thisDay || lastEntry.getActivityId() != +entry.getActivityId()) {
                        final TableRow spacerRow = Helpers.getSpacerRow(getApplicationContext(), 5);
                        Double totalActivitySumForThisDay = 0d;

                        for (HistoryEntryUnit entry2 : historyListUnit) {
                            // The day integers are compared with intValue, so boxed values are
                            // compared by number rather than by reference.
                            boolean isSameDay = entry.getDateInt().intValue() == entry2.getDateInt().intValue();

                            // The day total counts only entries with the same activity and the
                            // same day integer, wherever they sit in the list.
                            if (entry2.getActivityId() == +entry.getActivityId() && isSameDay) {
                                totalActivitySumForThisDay += entry2.getCount();
                            }
                        }

                        String s1 = Helpers.doubleFormatterSingleAfterComma.format(totalActivitySumForThisDay);
                        s1 = s1.replaceFirst("[.,]0$", "");
                        final String sumString = getApplicationContext().getString(R.string.uncharged_sum) + " " + s1;
                        // Turns the integer day key back into a Date so the date row can be
                        // formatted like the time-based rows.
                        final Date dateForRow = Helpers.getDateFromDateInt(entry.getDateInt());

                        final TableRow row2 = Helpers.getHistoryRowForDate(getApplicationContext(), dateForRow, sumString, null);

                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                tl.addView(spacerRow);
                                tl.addView(row2);
                            }
                        });

                    }

                    final TableRow row3 = Helpers.getHistoryRowForHistoryEntryUnit(getApplicationContext(), entry, count);
                    // The row is also registered for a context menu; a single tap goes to the
                    // click listener set below.
                    registerForContextMenu(row3);

                    View.OnClickListener onClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The tapped row is highlighted gray. The highlight is not reset
                            // explicitly, because dismissing the dialog rebuilds every row.
                            view.setBackgroundColor(Color.LTGRAY);
                            // The order of this array defines the "which" index handled in the
                            // switch: 0 charged, 1 ignore, 2 cancel.
                            final CharSequence[] items = {
                                    UnchargedListingActivity.this.getApplicationContext().getString(R.string.uncharged_action_set_charged),
                                    UnchargedListingActivity.this.getApplicationContext().getString(R.string.uncharged_action_ignore_charged),
                                    UnchargedListingActivity.this.getApplicationContext().getString(R.string.menu_cancel)
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(UnchargedListingActivity.this);
                            builder.setTitle("")
                                    .setItems(items, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The 'which' argument contains the index position of the selected item
                                            switch (which) {
                                                case 0:
                                                    // entry is final and captured per row, so each row's
                                                    // dialog acts on its own record id.
                                                    flagAsChargedUnit(entry.getId());
                                                    break;
                                                case 1:
                                                    ignoreUnchargedStateUnit(entry.getId());
                                                    break;
                                            }
                                        }
                                    });
                            AlertDialog dlg = builder.create();
                            dlg.setCanceledOnTouchOutside(true);
                            // The dismiss listener fires after any choice, after cancel, and after
                            // a tap outside the dialog. The list is therefore reloaded after every
                            // interaction, and a record marked charged or ignored drops out of the
                            // UNCHARGED results.
                            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ProgressAsyncTask progressTask = new ProgressAsyncTask();
                                    progressTask.execute();
                                }
                            });
                            dlg.show();
                        }
                    };
                    row3.setOnClickListener(onClickListener);

                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tl.addView(row3);
                        }
                    });

                    // These two values are updated after the row is queued. The next iteration
                    // compares against them to decide which headers to add.
                    lastEntry = entry;
                    lastDay = thisDay;
                }
            } // end of unit based

            // show time based logs
            if (historyList.size() != 0) {
                // The time-based title and its two large spacers are only needed to separate this
                // section from a unit section above it.
                if (historyListUnit.size() > 0) {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // add a spacer row
                            TableRow spacerRow2 = Helpers.getSpacerRow(getApplicationContext(), 20);
                            tl.addView(spacerRow2);

                            spacerRow2 = Helpers.getSpacerRow(getApplicationContext(), 20);
                            tl.addView(spacerRow2);

                            TableRow row = Helpers.getHistoryRowForUnchargedHeader(getApplicationContext(), getString(R.string.uncharged_header_time_based));
                            tl.addView(row);
                        }
                    });
                }

                // Plays the same role as lastEntry in the unit loop but for HistoryEntry. lastDay
                // is not reset, so its last value from the unit section is what the first
                // time-based entry is compared against.
                HistoryEntry lastEntry2 = null;

                // add 'uncharged time' sum table line
                count = 0;
                // Every entry in the list is counted, so this number equals historyList.size().
                // The loop also adds each entry's end time minus start time to totalSum.
                int numberOfUnchargedItems = 0;
                Long totalSum = 0L;

                for (HistoryEntry entry : historyList) {
                    numberOfUnchargedItems++;
                    totalSum += entry.getEndTime().getTime() - entry.getStartTime().getTime();
                }

                if (numberOfUnchargedItems > 0) {
                    final TableRow spacerRow = Helpers.getSpacerRow(getApplicationContext(), 20);
                    // The grand total is formatted as hours. For example, two entries of 30 and 90
                    // minutes give totalSum = 7,200,000 ms, which is passed to
                    // getDurationStringAsHours.
                    final String sumString = getApplicationContext().getString(R.string.uncharged_sum) + " " + Helpers.getDurationStringAsHours(totalSum, false);
                    // This row has no label and carries only the overall sum. It sits above the
                    // first activity header.
                    final TableRow row2 = Helpers.getSimpleTextViewRowForString(getApplicationContext(), "", sumString);
                    final TableRow spacerRow2 = Helpers.getSpacerRow(getApplicationContext(), 20);

                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tl.addView(spacerRow);
                            tl.addView(row2);
                            tl.addView(spacerRow2);
                        }
                    });
                }

                for (final HistoryEntry entry : historyList) {
                    count++;

                    // Date.getDate returns the day of the month (1 to 31), not a full date. The
                    // header condition below adds a time-gap test to make up for that.
                    final int thisDay = entry.getStartTime().getDate();

                    Long totalActivitySum = 0l;

                    // The same run-based header logic as the unit section is used, but here the
                    // total is a duration in milliseconds.
                    if (lastEntry2 == null || lastEntry2.getActivityId() != +entry.getActivityId()) {
                        for (HistoryEntry entry2 : historyList) {
                            // Entries without an end time are skipped, so an entry that is still
                            // running adds nothing to its activity total.
                            if (entry2.getEndTime() != null && entry2.getActivityId() == +entry.getActivityId()) {
                                totalActivitySum += entry2.getEndTime().getTime() - entry2.getStartTime().getTime();
                            }
                        }
                    }

                    if (lastEntry2 == null || lastEntry2.getActivityId() != +entry.getActivityId()) {
                        final TableRow spacerRow = Helpers.getSpacerRow(getApplicationContext(), 20);
                        final String sumString = getApplicationContext().getString(R.string.uncharged_sum) + " " + Helpers.getDurationStringAsHours(totalActivitySum, false);
                        final TableRow row2 = Helpers.getHistoryRowHeaderForActivity(getApplicationContext(), Helpers.getActivityName(entry.getActivityId()), sumString);

                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                tl.addView(spacerRow);
                                tl.addView(row2);
                            }
                        });

                    }

                    // show date info
                    if (lastEntry2 == null || lastDay != thisDay || entry.getStartTime().getTime() - lastEntry2.getEndTime().getTime() > (2 * 24 * 60 * 60 * 1000) || lastEntry2.getActivityId() != +entry.getActivityId()) {
                        final TableRow spacerRow = Helpers.getSpacerRow(getApplicationContext(), 5);
                        Long totalActivitySumForThisDay = 0l;

                        for (HistoryEntry entry2 : historyList) {
                            if (entry2.getEndTime() != null) {
                                // The per-day total matches on day of month, month and year, so it
                                // does not suffer the ambiguity of comparing day of month alone.
                                boolean isSameDay = entry2.getStartTime().getDate() == entry.getStartTime().getDate() &&
                                        entry2.getStartTime().getMonth() == entry.getStartTime().getMonth() &&
                                        entry2.getStartTime().getYear() == entry.getStartTime().getYear();

                                if (entry2.getActivityId() == +entry.getActivityId() && isSameDay) {
                                    totalActivitySumForThisDay += entry2.getEndTime().getTime() - entry2.getStartTime().getTime();
                                }
                            }
                        }

                        final String sumString = getApplicationContext().getString(R.string.uncharged_sum) + " " + Helpers.getDurationStringAsHours(totalActivitySumForThisDay, false);
                        // The date row is built from the entry's start time, so an entry that runs
                        // past midnight is grouped under the day it started.
                        final TableRow row2 = Helpers.getHistoryRowForDate(getApplicationContext(), entry.getStartTime(), sumString, null);
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                tl.addView(spacerRow);
                                tl.addView(row2);
                            }
                        });
                    }

                    final TableRow row = Helpers.getHistoryRowForHistoryEntry(getApplicationContext(), entry, count);
                    registerForContextMenu(row);

                    // The id, activity id and duration are copied into final locals before the
                    // listener is created, so the dialog uses the values read when the row was
                    // built.
                    final Long id = entry.getId();
                    final Long activityId = entry.getActivityId();
                    final Long durationInMillis = entry.getDurationInMillis(true);

                    View.OnClickListener onClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            view.setBackgroundColor(Color.LTGRAY);
                            // The order of this array defines the "which" index below: 0 charged,
                            // 1 ignore, 2 edit, 3 duration, 4 start time, 5 end time, 6 cancel.
                            final CharSequence[] items = {
                                    UnchargedListingActivity.this.getApplicationContext().getString(R.string.uncharged_action_set_charged),
                                    UnchargedListingActivity.this.getApplicationContext().getString(R.string.uncharged_action_ignore_charged),
                                    UnchargedListingActivity.this.getApplicationContext().getString(R.string.menu_edit),
                                    UnchargedListingActivity.this.getApplicationContext().getString(R.string.menu_change_duration),
                                    UnchargedListingActivity.this.getApplicationContext().getString(R.string.menu_change_start_time),
                                    UnchargedListingActivity.this.getApplicationContext().getString(R.string.menu_change_end_time),
                                    UnchargedListingActivity.this.getApplicationContext().getString(R.string.menu_cancel)
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(UnchargedListingActivity.this);
                            builder.setTitle("")
                                    .setItems(items, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The 'which' argument contains the index position of the selected item
                                            switch (which) {
                                                case 0:
                                                    flagAsCharged(entry.getId());
                                                    break;
                                                case 1:
                                                    ignoreUnchargedState(entry.getId());
                                                    break;
                                                case 2:
                                                    editHistoryItem(entry.getId());
                                                    break;
                                                case 3:
                                                    // A null duration means the entry cannot be resized,
                                                    // so the user is told why instead of opening
                                                    // ChangeDurationActivity.
                                                    if (durationInMillis != null) {
                                                        final Intent intent = new Intent(getApplicationContext(), ChangeDurationActivity.class);
                                                        intent.putExtra("entryId", id);
                                                        intent.putExtra("millis", durationInMillis);
                                                        // Request code 140 sends the result to the duration
                                                        // branch of onActivityResult.
                                                        startActivityForResult(intent, 140);
                                                    } else {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(UnchargedListingActivity.this);
                                                        builder.setTitle("");
                                                        builder.setMessage(R.string.cannot_change_duration_of_running_activity)
                                                                .setPositiveButton(R.string.ok, null)
                                                                .create();
                                                        builder.show();
                                                    }
                                                    break;
                                                case 4:
                                                    // The time picker receives the current start time as
                                                    // its initial value and sends the chosen time back
                                                    // as "newTime" under request code 141.
                                                    final Intent intent = new Intent(getApplicationContext(), DatePickerDialogActivity.class);
                                                    intent.putExtra("entryId", id);
                                                    intent.putExtra("type", "time");
                                                    intent.putExtra("nextText", getString(R.string.save));
                                                    intent.putExtra("title", getString(R.string.qdp_title_start_time));
                                                    intent.putExtra("timeInMillis", entry.getStartTime().getTime());

                                                    startActivityForResult(intent, 141);
                                                    break;
                                                case 5:
                                                    // A running entry has no end time to edit, so only
                                                    // the explanatory message is shown.
                                                    if (entry.isRunning()) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(UnchargedListingActivity.this);
                                                        builder.setTitle("");
                                                        builder.setMessage(R.string.cannot_change_end_time_of_running_activity)
                                                                .setPositiveButton(R.string.ok, null)
                                                                .create();
                                                        builder.show();
                                                    } else {
                                                        final Intent intentEndTime = new Intent(getApplicationContext(), DatePickerDialogActivity.class);
                                                        intentEndTime.putExtra("entryId", id);
                                                        intentEndTime.putExtra("type", "time");
                                                        intentEndTime.putExtra("nextText", getString(R.string.save));
                                                        intentEndTime.putExtra("title", getString(R.string.qdp_title_end_time));
                                                        // Passes the existing end time as the picker's
                                                        // starting value; the result comes back under
                                                        // request code 142.
                                                        intentEndTime.putExtra("timeInMillis", entry.getEndTime().getTime());

                                                        startActivityForResult(intentEndTime, 142);
                                                    }
                                                    break;
                                            }
                                        }
                                    });
                            AlertDialog dlg = builder.create();
                            dlg.setCanceledOnTouchOutside(true);
                            // The list is also reloaded when the dialog closes because another
                            // activity is starting; the task runs again when this activity
                            // resumes.
                            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ProgressAsyncTask progressTask = new ProgressAsyncTask();
                                    progressTask.execute();
                                }
                            });
                            dlg.show();
                        }
                    };
                    row.setOnClickListener(onClickListener);

                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tl.addView(row);
                        }
                    });

                    lastEntry2 = entry;
                    lastDay = thisDay;
                }
            }
        }
    }

    /**
     * Each of these wrappers passes the application context and the record id to the matching
     * Helpers call. Helpers does the database change.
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

    /**
     * Opens EditHistoryItem with the record id. It is started without a result, so the list is
     * refreshed by the next onResume.
     */
    private void editHistoryItem(Long id) {
        Intent intent = new Intent(this, EditHistoryItem.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HistoryEntry thisEntry = null;

        // Every branch uses -1 as the "extra missing" marker and turns it into null. Nothing is
        // saved unless both the entry id and the new value are present.
        if (requestCode == 140 && (resultCode == RESULT_OK)) {
            Long entryId = data.getLongExtra("entryId", -1l);
            if (entryId == -1) {
                entryId = null;
            }

            Long newMillis = data.getLongExtra("change_duration_result", -1l);
            if (newMillis == -1) {
                newMillis = null;
            }

            final String from = data.getStringExtra("from");
            LogS.d("UnchargedActivity", "from: " + from);

            // By default the start time is kept and the end time is moved. Only the value "end" in
            // the "from" extra keeps the end time and moves the start instead.
            boolean fromStart = true;

            if (from != null && "end".equals(from)) {
                fromStart = false;
            }

            if (entryId != null && newMillis != null) {
                LogS.d("UnchargedActivity", "Changing duration of item #" + entryId + " to " + Helpers.getDurationStringAsHours(newMillis, true));

                thisEntry =
                        Helpers.getHistoryItem(getApplicationContext(), entryId);

                if (thisEntry != null) {
                    if (fromStart) {
                        // For example, with start 10:00 and newMillis 5,400,000 (1.5 h), keeping
                        // the start gives end 11:30. Keeping an end of 12:00 instead gives start
                        // 10:30 on the other branch.
                        thisEntry.setEndTime(new Date(thisEntry.getStartTime().getTime() + newMillis));
                    } else {
                        thisEntry.setStartTime(new Date(thisEntry.getEndTime().getTime() - newMillis));
                    }

                    // The record is re-read from the database before it is changed, so the edit is
                    // applied to its stored state rather than to the row shown in the table.
                    Helpers.saveHistoryEntry(getApplicationContext(), thisEntry, true, false);
                }
            }
        }

        if (requestCode == 141 && (resultCode == RESULT_OK)) {
            Long entryId = data.getLongExtra("entryId", -1l);
            if (entryId == -1) {
                entryId = null;
            }

            Long newStartTimeInMillis = data.getLongExtra("newTime", -1l);
            if (newStartTimeInMillis == -1) {
                newStartTimeInMillis = null;
            }

            if (entryId != null && newStartTimeInMillis != null) {
                Date newStartTime = new Date(newStartTimeInMillis);
                LogS.d("UnchargedActivity", "Changing start time of item #" + entryId + " to " + newStartTime);

                thisEntry =
                        Helpers.getHistoryItem(getApplicationContext(), entryId);

                if (thisEntry != null) {
                    // A running entry has no end time to check against, so the only rule is that
                    // its start time must not be later than now.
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
                        // For a finished entry the new start must be strictly before the end.
                        // Equal times are rejected, so a zero-length entry cannot be produced
                        // here.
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

        if (requestCode == 142 && (resultCode == RESULT_OK)) {
            Long entryId = data.getLongExtra("entryId", -1l);
            if (entryId == -1) {
                entryId = null;
            }

            Long newEndTimeInMillis = data.getLongExtra("newTime", -1l);
            if (newEndTimeInMillis == -1) {
                newEndTimeInMillis = null;
            }

            if (entryId != null && newEndTimeInMillis != null) {
                Date newEndTime = new Date(newEndTimeInMillis);
                LogS.d("UnchargedActivity", "Changing end time of item #" + entryId + " to " + newEndTime);

                thisEntry =
                        Helpers.getHistoryItem(getApplicationContext(), entryId);

                if (thisEntry != null) {
                    // The new end must be strictly after the start. The same alert pattern is
                    // used: the message is shown and nothing is saved.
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
     * onPreExecute and onPostExecute run on the main thread; doInBackground runs updateView on a
     * worker thread.
     */
    public class ProgressAsyncTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Set to 0 but never reported, because onProgressUpdate does nothing and publishProgress
         * is never called.
         */
        int myProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgress = 0;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // All row posts were queued on the main looper before doInBackground returned, so they
            // run before this callback reveals the rebuilt table.
            pb.setVisibility(View.GONE);
            tl.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // updateView is called from the worker thread. That is why it posts every view change
            // to myHandler instead of touching tl directly.
            updateView();

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

}
