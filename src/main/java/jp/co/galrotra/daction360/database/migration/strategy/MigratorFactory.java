/*
 * Selects the migration strategy from the running SDK level. Android Q (API 29) and below get
 * InternalRealmMigrator; later versions get SdCardRealmMigrator, which first moves the Realm files
 * into app storage.
 */
package jp.co.galrotra.daction360.database.migration.strategy;

import android.content.Context;
import android.os.Build;

import jp.co.galrotra.daction360.database.migration.MigrationCallback;

/**
 * Android OSバージョンに応じて適切なマイグレーション実装（{@link InternalRealmMigrator} または {@link SdCardRealmMigrator}）を生成するファクトリクラス
 *
 */
public class MigratorFactory {
    private final Context context;

    public MigratorFactory(Context context) {
        this.context = context;
    }

    public MigrationCallback createMigrator() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return new InternalRealmMigrator();
        } else {
            return new SdCardRealmMigrator(context);
        }
    }
}
