/*
 * For each start intent, calls TheHelper to reload all podcasts from the internet, passing true
 * and TheHelper.ONE_HOUR, and ignores the intent's contents.
 */
package com.calrelor.audvelapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.calrelor.audvelapp.customs.TheHelper;

public class PodcastSyncService extends IntentService {

    public PodcastSyncService() {
        super("PodcastSyncService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        TheHelper.reloadAllPodcastsFromInternetWithoutParallel(this, true, TheHelper.ONE_HOUR);
    }
}
