/*
 * Lets callers get the host's Context and ask it to reload.
 */
package jp.co.galrotra.daction360.activity.timeline;

import android.content.Context;

public interface TimelineHost {
    Context getHostContext();
    void refresh();
}
