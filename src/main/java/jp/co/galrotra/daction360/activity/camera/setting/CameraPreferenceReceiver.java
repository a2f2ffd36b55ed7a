/*
 * Forwards one app-local broadcast action to a listener. Building an instance registers it with
 * LocalBroadcastManager for that action, and any code can fire the action through the static
 * sendBroadcast. onReceive then calls Listener.onInvoked for each matching intent. An instance
 * stays registered until unregister is called.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class CameraPreferenceReceiver extends BroadcastReceiver {

    private LocalBroadcastManager broadcastManager;
    private Listener listener;

    public CameraPreferenceReceiver(Context context_, Listener listener_) {

        listener = listener_;
        broadcastManager = LocalBroadcastManager.getInstance(context_);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.galrotra.daction360.activity.camera.setting.CameraPreferenceBroadcastReceiver.ACTION_INVOKED");
        broadcastManager.registerReceiver(this, intentFilter);

    }

    public static void sendBroadcast(Context context_) {
        Intent intent = new Intent("jp.co.galrotra.daction360.activity.camera.setting.CameraPreferenceBroadcastReceiver.ACTION_INVOKED");
        // The intent goes only to receivers registered in this process's local manager, not
        // system-wide.
        LocalBroadcastManager.getInstance(context_.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Call this once the owner no longer wants callbacks, because the manager keeps delivering to
     * this receiver until then.
     */
    public void unregister() {
        broadcastManager.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context_, Intent intent) {
        if ("jp.co.galrotra.daction360.activity.camera.setting.CameraPreferenceBroadcastReceiver.ACTION_INVOKED".equals(intent.getAction())) {
            listener.onInvoked();
        }
    }

    public interface Listener {
        void onInvoked();
    }
}
