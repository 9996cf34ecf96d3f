/*
 * Lets the user edit a millisecond duration as four digits, two for hours and two for minutes, and
 * returns it to the calling activity. onCreate reads the starting duration and an optional entry
 * id from the launching intent. initView then wires the digit keypad, the plus/minus buttons, four
 * preset buttons and the save/cancel buttons. Edits go through the shared fields currentDuration
 * and currentInputState: digits are written into the TextViews, getDurationFromText turns them
 * into milliseconds, and setTextFromCurrentDuration renders the total back, so after each edit the
 * shown digits come from the total. proceed checks that the total is positive, and returnResult
 * sends it back with the start/end choice.
 */
package com.galtaza.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Result contract: RESULT_OK carries change_duration_result in milliseconds, entryId and from
 * ("start" or "end"), while cancel returns RESULT_CANCELED with an empty intent.
 */
public class ChangeDurationActivity extends Activity {
    /**
     * Digit fields, as weighted in getDurationFromText: txtDay1 and txtDay2 are the tens and units
     * of the hours, and txtMonth1 and txtMonth2 are the tens and units of the minutes.
     */
    private TextView txtDay1 = null;
    private TextView txtDay2 = null;
    private TextView txtMonth1 = null;
    private TextView txtMonth2 = null;
    /**
     * returnResult reports "start" when rBtnFromStart is checked and "end" otherwise.
     */
    private RadioButton rBtnFromStart = null;
    private RadioButton rBtnFromEnd = null;
    /**
     * Duration being edited, in milliseconds; it starts from the "millis" extra and afterwards
     * changes only through the digits, the presets or the plus/minus buttons.
     */
    private Long currentDuration = 0l;
    /**
     * Id handed back unchanged in the result; null when the launching intent had no entryId or had
     * -1.
     */
    private Long currentEntryId = null;
    /**
     * When true, getting past the last minute digit submits through proceed instead of only moving
     * the highlight back to the first hour digit.
     */
    private boolean autoProceed = false;

    /**
     * Which digit the next keypad press fills; the order DAY1, DAY2, MONTH1, MONTH2 is the cycle
     * that increaseInputState walks.
     */
    private enum InputState {
        DAY1,
        DAY2,
        MONTH1,
        MONTH2;


    }
    private InputState currentInputState = InputState.DAY1;

    Button btnMinus1 = null;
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
     * Preset buttons whose labels and values depend on whether an hour or a minute digit is
     * focused; see setFocusTo and doOption.
     */
    Button btnOption1 = null;
    Button btnOption2 = null;
    Button btnOption3 = null;
    Button btnOption4 = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_duration);

        // A missing "millis" extra leaves the duration at 0, which proceed refuses until the user
        // enters a positive time.
        currentDuration = getIntent().getLongExtra("millis", 0l);
        // -1 is the sentinel for no entry; it is mapped to null, so the result extra is null
        // rather than -1.
        currentEntryId = getIntent().getLongExtra("entryId", -1);
        if (currentEntryId == -1) {
            currentEntryId = null;
        }
        initView();
    }

    private void initView() {
        txtDay1 = (TextView) findViewById(R.id.txtDay1);
        txtDay2 = (TextView) findViewById(R.id.txtDay2);
        txtMonth1 = (TextView) findViewById(R.id.txtMonth1);
        txtMonth2 = (TextView) findViewById(R.id.txtMonth2);


        btnMinus1 = (Button) findViewById(R.id.btnMinus1);
        btnPlus1 = (Button) findViewById(R.id.btnPlus1);

        // Needs the four digit TextViews looked up above; it fills them from currentDuration
        // before any listener can read them back.
        setTextFromCurrentDuration();

        txtDay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.DAY1;
                setFocusTo(currentInputState);
            }
        });

        // Tapping the units digit of the hours also selects DAY1, so typing restarts the hour pair
        // from its tens digit.
        txtDay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.DAY1;
                setFocusTo(currentInputState);
            }
        });

        txtMonth1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.MONTH1;
                setFocusTo(currentInputState);
            }
        });

        // Same for the minutes: either minute digit selects MONTH1.
        txtMonth2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentInputState = InputState.MONTH1;
                setFocusTo(currentInputState);
            }
        });

        // In an hour state the step is one hour (3,600,000 ms), and in a minute state one minute
        // (60,000 ms). A step that would go below zero is dropped: 00:30 (1,800,000 ms) minus one
        // hour gives -1,800,000, so the duration stays at 00:30.
        btnMinus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long duration = currentDuration;

                if (currentInputState.equals(InputState.DAY1) || currentInputState.equals(InputState.DAY2)) {
                    duration = duration - 1l*1000l*60l*60l;
                }
                if (currentInputState.equals(InputState.MONTH1) || currentInputState.equals(InputState.MONTH2)) {
                    duration = duration - 1l*1000l*60l;
                }
                if (duration >= 0) {
                    currentDuration = duration;
                }
                setTextFromCurrentDuration();
            }
        });

        // Same step sizes as minus but with no upper bound; the digits are redrawn from the new
        // total.
        btnPlus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long duration = currentDuration;

                if (currentInputState.equals(InputState.DAY1) || currentInputState.equals(InputState.DAY2)) {
                    duration = duration + 1l*1000l*60l*60l;
                }
                if (currentInputState.equals(InputState.MONTH1) || currentInputState.equals(InputState.MONTH2)) {
                    duration = duration + 1l*1000l*60l;
                }
                currentDuration = duration;
                setTextFromCurrentDuration();
            }
        });

        // The caller can relabel the confirm button with the "nextText" extra; without it the
        // button shows the save string.
        String nextButtonText = getIntent().getStringExtra("nextText");
        if (nextButtonText == null) {
            nextButtonText = getString(R.string.save);
        }
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setText(nextButtonText);
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        };
        btnNext.setOnClickListener(ocl);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling sends no extras, so the caller gets RESULT_CANCELED and an empty
                // intent.
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        // Each digit button passes its own value to doInput.
        btn0 = (Button) findViewById(R.id.btn0);
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(0);
            }
        });
        btn1 = (Button) findViewById(R.id.btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(1);
            }
        });
        btn2 = (Button) findViewById(R.id.btn2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(2);
            }
        });
        btn3 = (Button) findViewById(R.id.btn3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(3);
            }
        });
        btn4 = (Button) findViewById(R.id.btn4);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(4);
            }
        });
        btn5 = (Button) findViewById(R.id.btn5);
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(5);
            }
        });
        btn6 = (Button) findViewById(R.id.btn6);
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(6);
            }
        });
        btn7 = (Button) findViewById(R.id.btn7);
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(7);
            }
        });
        btn8 = (Button) findViewById(R.id.btn8);
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(8);
            }
        });
        btn9 = (Button) findViewById(R.id.btn9);
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInput(9);
            }
        });

        rBtnFromStart = (RadioButton) findViewById(R.id.rBtnFromStart);
        rBtnFromEnd = (RadioButton) findViewById(R.id.rBtnFromEnd);
        // "From start" is the default, so the result reports "end" only if the user picks the
        // other option.
        rBtnFromStart.setChecked(true);
        // Presets pass 1 to 4 to doOption, which maps them to hour or minute values depending on
        // the focused group.
        btnOption1 = (Button) findViewById(R.id.btnOption1);
        btnOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doOption(1);
            }
        });
        btnOption2 = (Button) findViewById(R.id.btnOption2);
        btnOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doOption(2);
            }
        });
        btnOption3 = (Button) findViewById(R.id.btnOption3);
        btnOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doOption(3);
            }
        });
        btnOption4 = (Button) findViewById(R.id.btnOption4);
        btnOption4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doOption(4);
            }
        });

        // Must run last: setFocusTo relabels btnOption1 to btnOption4, which are only assigned
        // just above.
        setFocusTo(currentInputState);
    }

    /**
     * Fills both digits of the focused group with a preset and leaves the other group as it is.
     * For hours, 1 to 4 give 00, 01, 02 and 03; for minutes they give 00, 15, 30 and 45. For
     * example, with 01:07 shown and the minutes focused, option 3 writes 30 and the total becomes
     * 5,400,000 ms (01:30). Any other value of i writes nothing but still re-reads the digits.
     */
    private void doOption(int i) {
        if (currentInputState.equals(InputState.DAY1) || currentInputState.equals(InputState.DAY2)) {
            switch (i) {
                case 1:
                    txtDay1.setText("0");
                    txtDay2.setText("0");
                    break;
                case 2:
                    txtDay1.setText("0");
                    txtDay2.setText("1");
                    break;
                case 3:
                    txtDay1.setText("0");
                    txtDay2.setText("2");
                    break;
                case 4:
                    txtDay1.setText("0");
                    txtDay2.setText("3");
                    break;
            }
            // Re-reading the digits and drawing them back brings currentDuration in line with the
            // preset before focus moves.
            currentDuration = getDurationFromText();
            setTextFromCurrentDuration();
            // Setting the group's second digit makes focusNext step past the whole group, from
            // DAY2 to MONTH1.
            currentInputState = InputState.DAY2;
            focusNext();
        } else if (currentInputState.equals(InputState.MONTH1) || currentInputState.equals(InputState.MONTH2)) {
            switch (i) {
                case 1:
                    txtMonth1.setText("0");
                    txtMonth2.setText("0");
                    break;
                case 2:
                    txtMonth1.setText("1");
                    txtMonth2.setText("5");
                    break;
                case 3:
                    txtMonth1.setText("3");
                    txtMonth2.setText("0");
                    break;
                case 4:
                    txtMonth1.setText("4");
                    txtMonth2.setText("5");
                    break;
            }
            currentDuration = getDurationFromText();
            setTextFromCurrentDuration();
            // From MONTH2, focusNext wraps to DAY1, which counts as finishing the cycle and calls
            // proceed when autoProceed is set.
            currentInputState = InputState.MONTH2;
            focusNext();
        }
    }

    /**
     * Reads the total from the digits on screen rather than relying on currentDuration, so what is
     * returned is what is shown. A total of 00:00 opens the minimum-duration dialog and keeps the
     * activity open; the dialog's OK button only closes the dialog.
     */
    private void proceed() {
        currentDuration = getDurationFromText();

        if (currentDuration <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ChangeDurationActivity.this);

            builder.setTitle("");
            builder.setMessage(R.string.change_duration_minimum)
                    .setPositiveButton(R.string.ok, null).create();

            builder.show();
        } else {


            returnResult();
        }
    }

    private void returnResult() {
        Intent resultIntent = new Intent();
        // Stored under change_duration_result in milliseconds; entryId may be null when the
        // activity was started without one.
        resultIntent.putExtra("change_duration_result", currentDuration);
        resultIntent.putExtra("entryId", currentEntryId);
        if (rBtnFromStart.isChecked()) {
            resultIntent.putExtra("from", "start");
        } else {
            resultIntent.putExtra("from", "end");
        }

        // finish delivers this result to the activity that started this one for a result.
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Weights each digit and adds them up: tens of hours 36,000,000 ms, hours 3,600,000, tens of
     * minutes 600,000, minutes 60,000. For example, digits 0, 1, 3, 0 give 3,600,000 + 1,800,000 =
     * 5,400,000 ms. Each TextView must hold a parseable integer, or Integer.valueOf throws
     * NumberFormatException. The products use int arithmetic; with single digits the largest, 9
     * tens of hours, is 324,000,000 and fits in an int.
     */
    private Long getDurationFromText() {
        int day1 = Integer.valueOf(txtDay1.getText().toString());
        int day2 = Integer.valueOf(txtDay2.getText().toString());
        int month1 = Integer.valueOf(txtMonth1.getText().toString());
        int month2 = Integer.valueOf(txtMonth2.getText().toString());

        Long newDuration = 0l;
        newDuration += day1*10*60*60*1000;
        newDuration += day2*60*60*1000;
        newDuration += month1*10*60*1000;
        newDuration += month2*60*1000;

        return newDuration;
    }

    /**
     * Formats the total with Helpers.getDurationStringAsHours and splits it on ':'. The first two
     * parts must each have at least two characters, or charAt throws. Only the first two
     * characters of each part are copied into the four fields.
     */
    private void setTextFromCurrentDuration() {
        String durationString = Helpers.getDurationStringAsHours(currentDuration, true, true);
        String[] durationParts = durationString.split(":");

        txtDay1.setText(durationParts[0].charAt(0)+"");
        txtDay2.setText(durationParts[0].charAt(1)+"");
        txtMonth1.setText(durationParts[1].charAt(0)+"");
        txtMonth2.setText(durationParts[1].charAt(1)+"");
    }


    /**
     * Moves one digit along the cycle DAY1, DAY2, MONTH1, MONTH2 and back to DAY1; returns true
     * only on the wrap from MONTH2, which means all four digits have been passed.
     */
    private boolean increaseInputState() {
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
                currentInputState = InputState.DAY1;
                done = true;
                break;
        }
        return done;
    }

    /**
     * Saves the typed digits into currentDuration and redraws them from that total before moving
     * focus, so each keypress or preset ends with the fields matching the stored duration.
     */
    private void focusNext() {
        // Refresh when over the end
        Long workingDuration = getDurationFromText();


        // Update
        if (workingDuration != null) {
            currentDuration = workingDuration;
            setTextFromCurrentDuration();
        }

        // On the wrap to DAY1, either submit (when autoProceed is set) or highlight DAY1 again;
        // otherwise highlight the new digit.
        boolean done = increaseInputState();

        if (done) {
            if (autoProceed) {
                proceed();
            } else {
                setFocusTo(currentInputState);
            }
        } else {
            setFocusTo(currentInputState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Writes the pressed digit into the focused field, replacing its old value, then focusNext
     * saves it and moves on. For example, with 00:00 shown and DAY1 focused, pressing 0, 2, 4, 5
     * gives 00, then 02, then 02:40, then 02:45, and focus wraps back to DAY1.
     */
    private void doInput(Integer input) {

        boolean wasValid = true;

        // Put the real input-value in and refresh the duration, only if the inputs where valid

        switch (currentInputState) {
            case DAY1:
                txtDay1.setText(input+"");
                break;
            case DAY2:
                txtDay2.setText(input+"");
                break;
            case MONTH1:
                txtMonth1.setText(input+"");
                break;
            case MONTH2:
                txtMonth2.setText(input+"");
                break;
        }

        if (wasValid) {
            focusNext();
        }
    }



    /**
     * First resets all four fields to a transparent background with white text, so no highlight
     * from the previous state is left behind. It then gives the focused digit datepicker_highlight
     * and the other digit of its group datepicker_group_highlight, both with black text, and
     * finally relabels the presets for the focused group.
     */
    private void setFocusTo(InputState state) {
        // Set all to transparent
        txtDay1.setBackgroundColor(getResources().getColor(R.color.transparent));
        txtDay2.setBackgroundColor(getResources().getColor(R.color.transparent));
        txtMonth1.setBackgroundColor(getResources().getColor(R.color.transparent));
        txtMonth2.setBackgroundColor(getResources().getColor(R.color.transparent));

        txtDay1.setTextColor(getResources().getColor(R.color.white));
        txtDay2.setTextColor(getResources().getColor(R.color.white));
        txtMonth1.setTextColor(getResources().getColor(R.color.white));
        txtMonth2.setTextColor(getResources().getColor(R.color.white));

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

        // These labels must match the values that doOption writes for the same group.
        if (state.equals(InputState.DAY1) || state.equals(InputState.DAY2)) {
            btnOption1.setText("00:");
            btnOption2.setText("01:");
            btnOption3.setText("02:");
            btnOption4.setText("03:");
        }
        if (state.equals(InputState.MONTH1) || state.equals(InputState.MONTH2)) {
            btnOption1.setText(":00");
            btnOption2.setText(":15");
            btnOption3.setText(":30");
            btnOption4.setText(":45");
        }

    }
}
