package io.realm;

/**
 * Stand-in for Realm's io.realm.RealmMigration: called when a realm file written at an older schema
 * version is opened, with the file's schema and rows as a DynamicRealm.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
