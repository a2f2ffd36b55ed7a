/*
 * Handles the confirm click of a data move. It dismisses both dialogs, shows the directory-change
 * progress dialog, stores the failure text under "StartMessage", and schedules a DataMoveTask that
 * reads this listener's activity and paths.
 */
package jp.co.galrotra.daction360.activity;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.StorageUtils;

class MoveDataClickListener implements View.OnClickListener {

    final ViewerActivity activity;
    final Dialog firstDialog;
    final Dialog secondDialog;
    final String currentPath;
    final String targetPath;

    MoveDataClickListener(ViewerActivity activity, Dialog firstDialog, Dialog secondDialog, String currentPath, String targetPath) {
        this.activity = activity;
        this.firstDialog = firstDialog;
        this.secondDialog = secondDialog;
        this.currentPath = currentPath;
        this.targetPath = targetPath;
    }

    @Override
    public void onClick(View view) {
        firstDialog.dismiss();
        secondDialog.dismiss();

        activity.showChangeDirectoryDialog();

        StorageUtils.setPrefString(activity, "StartMessage",
                activity.getString(R.string.string_result_app_data_moving_failed));

        // The no-argument Handler binds to the looper of the thread running onClick, so the task
        // runs on the UI thread after 1000 ms.
        new Handler().postDelayed(new DataMoveTask(this), 1000);
    }


}
