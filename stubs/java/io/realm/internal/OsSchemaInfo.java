package io.realm.internal;

/**
 * Stand-in for Realm's io.realm.internal.OsSchemaInfo (the native schema of a realm file); only
 * the schema mediators name the type.
 */
public class OsSchemaInfo {
}
