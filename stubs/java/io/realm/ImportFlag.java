package io.realm;

/**
 * Stand-in for Realm's io.realm.ImportFlag (options of a copy into a realm). Only the schema
 * mediators name the type; no caller passes a flag.
 */
public enum ImportFlag {
}
