/*
 * Realm row for a named collection with a long date, a title, a cover string and the podcasts it
 * contains, all held as plain accessor-backed fields.
 */
package com.calrelor.audvelapp.realms;

import io.realm.RealmObject;

public class CollectionsRealm extends RealmObject {

    private long date;

    private String title;
    /**
     * A single string; CustomRealmMigration adds it as a String column after removing the older
     * podcastObjects list column.
     */
    private String podcastUrlsList;
    /**
     * Package-private, unlike the other fields, but it matches the cover column that
     * CustomRealmMigration creates.
     */
    String cover;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getPodcastUrlsList() {
        return podcastUrlsList;
    }

    public void setPodcastUrlsList(String podcastUrlsList) {
        this.podcastUrlsList = podcastUrlsList;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
