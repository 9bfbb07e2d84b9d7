/*
 * Sleep timer screen. Each duration button calls setTimer, which adds the duration to the current
 * time, schedules the alarm and stores the end. Cancel removes the same alarm and stores 0.
 * onResume and each change call showTimer, which reads the stored end back. The alarm and the
 * stored value are updated together in both paths, so the text matches the pending alarm.
 */
package com.calrelor.audvelapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.calrelor.audvelapp.services.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sleep timer. A chosen time sets an alarm that fires AlarmReceiver (which stops playback), and
 * the end time is kept in the "timer" preferences (0 = no timer), which AlarmReceiver clears.
 * The "color" extra, when not 0, tints the toolbar.
 */
public class TimerActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView timerStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_timer);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Sleep timer");

        // A default of 0 leaves the theme's toolbar colour in place. Because of that, a colour
        // whose int value is 0 cannot be applied.
        int color = getIntent().getIntExtra("color", 0);
        if (color != 0) {
            toolbar.setBackgroundColor(color);
        }

        timerStatus = (TextView) findViewById(R.id.timerStatus);

        View.OnClickListener choiceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tenMinutes) {
                    setTimer(TheHelper.TEN_MINUTES);
                } else if (v.getId() == R.id.twentyMinutes) {
                    // Twenty and thirty minutes are built as multiples of TheHelper.TEN_MINUTES,
                    // so all four choices share TheHelper's unit.
                    setTimer(2 * TheHelper.TEN_MINUTES);
                } else if (v.getId() == R.id.thirtyMinutes) {
                    setTimer(3 * TheHelper.TEN_MINUTES);
                } else if (v.getId() == R.id.oneHour) {
                    setTimer(TheHelper.ONE_HOUR);
                }
            }
        };
        ((Button) findViewById(R.id.tenMinutes)).setOnClickListener(choiceListener);
        ((Button) findViewById(R.id.twentyMinutes)).setOnClickListener(choiceListener);
        ((Button) findViewById(R.id.thirtyMinutes)).setOnClickListener(choiceListener);
        ((Button) findViewById(R.id.oneHour)).setOnClickListener(choiceListener);

        Button cancelTimer = (Button) findViewById(R.id.cancelTimer);
        cancelTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimer();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showTimer();
    }

    /**
     * Uses request code 0 and an equal Intent every time, so getBroadcast returns a matching
     * PendingIntent. Setting a timer again replaces the earlier alarm, and cancel finds the one
     * that was set.
     */
    private PendingIntent alarmIntent() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void setTimer(long duration) {
        // Wall-clock milliseconds, the same clock RTC_WAKEUP uses, which also wakes the device.
        // For example, ten minutes chosen at 22:00 gives an end of 22:10, shown as "Stops at
        // 22:10".
        long end = new Date().getTime() + duration;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, end, alarmIntent());
        storeTimer(end);
        showTimer();
        Snackbar.make(toolbar, "Timer set", Snackbar.LENGTH_SHORT).show();
    }

    private void cancelTimer() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent());
        // 0 is the "no timer" value. showTimer treats it, like any past end, as no timer.
        storeTimer(0);
        showTimer();
        Snackbar.make(toolbar, "Timer cancelled", Snackbar.LENGTH_SHORT).show();
    }

    private void storeTimer(long end) {
        SharedPreferences.Editor editor = getSharedPreferences("timer", MODE_PRIVATE).edit();
        editor.putLong("timer", end);
        // commit saves the end to disk before returning. This stored value is what AlarmReceiver
        // later clears.
        editor.commit();
    }

    /**
     * Shows the pending timer's end, or that none is set (an end already past counts as none).
     */
    private void showTimer() {
        long end = getSharedPreferences("timer", MODE_PRIVATE).getLong("timer", 0);
        // Comparing with the current time means an end left over from an alarm that already fired
        // shows "No timer" without another write.
        if (end > new Date().getTime()) {
            // HH:mm gives 24-hour time whatever the device's clock setting; only the locale comes
            // from the device.
            timerStatus.setText("Stops at " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(end)));
        } else {
            timerStatus.setText("No timer");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
