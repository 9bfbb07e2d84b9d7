// Stand-in for Realm's io.realm.Sort: the sort orders RealmQuery and RealmResults accept.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
