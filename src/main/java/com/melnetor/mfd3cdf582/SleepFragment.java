/*
 * Lets the user pick hours and minutes for a sleep timer, starts that timer in ConfigSingleton and
 * shows a countdown of the time left. The timer that matters lives in the singleton; this fragment
 * keeps only a display CountDownTimer. When the view is rebuilt, it asks the singleton for a
 * running timer and restarts the display from the remaining time. The one button toggles between
 * Start, which hides the pickers, confirms with a dialog and starts both timers, and Stop, which
 * cancels both and shows the pickers again.
 */
package com.melnetor.mfd3cdf582;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    View rootView;
    ConfigSingleton config;
    CountDownTimer countDownTimer;
    NumberPicker hours;
    NumberPicker minutes;
    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;
    Button timerBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);
        // The pickers are limited to 0 to 23 hours and 0 to 59 minutes without wrapping, so the
        // longest timer is 23:59.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();

        // If a timer is still running in the singleton, the countdown view is restored instead of
        // the pickers.
        if (config.getCountDownTimer() != null){
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else{
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The button text set by hidePickers and showPickers serves as the state of this
                // toggle.
                if (timerBtn.getText() == "Stop"){
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Example: 1 hour and 30 minutes gives 3600000 + 1800000 = 5400000 ms, which
                    // goes both to the singleton and to the display timer.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });


        return rootView;
    }

    private void startTimer(long duration) {
        // Ticks every 1000 ms. The duration is either a fresh picker value or the singleton's
        // remaining time, so both timers end together.
        countDownTimer = new CountDownTimer(duration, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Formats the remaining ms as hh:mm:ss by taking whole hours off the minutes and
                // whole minutes off the seconds. For example, 5400000 ms shows 01:30:00 and
                // 3661000 ms shows 01:01:01.
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);

            }

            @Override
            public void onFinish() {
                // Clearing the field lets onDestroyView skip a finished timer, and the pickers
                // come back for a new one.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers(){
        // Stop state: the countdown is visible and the pickers and their labels are hidden.
        // INVISIBLE keeps their layout space, so the screen does not jump.
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);

    }

    private void showPickers(){
        // Start state, the reverse of hidePickers, used at first show, on Stop and when the
        // display timer finishes.
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    public void showMsg(){
        // Confirmation only: its OK button just closes the dialog and changes no timer.
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getContext());

        dlgAlert.setTitle("Sleep Timer Set");
        dlgAlert.setMessage("Your sleep timer has been set.");
        dlgAlert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //dismiss the dialog
                    }
                });
        dlgAlert.create().show();
    }

    // The display timer ends with its view; a new view starts it again from the singleton.
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only forwards to the superclass. The views keep their state, so a running countdown is
        // not restarted here.
        super.onConfigurationChanged(newConfig);
    }


}
