/*
 * Runs a small multi-step entry dialog whose behaviour is set by the intent's type extra. In the
 * single-value modes it edits a date, a time of day or a unit count and hands the value back to
 * the caller as an activity result. In the manual modes it walks through creating a timed entry or
 * a unit entry and saves it through Helpers. onCreate picks the DialogType and the first layout,
 * and each init method then binds the widgets and listeners of the layout just set. Digit buttons
 * feed doInput or doInputUnit, and Next calls proceed, which reads the typed fields back, advances
 * manualEntryState and swaps layouts. Values such as currentDate, startDate, endDate,
 * currentActivityId and currentNumberOfUnits carry state from one step to the next.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * One instance serves one whole dialog session. The fields below survive each setContentView, so
 * every step reads what the earlier steps left in them.
 */
public class DatePickerDialogActivity extends Activity {

    /**
     * Six single-digit slots, two each for a left, middle and right group. In the date layout they
     * are day, month and two-digit year. In the time layout DAY1/DAY2 hold the hour and
     * MONTH1/MONTH2 the minute, and increaseInputState does not move into the YEAR slots.
     */
    private enum InputState {
        DAY1, DAY2, MONTH1, MONTH2, YEAR1, YEAR2
    }

    /**
     * Steps of the two manual flows. MANUAL_ENTRY goes START_DATE, START_TIME, END_TIME, then
     * COMMENT once an activity is chosen. MANUAL_UNIT_ENTRY goes START_DATE, ACTIVITY,
     * UNIT_PICKER, COMMENT. The unit-count mode also parks this field at UNIT_PICKER.
     */
    private enum ManualEntryState {
        START_DATE, START_TIME, END_TIME, ACTIVITY, COMMENT, UNIT_PICKER
    }

    /**
     * Chooses the first-digit limits in doInput and whether increaseInputState continues from the
     * month pair into the year pair.
     */
    private enum InputType {
        DATE, TIME
    }

    /**
     * Mode chosen in onCreate from the type extra. The values manual_entry, manual_unit_entry,
     * time, date and unit_count map to these constants in that order, and a missing or unknown
     * value gives MANUAL_ENTRY.
     */
    private enum DialogType {
        MANUAL_ENTRY, MANUAL_UNIT_ENTRY, TIME_ONLY, DATE_ONLY, UNIT_COUNT
    }

    /**
     * Working value for whichever digit picker is shown. Plus/minus buttons and typed digits
     * update it, and proceed reads it back. Time-only and date-only modes overwrite it from the
     * timeInMillis extra.
     */
    private Date currentDate = new Date();
    /**
     * Read from the entryId extra, with the -1 default turned into null. Echoed back unchanged in
     * the result intents of the three single-value modes.
     */
    private Long currentEntryId = null;// used for editing an existing entry
    private boolean autoProceed = false;// if true, automatically jump to next
    // screen, if last time entry was
    // manually entered

    // for manual time entry:
    private Date startDate = null;
    /**
     * Set in the END_TIME step and must lie strictly after startDate before the flow moves on to
     * the activity chooser.
     */
    private Date endDate = null;

    // use different input types for date digit entry
    private TextView txtDay1 = null;
    /**
     * In the time layout the same view ids show the hour digits (day fields) and minute digits
     * (month fields). Each init method looks all of them up again after setContentView, because
     * earlier references belong to the replaced layout.
     */
    private TextView txtDay2 = null;
    private TextView txtMonth1 = null;
    private TextView txtMonth2 = null;
    private TextView txtYear1 = null;
    private TextView txtYear2 = null;
    /**
     * Written only when a date is rendered; the time branches leave it as it was.
     */
    private TextView txtWeekday = null;
    /**
     * Null until initTimeView or initDateView sets it. doInput and increaseInputState compare
     * against it, so digit input works only after one of those has run.
     */
    private InputType currentInputType = null;

    // customized input
    private Long currentActivityId = null;
    /**
     * Full activity record from Helpers.getCompleteActivity. Used only to build the
     * minutes-and-hours label for unit mode 2; when it is null, no label is computed.
     */
    private TTActivity currentActivity = null;
    /**
     * Null when the comment box is left empty. Set by the comment view's Next listener just before
     * proceed saves the entry.
     */
    private String currentComment = null;
    private TextView txtNumberOfUnits = null;
    private TextView txtInfoLabel = null;
    /**
     * Every unit-picker path resets values at or below zero to 1, so a saved or returned count is
     * at least 1. In unit-count mode it starts from the unitCount extra instead.
     */
    private Double currentNumberOfUnits = 1.0d;
    /**
     * False means the next digit replaces the shown count instead of being appended, so a preset
     * of 1 becomes 5 rather than 15 when 5 is pressed first.
     */
    private boolean numberPressedForUnitPicker = false;

    /**
     * Set in onCreate before any layout is built; rendering, focus handling and proceed all branch
     * on it.
     */
    private DialogType dialogType = null;

    // for manual time entry:
    private ManualEntryState manualEntryState = ManualEntryState.START_DATE;

    // Buttons for date/time entry
    Button btnMinus1 = null;
    /**
     * Looked up again by each init method for the current layout. The unit picker and both digit
     * pickers reuse the same button ids.
     */
    Button btnPlus1 = null;
    Button btnNext = null;
    Button btnCancel = null;
    Button btn0 = null;
    Button btn1 = null;
    Button btn2 = null;
    Button btn3 = null;
    Button btn4 = null;
    Button btn5 = null;
    Button btn6 = null;
    Button btn7 = null;
    Button btn8 = null;
    Button btn9 = null;

    /**
     * Slot that the next doInput writes. Reset to DAY1 whenever a digit picker is set up.
     */
    private InputState currentInputState = InputState.DAY1;

    /**
     * Advances the dialog when Next is pressed; only the block for the current dialogType acts.
     * Single-value modes put their value and entryId into an intent, set RESULT_OK and finish. The
     * manual modes act by manualEntryState: they validate the typed value, switch layout and
     * advance the state, and save the new record in the COMMENT step. An invalid date keeps the
     * current step and shows a toast.
     */
    private void proceed () {
        if (dialogType.equals(DialogType.UNIT_COUNT)) {
            Intent resultIntent = new Intent();
            // The count goes out as a Double under newUnitCount, together with the entry id it
            // belongs to.
            resultIntent.putExtra("newUnitCount", currentNumberOfUnits);
            resultIntent.putExtra("entryId", currentEntryId);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        if (dialogType.equals(DialogType.TIME_ONLY)) {
            // applyTimeFromTextToDate keeps the day of currentDate and replaces only hour and
            // minute, so the caller's date survives a time edit. An hour of 24 or more leaves the
            // time unchanged.
            Date d = applyTimeFromTextToDate(currentDate);
            currentDate = new Date(d.getTime());
            Intent resultIntent = new Intent();
            resultIntent.putExtra("newTime", currentDate.getTime());
            resultIntent.putExtra("entryId", currentEntryId);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        if (dialogType.equals(DialogType.DATE_ONLY)) {
            // getDateFromText returns null for a combination the calendar does not accept, such as
            // day 31 in month 02. That keeps the dialog open with a toast.
            Date d = getDateFromText();
            if (d != null) {
                currentDate = getDateFromText();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("newTime", currentDate.getTime());
                resultIntent.putExtra("entryId", currentEntryId);
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                Toast.makeText(this, getString(R.string.qdp_invalid_date_toast), Toast.LENGTH_SHORT).show();
            }
        }
        if (dialogType.equals(DialogType.MANUAL_UNIT_ENTRY)) {
            // First step of the unit flow: fix the day, then offer the activity chooser.
            if (manualEntryState.equals(ManualEntryState.START_DATE)) {
                LogS.d("proceed", "state=start_date");
                Date d = getDateFromText();
                if (d != null) {
                    currentDate = getDateFromText();
                    // startDate only supplies the day in this flow; the saved unit entry stores it
                    // as a day integer, not as a timestamp.
                    startDate = getDateFromText();

                    manualEntryState = ManualEntryState.ACTIVITY;
                    LogS.d("DatePickerDialogActivity:proceed", "start date: " + startDate);
                    // The vector is copied into an array because AlertDialog.Builder.setItems
                    // takes an array. The click listener reads the same array by the tapped index.
                    Vector<String> choices = Helpers.getAllActivitiesAsStringVector(true);
                    String[] choicesString = new String[choices.size()];
                    int index = 0;
                    for (String s : choices) {
                        choicesString[index] = s;
                        index++;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(DatePickerDialogActivity.this);
                    builder.setTitle(getApplicationContext().getString(R.string.qdp_label_choose_activity))
                            .setItems(choicesString, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the
                                    // index position of the selected
                                    // item
                                    String chosenActivityString = choicesString[which];
                                    // Choices are display strings, so the id is recovered by
                                    // looking the string up. When the lookup gives null, this
                                    // listener does nothing further.
                                    Long chosenActivityId = Helpers.findActivityIdByDisplayString(chosenActivityString);
                                    if (chosenActivityId != null) {
                                        currentActivityId = chosenActivityId;
                                        // Loaded here so the unit picker can show the
                                        // minutes-and-hours label for unit mode 2.
                                        currentActivity = Helpers.getCompleteActivity(
                                                DatePickerDialogActivity.this.getApplicationContext(), currentActivityId);

                                        // The state is set before the picker layout is built, so
                                        // the picker's Next lands in the UNIT_PICKER branch, which
                                        // moves on to the comment view.
                                        manualEntryState = ManualEntryState.UNIT_PICKER;
                                        // offer choice of
                                        // number of units
                                        setContentView(R.layout.unit_picker_dialog);
                                        initUnitPickerView();
                                    }
                                }
                            });
                    AlertDialog dlg = builder.create();
                    dlg.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    dlg.show();
                } else {
                    Toast.makeText(this, getString(R.string.qdp_invalid_date_toast), Toast.LENGTH_SHORT).show();
                }
            } else if (manualEntryState.equals(ManualEntryState.UNIT_PICKER)) {
                // we have choosen the number of units
                manualEntryState = ManualEntryState.COMMENT;
                // set up the view for comment
                setContentView(R.layout.new_activity_summary);// reuse
                // layout
                // here
                initCommentView();
            } else if (manualEntryState.equals(ManualEntryState.COMMENT)) {
                // save it
                if (currentActivityId != null) {
                    // add new entry
                    Integer dayInt = Helpers.getDateInt(startDate);
                    // Helpers.getDateInt turns the chosen day into the integer stored on the unit
                    // entry. When it gives null, no entry is written, but the dialog still closes.
                    if (dayInt != null) {
                        HistoryEntryUnit newEntry = new HistoryEntryUnit();
                        newEntry.setActivityId(currentActivityId);
                        newEntry.setComment(currentComment);
                        // The count comes from the unit picker, which keeps it at 1 or above.
                        newEntry.setCount(currentNumberOfUnits);
                        newEntry.setDateInt(dayInt);
                        // add to database
                        Helpers.saveHistoryEntryUnit(this.getApplicationContext(), newEntry, false, false);
                    }
                    // finish activity, return to main view
                    finish();
                }

                // finish activity, return to main view
                finish();
            }
        }

        // Timed flow: date, start time, end time, activity, then comment and save.
        if (dialogType.equals(DialogType.MANUAL_ENTRY)) {
            if (manualEntryState.equals(ManualEntryState.START_DATE)) {
                LogS.d("proceed", "state=start_date");
                Date d = getDateFromText();
                if (d != null) {
                    // The time picker layout serves both the start and the end step; only the
                    // title and the label chosen in initTimeView differ.
                    setTitle(getString(R.string.qdp_title_start_time));
                    currentDate = getDateFromText();
                    startDate = getDateFromText();
                    setContentView(R.layout.time_picker_dialog);
                    // Must be set before initTimeView, which picks the start label and the time
                    // rendering by this state.
                    manualEntryState = ManualEntryState.START_TIME;
                    initTimeView();
                } else {
                    Toast.makeText(this, getString(R.string.qdp_invalid_date_toast), Toast.LENGTH_SHORT).show();
                }
            } else if (manualEntryState.equals(ManualEntryState.START_TIME)) {
                LogS.d("proceed", "state=start_time");
                setTitle(getString(R.string.qdp_title_end_time));
                // The typed time is applied to the chosen day. For example, day 5 with 09:30 typed
                // gives 09:30 on day 5, with seconds and milliseconds zeroed.
                startDate = applyTimeFromTextToDate(startDate);
                // The end-time picker starts from a copy of the start, so it opens on the start's
                // day with the start's time shown.
                currentDate = new Date(startDate.getTime());
                setContentView(R.layout.time_picker_dialog);
                manualEntryState = ManualEntryState.END_TIME;
                initTimeView();
            } else if (manualEntryState.equals(ManualEntryState.END_TIME)) {
                LogS.d("proceed", "state=end_time");
                // The typed end time goes onto currentDate. If the hour buttons rolled past
                // midnight, that date has already moved to another day.
                currentDate = applyTimeFromTextToDate(currentDate);
                endDate = new Date(currentDate.getTime());
                // An end equal to the start is rejected too. For example, start 09:30 and end
                // 09:30 give a toast, and END_TIME stays active so the time can be retyped.
                if (endDate.getTime() <= startDate.getTime()) {
                    // illegal
                    Toast.makeText(this, getString(R.string.qdp_end_date_before_start_date), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    manualEntryState = ManualEntryState.ACTIVITY;
                    LogS.d("DatePickerDialogActivity:proceed", "start date: " + startDate);
                    LogS.d("DatePickerDialogActivity:proceed", "end date: " + endDate);
                    Vector<String> v = Helpers.getAllActivitiesAsStringVector();
                    String[] choicesString = new String[v.size()];
                    int count = 0;
                    for (String s : v) {
                        choicesString[count] = s;
                        count++;
                    }

                    // The state moves to COMMENT before the chooser opens, so Next in the comment
                    // view goes straight to the save branch.
                    manualEntryState = ManualEntryState.COMMENT;

                    AlertDialog.Builder builder = new AlertDialog.Builder(DatePickerDialogActivity.this);
                    builder.setTitle(getApplicationContext().getString(R.string.qdp_label_choose_activity))
                            .setItems(choicesString, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the
                                    // index position of the selected
                                    // item
                                    String chosenActivityString = choicesString[which];
                                    Long chosenActivityId = Helpers.findActivityIdByDisplayString(chosenActivityString);
                                    if (chosenActivityId != null) {
                                        currentActivityId = chosenActivityId;
                                        // The comment view reads startDate and endDate for its
                                        // summary line, so both must be set by this point.
                                        setContentView(R.layout.new_activity_summary);
                                        initCommentView();
                                    }
                                }
                            });
                    AlertDialog dlg = builder.create();
                    dlg.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    dlg.show();
                }
            } else if (manualEntryState.equals(ManualEntryState.COMMENT)) {
                // save it
                if (currentActivityId != null) {
                    // add new entry
                    HistoryEntry newEntry = new HistoryEntry();
                    // The timed record keeps full start and end timestamps, unlike the unit flow,
                    // which stores only a day integer.
                    newEntry.setStartTime(startDate);
                    newEntry.setEndTime(endDate);
                    newEntry.setActivityId(currentActivityId);
                    newEntry.setComment(currentComment);
                    // add to database
                    Helpers.saveHistoryEntry(this.getApplicationContext(), newEntry, false, false);
                    // finish activity, return to main view
                    finish();
                }

                // finish activity, return to main view
                finish();
            }
        }
    }

    /**
     * Reads the intent extras, chooses the mode and shows the first layout. The extras used are
     * entryId, type, title, timeInMillis, unitCount and activityId here, plus nextText, which each
     * init method reads for the Next label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLongExtra returns the -1 default when no entryId was sent. That sentinel becomes
        // null, so a missing id is never passed on as -1.
        currentEntryId = getIntent().getLongExtra("entryId", -1);
        if (currentEntryId == -1)
            currentEntryId = null;

        String type = getIntent().getStringExtra("type");
        // Each matching test below overwrites this default, so an unrecognised type string keeps
        // MANUAL_ENTRY.
        dialogType = DialogType.MANUAL_ENTRY;// default
        if (type != null) {
            if ("manual_entry".equals(type)) {
                dialogType = DialogType.MANUAL_ENTRY;
            }
            if ("manual_unit_entry".equals(type)) {
                dialogType = DialogType.MANUAL_UNIT_ENTRY;
            }
            if ("time".equals(type)) {
                dialogType = DialogType.TIME_ONLY;
            }
            if ("date".equals(type)) {
                dialogType = DialogType.DATE_ONLY;
            }
            if ("unit_count".equals(type)) {
                dialogType = DialogType.UNIT_COUNT;
            }
        }

        String dialogTitle = getIntent().getStringExtra("title");

        // A title from the caller wins. Otherwise only the two manual modes get the start-date
        // title; the other modes show an empty one.
        if (dialogTitle == null) {
            dialogTitle = "";
            if (dialogType == DialogType.MANUAL_ENTRY || dialogType == DialogType.MANUAL_UNIT_ENTRY) {
                dialogTitle = getString(R.string.qdp_title_start_date);
            }
        }
        setTitle(dialogTitle);

        if (dialogType.equals(DialogType.TIME_ONLY)) {
            // A missing timeInMillis extra gives 0, the Unix epoch, as the starting value.
            Long startTimeParam = getIntent().getLongExtra("timeInMillis", 0);
            currentDate = new Date(startTimeParam);
        }
        if (dialogType.equals(DialogType.DATE_ONLY)) {
            Long startTimeParam = getIntent().getLongExtra("timeInMillis", 0);
            currentDate = new Date(startTimeParam);
        }

        if (dialogType.equals(DialogType.UNIT_COUNT)) {
            // Defaults to 1 unit when the extra is absent.
            Double unitCountParam = getIntent().getDoubleExtra("unitCount", 1);
            currentNumberOfUnits = unitCountParam;

            Long activityIdParam = getIntent().getLongExtra("activityId", -1);
            // Only positive ids are taken; the -1 default and 0 leave currentActivityId null.
            if (activityIdParam != null && activityIdParam > 0) {
                currentActivityId = activityIdParam;
            }
        }
        if (dialogType.equals(DialogType.MANUAL_UNIT_ENTRY)) {
            Long activityIdParam = getIntent().getLongExtra("activityId", -1);
            if (activityIdParam != null && activityIdParam > 0) {
                currentActivityId = activityIdParam;
            }
        }

        if (dialogType.equals(DialogType.MANUAL_ENTRY) || dialogType == DialogType.MANUAL_UNIT_ENTRY) {
            // With a known activity, the unit flow skips both the date step and the chooser: the
            // current moment supplies the day and the count picker opens at once.
            if (dialogType == DialogType.MANUAL_UNIT_ENTRY && currentActivityId != null && currentActivityId > 0) {
                Date now = new Date();
                currentDate = now;
                startDate = now;
                // set up the unit picker directly
                currentActivity = Helpers.getCompleteActivity(this.getApplicationContext(), currentActivityId);

                // Set before initUnitPickerView, so the picker's Next reaches the UNIT_PICKER
                // branch of proceed and moves on to the comment.
                manualEntryState = ManualEntryState.UNIT_PICKER;

                setContentView(R.layout.unit_picker_dialog);
                initUnitPickerView();
            } else {
                setContentView(R.layout.activity_date_picker_dialog);
                initDateView();
            }
        } else {
            if (dialogType.equals(DialogType.DATE_ONLY)) {
                setContentView(R.layout.activity_date_picker_dialog);
                initDateView();
            } else if (dialogType.equals(DialogType.UNIT_COUNT)) {
                // show unit picker
                manualEntryState = ManualEntryState.UNIT_PICKER;
                // Without an activity id, currentActivity stays null and the picker shows only the
                // count.
                if (currentActivityId != null) {
                    currentActivity = Helpers.getCompleteActivity(this.getApplicationContext(), currentActivityId);
                }
                setContentView(R.layout.unit_picker_dialog);
                initUnitPickerView();
            } else {
                // The remaining mode here is TIME_ONLY.
                setContentView(R.layout.time_picker_dialog);
                initTimeView();
            }
        }
    }

    // unit picker/chooser
    private void initUnitPickerView() {
        // Binds the count display and keypad of the unit picker. It must run right after that
        // layout is set, because findViewById searches the current content view.
        setTitle(getString(R.string.manual_unit_entry_number_of_units));
        txtNumberOfUnits = (TextView) findViewById(R.id.txtNumberOfUnits);
        txtInfoLabel = (TextView) findViewById(R.id.txtInfoLabel);

        // Shows the starting count, and the mode-2 time label, before any listener can change
        // them.
        setTextFromCurrentNumberOfUnits();

        btnMinus1 = (Button) findViewById(R.id.btnMinus1);
        btnPlus1 = (Button) findViewById(R.id.btnPlus1);

        btnMinus1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrementing 1 gives 0, which resets to 1, so the count cannot drop below 1. A
                // fractional preset such as 0.5 also resets to 1 here.
                currentNumberOfUnits--;
                if (currentNumberOfUnits <= 0)
                    currentNumberOfUnits = 1d;

                setTextFromCurrentNumberOfUnits();
            }
        });

        btnPlus1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentNumberOfUnits++;
                if (currentNumberOfUnits <= 0)
                    currentNumberOfUnits = 1d;

                setTextFromCurrentNumberOfUnits();
            }
        });

        // The caller can relabel Next through the nextText extra; without it the generic next
        // label is used.
        String nextText = getIntent().getStringExtra("nextText");
        if (nextText == null) {
            nextText = getString(R.string.qdp_label_next);
        }
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setText(nextText);

        OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        };
        btnNext.setOnClickListener(ocl);

        // Cancel finishes without setting a result and without saving, so nothing typed in earlier
        // steps is kept.
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Backspace edits the displayed text, not the number. For example, 125 becomes 12. A
        // single digit resets the count to 1 and clears numberPressedForUnitPicker, so the next
        // digit replaces it.
        Button btnBackspace = (Button) findViewById(R.id.btnBackspace);
        btnBackspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Double newNumber = null;
                String currentNumber = txtNumberOfUnits.getText().toString();
                if (currentNumber.length() <= 1) {
                    numberPressedForUnitPicker = false;
                    newNumber = 1d;
                } else {
                    // remove last digit
                    String newNumberString = currentNumber.substring(0, (currentNumber.length() - 1));
                    LogS.d("DatePickerDialogActivity: initUnitPickerView", "New number: " + newNumberString);
                    // A failed parse leaves newNumber null, and the count and display stay as they
                    // were.
                    try {
                        newNumber = Double.valueOf(newNumberString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (newNumber != null) {
                    currentNumberOfUnits = newNumber;
                    if (currentNumberOfUnits <= 0)
                        currentNumberOfUnits = 1d;

                    setTextFromCurrentNumberOfUnits();
                }
            }
        });

        // Each digit button goes through doInputUnit, which appends or replaces.
        btn0 = (Button) findViewById(R.id.btn0);
        btn0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInputUnit(0);
            }
        });
        btn1 = (Button) findViewById(R.id.btn1);
        btn1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInputUnit(1);
            }
        });
        btn2 = (Button) findViewById(R.id.btn2);
        btn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInputUnit(2);
            }
        });
        btn3 = (Button) findViewById(R.id.btn3);
        btn3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInputUnit(3);
            }
        });
        btn4 = (Button) findViewById(R.id.btn4);
        btn4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInputUnit(4);
            }
        });
        btn5 = (Button) findViewById(R.id.btn5);
        btn5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInputUnit(5);
            }
        });
        btn6 = (Button) findViewById(R.id.btn6);
        btn6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInputUnit(6);
            }
        });
        btn7 = (Button) findViewById(R.id.btn7);
        btn7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInputUnit(7);
            }
        });
        btn8 = (Button) findViewById(R.id.btn8);
        btn8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInputUnit(8);
            }
        });
        btn9 = (Button) findViewById(R.id.btn9);
        btn9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInputUnit(9);
            }
        });
    }

    /**
     * Appends the pressed digit to the displayed count, or replaces the count when no digit has
     * been pressed since the picker opened or since backspace reset it. Example: preset 1, press 4
     * gives 4, then 2 gives 42. A lone 0 gives 0, which the bound check turns into 1.
     */
    private void doInputUnit(int input) {
        // Builds from the formatted text on screen rather than from currentNumberOfUnits, so the
        // digits shown are the ones extended.
        String currentNumber = txtNumberOfUnits.getText().toString();
        String newNumberString = currentNumber + input;
        if (!numberPressedForUnitPicker) {
            newNumberString = "" + input;// replace it
        }
        numberPressedForUnitPicker = true;

        Double newNumber = null;
        try {
            newNumber = Double.valueOf(newNumberString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (newNumber != null) {
            currentNumberOfUnits = newNumber;
            if (currentNumberOfUnits <= 0)
                currentNumberOfUnits = 1d;

            setTextFromCurrentNumberOfUnits();
        }
    }

    /**
     * Renders the count with Helpers.doubleFormatterAsInt. For an activity in unit mode 2,
     * txtInfoLabel also shows the total time in minutes and hours. Example: 3 units of 900 seconds
     * give 2700 seconds; these format as 45.00 and 0.75, and the trailing .00 is stripped to show
     * 45 minutes / 0.75 hours.
     */
    private void setTextFromCurrentNumberOfUnits() {

            txtNumberOfUnits.setText(Helpers.doubleFormatterAsInt.format(currentNumberOfUnits));
            // unit mode 2: each unit stands for a fixed number of seconds
            if (currentActivity != null && Integer.valueOf(2).equals(currentActivity.getUnitMode())) {
                DecimalFormat df = new DecimalFormat("0.00");
                Integer unitValueInSeconds = currentActivity.getUnitValueSeconds();
                // The per-unit seconds value is unboxed here, so an activity in mode 2 must carry
                // one.
                Double result = currentNumberOfUnits * unitValueInSeconds.intValue();
                Double resultMinutes = result / 60;
                Double resultHours = (result / 60) / 60;
                String minutesString = "" + df.format(resultMinutes);
                // The trailing-zero patterns match a literal dot only, so whole values lose their
                // decimals only when the default locale formats with a dot.
                if (minutesString.endsWith(".0")) {
                    minutesString = minutesString.replaceAll("\\.0$", "");
                }
                if (minutesString.endsWith(".00")) {
                    minutesString = minutesString.replaceAll("\\.00$", "");
                }
                String hoursString = "" + df.format(resultHours);
                if (hoursString.endsWith(".0")) {
                    hoursString = hoursString.replaceAll("\\.0$", "");
                }
                if (hoursString.endsWith(".00")) {
                    hoursString = hoursString.replaceAll("\\.00$", "");
                }
                String infoLabel = (minutesString + " " + getString(R.string.unit_picker_result_minutes));
                infoLabel = infoLabel + " / " + hoursString + " " + getString(R.string.unit_picker_result_hours);
                txtInfoLabel.setText(infoLabel);
            }

    }

    /**
     * Binds the shared digit layout for hour and minute entry: the day fields hold the hour and
     * the month fields the minute. Plus/minus step the hour when a day slot has focus and the
     * minute when a month slot has focus; with a year slot focused they leave the time unchanged.
     * Focus starts on the first hour digit.
     */
    private void initTimeView() {
        currentInputType = InputType.TIME;
        currentInputState = InputState.DAY1;

        txtDay1 = (TextView) findViewById(R.id.txtDay1);
        txtDay2 = (TextView) findViewById(R.id.txtDay2);
        txtMonth1 = (TextView) findViewById(R.id.txtMonth1);
        txtMonth2 = (TextView) findViewById(R.id.txtMonth2);
        txtYear1 = (TextView) findViewById(R.id.txtYear1);
        txtYear2 = (TextView) findViewById(R.id.txtYear2);
        txtWeekday = (TextView) findViewById(R.id.txtWeekday);

        TextView lblMonth = (TextView) findViewById(R.id.lblMonth);
        // Only the timed manual flow has separate start and end labels; every other case gets the
        // plain time-of-day label.
        if (dialogType == DialogType.MANUAL_ENTRY) {
            if (manualEntryState == ManualEntryState.START_TIME) {
                lblMonth.setText(getString(R.string.qdp_label_time_of_day_start));
            } else {
                if (manualEntryState == ManualEntryState.END_TIME) {
                    lblMonth.setText(getString(R.string.qdp_label_time_of_day_end));
                } else {
                    lblMonth.setText(getString(R.string.qdp_label_time_of_day));
                }
            }
        } else {
            lblMonth.setText(getString(R.string.qdp_label_time_of_day));
        }

        // Fills the four digit fields from currentDate before any listener runs, so
        // applyTimeFromTextToDate finds digits to parse.
        setTextFromCurrentDate();

        btnMinus1 = (Button) findViewById(R.id.btnMinus1);
        btnPlus1 = (Button) findViewById(R.id.btnPlus1);

        // Tapping either digit of a pair moves focus to that pair's first digit, so typing
        // restarts the whole pair.
        txtDay1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.DAY1;
                setFocusTo(currentInputState);
            }
        });
        txtDay2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.DAY1;
                setFocusTo(currentInputState);
            }
        });
        txtMonth1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.MONTH1;
                setFocusTo(currentInputState);
            }
        });
        txtMonth2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.MONTH1;
                setFocusTo(currentInputState);
            }
        });
        txtYear1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.YEAR1;
                setFocusTo(currentInputState);
            }
        });
        txtYear2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.YEAR1;
                setFocusTo(currentInputState);
            }
        });

        btnMinus1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime(currentDate);
                if (currentInputState.equals(InputState.DAY1) || currentInputState.equals(InputState.DAY2)) {
                    // Calendar.add carries into the date: 00:00 minus one hour becomes 23:00 on
                    // the previous day, and that day change stays in currentDate.
                    gc.add(java.util.Calendar.HOUR_OF_DAY, -1);
                }
                if (currentInputState.equals(InputState.MONTH1) || currentInputState.equals(InputState.MONTH2)) {
                    // Minute steps carry into the hour in the same way; for example, 09:00 minus
                    // one minute gives 08:59.
                    gc.add(java.util.Calendar.MINUTE, -1);
                }
                currentDate = gc.getTime();
                setTextFromCurrentDate();
            }
        });

        btnPlus1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime(currentDate);
                if (currentInputState.equals(InputState.DAY1) || currentInputState.equals(InputState.DAY2)) {
                    gc.add(java.util.Calendar.HOUR_OF_DAY, 1);
                }
                if (currentInputState.equals(InputState.MONTH1) || currentInputState.equals(InputState.MONTH2)) {
                    gc.add(java.util.Calendar.MINUTE, 1);
                }
                currentDate = gc.getTime();
                setTextFromCurrentDate();
            }
        });

        String nextText = getIntent().getStringExtra("nextText");
        if (nextText == null) {
            nextText = getString(R.string.qdp_label_next);
        }
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setText(nextText);

        OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        };
        btnNext.setOnClickListener(ocl);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn0 = (Button) findViewById(R.id.btn0);
        btn0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(0);
            }
        });
        btn1 = (Button) findViewById(R.id.btn1);
        btn1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(1);
            }
        });
        btn2 = (Button) findViewById(R.id.btn2);
        btn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(2);
            }
        });
        btn3 = (Button) findViewById(R.id.btn3);
        btn3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(3);
            }
        });
        btn4 = (Button) findViewById(R.id.btn4);
        btn4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(4);
            }
        });
        btn5 = (Button) findViewById(R.id.btn5);
        btn5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(5);
            }
        });
        btn6 = (Button) findViewById(R.id.btn6);
        btn6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(6);
            }
        });
        btn7 = (Button) findViewById(R.id.btn7);
        btn7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(7);
            }
        });
        btn8 = (Button) findViewById(R.id.btn8);
        btn8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(8);
            }
        });
        btn9 = (Button) findViewById(R.id.btn9);
        btn9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(9);
            }
        });
        // Highlights the starting slot. setFocusTo touches all six digit fields, including the
        // year pair, so they must all be bound by the lines above.
        setFocusTo(currentInputState);
    }

    /**
     * Binds the summary-and-comment layout. It shows the chosen activity and a date line, and on
     * Next stores the typed comment and calls proceed, which is in its COMMENT step and saves the
     * entry. The button defaults to the save label unless nextText overrides it.
     */
    private void initCommentView() {
        setTitle(getString(R.string.qdp_save_title));

        String nextText = getIntent().getStringExtra("nextText");
        if (nextText == null) {
            nextText = getString(R.string.qdp_save_entry);
        }
        final TextView txtComment = (TextView) findViewById(R.id.txtComment);
        TextView txtActivity = (TextView) findViewById(R.id.txtActivity);
        TextView lblDate = (TextView) findViewById(R.id.lblDate);
        TextView txtDate = (TextView) findViewById(R.id.txtDate);

        // Needs currentActivityId already set, either by the chooser or by the activityId extra.
        txtActivity.setText(Helpers.getDisplayNameByActivityId(currentActivityId));
        String dateString = "";
        dateString = dateString + Helpers.shortDateFormatter.format(startDate);
        // Timed entries add the start and end times and a duration in hours from endDate minus
        // startDate. For example, 09:00 to 10:30 passes 5,400,000 ms to
        // Helpers.getDurationStringAsHours.
        if (dialogType.equals(DialogType.MANUAL_ENTRY)) {
            dateString = dateString + " " + Helpers.hourFormatter.format(startDate);
            dateString = dateString + " - " + Helpers.hourFormatter.format(endDate);
            dateString = dateString + " (";
            dateString = dateString + Helpers.getDurationStringAsHours((endDate.getTime() - startDate.getTime()), true);
            dateString = dateString + ")";
        }

        // Unit entries add the count after the day, using the same integer-style formatter as the
        // picker.
        if (dialogType == DialogType.MANUAL_UNIT_ENTRY) {
            lblDate.setText(getString(R.string.unit_picker_summary_date_label));
            dateString = dateString + ": " + Helpers.doubleFormatterAsInt.format(currentNumberOfUnits);
        }

        txtDate.setText(dateString);
        btnNext = (Button) findViewById(R.id.btnNext);

        btnNext.setText(nextText);

        OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String theComment = txtComment.getText().toString();
                if (theComment.length() > 0) {
                    // A comment containing a semicolon or a vertical bar is refused with a toast.
                    // The view stays open and proceed is not called.
                    if (theComment.contains(";") || theComment.contains("|")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.comment_invalid_characters),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    currentComment = txtComment.getText().toString();
                } else {
                    // An empty box stores null rather than an empty string.
                    currentComment = null;
                }

                proceed();
            }
        };
        btnNext.setOnClickListener(ocl);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtComment.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

    }

    private void initActivityView() {
        final ListView lv = (ListView) findViewById(R.id.lv);
        setTitle(getString(R.string.qdp_label_choose_activity));

        ArrayList<String> activityLabels = new ArrayList<String>();
        activityLabels.add("foo");
        for (TTActivity activity : Singleton.getInstance().getAllActivities()) {
            if (activity.getIsArchived()) {
                // skip. do not show.
            } else {
                activityLabels.add(activity.getDisplayString());
            }
        }

        // This is the array adapter, it takes the context of the activity as a
        // first parameter, the type of list view as a second parameter and your
        // array as a third parameter.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                activityLabels);
        lv.setAdapter(arrayAdapter);
        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = lv.getItemAtPosition(position);
                String activityString = (String) item;

                Long activityId = Helpers.findActivityIdByDisplayString(activityString);
                if (activityId != null) {
                    HistoryEntry newEntry = new HistoryEntry();
                    newEntry.setStartTime(startDate);
                    newEntry.setEndTime(endDate);
                    newEntry.setActivityId(activityId);
                    newEntry.setComment(null);
                    Helpers.saveHistoryEntry(getApplicationContext(), newEntry, false, false);
                    // finish activity, return to main view
                    finish();

                }
            }
        });
    }

    /**
     * Binds the digit layout for day, month and two-digit year. Plus/minus step the day, month or
     * year depending on which pair has focus, and focus starts on the first day digit.
     */
    private void initDateView() {
        InputType oldInputType = currentInputType;
        currentInputType = InputType.DATE;
        currentInputState = InputState.DAY1;

        txtDay1 = (TextView) findViewById(R.id.txtDay1);
        txtDay2 = (TextView) findViewById(R.id.txtDay2);
        txtMonth1 = (TextView) findViewById(R.id.txtMonth1);
        txtMonth2 = (TextView) findViewById(R.id.txtMonth2);
        txtYear1 = (TextView) findViewById(R.id.txtYear1);
        txtYear2 = (TextView) findViewById(R.id.txtYear2);
        txtWeekday = (TextView) findViewById(R.id.txtWeekday);

        TextView lblMonth = (TextView) findViewById(R.id.lblMonth);
        // The middle label is set to month here because initTimeView writes a time label into the
        // same widget.
        lblMonth.setText(getString(R.string.qdp_label_month));
        setTextFromCurrentDate();

        btnMinus1 = (Button) findViewById(R.id.btnMinus1);
        btnPlus1 = (Button) findViewById(R.id.btnPlus1);

        txtDay1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.DAY1;
                setFocusTo(currentInputState);
            }
        });
        txtDay2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.DAY1;
                setFocusTo(currentInputState);
            }
        });
        txtMonth1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.MONTH1;
                setFocusTo(currentInputState);
            }
        });
        txtMonth2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.MONTH1;
                setFocusTo(currentInputState);
            }
        });
        txtYear1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.YEAR1;
                setFocusTo(currentInputState);
            }
        });
        txtYear2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.YEAR1;
                setFocusTo(currentInputState);
            }
        });

        btnMinus1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime(currentDate);
                if (currentInputState.equals(InputState.DAY1) || currentInputState.equals(InputState.DAY2)) {
                    // Steps across month or year boundaries carry: 1 March minus one day gives the
                    // last day of February. A month step that lands on a shorter month clamps, so
                    // 31 January plus one month gives the last day of February.
                    gc.add(java.util.Calendar.DAY_OF_YEAR, -1);
                }
                if (currentInputState.equals(InputState.MONTH1) || currentInputState.equals(InputState.MONTH2)) {
                    gc.add(java.util.Calendar.MONTH, -1);
                }
                if (currentInputState.equals(InputState.YEAR1) || currentInputState.equals(InputState.YEAR2)) {
                    gc.add(java.util.Calendar.YEAR, -1);
                }
                currentDate = gc.getTime();
                setTextFromCurrentDate();
            }
        });

        btnPlus1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime(currentDate);
                if (currentInputState.equals(InputState.DAY1) || currentInputState.equals(InputState.DAY2)) {
                    gc.add(java.util.Calendar.DAY_OF_YEAR, 1);
                }
                if (currentInputState.equals(InputState.MONTH1) || currentInputState.equals(InputState.MONTH2)) {
                    gc.add(java.util.Calendar.MONTH, 1);
                }
                if (currentInputState.equals(InputState.YEAR1) || currentInputState.equals(InputState.YEAR2)) {
                    gc.add(java.util.Calendar.YEAR, 1);
                }
                currentDate = gc.getTime();
                setTextFromCurrentDate();
            }
        });

        String nextText = getIntent().getStringExtra("nextText");
        if (nextText == null) {
            nextText = getString(R.string.qdp_label_next);
        }
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setText(nextText);

        OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        };
        btnNext.setOnClickListener(ocl);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn0 = (Button) findViewById(R.id.btn0);
        btn0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(0);
            }
        });
        btn1 = (Button) findViewById(R.id.btn1);
        btn1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(1);
            }
        });
        btn2 = (Button) findViewById(R.id.btn2);
        btn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(2);
            }
        });
        btn3 = (Button) findViewById(R.id.btn3);
        btn3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(3);
            }
        });
        btn4 = (Button) findViewById(R.id.btn4);
        btn4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(4);
            }
        });
        btn5 = (Button) findViewById(R.id.btn5);
        btn5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(5);
            }
        });
        btn6 = (Button) findViewById(R.id.btn6);
        btn6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(6);
            }
        });
        btn7 = (Button) findViewById(R.id.btn7);
        btn7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(7);
            }
        });
        btn8 = (Button) findViewById(R.id.btn8);
        btn8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(8);
            }
        });
        btn9 = (Button) findViewById(R.id.btn9);
        btn9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(9);
            }
        });
        setFocusTo(currentInputState);
    }

    /**
     * Splits the formatted currentDate into single digits for the fields. Times come from
     * Helpers.hourFormatter split on a colon, two digits each for hour and minute. Dates come from
     * Helpers.fullDateDigitsFormatter split on a dash into year, month and day parts, with only
     * the last two year digits shown. The manual modes choose time or date by manualEntryState and
     * render nothing in other states.
     */
    private void setTextFromCurrentDate() {
        if (dialogType.equals(DialogType.TIME_ONLY)) {
            String[] dateArray = Helpers.hourFormatter.format(currentDate).split(":");

            txtDay1.setText("" + dateArray[0].charAt(0));
            txtDay2.setText("" + dateArray[0].charAt(1));
            txtMonth1.setText("" + dateArray[1].charAt(0));
            txtMonth2.setText("" + dateArray[1].charAt(1));
        } else {
            if (dialogType.equals(DialogType.DATE_ONLY)) {
                String[] dateArray = Helpers.fullDateDigitsFormatter.format(currentDate).split("-");

                txtDay1.setText("" + dateArray[2].charAt(0));
                txtDay2.setText("" + dateArray[2].charAt(1));
                txtMonth1.setText("" + dateArray[1].charAt(0));
                txtMonth2.setText("" + dateArray[1].charAt(1));
                // Characters 2 and 3 of the four-digit year; 2024 shows 2 and 4, and
                // getDateFromText puts 20 back in front.
                txtYear1.setText("" + dateArray[0].charAt(2));
                txtYear2.setText("" + dateArray[0].charAt(3));
                txtWeekday.setText(Helpers.fullLocalizedDayStringFormatter.format(currentDate));
            } else {
                if (dialogType.equals(DialogType.MANUAL_ENTRY) || dialogType == DialogType.MANUAL_UNIT_ENTRY) {
                    if (manualEntryState == ManualEntryState.START_TIME || manualEntryState == ManualEntryState.END_TIME) {
                        String[] dateArray = Helpers.hourFormatter.format(currentDate).split(":");

                        txtDay1.setText("" + dateArray[0].charAt(0));
                        txtDay2.setText("" + dateArray[0].charAt(1));
                        txtMonth1.setText("" + dateArray[1].charAt(0));
                        txtMonth2.setText("" + dateArray[1].charAt(1));
                    }
                    if (manualEntryState == ManualEntryState.START_DATE) {
                        String[] dateArray = Helpers.fullDateDigitsFormatter.format(currentDate).split("-");

                        txtDay1.setText("" + dateArray[2].charAt(0));
                        txtDay2.setText("" + dateArray[2].charAt(1));
                        txtMonth1.setText("" + dateArray[1].charAt(0));
                        txtMonth2.setText("" + dateArray[1].charAt(1));
                        txtYear1.setText("" + dateArray[0].charAt(2));
                        txtYear2.setText("" + dateArray[0].charAt(3));
                        txtWeekday.setText(Helpers.fullLocalizedDayStringFormatter.format(currentDate));
                    }
                }

            }
        }
    }

    // returns true once the last field has been entered
    private boolean increaseInputState() {
        // The date order runs DAY1, DAY2, MONTH1, MONTH2, YEAR1, YEAR2 and wraps to DAY1; the time
        // order wraps after MONTH2. done is true only on that wrap, which tells focusNext that a
        // full value has been typed.
        boolean done = false;
        switch (currentInputState) {
            case DAY1:
                currentInputState = InputState.DAY2;
                break;
            case DAY2:
                currentInputState = InputState.MONTH1;
                break;
            case MONTH1:
                currentInputState = InputState.MONTH2;
                break;
            case MONTH2:
                if (currentInputType == InputType.DATE) {
                    currentInputState = InputState.YEAR1;
                } else {
                    currentInputState = InputState.DAY1;// start at the top
                    done = true;
                }
                break;
            case YEAR1:
                currentInputState = InputState.YEAR2;
                break;
            case YEAR2:
                currentInputState = InputState.DAY1;
                done = true;
                break;
            default:
                break;

        }
        return done;
    }

    /**
     * Runs after each accepted digit: syncs currentDate with the fields typed so far, then moves
     * focus on. && binds tighter than ||, so the date sync runs for either manual mode in START_DATE,
     * or for DATE_ONLY. While a partly typed date is invalid, currentDate and the fields stay as
     * typed until the date becomes valid.
     */
    private void focusNext() {
        // set input from date
        if ((dialogType.equals(DialogType.MANUAL_ENTRY) || dialogType == DialogType.MANUAL_UNIT_ENTRY) && (manualEntryState == ManualEntryState.START_DATE)
                || dialogType.equals(DialogType.DATE_ONLY)) {
            // Only a valid date is copied back. The re-render then also updates the weekday label
            // for the new date.
            Date d = getDateFromText();
            if (d != null) {
                currentDate = d;
                setTextFromCurrentDate();
            }
        }
        // set input from time
        if ((dialogType.equals(DialogType.MANUAL_ENTRY) && (manualEntryState == ManualEntryState.START_TIME || manualEntryState == ManualEntryState.END_TIME))
                || dialogType.equals(DialogType.TIME_ONLY)) {
            // The time is applied after every digit. For example, with 08:15 shown, typing 2 makes
            // the hour fields read 2 and 8; the hour 28 is ignored by applyTimeFromTextToDate, so
            // currentDate keeps 08:15 until the second digit arrives.
            currentDate = applyTimeFromTextToDate(currentDate);
        }

        // Advance the slot only after syncing, so the sync above reads the fields including the
        // digit just typed.
        boolean done = increaseInputState();

        if (done) {
            // With autoProceed set, completing the last slot acts like pressing Next.
            if (autoProceed) {
                proceed();
            } else {
                // do nothing, the user may now proceed.
                setFocusTo(currentInputState);
            }
        } else {
            setFocusTo(currentInputState);
        }
    }

    private void returnResult() {
        LogS.d("DatePickerDialogActivity", "returnResult");
        Intent resultIntent = new Intent();
        resultIntent.putExtra(UnchargedDateRangeActivity.DATE_PICKER_RESULT, currentDate.getTime());
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Resets all six fields to a transparent background with white text. It then gives the active
     * slot the strong highlight and its partner digit the group highlight, both with black text,
     * so the pair reads as one unit.
     */
    private void setFocusTo(InputState state) {
        txtDay1.setBackgroundColor(getResources().getColor(R.color.transparent));
        txtDay2.setBackgroundColor(getResources().getColor(R.color.transparent));
        txtMonth1.setBackgroundColor(getResources().getColor(R.color.transparent));
        txtMonth2.setBackgroundColor(getResources().getColor(R.color.transparent));
        txtYear1.setBackgroundColor(getResources().getColor(R.color.transparent));
        txtYear2.setBackgroundColor(getResources().getColor(R.color.transparent));

        txtDay1.setTextColor(getResources().getColor(R.color.white));
        txtDay2.setTextColor(getResources().getColor(R.color.white));
        txtMonth1.setTextColor(getResources().getColor(R.color.white));
        txtMonth2.setTextColor(getResources().getColor(R.color.white));
        txtYear1.setTextColor(getResources().getColor(R.color.white));
        txtYear2.setTextColor(getResources().getColor(R.color.white));

        if (state.equals(InputState.DAY1)) {
            txtDay1.setBackgroundColor(getResources().getColor(R.color.datepicker_highlight));
            txtDay2.setBackgroundColor(getResources().getColor(R.color.datepicker_group_highlight));

            txtDay1.setTextColor(getResources().getColor(R.color.black));
            txtDay2.setTextColor(getResources().getColor(R.color.black));
        }
        if (state.equals(InputState.DAY2)) {
            txtDay2.setBackgroundColor(getResources().getColor(R.color.datepicker_highlight));
            txtDay1.setBackgroundColor(getResources().getColor(R.color.datepicker_group_highlight));

            txtDay1.setTextColor(getResources().getColor(R.color.black));
            txtDay2.setTextColor(getResources().getColor(R.color.black));
        }
        if (state.equals(InputState.MONTH1)) {
            txtMonth1.setBackgroundColor(getResources().getColor(R.color.datepicker_highlight));
            txtMonth2.setBackgroundColor(getResources().getColor(R.color.datepicker_group_highlight));

            txtMonth1.setTextColor(getResources().getColor(R.color.black));
            txtMonth2.setTextColor(getResources().getColor(R.color.black));
        }
        if (state.equals(InputState.MONTH2)) {
            txtMonth2.setBackgroundColor(getResources().getColor(R.color.datepicker_highlight));
            txtMonth1.setBackgroundColor(getResources().getColor(R.color.datepicker_group_highlight));

            txtMonth1.setTextColor(getResources().getColor(R.color.black));
            txtMonth2.setTextColor(getResources().getColor(R.color.black));
        }
        if (state.equals(InputState.YEAR1)) {
            txtYear1.setBackgroundColor(getResources().getColor(R.color.datepicker_highlight));
            txtYear2.setBackgroundColor(getResources().getColor(R.color.datepicker_group_highlight));

            txtYear1.setTextColor(getResources().getColor(R.color.black));
            txtYear2.setTextColor(getResources().getColor(R.color.black));
        }
        if (state.equals(InputState.YEAR2)) {
            txtYear2.setBackgroundColor(getResources().getColor(R.color.datepicker_highlight));
            txtYear1.setBackgroundColor(getResources().getColor(R.color.datepicker_group_highlight));

            txtYear1.setTextColor(getResources().getColor(R.color.black));
            txtYear2.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Writes one digit into the active slot and then advances through focusNext. A rejected digit
     * leaves the field and the focus as they were.
     */
    private void doInput(Integer input) {
        boolean wasValid = true;
        switch (currentInputState) {
            // Only the first digit of the left and middle pairs is range-checked, so values such
            // as day 39 or hour 29 can still be typed; getDateFromText and applyTimeFromTextToDate
            // decide whether they count.
            case DAY1:
                // first digit of day or hour
                if (currentInputType.equals(InputType.DATE)) {
                    // allow max 31
                    if (input == 0 || input == 1 || input == 2 || input == 3) {
                        txtDay1.setText("" + input);
                    } else {
                        wasValid = false;
                    }
                }
                if (currentInputType.equals(InputType.TIME)) {
                    // allow max 23
                    if (input == 0 || input == 1 || input == 2) {
                        txtDay1.setText("" + input);
                    } else {
                        wasValid = false;
                    }
                }
                break;
            case DAY2:
                txtDay2.setText("" + input);
                break;
            case MONTH1:
                if (currentInputType.equals(InputType.DATE)) {
                    // allow max 19
                    if (input == 0 || input == 1) {
                        txtMonth1.setText("" + input);
                    } else {
                        wasValid = false;
                    }
                }
                if (currentInputType.equals(InputType.TIME)) {
                    // allow max 59
                    if (input >= 0 && input <= 5) {
                        txtMonth1.setText("" + input);
                    } else {
                        wasValid = false;
                    }
                }
                break;
            case MONTH2:
                txtMonth2.setText("" + input);
                break;
            case YEAR1:
                // Both year digits accept any digit, giving years 2000 to 2099 after the 20
                // prefix.
                txtYear1.setText("" + input);
                break;
            case YEAR2:
                txtYear2.setText("" + input);
                break;
        }
        if (wasValid) {
            focusNext();
        }
    }

    /**
     * Reads the hour from the left pair and the minute from the middle pair and sets them on a
     * copy of the given date, zeroing seconds and milliseconds. Example: fields 1, 4, 3, 0 on any
     * day give 14:30:00.000 on that day. An hour of 24 or more returns an unchanged copy.
     */
    private Date applyTimeFromTextToDate(Date d) {

        // Integer.valueOf throws on an empty or non-digit field, so the four fields must hold
        // digits, as the renderers and doInput leave them.
        int day1 = Integer.valueOf(txtDay1.getText().toString());
        int day2 = Integer.valueOf(txtDay2.getText().toString());
        int month1 = Integer.valueOf(txtMonth1.getText().toString());
        int month2 = Integer.valueOf(txtMonth2.getText().toString());

        int hourOfDay = Integer.valueOf("" + day1 + day2);
        int minute = Integer.valueOf("" + month1 + month2);

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        Date newDate = new Date(d.getTime());
        if (hourOfDay < 24) {
            gc.set(java.util.Calendar.HOUR_OF_DAY, hourOfDay);
            gc.set(java.util.Calendar.MINUTE, minute);
            gc.set(java.util.Calendar.SECOND, 0);
            gc.set(java.util.Calendar.MILLISECOND, 0);
            newDate = gc.getTime();
        }

        LogS.d("applyTimeFromTextToDate", "date: " + newDate);
        return newDate;
    }

    /**
     * Rebuilds a date from the six fields as 20yy-MM-dd and parses it with
     * Helpers.fullDateDigitsFormatter. It returns null when formatting the parsed date does not
     * give back the same text, which catches values the parser moves to another day. Example: day
     * 31, month 02, year 25 builds 2025-02-31; a lenient parse gives 3 March, which formats as
     * 2025-03-03, so the result is null.
     */
    private Date getDateFromText() {
        int day1 = Integer.valueOf(txtDay1.getText().toString());
        int day2 = Integer.valueOf(txtDay2.getText().toString());
        int month1 = Integer.valueOf(txtMonth1.getText().toString());
        int month2 = Integer.valueOf(txtMonth2.getText().toString());
        int year1 = Integer.valueOf(txtYear1.getText().toString());
        int year2 = Integer.valueOf(txtYear2.getText().toString());
        String dateString = "";
        // The two typed year digits always land in the 2000s.
        dateString = dateString + "20" + year1 + year2;
        dateString = dateString + "-";
        dateString = dateString + month1 + month2;
        dateString = dateString + "-";
        dateString = dateString + day1 + day2;
        LogS.d("DatePickerDialogActivity:getDateFromText", "dateString: " + dateString);
        Date newDate = null;
        try {
            newDate = Helpers.fullDateDigitsFormatter.parse(dateString);
        } catch (ParseException e) {
            LogS.d("DatePickerDialogActivity:getDateFromText", e.getMessage());
        }

        if (!Helpers.fullDateDigitsFormatter.format(newDate).equals(dateString)) {
            // weird date - something is invalid
            newDate = null;
        }

        return newDate;
    }

    /**
     * Adds the menu whose cancel item is handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.date_picker_dialog, menu);
        return true;
    }

    /**
     * The cancel item finishes without setting a result here, so a caller waiting for a result
     * gets RESULT_CANCELED unless one was set earlier. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_cancel:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
