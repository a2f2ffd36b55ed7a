/*
 * CustomAlertDialog on the popup_attention_dialog layout that shows a message and buttons but no
 * title. Its setTitle and one-argument setNegativeButton are no-ops, so buttons are wired through
 * setButtons or setPositiveButton.
 */
package jp.co.galrotra.daction360.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import common.debug.MessageDialog;
import jp.co.galrotra.daction360.R;

public class AttentionDialog extends CustomAlertDialog {

    public AttentionDialog(Context context) {
        super(context);
    }

    @Override
    public void setMessage(int messageResId) {
        MessageDialog.checkDialog(dialog);
        dialog.findViewById(R.id.message).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.message)).setText(messageResId);
    }

    @Override
    @Deprecated
    public void setNegativeButton(View.OnClickListener negativeListener) {
        // Intentionally does nothing.
    }

    /**
     * Goes through super because this class's own setNegativeButton ignores its argument; for
     * example, setButtons(a, b) makes a tap on the negative button run b and then dismiss.
     */
    public void setButtons(final View.OnClickListener positiveListener, final View.OnClickListener negativeListener) {
        MessageDialog.checkDialog(dialog);
        super.setPositiveButton(positiveListener);
        super.setNegativeButton(negativeListener);
    }

    @Override
    protected int getLayout() {
        return R.layout.popup_attention_dialog;
    }

    @Override
    @Deprecated
    public void setTitle(int titleResId) {
        // Intentionally does nothing.
    }

    @Override
    public void setPositiveButton(View.OnClickListener handler) {
        MessageDialog.checkDialog(dialog);
        super.setPositiveButton(handler);
        // A null listener leaves the negative button only dismissing, which replaces any callback
        // set on it earlier.
        super.setNegativeButton(null);
    }

    @Override
    protected void hideContent() {
        // Only the message is hidden at construction, and a missing message view is skipped.
        if ( dialog != null ) {
            View view = dialog.findViewById(R.id.message);
            if ( view != null ) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

}
