/*
 * CustomAlertDialog on the custom_single_dialog layout with one button and one text area.
 * setMessage writes into message_only and hides title and message, while setTitle,
 * setTitleAndMessage and the negative-button setter are no-ops. Its button has the id button, so
 * positive wiring is redone here, and hideContent also hides message_only at construction.
 */
package jp.co.galrotra.daction360.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import common.debug.MessageDialog;
import jp.co.galrotra.daction360.R;

public class SingleDialog extends CustomAlertDialog {

    public SingleDialog(Context context) {
        super(context);
    }

    @Override
    public void setMessage(int messageResId) {
        MessageDialog.checkDialog(dialog);
        // Hiding title and message here keeps only message_only visible, even if either was shown
        // earlier.
        dialog.findViewById(R.id.title).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.message).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.message_only).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.message_only)).setText(messageResId);
    }

    @Override
    @Deprecated
    public void setTitleAndMessage(int titleResId, int messageResId) {
        // Intentionally does nothing.
    }

    @Override
    @Deprecated
    public void setNegativeButton(View.OnClickListener negativeListener) {
        // Intentionally does nothing.
    }

    @Override
    protected int getLayout() {
        return R.layout.custom_single_dialog;
    }

    @Override
    @Deprecated
    public void setTitle(int titleResId) {
        // Intentionally does nothing.
    }

    @Override
    public void setPositiveButton(final View.OnClickListener positiveListener) {
        MessageDialog.checkDialog(dialog);
        // Targets R.id.button rather than positive_button; the inherited two-argument
        // setPositiveButton still targets positive_button.
        dialog.findViewById(R.id.button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (positiveListener != null) {
                            positiveListener.onClick(v);
                        }
                        dialog.dismiss();
                    }
                }
        );
    }

    @Override
    protected void hideContent() {
        dialog.findViewById(R.id.title).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.message).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.message_only).setVisibility(View.INVISIBLE);
    }

}
