/*
 * Contract for migration strategies, each given the source Realm directory path.
 */
package jp.co.galrotra.daction360.database.migration;

public interface MigrationCallback {
    void migrate(String realmPath);
}
