/*
 * Realm row for a notification with a long date, a link, a title and a type string, each read and
 * written through plain accessors.
 */
package com.calrelor.audvelapp.realms;

import io.realm.RealmObject;

public class NotificationsRealm extends RealmObject {

    private long date;

    private String link;

    private String title;

    private String type;

    /**
     * Explicit public no-argument constructor, which Realm needs to create instances; declaring it
     * keeps one present if other constructors are added.
     */
    public NotificationsRealm() {
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public long getDate() {
        return date;
    }

    public String getLink() {
        return link;
    }

    public String getType() {
        return type;
    }
}
