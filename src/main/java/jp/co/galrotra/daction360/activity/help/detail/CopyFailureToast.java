/*
 * Runnable that shows a notification dialog with the app-data-not-copied message for 3000 ms,
 * taking the context and the string from the owner reached through the task it holds.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.view.NotificationDialog;

class CopyFailureToast implements Runnable {

    final AppDataCopyFragment.CopyTask holder;

    CopyFailureToast(AppDataCopyFragment.CopyTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        NotificationDialog notificateDialog;
        notificateDialog = new NotificationDialog(holder.owner.context, holder.owner.getString(R.string.string_result_app_data_not_copy),
                3000);
        notificateDialog.show();
    }
}
