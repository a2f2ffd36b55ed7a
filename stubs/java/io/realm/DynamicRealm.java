package io.realm;

/**
 * Stand-in for Realm's io.realm.DynamicRealm: the realm file seen by class and field names instead
 * of model classes; here only as RealmMigration's view of the file being migrated.
 */
public class DynamicRealm {

    private final RealmConfiguration configuration;
    private final RealmStore store;

    DynamicRealm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }
}
