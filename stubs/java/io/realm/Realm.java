// Stand-in for Realm's io.realm.Realm (Realm's native engine cannot load here): a handle on an
// in-memory object store, one store per files dir + configuration name, shared by all handles and
// threads of the app. Stored objects are the caller's own instances, so edits to them are stored.
package io.realm;

import android.content.Context;

public class Realm {

    /** Files dir of the app, set by init; part of each store's key. */
    static volatile String filesDir;

    private final RealmStore store;
    /** Transactions this handle has begun and not yet ended. */
    private int openTransactions;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir().getAbsolutePath();
    }

    /** Opens the configuration's store, first migrating it when its schema version is older. */
    public static Realm getInstance(RealmConfiguration config) {
        RealmStore store = RealmStore.open(config);
        store.migrate(config);
        return new Realm(store);
    }

    /** Holds the store for this thread until commitTransaction or cancelTransaction. */
    public void beginTransaction() {
        store.beginTransaction();
        openTransactions++;
    }

    public void commitTransaction() {
        openTransactions--;
        store.endTransaction(false);
    }

    /** Undoes the objects added and removed since beginTransaction (edits to fields stay). */
    public void cancelTransaction() {
        openTransactions--;
        store.endTransaction(true);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        store.add(object);
        return object;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        // Stores and returns the passed instance itself; Realm instead returns a new managed copy
        // and leaves the argument unmanaged.
        store.add(object);
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(store, clazz);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        store.removeClass(clazz);
    }

    public void deleteAll() {
        store.removeAll();
    }

    /** Cancels a transaction this handle left open on this thread. */
    public void close() {
        while (openTransactions > 0 && store.lock.isHeldByCurrentThread()) {
            cancelTransaction();
        }
    }
}
