/*
 * Callbacks for finished downloads and deletions, kept by name under code shrinking.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.support.annotation.Keep;

public interface StreamingPresenter {
    @Keep
    void downloadFinish();

    @Keep
    void deleteFinish();
}
