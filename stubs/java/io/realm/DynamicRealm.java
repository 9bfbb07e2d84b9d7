// Stand-in for Realm's io.realm.DynamicRealm (Realm's native engine cannot load here): gives a
// migration the editable schema of an in-memory store.
package io.realm;

public class DynamicRealm {

    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public static DynamicRealm getInstance(RealmConfiguration config) {
        return new DynamicRealm(RealmStore.open(config));
    }

    public RealmSchema getSchema() {
        return store.schema;
    }

    /**
     * Does nothing here, unlike Realm's close, which closes the instance.
     */
    public void close() {
    }
}
