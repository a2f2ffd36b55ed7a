/*
 * Wraps an Android Dialog in a borderless, dimmed window nearly as wide as the screen, inflating
 * the layout that getLayout returns. The constructor builds the window and then calls hideContent,
 * so text views stay hidden until a setter reveals and fills them. Every button listener runs the
 * caller's callback, if there is one, and then dismisses the dialog. Subclasses change the layout
 * and the hiding rules by overriding getLayout and hideContent, and turn setters they don't
 * support into no-ops.
 */
package jp.co.galrotra.daction360.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import common.debug.MessageDialog;
import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class CustomAlertDialog {

    protected Dialog dialog;
    /**
     * Set true by show and false by dismissIfShowing; isShowing returns it.
     */
    protected boolean showing;

    public CustomAlertDialog(Context context) {
        dialog = new Dialog(context);
        // Android requires feature requests before content is added, so this must come before
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // getLayout here and hideContent below are virtual calls made during construction, so a
        // subclass override runs before that subclass's own constructor body and can rely only on
        // the dialog field.
        dialog.setContentView(this.getLayout());
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A ColorDrawable of colour 0 is fully transparent, so only the layout's own backgrounds
        // show, over a backdrop dimmed by 0.75.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.75f);

        int margin = 20;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Width is the display width in pixels less 20: on a 1080-pixel-wide screen the window
        // becomes 1060 pixels wide.
        final int newWidth = screenWidth - margin;
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = newWidth;
        dialog.getWindow().setAttributes(layoutParams);
        // Each view that AppUtil.getAllViews returns for the decor view is passed to
        // AppUtil.resizeFont with the application context.
        for ( View view : AppUtil.getAllViews(dialog.getWindow().getDecorView()) ) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }

        this.hideContent();

        showing = false;
    }

    public void dismissIfShowing() {
        MessageDialog.checkDialog(dialog);
        if ( showing ) {
            dialog.dismiss();
            showing = false;
        }
    }

    protected void hideContent() {
        dialog.findViewById(R.id.title).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.message).setVisibility(View.INVISIBLE);
    }

    public void setTitle(int titleResId) {
        MessageDialog.checkDialog(dialog);
        dialog.findViewById(R.id.title).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.title)).setText(titleResId);
    }

    public void setMessage(int messageResId) {
        MessageDialog.checkDialog(dialog);
        dialog.findViewById(R.id.message).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.message)).setText(messageResId);
    }

    public void setTitleAndMessage(int titleResId, int messageResId) {
        this.setTitle(titleResId);
        this.setMessage(messageResId);
    }

    /**
     * Reveals message_only with a plain string; the base hideContent does not hide this view.
     */
    public void setMessageOnly(String message) {
        MessageDialog.checkDialog(dialog);
        dialog.findViewById(R.id.message_only).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.message_only)).setText(message);
    }

    public void setNegativeButton(final View.OnClickListener negativeListener) {
        MessageDialog.checkDialog(dialog);
        dialog.findViewById(R.id.negative_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (negativeListener != null) {
                            negativeListener.onClick(v);
                        }
                        // The callback runs while the dialog is still open and dismissal follows,
                        // so a null listener makes the button just close the dialog.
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

    /**
     * Same as the one-argument version, but it also relabels the positive button with text.
     */
    public void setPositiveButton(final View.OnClickListener positiveListener, String text) {
        MessageDialog.checkDialog(dialog);
        ((Button)dialog.findViewById(R.id.positive_button)).setText(text);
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

    protected int getLayout() {
        return R.layout.custom_alert_dialog;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        MessageDialog.checkDialog(dialog);
        showing = true;
        dialog.show();
    }

}
