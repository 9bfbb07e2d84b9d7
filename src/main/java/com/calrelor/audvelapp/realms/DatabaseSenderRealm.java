/*
 * Realm row holding a single link string, set and read through one setter and getter.
 */
package com.calrelor.audvelapp.realms;

import io.realm.RealmObject;

public class DatabaseSenderRealm extends RealmObject {

    private String link;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
