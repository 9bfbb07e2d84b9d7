// Stand-in for Realm's io.realm.RealmMigration: run by Realm.getInstance when a store's schema
// version is below the configuration's.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
