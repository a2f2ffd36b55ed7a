/*
 * Shows the camera-disconnected error message through NotificationDialog and logs it on creation.
 * Cancel requests reach the parent only until the dialog next hides.
 */
package jp.co.galrotra.daction360.view;

import android.content.Context;
import android.util.Log;
import android.view.View;

import jp.co.galrotra.daction360.R;

public class CameraDisconnectionDialog extends NotificationDialog {

    /**
     * Set by the first cancelNotification and cleared after each hideWithAnimation, so later
     * cancels before the next hide return early.
     */
    private boolean dismissed = false;

    public CameraDisconnectionDialog(Context context) {
        super(context, context.getString(R.string.string_error_disconnecting), 3000);
        Log.e("", "ERROR: CameraDisconnectionNotificationDialog");
    }

    @Override
    protected void hideWithAnimation(View view) {
        super.hideWithAnimation(view);
        dismissed = false;
    }

    @Override
    public void cancelNotification() {
        if (dismissed) {
            return;
        }
        dismissed = true;

        // only once
        super.cancelNotification();
    }
}
