/*
 * Posted to the UI thread by DeleteTask when moving an item's data throws. It shows the
 * move-failed message in a NotificationDialog, with 3000 as its duration argument, then clears the
 * stored "StartMessage" preference.
 */
package jp.co.galrotra.daction360.activity.storage;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.view.NotificationDialog;

class MoveFailedToastRunnable implements Runnable {
    final DeleteTask deleteTask;

    MoveFailedToastRunnable(DeleteTask deleteTask) {
        this.deleteTask = deleteTask;
    }

    @Override
    public void run() {
        new NotificationDialog(this.deleteTask.clickListener.fragment.mainActivity, this.deleteTask.clickListener.fragment.getString(R.string.string_result_app_data_moving_failed), 3000).show();
        StorageUtils.setPrefString(this.deleteTask.clickListener.fragment.mainActivity, "StartMessage", null);
    }
}
