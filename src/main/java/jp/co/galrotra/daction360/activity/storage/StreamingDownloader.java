/*
 * Controls playback, download and deletion of one recording held on a remote camera by queueing
 * device commands on PromiseQueue instances and advancing each queue from the response callbacks.
 * requestFileInfo must run first, because it creates the HTTP client, the status receiver and the
 * main queue; most command methods only log and return while that queue is null. Command replies
 * reach dataListener.onResponse, which updates the streaming and pending flags and calls runNext.
 * Downloaded files arrive through onData, are copied into the app data directory, recorded in
 * Realm or imported as GPS logs, and then advance downloadPromise. Status packets in
 * statusListener update the playback position and limitReached.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;
import android.os.Handler;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Realm;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.StatusTracker;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.CameraClient;
import jp.co.galrotra.daction360.util.device.ClipMetadata;
import jp.co.galrotra.daction360.util.device.DeviceCommand;
import jp.co.galrotra.daction360.util.device.DeviceInfo;
import jp.co.galrotra.daction360.util.device.PromiseQueue;
import jp.co.galrotra.daction360.util.device.RemoteRequestBase;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.util.device.UdpReceiver;
import jp.co.galrotra.daction360.util.device.XcHttpClient;
import jp.co.galrotra.daction360.util.device.XmlResponseParser;
import jp.co.galrotra.daction360.util.gpslog.GpsLogImporter;
import jp.co.galrotra.daction360.view.NotificationDialog;

public class StreamingDownloader implements StreamingPresenter, PromiseQueue.PromiseListener {
    private static final String TAG = "i";
    /**
     * Taken from the first OK response that carries file info and not replaced by later ones;
     * passed to onDownloadComplete to fill the database record.
     */
    private ClipMetadata mediaInfo;
    private DownloadNotification progressTracker;
    private XcHttpClient httpClient;
    private CameraClient receiver;
    private final PlaybackView view;
    public boolean streaming;
    private PromiseQueue promise;

    /**
     * True from construction until a SetStreamingPath reply succeeds; while true, a
     * StopMovieStreaming reply sets the streaming path instead of advancing the queue.
     */
    private boolean needsPathSetup;
    /**
     * Last total size reported by a status packet, compared against recordTime * 1000 to detect
     * the end of the clip.
     */
    private long position;
    private AudioStream audioStream;
    private AudioGroup audioGroup;
    /**
     * These three flags are set before a control or seek command is queued and cleared when its
     * reply arrives or when any NG reply arrives; the ControlMovieStreaming handler uses them to
     * tell a pause reply from a resume reply.
     */
    private boolean resumePending;
    private boolean pausePending;
    private boolean seekPending;
    /**
     * Set once the reported position reaches the clip length; resumeStreaming then seeks back to 0
     * before resuming.
     */
    public boolean limitReached;
    /**
     * Created anew by each startDownload; while null, getFileBaseName hands out a random UUID per
     * call.
     */
    private UuidRegistry fileNamer;
    private StatusTracker cameraSession;
    private StorageItem recordingInfo;
    /**
     * Queue used only for a download; onData advances it in preference to the main queue while it
     * exists.
     */
    private PromiseQueue downloadPromise;
    private PromiseQueue abortPromise;
    private StreamingActivity activity;
    /**
     * totalSize is in MB, while receivedBytes and pendingBytes count bytes, so comparisons divide
     * the byte counts by 1048576 first.
     */
    private double totalSize, receivedBytes, pendingBytes;
    public boolean recording;
    /**
     * Set only by deleteRemoteFile, so that its StopMovieStreaming reply advances the main queue;
     * without it that reply returns without calling runNext.
     */
    private boolean stopRequested;
    /**
     * Armed when a transfer starts and consumed by the first progress callback, so the overlay
     * image is shown once per file.
     */
    private Bitmap thumbnail = null;
    private boolean thumbnailPending = false;

    /**
     * Receives camera status packets over UDP and mirrors them into recording, position and the
     * playback view.
     */
    private UdpReceiver.UdpEventListener statusListener = new UdpReceiver.UdpEventListener() {

        @Override
        public void onPacket(DeviceInfo info) {
            // Any major version other than 10 counts as not recording.
            if (info.getVersionMajor() != 10) {
                recording = false;
            } else {
                recording = true;
            }
            position = info.getTotalSize();
            view.updateProgress(position);

            // Example: recordTime 30 gives a limit of 30000; a reported size of 30000 stops the
            // play state and sets limitReached, while 29999 clears it.
            if (position >= (recordingInfo.recordTime * 1000L)) {
                view.setPlaying(false);
                limitReached = true;
            } else {
                limitReached = false;
            }
        }
        @Override
        public void onType2Received(byte[] data) {
            // decodeByteArray returns null for bytes it cannot decode, so a bad packet is simply
            // not shown.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp != null) {
                view.showThumbnail(bmp);
            }
        }
        @Override
        public void onType3Received(byte[] data) {}
        @Override
        public void onError(Exception ignored) {}
    };

    /**
     * Receives command replies, file transfers, progress and errors from the HTTP client created
     * in createDataClient.
     */
    private RemoteRequestBase.ResponseListener dataListener = new RemoteRequestBase.ResponseListener() {

        // Hides every popup, shows the download error notice on the UI thread and ends streaming;
        // nothing happens while view is null.
        private void onDownloadFailed() {
            if (view != null) {
                view.hideSettingPopup();
                view.hideDownloadProgress();
                view.hideAbortPopup();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new NotificationDialog(view.getContext(), view.getContext().getString(R.string.string_error_file_download), 3000).show();
                        }
                    });
                }
                view.finishStreaming(true);
            }
        }

        // Received paths have the form /folder/name
        private void handleDownloadedData(String filename, String localPath, final ValueProvider<Void> resolve) {
            // A name containing ".LOG" is checked first, so a MOV or JPG branch never sees a log
            // file. Example: "/DCIM/A001.MOV" splits into ["", "DCIM", "A001.MOV"], giving folder
            // "DCIM" and camera name "A001.MOV".
            AppLog.info(TAG, "dataRcvSuccess[" + filename + "]: " + localPath);
            if (!filename.contains(".LOG")) {
                if (filename.contains(".MOV")) {
                    String[] path = filename.split("\\/");
                    // A path that does not split into exactly three parts returns without calling
                    // resolve, so no queue is advanced for that file.
                    if (path.length != 3) return;
                    // The saved name is the base name from fileNamer plus the extension, so it
                    // differs from the camera's file name.
                    String mov = String.format("%s.MOV", getFileBaseName(filename));
                    // On a failed copy nothing is written to the database and resolve is not
                    // called; onDownloadFailed ends streaming instead.
                    if (!saveDownloadedFile(path[1], mov, localPath)) {
                        onDownloadFailed();
                        return;
                    }
                    // For clips and photos, resolve is called by onDownloadComplete once the
                    // database work is done, so it must not be called again here.
                    onDownloadComplete(path[1], path[2], mov, mediaInfo, resolve);
                    return;
                } else if (filename.contains(".JPG")) {
                    String[] path = filename.split("\\/");
                    if (path.length != 3) return;
                    String jpg = String.format("%s.JPG", getFileBaseName(filename));
                    if (!saveDownloadedFile(path[1], jpg, localPath)) {
                        onDownloadFailed();
                        return;
                    }
                    onDownloadComplete(path[1], path[2], jpg, mediaInfo, resolve);
                    return;
                }
            } else {
                // A log whose path has the wrong shape is skipped, but resolve below still runs,
                // so the download continues.
                String[] path = filename.split("\\/");
                if (path.length == 3) {
                    String logFile = String.format("%s.LOG", getFileBaseName(filename));
                    saveGpsLog(path[1], logFile, localPath);
                }
            }
            // Also reached for names with none of the three extensions, which are ignored.
            resolve.get();
        }

        @Override
        public void onData(String filename, String localPath) {
            AppLog.info(TAG, "dataReceived: " + filename + " > " + localPath);
            // A transfer that produced no local file is treated as a failed download.
            if (localPath == null) {
                onDownloadFailed();
                return;
            }
            // The callback advances downloadPromise when a download is running, otherwise the main
            // queue.
            handleDownloadedData(filename, localPath, new ValueProvider<Void>() {
                @Override
                public Void get() {
                    if (downloadPromise != null) {
                        downloadPromise.runNext();
                    } else if (promise != null) {
                        promise.runNext();
                    }
                    return null;
                }
            });
        }

        @Override
        public void onComplete(String filename) {
        }

        @Override
        public void onResponse(XmlResponseParser.Response parsed) {
            // A successful reply is routed by operation name; the order matters because the
            // file-info check comes before the DeleteFile check.
            if (parsed.isOk()) {
                AppLog.info("tcp res", "<<< OK : " + parsed.toString());
                if (parsed.getOperation().equals("SetCameraMode")) {
                    // Takes the first value list of the first argument name and reads its first
                    // element as a map; a mode of "Play" triggers a stop-streaming command.
                    HashMap args = (HashMap) parsed.getArguments().get(parsed.getArgumentNames().get(0)).toArray()[0];
                    if (args.get("0").equals("Play")) {
                        stopStreamingCommand();
                    }
                } else if (parsed.getOperation().equals("SetStreamingPath")) {
                    // The path is now set, so playback starts from position 0.
                    needsPathSetup = false;
                    startStreaming(0);
                } else if (parsed.getOperation().equals("StartMovieStreaming")) {
                    streaming = true;
                    if (view != null) {
                        view.setPlaying(true);
                        view.hideSettingPopup();
                    }
                } else if (parsed.getOperation().equals("StopMovieStreaming")) {
                    streaming = false;
                    if (view != null) view.setPlaying(false);
                    // During a path change the stop is followed by SetStreamingPath, whose reply
                    // then starts streaming.
                    if (needsPathSetup) {
                        setStreamingPath(activity.fileName);
                        return;
                    } else if (!stopRequested) return;
                    stopRequested = false;
                    if (promise == null) return;
                    promise.runNext();
                } else if (parsed.getOperation().equals("ControlMovieStreaming")) {
                    if (pausePending) {
                        streaming = false;
                        if (view != null) view.setPlaying(false);
                    } else if (resumePending) {
                        streaming = true;
                        if (view != null) view.setPlaying(true);
                    }
                    pausePending = false;
                    resumePending = false;
                    if (view != null) view.hideSettingPopup();
                    // startDownload queues a pause first, so this reply advances the download
                    // queue to its first GET_ORIGINAL_FILE; isDownloading is already true because
                    // startDownload sets totalSize before running the queue.
                    if (!isDownloading()) return;
                    if (downloadPromise == null) return;
                    downloadPromise.runNext();
                } else if (parsed.getOperation().equals("SeekMovieStreaming")) {
                    seekPending = false;
                    if (view != null) {
                        view.hideSettingPopup();
                        view.endSeeking();
                    }
                    if (promise == null) return;
                    promise.runNext();
                } else if (parsed.getFileInfo() != null) {
                    if (mediaInfo == null)
                        mediaInfo = new ClipMetadata(parsed.getFileInfo());
                    if (promise == null) return;
                    promise.runNext();
                } else if (parsed.getOperation().equals("DeleteFile")) {
                    if (promise == null) return;
                    promise.runNext();
                }
            } else {
                // An NG reply clears the pending flags but does not advance any queue.
                AppLog.info("tcp res", "<<< NG : " + parsed);
                if (view != null) view.hideSettingPopup();
                pausePending = false;
                resumePending = false;
                seekPending = false;
            }
        }

        @Override
        public void onStart(String filename) {
            AppLog.info(TAG, "onStartGetData[" + filename + "]");

            // Only clips and photos arm the overlay image; a log transfer leaves the current state
            // as it is.
            if (filename.contains(".MOV") || filename.contains(".JPG")) {
                if (recordingInfo != null) {
                    thumbnail = recordingInfo.thumbnail;
                }
                thumbnailPending = true;
            }
        }

        @Override
        public void onError(Exception e) {
            AppLog.error("tcp res", "errorOccurred: " + e.getLocalizedMessage());
            if (view != null) view.hideSettingPopup();

            // A failure naming a setup command, or one matching a known connection message, sends
            // the view back with the streaming error and shows a notice; any other message is only
            // logged.
            if (e.getLocalizedMessage() != null) {
                if (e.getLocalizedMessage().contains("SetCameraMode") ||
                        e.getLocalizedMessage().contains("SetStreamingPath") ||
                        e.getLocalizedMessage().contains("StartMovieStreaming")) {
                    if (view != null) {
                        view.returnWithError(activity.getString(R.string.string_error_streaming));
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new NotificationDialog(
                                            view.getContext(),
                                            view.getContext().getString(R.string.string_error_streaming),
                                            3000).show();
                                }
                            });
                        }
                    }
                } else {
                    if (e.getLocalizedMessage().contains("failed to connect to /" + XcHttpClient.getCameraHost()) ||
                            e.getLocalizedMessage().contains("Failed to connect to /" + XcHttpClient.getCameraHost() + ":80") ||
                            e.getLocalizedMessage().contains("No route to host") ||
                            e.getLocalizedMessage().contains("HTTP Status Code = 520") ||
                            e.getLocalizedMessage().contains("Network is unreachable") ||
                            e.getLocalizedMessage().contains("connect timed out") ||
                            e.getLocalizedMessage().contains("timeout")) {
                        if (view != null) {
                            view.returnWithError(activity.getString(R.string.string_error_streaming));
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new NotificationDialog(
                                                view.getContext(),
                                                view.getContext().getString(R.string.string_error_streaming),
                                                3000).show();
                                    }
                                });
                            }
                        }
                    }
                }
            }

            // The main queue is advanced after every error, so later commands still run.
            if (promise != null)
                promise.runNext();
        }
        @Override
        public void onFailure(String message) {}
        @Override
        public void onProgress(String filename, double progress) {
            // Progress values are added to the byte counters only while a download is active;
            // otherwise they are only logged.
            if (isDownloading()) {
                receivedBytes += progress;

                if (thumbnailPending) {
                    view.showOverlayImage(filename, thumbnail);
                    thumbnailPending = false;
                }

                pendingBytes += progress;
                // Refresh the progress display every 0.05 MB
                if ((pendingBytes / 1048576f) >= 0.05f) {
                    pendingBytes = 0;
                    // The view and the notification receive the MB received so far and the MB
                    // total.
                    double total = receivedBytes / 1048576f;
                    view.setViewAngles(total, totalSize);
                    if (progressTracker != null) {
                        progressTracker.updateProgress(total, totalSize, thumbnail);
                    }
                }
            } else {
                AppLog.info("tcp res", "onProgress: " + String.valueOf(progress));
            }
        }
    };
    private RemoteRequestBase.SentListener requestListener = new RemoteRequestBase.SentListener() {
        @Override
        public void onSent(String command) {
            AppLog.info("tcp req", ">>> " + command);
        }
    };

    @Override
    public void onFinished() {
        receivedBytes = 0;
        totalSize = 0;
    }

    /**
     * Starts with every pending flag cleared and needsPathSetup true, so the first stop reply
     * leads to SetStreamingPath.
     */
    public StreamingDownloader(PlaybackView view, StorageItem info) {
        new Handler();
        this.view = view;
        recordingInfo = info;
        streaming = false;
        pausePending = false;
        resumePending = false;
        seekPending = false;
        needsPathSetup = true;
        this.cameraSession = new StatusTracker();
        cameraSession.setListener(new StatusTracker.StateListener() {
            @Override
            public void onArrived() {
            }

            @Override
            public void onLeft() {
            }

            @Override
            public void onReset() {
            }
        });
    }

    /**
     * Requires exactly one dot. Example: "/DCIM/A001.MOV" gives "/DCIM/A001.LOG", while
     * "/DCIM/A.001.MOV" gives null.
     */
    private String toLogFileName(String filename) {
        String[] path = filename.split("\\.");
        if (path.length != 2) {
            return null;
        }
        return String.format(Locale.getDefault(), "%s.LOG", path[0]);
    }

    /**
     * With a registry, the result comes from resolveId for the downloaded name; without one, each
     * call returns a new random UUID.
     */
    private String getFileBaseName(String filename) {
        if (fileNamer == null) {
            return UUID.randomUUID().toString();
        }
        return fileNamer.resolveId(filename);
    }

    private void releaseDataClient() {
        if (httpClient != null) {
            httpClient.setSentListener(null);
            httpClient = null;
        }
    }

    /**
     * Stops receiving status packets and drops the client so that startReceiver can create a new
     * one.
     */
    private void releaseReceiver() {
        if (receiver != null) {
            receiver.stopReceiving();
            receiver.connect();
            receiver = null;
        }
    }

    /**
     * Does nothing when a client already exists, so repeated calls keep the same listeners.
     */
    private void createDataClient() {
        if (httpClient == null) {
            httpClient = new XcHttpClient(App.getAppContext(), dataListener);
            httpClient.setSentListener(requestListener);
        }
    }

    /**
     * Does nothing when a receiver already exists, so only one status listener is active at a
     * time.
     */
    private void startReceiver() {
        if (receiver == null) {
            receiver = new CameraClient(App.getAppContext(), statusListener);
            receiver.start();
        }
    }

    /**
     * Seeking is allowed only while playback is stopped or paused; the reply clears seekPending
     * and runs the next queued command.
     */
    public void seekTo(int position) {
        if (promise == null) {
            AppLog.info(TAG, "Promise is null.");
            return;
        }

        if (streaming) {
            return;
        }

        if (view != null)
            view.showSettingPopup();

        seekPending = true;
        promise.addPromiseWithArg(httpClient, DeviceCommand.SEEK_MOVIE_STREAMING.getCommand(), String.valueOf(position));
        promise.runNext();
    }

    @Override
    public void onError(Exception e) {
    }

    /**
     * The reply, handled in onResponse, clears needsPathSetup and starts streaming at position 0.
     */
    public void setStreamingPath(String filename) {
        if (promise == null) {
            AppLog.info(TAG, "Promise is null.");
            return;
        }

        if (view != null)
            view.showSettingPopup();

        promise.addPromiseWithArg(httpClient, DeviceCommand.SET_STREAMING_PATH.getCommand(), filename);
        promise.runNext();
    }

    /**
     * The target is "<root>/<folder>/<filename>". root comes from the "AppDataDirectory"
     * preference, or the documents path when none is set. The cache file at localPath is deleted
     * only when the copy succeeded, and the result tells whether it did.
     */
    public boolean saveDownloadedFile(String folder, String filename, String localPath) {
        String root = StorageUtils.getPrefString(view.getContext(),
                "AppDataDirectory",
                StorageUtils.getDocumentsPath(view.getContext()));

        File newFile = new File(String.format("%s/%s", root, folder), filename);
        AppLog.info(TAG, "saveFile: " + newFile.getAbsolutePath());

        // A failed mkdirs is only logged; the copy below decides the result.
        if (!newFile.getParentFile().exists()) {
            if (newFile.getParentFile().mkdirs()) {
                AppLog.error(TAG, "Create new directory " + newFile.getParentFile());
            } else {
                AppLog.error(TAG, "Could not create new directory " + newFile.getParentFile());
            }
        }

        File oldFile = new File(localPath);
        if (StorageUtils.copyFile(oldFile, newFile)) {
            AppLog.error(TAG, "Copy " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
            if (oldFile.delete()) {
                AppLog.error(TAG, "Clear cache " + oldFile.getAbsolutePath());
            }
        } else {
            AppLog.error(TAG, "Could not copy " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Marks the item saved, removes older records of the same clip, inserts the new record, counts
     * the new media item and then calls resolve to advance the queue.
     */
    public void onDownloadComplete(final String folder, String cameraFilename, final String filename, ClipMetadata info, final ValueProvider<Void> resolve) {
        recordingInfo.saveState = StorageItem.SAVE_STATE_SAVED;
        removeDuplicates(folder, info);
        insertVideoRecord(folder, filename, info, recordingInfo.thumbnail);
        int num = StorageUtils.getPrefInt(view.getContext(), "AddedNewMediaData");
        // A negative or unset counter starts again from 0, so -1 becomes 1 after the increment.
        if (num < 0) {
            num = 0;
        }
        StorageUtils.setPrefInt(view.getContext(), "AddedNewMediaData", ++ num);
        resolve.get();
    }

    /**
     * Stores the folder with a leading slash and the path as "/folder/name"; the thumbnail is
     * stored as PNG, or as an empty byte array when thumb is null. The Realm instance is closed
     * after the transaction.
     */
    public void insertVideoRecord(final String folder, final String filename, final ClipMetadata info, final Bitmap thumb) {
        final String videoFolder = String.format("/%s", folder);
        final String videoPath = String.format("%s/%s", videoFolder, filename);
        Realm realm = Realm.getDefaultInstance();
        AppLog.info("", "insertVideoManagement: executeTransaction");
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                tVideoManagement data = new tVideoManagement();
                data.realmSet$primaryKey(UUID.randomUUID().toString());
                data.realmSet$captureTime(info.getCaptureDate());
                data.realmSet$fileName(filename);
                data.realmSet$fileSize(info.getSize());
                data.realmSet$folderName(videoFolder);
                data.realmSet$savedVideoName(filename);
                data.realmSet$savedVideoPath(videoPath);
                data.realmSet$captureLatitude(info.getCaptureLatitude());
                data.realmSet$captureLongitude(info.getCaptureLongitude());
                data.realmSet$recordMode(info.getRecordMode());
                data.realmSet$recordTime(info.getRecordTime());
                data.realmSet$movieWidth(info.getWidth());
                data.realmSet$movieHeight(info.getHeight());
                data.realmSet$isInternal(StorageUtils.isAppDataDirectory());
                ByteArrayOutputStream thumbnailData = new ByteArrayOutputStream();
                if (thumb != null) {
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, thumbnailData);
                }
                data.realmSet$thumbnailImageData(thumbnailData.toByteArray());
                realm.insert(data);
            }
        });
        AppLog.info("", "insertVideoManagement: close");
        realm.close();
    }

    /**
     * Deletes every record in the same storage location and folder with the same capture time and
     * size, the GPS log rows named after it, and its saved file, all inside one transaction
     * committed at the end.
     */
    public void removeDuplicates(String folder, ClipMetadata info) {
        String root = StorageUtils.getPrefString(view.getContext(),
                "AppDataDirectory",
                StorageUtils.getDocumentsPath(view.getContext()));
        Realm realm = Realm.getDefaultInstance();
        AppLog.info("", "removeDuplicate: beginTransaction");
        realm.beginTransaction();
        String folderName = String.format("/%s", folder);
        RealmQuery<tVideoManagement> videos =  realm.where(tVideoManagement.class);
        videos.equalTo("isInternal", StorageUtils.isAppDataDirectory());
        videos.equalTo("folderName", folderName);
        videos.equalTo("captureTime", info.getCaptureDate());
        videos.equalTo("fileSize", info.getSize());
        RealmResults<tVideoManagement> items = videos.findAll();
        for (tVideoManagement video : items) {
            // Both values are read before deleteFromRealm, because a deleted Realm object can no
            // longer be read.
            String localPath = video.realmGet$savedVideoPath();
            // The log name is derived by swapping ".MOV" for ".LOG" in the saved name, matching
            // the base name shared with the downloaded log.
            String logName = video.realmGet$savedVideoName().replace(".MOV", ".LOG");
            video.deleteFromRealm();
            RealmQuery<GpsLogData> logs =  realm.where(GpsLogData.class);
            logs.equalTo("fileName", logName);
            RealmResults<GpsLogData> logItems = logs.findAll();
            for (GpsLogData logItem : logItems) {
                logItem.deleteFromRealm();
            }
            RealmQuery<GpsLogManagementData> logManagements =  realm.where(GpsLogManagementData.class);
            logManagements.equalTo("gpsLogfileName", logName);
            RealmResults<GpsLogManagementData> managementItems = logManagements.findAll();
            for (GpsLogManagementData managementItem : managementItems) {
                managementItem.deleteFromRealm();
            }
            // savedVideoPath starts with a slash, so it resolves below the current data root.
            File duplicate = new File(root, localPath);
            AppLog.info(TAG, "removeDuplicate: " + duplicate);
            if (duplicate.exists()) {
                if (duplicate.delete()) {
                    AppLog.error(TAG, duplicate.getAbsolutePath() + " deleted");
                } else {
                    AppLog.error(TAG, "Could not delete " + duplicate.getAbsolutePath());
                }
            }
        }
        realm.commitTransaction();
        realm.close();
        AppLog.info("", "removeDuplicate: close");
    }

    public ClipMetadata getMediaInfo() {
        return mediaInfo;
    }

    public void setActivity(StreamingActivity activity) {
        this.activity = activity;
    }

    public void setRecordingInfo(StorageItem recordingInfo) {
        this.recordingInfo = recordingInfo;
    }

    /**
     * Detaches and empties the download queue first so late replies cannot advance it, then sends
     * the abort command on its own queue. Either outcome ends streaming and resets the counters;
     * finishStreaming gets true on success and false on error.
     */
    public void cancelDownload() {
        if (downloadPromise != null) {
            downloadPromise.setListener(null);
            downloadPromise.removeAllPromises();
            downloadPromise = null;
        }

        if (view != null)
            view.showAbortPopup();

        abortPromise = new PromiseQueue();
        abortPromise.setListener(new PromiseQueue.PromiseListener() {
            @Override
            public void onFinished() {
                if (view != null) {
                    view.finishStreaming(true);
                    receivedBytes = 0;
                    totalSize = 0;
                    if (progressTracker != null) {
                        progressTracker.cancel();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (view != null) {
                    view.finishStreaming(false);
                    receivedBytes = 0;
                    totalSize = 0;
                    if (progressTracker != null) {
                        progressTracker.cancel();
                    }
                }
            }
        });
        abortPromise.addPromise(httpClient, DeviceCommand.ABORT_DOWNLOAD.getCommand());
        abortPromise.runNext();
    }

    /**
     * Queued on the main queue; the reply sets streaming to true and shows the playing state.
     */
    public void startStreaming(int position) {
        if (promise == null) {
            AppLog.info(TAG, "Promise is null.");
            return;
        }

        if (view != null)
            view.showSettingPopup();

        promise.addPromiseWithArg(httpClient, DeviceCommand.START_MOVIE_STREAMING.getCommand(), String.valueOf(position));
        promise.runNext();
    }

    /**
     * Lines are rejoined with '\n' using the platform default charset. A read failure is
     * logged, and the cache file is kept and the importer does not run.
     */
    public void saveGpsLog(String folder, String log, String localPath) {

        // The cache file is deleted only after it has been read in full, and the importer receives
        // the folder with a leading slash.
        File file = new File(localPath);
        StringBuilder text = new StringBuilder();
        String data = "";

        try {
            FileInputStream stream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;

            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            reader.close();
            data = text.toString();
        } catch (IOException e) {
            AppLog.error(TAG, "Could not read " + file.getAbsolutePath() + ": " + e.getLocalizedMessage());
            return;
        }

        if (file.delete()) {
            AppLog.error(TAG, "Clear cache " + file.getAbsolutePath());
        }

        String logFolder = String.format("/%s", folder);
        GpsLogImporter importer = new GpsLogImporter(logFolder, log, data);
        importer.saveValidDataLog();
    }

    /**
     * Pausing is allowed only while streaming; the ControlMovieStreaming reply uses pausePending
     * to mark playback as stopped.
     */
    public void pauseStreaming() {
        if (promise == null) {
            AppLog.info(TAG, "Promise is null.");
            return;
        }

        if (!streaming) {
            return;
        }

        if (view != null)
            view.showSettingPopup();

        pausePending = true;
        promise.addPromise(httpClient, DeviceCommand.CONTROL_PAUSE_MOVIE_STREAMING.getCommand());
        promise.runNext();
    }

    public void resumeStreaming() {
        if (promise == null) {
            AppLog.info(TAG, "Promise is null.");
            return;
        }

        if (streaming) {
            return;
        }

        if (view != null)
            view.showSettingPopup();

        // After the clip end has been reached, a seek to 0 is queued before the resume; the seek
        // reply runs the resume next.
        boolean needsReset = limitReached;
        resumePending = true;
        if (needsReset) {
            promise.addPromiseWithArg(httpClient, DeviceCommand.SEEK_MOVIE_STREAMING.getCommand(), String.valueOf(0));
        }
        promise.addPromise(httpClient, DeviceCommand.CONTROL_RESUME_MOVIE_STREAMING.getCommand());
        promise.runNext();
    }

    @Override
    public void deleteFinish() {
        if (promise != null) {
            promise.setListener(null);
            promise = null;
        }

        if (view != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new NotificationDialog(
                                view.getContext(),
                                view.getContext().getString(R.string.string_finish_delete),
                                3000).show();
                    }
                });
            }
            view.hideDeletingPopup();
            view.closeDelayed();
        }
    }

    @Override
    public void downloadFinish() {
        receivedBytes = 0;
        totalSize = 0;

        if (downloadPromise != null) {
            downloadPromise.setListener(null);
            downloadPromise = null;
        }

        if (progressTracker != null) {
            progressTracker.showFinished();
        }

        if (view != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new NotificationDialog(
                                view.getContext(),
                                view.getContext().getString(R.string.string_finish_save),
                                3000).show();
                    }
                });
            }
            view.hideDownloadProgress();
            view.shutdown();
        }
    }

    /**
     * Queues, in order: stop streaming, delete the clip, delete the matching log when the name has
     * exactly one dot, then deleteFinish. Example: "/DCIM/A001.MOV" also deletes "/DCIM/A001.LOG".
     */
    public void deleteRemoteFile() {
        if (recordingInfo == null) return;
        if (recordingInfo.filePath == null) return;

        if (view != null)
            view.showDeletingPopup();

        // Without this flag the StopMovieStreaming reply would not advance the queue, so the
        // deletes would never be sent.
        stopRequested = true;
        promise.addPromise(httpClient, DeviceCommand.STOP_MOVIE_STREAMING.getCommand());
        String name = recordingInfo.filePath;
        promise.addPromiseWithArg(httpClient, DeviceCommand.DELETE_FILE.getCommand(), name);
        String[] path = name.split("\\.");
        if (path.length == 2) {
            String logName = String.format("%s.LOG", path[0]);
            promise.addPromiseWithArg(httpClient, DeviceCommand.DELETE_FILE.getCommand(), logName);
        }
        promise.addPromise(this, "deleteFinish");
        promise.runNext();
    }

    /**
     * Queues, in order: pause, fetch the clip, fetch its log for a .MOV, then downloadFinish. Each
     * pause reply and each received file advances the queue.
     */
    public void startDownload() {
        if (recordingInfo == null) return;
        if (recordingInfo.filePath == null) return;

        fileNamer = new UuidRegistry();

        if (view != null)
            view.showDownloadProgress();

        receivedBytes = 0;
        totalSize = 0;
        downloadPromise = new PromiseQueue();
        downloadPromise.setListener(this);
        // Converts bytes to MB, e.g. 104857600 bytes gives 100.0. It is set before runNext so that
        // isDownloading is already true when the pause reply arrives.
        totalSize = recordingInfo.fileSize / 1048576.0;
        pausePending = true;
        downloadPromise.addPromise(httpClient, DeviceCommand.CONTROL_PAUSE_MOVIE_STREAMING.getCommand());
        downloadPromise.addPromiseWithArg(httpClient, DeviceCommand.GET_ORIGINAL_FILE.getCommand(), recordingInfo.filePath);
        if (recordingInfo.filePath.endsWith(".MOV")) {
            String logFile = toLogFileName(recordingInfo.filePath);
            if (logFile != null) {
                downloadPromise.addPromiseWithArg(httpClient, DeviceCommand.GET_ORIGINAL_FILE.getCommand(), logFile);
            }
            // Both camera paths go to bindKeys before any data arrives; getFileBaseName later
            // resolves each downloaded name through this registry.
            fileNamer.bindKeys(recordingInfo.filePath, logFile);
        } else {
            fileNamer.bindKeys(recordingInfo.filePath, null);
        }
        downloadPromise.addPromise(this, "downloadFinish");
        downloadPromise.runNext();
        thumbnail = recordingInfo.thumbnail;
        thumbnailPending = true;
    }

    /**
     * The stop command is only queued here; stopPlayerMode queues the player-mode stop behind it
     * and runs the queue.
     */
    public void stopStreaming() {
        if (promise != null) {
            promise.addPromise(httpClient, DeviceCommand.STOP_MOVIE_STREAMING.getCommand());
        }
        stopPlayerMode();
    }

    /**
     * Example: with totalSize 100 and receivedBytes 52428800 (50 MB) this is true; after the
     * counters are reset to 0 it is false.
     */
    public boolean isDownloading() {
        return (totalSize > 0) && (receivedBytes / 1048576f) < totalSize;
    }

    /**
     * Must run before the other commands: it creates the client, the receiver and the main queue,
     * then asks for the clip's file info. The reply sets mediaInfo.
     */
    public void requestFileInfo() {
        createDataClient();
        startReceiver();

        promise = new PromiseQueue();
        promise.setListener(this);
        promise.addPromiseWithArg(httpClient, DeviceCommand.GET_FILE_INFO.getCommand(), recordingInfo.filePath);
        promise.runNext();
    }

    public void onReady() {

    }

    /**
     * stopPlayerMode sends its command before the queue is emptied and discarded; the receiver and
     * client are then released.
     */
    public void shutdown() {
        if (promise != null) {
            stopPlayerMode();
            promise.removeAllPromises();
            promise.setListener(null);
            promise = null;
        }

        releaseReceiver();
        releaseDataClient();
    }

    /**
     * The group is cleared before the stream is released, because AudioStream.release throws while
     * the stream is still in a group.
     */
    public void releaseAudio() {
        if (audioGroup != null) {
            audioGroup.clear();
            audioGroup = null;
        }

        if (this.audioStream != null) {
            audioStream.release();
            audioStream = null;
        }
    }

    /**
     * The notification created here is updated from onProgress and cancelled by cancelDownload or
     * stopProgressTracking.
     */
    public void startProgressTracking() {
        progressTracker = new DownloadNotification(view.getContext());
        progressTracker.show();
    }

    public void stopProgressTracking() {
        if (progressTracker != null) {
            progressTracker.cancel();
        }
    }

    public void startPlayerMode() {
        if (promise == null) {
            AppLog.info(TAG, "Promise is null.");
            return;
        }

        promise.addPromise(httpClient, DeviceCommand.START_PLAYER_MODE.getCommand());
        promise.runNext();
    }

    /**
     * Also sent when a SetCameraMode reply reports "Play" mode.
     */
    public void stopStreamingCommand() {
        if (promise == null) {
            AppLog.info(TAG, "Promise is null.");
            return;
        }

        promise.addPromise(httpClient, DeviceCommand.STOP_MOVIE_STREAMING.getCommand());
        promise.runNext();
    }

    /**
     * Appends the command to whatever is already queued, so it runs after earlier commands such as
     * the stop queued by stopStreaming.
     */
    public void stopPlayerMode() {
        if (promise == null) {
            AppLog.info(TAG, "Promise is null.");
            return;
        }

        promise.addPromise(httpClient, DeviceCommand.STOP_PLAYER_MODE.getCommand());
        promise.runNext();
    }
}
