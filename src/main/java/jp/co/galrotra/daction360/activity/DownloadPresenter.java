/*
 * Declares the no-result callbacks an implementer supplies for fetching file lists, reporting
 * per-item progress by path, saving a thumbnail or log file against a movie path, and signalling
 * when each stage finishes. Every method carries @Keep so that code shrinking leaves it in place
 * even when no caller appears in the code.
 */
package jp.co.galrotra.daction360.activity;

import android.support.annotation.Keep;

import jp.co.galrotra.daction360.util.device.ClipMetadata;

public interface DownloadPresenter {

    @Keep
    void getFileListForTimelineThumbnail();

    @Keep
    void updateGetFileListProgress(String itemPath);

    @Keep
    void finishDownloadTimelineThumbnail();

    @Keep
    void getFileListForTimelineLogData();

    @Keep
    void downloadTimelineLogData();

    @Keep
    void updateTimelineDataProgress(String itemPath);

    @Keep
    void finishDownloadTimelineLogData();

    @Keep
    void getFileInfoForTimelineThumbnail();

    @Keep
    void loadMediaDataAdapter();

    @Keep
    void saveTimelineThumbnail(String thumbFile, String moviePath, ClipMetadata clipMetadata);

    @Keep
    void saveTimelineLogData(String logFile, String moviePath);

    @Keep
    void saveThumbnailsTo();

    @Keep
    void finishLoadMediaData();

    @Keep
    void removeSelectedItemsFromAdapter();

    @Keep
    void downloadStorageDataFinish();

}
