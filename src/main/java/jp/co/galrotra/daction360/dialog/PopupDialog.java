/*
 * CustomAlertDialog variant that is dismissed by tapping its root view rather than by buttons,
 * since both button setters are no-ops. The title and message setters always make their view
 * visible but set text only for a positive resource id, so a zero id reveals the view with
 * whatever text it already holds.
 */
package jp.co.galrotra.daction360.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import common.debug.MessageDialog;
import jp.co.galrotra.daction360.R;

public class PopupDialog extends CustomAlertDialog {

    public PopupDialog(Context context) {
        super(context);
        // Any tap on layout_root closes the dialog with no callback.
        dialog.findViewById(R.id.layout_root).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
    }

    @Override
    @Deprecated
    public void setNegativeButton(View.OnClickListener negativeListener) {
        // Intentionally does nothing.
    }

    @Override
    public void setMessage(int messageResId) {
        MessageDialog.checkDialog(dialog);
        dialog.findViewById(R.id.message).setVisibility(View.VISIBLE);
        if (messageResId > 0) {
            ((TextView) dialog.findViewById(R.id.message)).setText(messageResId);
        }
    }

    @Override
    @Deprecated
    public void setTitleAndMessage(int titleResId, int messageResId) {
        // For example, setTitleAndMessage(0, R.string.x) leaves the title hidden and shows only
        // the message, because a non-positive id skips that call entirely.
        if (titleResId > 0) {
            this.setTitle(titleResId);
        }
        if (messageResId > 0) {
            this.setMessage(messageResId);
        }
    }

    @Override
    public void setTitle(int titleResId) {
        MessageDialog.checkDialog(dialog);
        dialog.findViewById(R.id.title).setVisibility(View.VISIBLE);
        if (titleResId > 0) {
            ((TextView) dialog.findViewById(R.id.title)).setText(titleResId);
        }
    }

    @Override
    @Deprecated
    public void setPositiveButton(View.OnClickListener handler) {
        // Intentionally does nothing.
    }

}
