/*
 * Entry point of the Realm migration. migrate() takes the removable-storage Documents directory
 * chosen at construction and checks it for Realm entries with DirectoryRealmChecker. Only when
 * some are found does it hand that path to the strategy MigratorFactory picks for the running OS
 * version. A null source path or a directory without Realm entries ends the run with only a log
 * call.
 */
package jp.co.galrotra.daction360.database.migration;

import android.content.Context;

import jp.co.galrotra.daction360.database.migration.check.DirectoryRealmChecker;
import jp.co.galrotra.daction360.database.migration.strategy.MigratorFactory;
import jp.co.galrotra.daction360.util.device.AppLog;

public class RealmMigrator {
    private final String tag = RealmMigrator.class.getSimpleName();
    private final Context context;
    private final String realmPath;        // Realmファイルの移動元ディレクトリパス（SDカード）

    public RealmMigrator(Context context) {
        this.context = context;
        // Null when no removable storage volume is reported; migrate() checks for that before
        // touching the file system.
        realmPath = new RealmPaths(context).getStoragePath();
    }

    /**
     * SDカードにRealmファイルがあるかチェック
     */
    private void checkSdCardRealm() {
        DirectoryRealmChecker checker = new DirectoryRealmChecker(realmPath);
        if (checker.exists()) {
            AppLog.info(tag, "SDカードにRealmファイルがあるため、Realmファイル情報移動処理を開始");
            runMigration();
        } else {
            AppLog.info(tag, "SDカードにRealmファイルがないため、Realmファイル情報移動処理を終了");
        }
    }

    /**
     * 移行処理の実行
     */
    private void runMigration() {
        MigratorFactory factory = new MigratorFactory(context);
        MigrationCallback migrator = factory.createMigrator();
        migrator.migrate(realmPath);
    }

    public void migrate() {
        if (realmPath != null) {
            checkSdCardRealm();
        } else {
            AppLog.error(tag, "Realmファイルの移動元パスが使用できないため、処理を終了");
        }
    }
}
