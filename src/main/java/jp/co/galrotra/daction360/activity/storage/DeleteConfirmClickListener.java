/*
 * Handles the confirm button of the delete dialog. It closes the dialog, shows the loading popup,
 * stores the move-failed message under the "StartMessage" preference and posts a DeleteTask to run
 * one second later. The task reads the fragment and both directories from this listener's fields.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.StorageUtils;

class DeleteConfirmClickListener implements View.OnClickListener {
    final Dialog dialog;
    final StorageFragment fragment;
    final String newDir;
    final String oldDir;

    DeleteConfirmClickListener(StorageFragment fragment, Dialog dialog, String oldDir, String newDir) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.oldDir = oldDir;
        this.newDir = newDir;
    }

    @Override
    public void onClick(View v) {
        // The failed message stays stored unless a later step in DeleteTask or
        // MoveFailedToastRunnable sets the preference back to null.
        this.dialog.dismiss();
        this.fragment.showLoadingPopup();
        StorageUtils.setPrefString(this.fragment.mainActivity, "StartMessage", this.fragment.getString(R.string.string_result_app_data_moving_failed));
        // The Handler is created on the thread running onClick, so the task runs later on that
        // same looper, which here is the UI thread.
        new Handler().postDelayed(new DeleteTask(this), 1000);
    }
}
