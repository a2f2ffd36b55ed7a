/*
 * Runnable for the UI thread that opens the firmware-available dialog on the callback's activity,
 * using the version, detail and URL the callback holds.
 */
package jp.co.galrotra.daction360.activity;

class ApplyFirmwareRunnable implements Runnable {
    final FirmwareDownloadCallback callback;

    ApplyFirmwareRunnable(FirmwareDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.showFirmwareAvailableDialog(callback.versionString, callback.version, callback.detail, callback.url);
    }
}
