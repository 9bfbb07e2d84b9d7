/*
 * Realm-persisted object wrapping a single String value, read and written through its getter and
 * setter.
 */
package com.calrelor.audvelapp.realms;

import io.realm.RealmObject;

public class RealmString extends RealmObject {

    private String string;

    /**
     * Realm requires a public no-argument constructor to create instances.
     */
    public RealmString() {

    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }
}
