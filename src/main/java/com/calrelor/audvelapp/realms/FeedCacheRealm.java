/*
 * Realm row caching one feed. url identifies the feed, cache holds its content as a string, and
 * lastCached is a long set by the caller; nothing here checks how old the cache is.
 */
package com.calrelor.audvelapp.realms;

import io.realm.RealmObject;

public class FeedCacheRealm extends RealmObject {

    private long lastCached;

    private String cache;

    private String url;

    public void setCache(String cache) {
        this.cache = cache;
    }

    public void setLastCached(long lastCached) {
        this.lastCached = lastCached;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLastCached() {
        return lastCached;
    }

    public String getCache() {
        return cache;
    }

    public String getUrl() {
        return url;
    }
}
