/*
 * Shows a notification with the data-move failure text on the viewer activity for 3000 ms, then
 * clears the "StartMessage" preference; DataMoveTask posts it to the UI thread when the move
 * throws.
 */
package jp.co.galrotra.daction360.activity;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.view.NotificationDialog;

class FailureToastRunnable implements Runnable {

    final DataMoveTask dataMoveTask;

    FailureToastRunnable(DataMoveTask dataMoveTask) {
        this.dataMoveTask = dataMoveTask;
    }

    @Override
    public void run() {
        new NotificationDialog(dataMoveTask.clickListener.activity,
                dataMoveTask.clickListener.activity.getString(R.string.string_result_app_data_moving_failed), 3000)
                .show();

        StorageUtils.setPrefString(dataMoveTask.clickListener.activity, "StartMessage", null);
    }
}
