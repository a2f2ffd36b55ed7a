package io.realm;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for Realm's io.realm.RealmObjectSchema: one class of a realm file during a migration.
 * Adding a field gives every existing row the field's default value (null, or false / zero for a
 * primitive or REQUIRED field); transform() runs a function over every row.
 */
public class RealmObjectSchema {

    private final RealmStore store;
    private final String className;

    RealmObjectSchema(RealmStore store, String className) {
        this.store = store;
        this.className = className;
    }

    /** Changes one row of the class. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        synchronized (store) {
            Map<String, String> fields = store.schema.get(className);
            if (fields.containsKey(fieldName)) {
                throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
            }
            fields.put(fieldName, fieldType.getName());
            boolean required = Arrays.asList(attributes).contains(FieldAttribute.REQUIRED);
            Object value = fieldType.isPrimitive() ? Array.get(Array.newInstance(fieldType, 1), 0)
                    : required && fieldType == Boolean.class ? Boolean.FALSE : null;
            for (Object row : store.tables.get(className)) {
                new DynamicRealmObject(row).set(fieldName, value);
            }
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        synchronized (store) {
            for (Object row : store.tables.get(className)) {
                function.apply(new DynamicRealmObject(row));
            }
        }
        return this;
    }
}
