package io.realm;

/**
 * Stand-in for Realm's io.realm.FieldAttribute: REQUIRED marks a field that cannot hold null.
 */
public enum FieldAttribute {
    REQUIRED
}
