package io.realm.internal;

/**
 * Stand-in for Realm's io.realm.internal.Row (a row of the native table behind a managed object);
 * only the schema mediators name the type.
 */
public interface Row {
}
