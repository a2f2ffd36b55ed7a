/*
 * Groups what the streaming screen must do: report progress and play state, show thumbnails and
 * overlays, show and hide its popups in pairs, update view angles, and end through an error
 * return, a finish, a delayed close or a shutdown.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 再生画面インターフェース
 * StreamingDownloader drives the streaming screen through it. Callbacks may arrive off the main
 * thread.
 */
public interface PlaybackView {
    Context getContext();

    void updateProgress(long position);

    void setPlaying(boolean playing);

    void showThumbnail(Bitmap bitmap);

    void returnWithError(String message);

    void finishStreaming(boolean error);

    void closeDelayed();

    void shutdown();

    void endSeeking();

    void showSettingPopup();

    void hideSettingPopup();

    void showDownloadProgress();

    void hideDownloadProgress();

    void showAbortPopup();

    void hideAbortPopup();

    void showDeletingPopup();

    void hideDeletingPopup();

    void showOverlayImage(String path, Bitmap bitmap);

    void setViewAngles(double receivedMb, double totalMb);
}
