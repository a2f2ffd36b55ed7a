/*
 * Copies Realm files from removable storage into the app's own Documents area before the shared
 * migration step runs. migrate() checks the target path and creates the target directory. It then
 * copies with StorageUtils.copyRealmFiles and deletes the Realm entries at the source. Only after
 * a successful copy does performMigration read the data from the target, while media folders are
 * still scanned at the source. Each failure ends with a log call.
 */
package jp.co.galrotra.daction360.database.migration.strategy;

import android.content.Context;

import java.io.File;

import jp.co.galrotra.daction360.database.migration.RealmPaths;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.StorageUtils;

/**
 * Android OSバージョンがQより新しい場合の移行処理（Realmファイルの端末内への移動）を担うクラス
 */
class SdCardRealmMigrator extends BaseRealmMigrator {
    private final String realmPath;     // Realmファイルの移動先ディレクトリパス
    private final String tag2 = SdCardRealmMigrator.class.getSimpleName();

    SdCardRealmMigrator(Context context) {
        // Null when the app's external Documents directory is unavailable; migrate() stops in that
        // case.
        this.realmPath = new RealmPaths(context).getRealmPath();
    }

    /**
     * Realmディレクトリ作成
     */
    private boolean createDirectory() {
        File dir = new File(realmPath);
        // An existing directory is reused, and missing parent directories are created as well.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * 移動元にRealmファイルがあるかチェックして、順次削除していく
     */
    private void deleteRealmDir(String realmPath) {
        try {
            StorageUtils.deleteRealmFiles(realmPath);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(tag2, "SDカードにあるRealmファイルの処理に失敗");
        }
    }

    private boolean moveToTerminal(String sourcePath) {
        if (StorageUtils.copyRealmFiles(sourcePath, realmPath)) {
            AppLog.info(tag2, "SDカードにあるRealmファイルを端末内に移動 : 成功");

            // A failed source deletion is only logged and does not change the true result, so
            // migration still proceeds.
            deleteRealmDir(sourcePath);   // 移動後にRealmファイルを削除
            return true;
        } else {
            AppLog.error(tag2, "SDカードにあるRealmファイルを端末内に移動 : 失敗");
            return false;
        }
    }

    /**
     * Realmディレクトリ作成、移動実行
     */
    private boolean prepareAndMove(String realmPath) {
        if (createDirectory()) {
            return moveToTerminal(realmPath);       // 端末内に移動
        } else {
            AppLog.error(tag2, "移動用ディレクトリ作成に失敗したため、処理を終了");
            return false;
        }
    }

    @Override
    public void migrate(String realmPath) {
        if (this.realmPath != null) {
            // The parameter is the source on removable storage; this.realmPath is the target, so
            // the two must not be swapped.
            if (prepareAndMove(realmPath)) {    // 移動先のパスを先に設定する
                // Because the target ends in "/sdcard.realm", the deleteRealmFiles call inside
                // performMigration removes that whole directory once its data is copied.
                super.performMigration(this.realmPath, new MediaFolderScanner(realmPath));
            }
        } else {
            AppLog.error(tag2, "パスの取得に失敗したため、処理を終了");
        }
    }
}
