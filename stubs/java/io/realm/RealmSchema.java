package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for Realm's io.realm.RealmSchema: the classes of a realm file, by name.
 */
public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** Adds a class with no fields and no rows. */
    public RealmObjectSchema create(String className) {
        synchronized (store) {
            if (store.schema.containsKey(className)) {
                throw new IllegalArgumentException("Class already exists: " + className);
            }
            store.schema.put(className, new LinkedHashMap<String, String>());
            store.tables.put(className, new ArrayList<>());
        }
        return new RealmObjectSchema(store, className);
    }

    /** The class with this name, or null if the file has none. */
    public RealmObjectSchema get(String className) {
        synchronized (store) {
            return store.schema.containsKey(className) ? new RealmObjectSchema(store, className) : null;
        }
    }
}
