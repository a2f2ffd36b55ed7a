package io.realm.internal;

/**
 * Stand-in for Realm's io.realm.internal.ColumnInfo (the column keys of a model class in the native
 * table); only the schema mediators name the type.
 */
public abstract class ColumnInfo {
}
