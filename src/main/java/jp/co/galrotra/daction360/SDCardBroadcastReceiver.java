/*
 * Broadcast receiver that turns storage-media intents into two callbacks: mount events call
 * onMediaMounted, and removal, bad removal or eject call onMediaUnavailable. Other actions are
 * only logged.
 */
package jp.co.galrotra.daction360;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SDCardBroadcastReceiver extends BroadcastReceiver
{
    public interface MediaListener
    {
        void onMediaMounted();
        void onMediaUnavailable();
    }

    /**
     * Null until setListener is called; events received before then are logged and otherwise
     * dropped, since every callback is null-checked.
     */
    private MediaListener listener = null;

    public void setListener(MediaListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("SDCardBroadcastReceiver", "BroadcastReceiver: Intent received: " + intent.getAction());
        
        // intent.getAction() may be null; calling equals on the constant means an intent without
        // an action falls through every branch instead of throwing.
        if (Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction()))
        {
            Log.e("SDCardBroadcastReceiver", "BroadcastReceiver: ACTION_MEDIA_REMOVED called");
            if (listener != null) listener.onMediaUnavailable();
        }
        else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
        {
            Log.e("SDCardBroadcastReceiver", "BroadcastReceiver: ACTION_MEDIA_MOUNTED called");
            if (listener != null) listener.onMediaMounted();
        }
        else if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction()))
        {
            Log.e("SDCardBroadcastReceiver", "BroadcastReceiver: MEDIA_BAD_REMOVAL called");
            if (listener != null) listener.onMediaUnavailable();
        }
        else if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction()))
        {
            Log.e("SDCardBroadcastReceiver", "BroadcastReceiver: MEDIA_EJECT called");
            if (listener != null) listener.onMediaUnavailable();
        }
    }
}
