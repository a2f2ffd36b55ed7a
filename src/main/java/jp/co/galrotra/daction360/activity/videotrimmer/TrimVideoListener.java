package jp.co.galrotra.daction360.activity.videotrimmer;

import android.net.Uri;

/**
 * Reports a trim started by K4LVideoTrimmer.startTrim. Except for showTrimProgress, the calls come
 * from the trimming thread.
 */
public interface TrimVideoListener {

    void showTrimProgress();

    void onTrimSaved(Uri uri);

    void onTrimError(String message);

    void onTrimCancelled();
}
