/*
 * Shows a notification with the data-directory-change success text on the viewer activity for 3000
 * ms; DataMoveTask posts it only while that activity is resumed and not destroyed.
 */
package jp.co.galrotra.daction360.activity;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.view.NotificationDialog;

class SuccessToastRunnable implements Runnable {

    final DataMoveTask dataMoveTask;

    SuccessToastRunnable(DataMoveTask dataMoveTask) {
        this.dataMoveTask = dataMoveTask;
    }

    @Override
    public void run() {

        new NotificationDialog(dataMoveTask.clickListener.activity,
                dataMoveTask.clickListener.activity.getString(R.string.string_loading_change_data_directory_successful), 3000)
                .show();
    }

}
