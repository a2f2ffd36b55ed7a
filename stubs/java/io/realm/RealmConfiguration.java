/*
 * Holds the file location, expected schema version and migration that opening a realm reads, fixed
 * once Builder builds it.
 */
package io.realm;

import java.io.File;

/**
 * Stand-in for Realm's io.realm.RealmConfiguration: which realm file to open (directory and name),
 * the schema version the app expects there and the migration that brings an older file up to it.
 */
public class RealmConfiguration {

    private final File directory;
    private final String name;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.directory = builder.directory;
        this.name = builder.name;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    public RealmMigration getMigration() {
        return migration;
    }

    File getRealmFile() {
        return new File(directory, name);
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    /** Starts from "default.realm" in the app's files directory, at schema version 0. */
    public static class Builder {
        private File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
            }
            directory = Realm.applicationContext.getFilesDir();
        }

        public Builder directory(File directory) {
            if (directory == null || directory.isFile()) {
                throw new IllegalArgumentException("The realm directory must be a directory: " + directory);
            }
            directory.mkdirs();
            this.directory = directory;
            return this;
        }

        public Builder name(String name) {
            // Accepts a null or empty name unchecked, unlike Realm, which throws
            // IllegalArgumentException for it.
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("The schema version must not be negative: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
