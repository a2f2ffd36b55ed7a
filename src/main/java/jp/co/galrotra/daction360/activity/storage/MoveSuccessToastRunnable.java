/*
 * Posted to the UI thread by DeleteTask once an item's original file is gone. It shows the
 * data-directory-change success message in a NotificationDialog, with 3000 as its duration
 * argument.
 */
package jp.co.galrotra.daction360.activity.storage;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.view.NotificationDialog;

class MoveSuccessToastRunnable implements Runnable {
    final DeleteTask deleteTask;

    MoveSuccessToastRunnable(DeleteTask deleteTask) {
        this.deleteTask = deleteTask;
    }

    @Override
    public void run() {
        new NotificationDialog(this.deleteTask.clickListener.fragment.mainActivity, this.deleteTask.clickListener.fragment.getString(R.string.string_loading_change_data_directory_successful), 3000).show();
    }
}
