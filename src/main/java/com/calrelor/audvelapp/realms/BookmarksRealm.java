/*
 * Realm-persisted bookmark holding a long date, an enclosure URL string and a linked
 * EpisodeObjectRealm, each stored and returned through a plain getter and setter with no checks.
 */
package com.calrelor.audvelapp.realms;

import io.realm.RealmObject;

public class BookmarksRealm extends RealmObject {

    private long date;

    private String enclosureUrl;

    /**
     * Stored as a link to another Realm object, so the bookmarked episode's fields live in
     * EpisodeObjectRealm.
     */
    private EpisodeObjectRealm episodeObjectRealm;

    public String getEnclosureUrl() {
        return enclosureUrl;
    }

    public void setEnclosureUrl(String enclosureUrl) {
        this.enclosureUrl = enclosureUrl;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public void setEpisodeObjectRealm(EpisodeObjectRealm episodeObjectRealm) {
        this.episodeObjectRealm = episodeObjectRealm;
    }

    public EpisodeObjectRealm getEpisodeObjectRealm() {
        return episodeObjectRealm;
    }
}
