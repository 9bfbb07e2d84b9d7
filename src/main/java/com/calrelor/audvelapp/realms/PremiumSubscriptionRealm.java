/*
 * Realm row holding a subscription's beginning and duration as two longs; nothing here adds them
 * or compares them with the current time.
 */
package com.calrelor.audvelapp.realms;

import io.realm.RealmObject;

public class PremiumSubscriptionRealm extends RealmObject {

    private long beginning;
    private long duration;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setBeginning(long beginning) {
        this.beginning = beginning;
    }

    public long getBeginning() {
        return beginning;
    }

    public long getDuration() {
        return duration;
    }
}
