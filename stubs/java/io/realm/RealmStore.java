// Part of the stand-in for Realm (Realm's native engine cannot load here): the in-memory store behind
// Realm, DynamicRealm, RealmQuery and RealmResults. Not a Realm class; package-private.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    /** One store per files dir + configuration name. */
    private static final Map<String, RealmStore> STORES = new HashMap<String, RealmStore>();

    /** Guards everything below; a transaction holds it from begin to commit or cancel. */
    final ReentrantLock lock = new ReentrantLock();
    final RealmSchema schema = new RealmSchema();
    private final Map<Class<?>, List<RealmObject>> objects = new HashMap<Class<?>, List<RealmObject>>();
    private long schemaVersion;
    private int transactionDepth;
    /** What the open transaction added and removed, so cancelling can undo it (field edits stay). */
    private final List<RealmObject> added = new ArrayList<RealmObject>();
    private final List<RealmObject> removed = new ArrayList<RealmObject>();

    private RealmStore(long schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /** The store for this configuration; a new one starts at the configuration's schema version. */
    static RealmStore open(RealmConfiguration config) {
        String key = (Realm.filesDir == null ? "" : Realm.filesDir) + "/" + config.name;
        synchronized (STORES) {
            RealmStore store = STORES.get(key);
            if (store == null) {
                store = new RealmStore(config.schemaVersion);
                STORES.put(key, store);
            }
            return store;
        }
    }

    /** Runs the configuration's migration when this store's schema version is older. */
    void migrate(RealmConfiguration config) {
        lock.lock();
        try {
            // A lower configured version is simply ignored here; Realm refuses to open a file
            // whose stored schema version is higher.
            if (schemaVersion < config.schemaVersion) {
                if (config.migration != null) {
                    config.migration.migrate(new DynamicRealm(this), schemaVersion, config.schemaVersion);
                }
                schemaVersion = config.schemaVersion;
            }
        } finally {
            lock.unlock();
        }
    }

    void beginTransaction() {
        lock.lock();
        // Nested transactions are counted here; Realm itself throws IllegalStateException when a
        // transaction is already open on that thread.
        transactionDepth++;
    }

    void endTransaction(boolean cancel) {
        if (cancel) {
            for (RealmObject object : added) {
                unlink(object);
            }
            for (RealmObject object : removed) {
                if (!added.contains(object)) {
                    link(object);
                }
            }
        }
        if (--transactionDepth == 0 || cancel) {
            added.clear();
            removed.clear();
        }
        lock.unlock();
    }

    /** The stored list of a model class, adding the class to the schema the first time. Lock held. */
    private List<RealmObject> listOf(Class<?> clazz) {
        List<RealmObject> list = objects.get(clazz);
        if (list == null) {
            list = new ArrayList<RealmObject>();
            objects.put(clazz, list);
            String className = clazz.getSimpleName();
            if (!schema.contains(className)) {
                RealmObjectSchema objectSchema = schema.create(className);
                for (Field field : clazz.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        objectSchema.addField(field.getName(), field.getType());
                    }
                }
            }
        }
        return list;
    }

    /** A snapshot of the stored objects of a class, in insertion order. */
    List<RealmObject> snapshot(Class<?> clazz) {
        lock.lock();
        try {
            return new ArrayList<RealmObject>(listOf(clazz));
        } finally {
            lock.unlock();
        }
    }

    void add(RealmObject object) {
        lock.lock();
        try {
            if (object.realmStore != this) {
                link(object);
                if (transactionDepth > 0) {
                    added.add(object);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    void remove(RealmObject object) {
        lock.lock();
        try {
            if (unlink(object) && transactionDepth > 0) {
                removed.add(object);
            }
        } finally {
            lock.unlock();
        }
    }

    void removeClass(Class<?> clazz) {
        for (RealmObject object : snapshot(clazz)) {
            remove(object);
        }
    }

    void removeAll() {
        lock.lock();
        try {
            for (Class<?> clazz : new ArrayList<Class<?>>(objects.keySet())) {
                removeClass(clazz);
            }
        } finally {
            lock.unlock();
        }
    }

    private void link(RealmObject object) {
        listOf(object.getClass()).add(object);
        object.realmStore = this;
    }

    /** Removes the object (by identity); false when it was not stored here. */
    private boolean unlink(RealmObject object) {
        List<RealmObject> list = listOf(object.getClass());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == object) {
                list.remove(i);
                object.realmStore = null;
                return true;
            }
        }
        return false;
    }
}
