/*
 * Dismisses the choice dialog and saves the original movie for the given file. When the default
 * locale equals Japan, it first shows a confirmation whose positive button, a ShareFileListener,
 * does the save.
 */
package jp.co.galrotra.daction360.activity;

import android.app.Dialog;
import android.view.View;

import java.io.File;
import java.util.Locale;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.dialog.SingleDialog;

class ShareChoiceListener implements View.OnClickListener {

    final ViewerActivity activity;
    final Dialog dialog;
    final File file;

    ShareChoiceListener(ViewerActivity activity, Dialog dialog, File file) {
        this.activity = activity;
        this.dialog = dialog;
        this.file = file;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // 日本の場合は確認を行う
        Locale current = Locale.getDefault();
        // Locale.JAPAN is ja_JP and equals compares both language and country, so ja alone or
        // en_JP skips the confirmation.
        if (Locale.JAPAN.equals(current)) {
            SingleDialog confirmDialog = new SingleDialog(activity);
            confirmDialog.setMessage(R.string.string_message_share_original);
            confirmDialog.setPositiveButton(new ShareFileListener(this));
            confirmDialog.show();
        } else {
            activity.saveOriginalMovie(file.getAbsolutePath());
        }
    }
}
