/*
 * Realm schema migration that makes sure the CollectionsRealm and RealmString classes exist, then
 * replaces CollectionsRealm's podcastObjects list with a podcastUrlsList string field. The steps
 * run in order, so a freshly created CollectionsRealm gets podcastObjects only to lose it in the
 * third step, and both new and older schemas end with podcastUrlsList.
 */
package com.calrelor.audvelapp.realms;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class CustomRealmMigration implements RealmMigration {
    /**
     * oldVersion and newVersion are never read; each step is guarded by schema checks, so running
     * this on an already migrated schema changes nothing.
     */
    @Override public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // The list field needs PodcastObjectRealm to be present in the schema.
        if (!schema.contains("CollectionsRealm")) {
            schema.create("CollectionsRealm")
                    .addField("date", long.class)
                    .addField("title", String.class)
                    .addField("cover", String.class)
                    .addRealmListField("podcastObjects", schema.get("PodcastObjectRealm"));
        }

        if (!schema.contains("RealmString")) {
            schema.create("RealmString")
                    .addField("string", String.class);
        }

        // Replace the old list of podcast objects with a plain string of podcast urls
        if (schema.contains("CollectionsRealm")
                && schema.get("CollectionsRealm").hasField("podcastObjects")) {
            schema.get("CollectionsRealm").removeField("podcastObjects");
            schema.get("CollectionsRealm").addField("podcastUrlsList", String.class);
        }
    }

    /**
     * All instances compare equal and share the constant hash 37, keeping equals and hashCode
     * consistent.
     */
    @Override
    public int hashCode() {
        return 37;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomRealmMigration;
    }
}
