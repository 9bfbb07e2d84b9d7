package com.calrelor.audvelapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calrelor.audvelapp.customs.TheHelper;

/**
 * Receiver that sends the stop action when the timer goes off.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        TheHelper.makeAction(context, "stop");
        // The stored timer is cleared after the stop action is sent, so a zero value means no
        // timer is pending.
        blankTime(context);
    }

    /**
     * Resets the stored timer value in shared preferences.
     */
    private void blankTime(Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences("timer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("timer", 0);
        // commit writes synchronously, so the reset is on disk before onReceive returns and the
        // receiver may be torn down.
        editor.commit();
    }
}
