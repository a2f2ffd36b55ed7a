/*
 * Standalone dialog, not a CustomAlertDialog subclass, that builds the same borderless, dimmed,
 * near-full-width window on the custom_alert_fw_dialog layout. It shows a scrollable string
 * message with positive and negative buttons and does no initial hiding of views. Each button
 * listener runs the caller's callback and then dismisses. The negative button stays visible only
 * when the default locale is exactly Japan's. show sets the showing flag that dismissIfShowing
 * checks.
 */
package jp.co.galrotra.daction360.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

import common.debug.MessageDialog;
import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class FwAlertDialog {

    protected Dialog dialog;
    protected boolean showing;

    public FwAlertDialog(Context context) {
        dialog = new Dialog(context);
        // Must precede setContentView, because Android rejects feature requests once content is
        // set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(this.getLayout());
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.75f);

        int margin = 20;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // For example, a 720-pixel-wide display gives a 700-pixel window.
        final int newWidth = screenWidth - margin;
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = newWidth;
        dialog.getWindow().setAttributes(layoutParams);
        for ( View view : AppUtil.getAllViews(dialog.getWindow().getDecorView()) ) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }

        showing = false;

    }

    public void dismissIfShowing() {
        MessageDialog.checkDialog(dialog);
        if ( showing ) {
            dialog.dismiss();
        }
    }

    public void setNegativeButton(final View.OnClickListener negativeListener) {
        MessageDialog.checkDialog(dialog);
        // Locale.equals needs the whole locale to match, so ja_JP keeps the button while plain ja
        // or en_US hides it; the click listener below is attached either way.
        if (!Locale.JAPAN.equals(Locale.getDefault())) {
            dialog.findViewById(R.id.negative_button).setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.negative_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (negativeListener != null) {
                            negativeListener.onClick(v);
                        }
                        // The callback runs first, then the dialog closes, even when the listener
                        // is null.
                        dialog.dismiss();
                    }
                }
        );
    }

    public void setPositiveButton(final View.OnClickListener positiveListener) {
        MessageDialog.checkDialog(dialog);
        dialog.findViewById(R.id.positive_button).setOnClickListener(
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

    public void setScrollableMessage(final String message) {
        MessageDialog.checkDialog(dialog);
        dialog.findViewById(R.id.message).setVisibility(View.VISIBLE);

        ((TextView) dialog.findViewById(R.id.message)).setMovementMethod(ScrollingMovementMethod.getInstance());
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
    }

    protected int getLayout() {
        return R.layout.custom_alert_fw_dialog;
    }

    public void show() {
        MessageDialog.checkDialog(dialog);
        showing = true;
        dialog.show();
    }

}
