/*
 * Receives the outcome of a firmware download that MainActivity.downloadFirmware starts. On
 * success it records the downloaded version under NewFirmwareVersion. If that version is newer
 * than the connected camera's, and newer than the last one the user acknowledged, it stores the
 * version, detail and URL strings and posts the dialog to the UI thread. The firmware badge is
 * refreshed after every success, and failures change nothing.
 */
package jp.co.galrotra.daction360.activity;

import jp.co.galrotra.daction360.download.FirmwareDownloader;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.StorageUtils;

class FirmwareDownloadCallback implements FirmwareDownloader.Callback {
    final MainActivity activity;
    final long version;
    final String versionString;
    final String detail;
    final String url;

    FirmwareDownloadCallback(MainActivity activity, long version, String versionString, String detail, String url) {
        this.activity = activity;
        this.version = version;
        this.versionString = versionString;
        this.detail = detail;
        this.url = url;
    }

    @Override
    public void onSuccess() {
        StorageUtils.setPrefLong(activity, "NewFirmwareVersion", version);
        AppLog.info(MainActivity.TAG, "NewFirmwareVersion: " + String.valueOf(version));

        long connectedVersion = StorageUtils.getPrefLong(activity, "ConnectedFirmwareVersion");
        long checkedVersion = StorageUtils.getPrefLong(activity, "CheckedFirmwareVersion");
        // CheckedFirmwareVersion is written by both buttons of MainActivity's firmware dialog, so
        // a version the user has already seen is not offered again. For example, after a check
        // with checked equal to version, only the badge refreshes.
        if (version > VersionUtil.parseVersion("1.0.0")
                && version > connectedVersion) {
            if (version > checkedVersion) {
                AppLog.info(MainActivity.TAG, "ダウンロード完了: " + versionString + ", " + detail + ", " + url);

                // ファームウェア情報をセット
                StorageUtils.setPrefString(activity, "NewFirmwareVersionString", versionString);
                StorageUtils.setPrefString(activity, "NewFirmwareDetailString", detail);
                StorageUtils.setPrefString(activity, "NewFirmwareUrlString", url);

                // 更新可能なファームウェアのダイアログ表示
                if (!activity.isDestroyed()) {
                    activity.runOnUiThread(new ApplyFirmwareRunnable(this));
                }
            }
        }

        // ファームウェア更新のバッジ
        activity.updateFirmwareBadge();
    }

    @Override
    public void onFailure() {
        // Ignore
    }
}
