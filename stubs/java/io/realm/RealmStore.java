package io.realm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Part of the Realm stand-in; it stands in for Realm's native core (the shared, file-backed
 * database behind every Realm instance of one file). One store is kept per open file. The file
 * holds the schema version, the schema (class name to field name and type) and the rows of each
 * class, written with Java serialization at each commit. A model class that the file lacks is added
 * when first used; a field that the file lacks must come from a migration. A class's rows stay plain field maps until
 * the app reads that class, then they become its model objects, which are the live, managed objects
 * that queries hand out.
 */
final class RealmStore {

    private static final Map<String, RealmStore> OPEN = new HashMap<>();

    private final File file;
    private final ReentrantLock writeLock = new ReentrantLock();
    private volatile int openCount;
    long version;
    LinkedHashMap<String, LinkedHashMap<String, String>> schema;
    /** Per class: a Map of field values per row, or the model object once the class is read. */
    LinkedHashMap<String, List<Object>> tables;

    private RealmStore(File file) {
        this.file = file;
    }

    /**
     * Opens the store of the configuration's file: creates the file at the configured version, or
     * reads it and runs the configured migration when it was written at an older version.
     */
    static RealmStore open(RealmConfiguration config) {
        File file = config.getRealmFile();
        synchronized (OPEN) {
            RealmStore store = OPEN.get(file.getAbsolutePath());
            if (store == null) {
                store = new RealmStore(file);
                store.load(config);
                OPEN.put(file.getAbsolutePath(), store);
            }
            store.openCount++;
            return store;
        }
    }

    void release() {
        synchronized (OPEN) {
            if (--openCount == 0) {
                OPEN.remove(file.getAbsolutePath());
            }
        }
    }

    private void load(RealmConfiguration config) {
        long wanted = config.getSchemaVersion();
        if (!file.exists()) {
            version = wanted;
            schema = new LinkedHashMap<>();
            tables = new LinkedHashMap<>();
            file.getParentFile().mkdirs();
            save();
            return;
        }
        read();
        if (version > wanted) {
            throw new IllegalArgumentException("The schema version " + wanted + " is older than the version "
                    + version + " stored in " + file);
        }
        if (version < wanted) {
            if (config.getMigration() == null) {
                throw new IllegalStateException(file + " is at schema version " + version
                        + " and no migration to version " + wanted + " is configured");
            }
            config.getMigration().migrate(new DynamicRealm(config, this), version, wanted);
            version = wanted;
            save();
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void read() {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            version = in.readLong();
            schema = (LinkedHashMap<String, LinkedHashMap<String, String>>) in.readObject();
            tables = (LinkedHashMap<String, List<Object>>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read the realm file " + file, e);
        }
    }

    synchronized void save() {
        LinkedHashMap<String, List<Object>> rows = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> table : tables.entrySet()) {
            List<Object> list = new ArrayList<>();
            for (Object row : table.getValue()) {
                list.add(row instanceof RealmObject ? toRow((RealmObject) row) : row);
            }
            rows.put(table.getKey(), list);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeLong(version);
            out.writeObject(schema);
            out.writeObject(rows);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the realm file " + file, e);
        }
    }

    void beginTransaction() {
        writeLock.lock();
    }

    void commitTransaction() {
        checkInTransaction();
        try {
            save();
        } finally {
            writeLock.unlock();
        }
    }

    /** Drops the changes of the running transaction: the live objects are let go, the file is read again. */
    void cancelTransaction() {
        checkInTransaction();
        try {
            synchronized (this) {
                for (List<Object> table : tables.values()) {
                    for (Object row : table) {
                        if (row instanceof RealmObject) {
                            ((RealmObject) row).realmStore = null;
                        }
                    }
                }
                read();
            }
        } finally {
            writeLock.unlock();
        }
    }

    boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    private void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Realm data can only be changed inside a write transaction");
        }
    }

    /** Stores a copy of the object; an object that this store already holds is left as it is. */
    @SuppressWarnings("unchecked")
    synchronized void insert(RealmModel model) {
        checkInTransaction();
        RealmObject object = (RealmObject) model;
        if (object.realmStore == this) {
            return;
        }
        try {
            RealmObject copy = object.getClass().getDeclaredConstructor().newInstance();
            for (Field field : persistedFields(object.getClass())) {
                Object value = field.get(object);
                field.set(copy, value instanceof byte[] ? ((byte[]) value).clone() : value);
            }
            objects(object.getClass());
            tables.get(object.getClass().getSimpleName()).add(copy);
            copy.realmStore = this;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + object.getClass(), e);
        }
    }

    synchronized void delete(RealmObject object) {
        if (openCount == 0) {
            throw new IllegalStateException("The Realm of this object has been closed");
        }
        checkInTransaction();
        List<Object> table = tables.get(object.getClass().getSimpleName());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                object.realmStore = null;
                return;
            }
        }
    }

    /** The live objects of a class, its rows turned into model objects on the first call. */
    @SuppressWarnings("unchecked")
    synchronized <E> List<E> objects(Class<E> type) {
        String name = type.getSimpleName();
        LinkedHashMap<String, String> fields = schema.get(name);
        List<Field> persisted = persistedFields(type);
        if (fields == null) {
            fields = new LinkedHashMap<>();
            for (Field field : persisted) {
                fields.put(field.getName(), field.getType().getName());
            }
            schema.put(name, fields);
            tables.put(name, new ArrayList<>());
        }
        for (Field field : persisted) {
            if (!fields.containsKey(field.getName())) {
                throw new IllegalStateException(file + " has no field " + name + "." + field.getName()
                        + ": a migration must add it");
            }
        }
        List<Object> table = tables.get(name);
        try {
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) instanceof Map) {
                    Map<String, Object> row = (Map<String, Object>) table.get(i);
                    RealmObject object = (RealmObject) type.getDeclaredConstructor().newInstance();
                    for (Field field : persisted) {
                        Object value = row.get(field.getName());
                        if (value != null || !field.getType().isPrimitive()) {
                            field.set(object, value);
                        }
                    }
                    object.realmStore = this;
                    table.set(i, object);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + type + " from " + file, e);
        }
        return (List<E>) table;
    }

    private static Map<String, Object> toRow(RealmObject object) {
        Map<String, Object> row = new HashMap<>();
        try {
            for (Field field : persistedFields(object.getClass())) {
                row.put(field.getName(), field.get(object));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return row;
    }

    /** The fields that Realm keeps: every instance field that the model class declares. */
    static List<Field> persistedFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
