package io.realm;

import java.util.Map;

/**
 * Stand-in for Realm's io.realm.DynamicRealmObject: one row of a realm file, its fields set by
 * name (here the rows that a migration walks through).
 */
public class DynamicRealmObject {

    private final Map<String, Object> row;

    @SuppressWarnings("unchecked")
    DynamicRealmObject(Object row) {
        this.row = (Map<String, Object>) row;
    }

    public void setBoolean(String fieldName, boolean value) {
        if (!row.containsKey(fieldName)) {
            throw new IllegalArgumentException("No field named " + fieldName);
        }
        row.put(fieldName, value);
    }

    void set(String fieldName, Object value) {
        row.put(fieldName, value);
    }
}
