/*
 * Starts PodcastSyncService each time this receiver gets a broadcast, without checking the intent;
 * the sync work itself runs in that service.
 */
package com.calrelor.audvelapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PodcastSyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        checkForUpdates(context);
    }

    private void checkForUpdates(Context context){
        Intent serviceIntent = new Intent(context, PodcastSyncService.class);
        context.startService(serviceIntent);
    }
}
