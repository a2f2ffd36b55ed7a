/*
 * Shared final step for both strategies: copies the Realm data at the given path into
 * VideoManagementDatabase, then deletes the Realm entries there.
 */
package jp.co.galrotra.daction360.database.migration.strategy;

import jp.co.galrotra.daction360.activity.help.detail.VideoManagementDatabase;
import jp.co.galrotra.daction360.database.migration.MigrationCallback;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.StorageUtils;

/**
 * Realm移行処理の基本動作を提供する抽象クラス
 */
abstract class BaseRealmMigrator implements MigrationCallback {
    private final String tag = getClass().getSimpleName();

    /**
     * 動画ファイルの有無を判定し、Realm情報の移行処理を実行
     *
     *
     * @param realmPath 移行したRealmファイルがあるディレクトリパス
     * @param scanner {@link MediaFolderScanner} インスタンス
     */
    protected void performMigration(String realmPath, MediaFolderScanner scanner) {
        try {
            // Video records are copied only when some media folder is non-empty; timeline and
            // driving logs are copied in every case.
            if (scanner.hasMediaFiles()) {
                VideoManagementDatabase.copyRecordsFromRealm(realmPath);
            }

            VideoManagementDatabase.copyTimeLineAndDrivingLogs(realmPath);
            // Deletion runs only after both copy calls return without throwing; any exception
            // skips it and is swallowed here with a log call.
            StorageUtils.deleteRealmFiles(realmPath);
            AppLog.info(tag, "Realmファイル情報移動処理 : 終了");
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(tag, "Realmファイル情報移動処理 : 失敗");
        }
    }
}
