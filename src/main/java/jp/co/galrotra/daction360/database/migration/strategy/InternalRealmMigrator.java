/*
 * Runs the shared step directly on the source path, both for the Realm data and for the
 * media-folder scan, without moving any files first.
 */
package jp.co.galrotra.daction360.database.migration.strategy;

/**
 * Android OSバージョンがQ以下である場合の移行処理を担うクラス
 */
public class InternalRealmMigrator extends BaseRealmMigrator {
    @Override
    public void migrate(String realmPath) {
        super.performMigration(realmPath, new MediaFolderScanner(realmPath));
    }
}
