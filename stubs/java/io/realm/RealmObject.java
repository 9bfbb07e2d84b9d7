// Stand-in for Realm's io.realm.RealmObject (Realm's native engine cannot load here): base class of
// the stored model classes; a stored instance remembers the in-memory store that holds it.
package io.realm;

public abstract class RealmObject {

    /** The store holding this object, null while it is not stored. */
    transient RealmStore realmStore;

    /** Removes this object from the store it belongs to. */
    public void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object is not stored in a Realm");
        }
        realmStore.remove(this);
    }
}
