// Stand-in for Realm's io.realm.RealmResults (Realm's native engine cannot load here): a snapshot
// list of the stored objects a RealmQuery matched; the objects themselves are the stored ones.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        return items.get(0);
    }

    public E last() {
        return items.get(items.size() - 1);
    }

    /** Removes all these objects from their store; false when there were none. */
    public boolean deleteAllFromRealm() {
        // There is no write-transaction check here; Realm throws IllegalStateException when
        // objects are deleted outside one.
        if (items.isEmpty()) {
            return false;
        }
        for (E item : items) {
            delete(item);
        }
        items.clear();
        return true;
    }

    public void deleteFromRealm(int location) {
        delete(items.remove(location));
    }

    /** Objects already deleted elsewhere are skipped, as a live Realm list would no longer hold them. */
    private static void delete(RealmObject item) {
        if (item.realmStore != null) {
            item.realmStore.remove(item);
        }
    }

    public RealmResults<E> sort(String field, Sort sortOrder) {
        List<E> sorted = new ArrayList<E>(items);
        RealmQuery.sort(sorted, field, sortOrder);
        return new RealmResults<E>(sorted);
    }
}
