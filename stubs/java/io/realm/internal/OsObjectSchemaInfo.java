package io.realm.internal;

/**
 * Stand-in for Realm's io.realm.internal.OsObjectSchemaInfo (the native schema of one model
 * class); only the schema mediators name the type.
 */
public class OsObjectSchemaInfo {
}
