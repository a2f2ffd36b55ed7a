/*
 * Drives a camera's storage over XcHttpClient for three jobs: listing clips and photos into a
 * StorageAdapter, downloading selected originals and their .LOG files into app storage and the
 * Realm database, and pulling timeline thumbnails and driving logs. Each job is a PromiseQueue of
 * device commands and presenter steps queued by method name. Each step or reply callback must call
 * runNext to move the queue on, and this presenter is the queue's listener. One shared
 * clientListener handles every device reply and branches on the mode field, so mode must be set
 * before a job starts. Lists and maps filled by replies, such as timelineFileNames, timelineItems
 * and mediaInfoByPath, are read by the steps queued after them.
 */
package jp.co.galrotra.daction360.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.CameraView;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.storage.DownloadNotification;
import jp.co.galrotra.daction360.activity.storage.MediaListView;
import jp.co.galrotra.daction360.activity.storage.StorageAdapter;
import jp.co.galrotra.daction360.activity.storage.StorageItem;
import jp.co.galrotra.daction360.activity.storage.UuidRegistry;
import jp.co.galrotra.daction360.activity.storage.ValueProvider;
import jp.co.galrotra.daction360.activity.timeline.TimelineHost;
import jp.co.galrotra.daction360.database.DrivingLogData;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.database.tTimeLineImageManagement;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.ClipMetadata;
import jp.co.galrotra.daction360.util.device.DeviceCommand;
import jp.co.galrotra.daction360.util.device.PromiseQueue;
import jp.co.galrotra.daction360.util.device.RemoteRequestBase;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.util.device.XcHttpClient;
import jp.co.galrotra.daction360.util.device.XmlResponseParser;
import jp.co.galrotra.daction360.util.gpslog.GpsLogImporter;
import jp.co.galrotra.daction360.view.NotificationDialog;

public class StorageDownloadPresenter implements DownloadPresenter, PromiseQueue.PromiseListener {
    /**
     * Result of getSelectionSummary: how many items are selected and their combined size in MiB
     * (bytes divided by 1,048,576).
     */
    public class SelectionSummary {
        public long count;
        public double totalMb;
        public SelectionSummary(int size, double megaByte ) {
            this.count   = size;
            this.totalMb = megaByte;
        }
    }

    private static final String TAG = "u";

    private StorageAdapter.OnItemClickListener adapterListener;

    /**
     * Current job: MODE_WSD_SELECTION (timeline), MODE_WSD_GET_THUMBNAIL (storage list) or
     * MODE_WSD (download). clientListener branches on it in onResponse, onProgress, onData and
     * onStart. removeSelectedItems leaves it unchanged.
     */
    public int mode;

    private TimelineHost timelineView;
    /**
     * The storage list view. Many methods call it without a null check, so showStorageFiles must
     * have set it before a download, delete or abort.
     */
    private MediaListView storageView;

    private Context context;
    /**
     * Queue of the running job. Each start method replaces it, and cancel, onFinished and an
     * acknowledged abort set it to null. Reply callbacks therefore check it before calling
     * runNext.
     */
    private PromiseQueue commandQueue;
    /**
     * Separate queue that carries only AbortDownload; abortDownload creates it and abortListener
     * or resetDownloadState drops it.
     */
    private PromiseQueue abortQueue;
    private XcHttpClient client;
    /**
     * Device paths from the latest list replies, such as "/FOLDER/CLIP.MOV". In the storage job a
     * list reply replaces it; in the timeline job replies are appended. Each listing step resets
     * it to null first.
     */
    private List<String> timelineFileNames;
    /**
     * Metadata per device path, filled from file-info replies in the storage job.
     * downloadSelectedFiles, getSelectionSummary and handleDownloadedData look paths up here, so a
     * path is usable only after its file info has arrived.
     */
    private HashMap<String, ClipMetadata> mediaInfoByPath;

    /**
     * Created fresh for each download. When it is null, newFileName returns a new random UUID on
     * every call.
     */
    private UuidRegistry fileNameGenerator;
    public StorageAdapter mediaAdapter;
    /**
     * Items built by addMediaItem in reply order. The adapter's list also holds date-header
     * strings, so adapter positions differ from positions here.
     */
    private List<StorageItem> timelineItems;
    /**
     * Items of the current download; onStart searches them by path for the thumbnail to show with
     * progress.
     */
    private List<StorageItem> downloadItems;

    /**
     * Day of the last added item, as milliseconds at local midnight. loadMediaDataAdapter compares
     * it with lastShownDay to decide whether a date header goes in.
     */
    private Long lastCaptureDay = null;
    private Long lastShownDay = null;
    /**
     * Thumbnail of the file now being fetched, passed along with progress to the notification or
     * the list view.
     */
    private Bitmap thumbnail = null;
    private Set<String> selectedPaths;
    /**
     * Saved paths returned by insertVideoManagement during this download; the set is written to
     * the DownloadFiles preference after each save.
     */
    private Set<String> downloadedFiles;
    /**
     * Device paths of .MOV and .JPG files received in this download, written to
     * DownloadedOriginalFileNames. startStorageDownload empties it and the preference.
     */
    private Set<String> downloadedOriginals;
    private boolean downloading;
    private DateFormat dateFormat = null;
    /**
     * Set when the device acknowledges AbortDownload. clientListener.onError then does not close
     * the view, and resetDownloadState passes it to setEditMode.
     */
    private boolean aborted = false;
    /**
     * Accumulates the raw byte counts passed to onProgress and is divided by 1,048,576 only for
     * display, whereas downloadTotalMb is already in MiB.
     */
    private double downloadedMb;
    private double downloadTotalMb;
    /**
     * Bytes received since the last shown progress update. It is reset to 0 each time an update is
     * shown, which throttles updates.
     */
    private double bytesSinceUpdate;
    /**
     * Set when saveTimelineThumbnail writes a new file. finishDownloadTimelineLogData shows a
     * notice when it is set and then clears it.
     */
    private boolean timelineUpdated;
    /**
     * Non-null only between startStorageNotifier and stopStorageNotifier. While set, download
     * progress goes to the notification and not to the list view.
     */
    private DownloadNotification notifier;
    private boolean pendingThumbnail;

    /**
     * Only stores the context; the client and queues are created when a job starts.
     */
    public StorageDownloadPresenter(Context context) {
        this.context = context;
    }

    /**
     * Returns the lastUpdatedTime stored for this folder name, or
     * tTimeLineImageManagement.getDefaultDay() when no row matches. saveTimelineThumbnail writes
     * 14-character values (yyyyMMddHHmmss) and saveTimelineLogData writes 8-character "20yymmdd"
     * values under LOGDATA. Callers check the length before parsing.
     */
    private String getLastUpdatedTime(String folderName) {
        String lastUpdated = tTimeLineImageManagement.getDefaultDay();

        Realm realm = Realm.getDefaultInstance();
        RealmQuery<tTimeLineImageManagement> query = realm.where(tTimeLineImageManagement.class);
        query.equalTo("folderName", folderName);
        tTimeLineImageManagement lastUpdateDateString = query.findFirst();
        if (lastUpdateDateString != null) {
            lastUpdated = lastUpdateDateString.realmGet$lastUpdatedTime();
        }
        realm.close();

        return lastUpdated;
    }

    /**
     * Keeps one row per folder name: it creates a row with a random primary key when none matches,
     * otherwise it overwrites the time. It opens and closes its own Realm instance, so
     * saveTimelineLogData can call it from its AsyncTask thread.
     */
    private void saveLastUpdatedTime(String time, String folderName) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<tTimeLineImageManagement> query = realm.where(tTimeLineImageManagement.class);
        query.equalTo("folderName", folderName);
        tTimeLineImageManagement lastUpdateDateString = query.findFirst();
        realm.beginTransaction();
        if (lastUpdateDateString == null) {
            tTimeLineImageManagement lastUpdateDate = new tTimeLineImageManagement();
            lastUpdateDate.realmSet$primaryKey(UUID.randomUUID().toString());
            lastUpdateDate.realmSet$lastUpdatedTime(time);
            lastUpdateDate.realmSet$folderName(folderName);
            AppLog.info(TAG, "create lastUpdateDateString: " + folderName + " , " + time);
            realm.insert(lastUpdateDate);
        } else {
            lastUpdateDateString.realmSet$lastUpdatedTime(time);
            AppLog.info(TAG, "update lastUpdateDateString: " + folderName + " , " + time);
            realm.insertOrUpdate(lastUpdateDateString);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Turns a file-info reply into a StorageItem and appends it to timelineItems.
     * loadMediaDataAdapter, queued right after the request, shows the last element, so this append
     * must come first. Does nothing before saveThumbnailsTo has created the list.
     */
    private void addMediaItem(XmlResponseParser.Response response) {
        HashMap<String, String> fileInfo = response.getFileInfo();

        if (timelineItems == null) {
            return;
        }

        int type = StorageItem.TYPE_PHOTO;
        // Any type other than MOV is treated as a photo.
        if (fileInfo.get("type").equals("MOV")) {
            type = StorageItem.TYPE_MOVIE;
        }

        // The first argument of the reply is the device path whose info was requested.
        String fileName = response.getArgumentNames().get(0);
        int category = StorageItem.CATEGORY_DEVICE;
        // capture_date has the form yyyyMMdd'T'HHmmss; dropping the T lets it parse with the plain
        // yyyyMMddHHmmss pattern.
        Date captureDateTime = AppUtil.parseDate(fileInfo.get("capture_date").replace("T", ""), "yyyyMMddHHmmss");
        long dateTime = captureDateTime.getTime();
        // Formatting to yyyyMMdd and parsing back truncates the capture time to the start of its
        // local day, which is what date headers compare.
        long date = AppUtil.parseLocalDate(AppUtil.formatLocal(captureDateTime, "yyyyMMdd"), "yyyyMMdd").getTime();
        String mode = fileInfo.get("record_mode");
        String timeStr = fileInfo.get("record_time");
        // A missing record_time counts as 0; a non-numeric one throws NumberFormatException.
        long time = timeStr != null ? Long.parseLong(timeStr) : 0;

        int resolution = StorageItem.RESOLUTION_NORMAL;
        // Only a width of exactly "2880" counts as high resolution.
        if (fileInfo.get("width").equals("2880")) {
            resolution = StorageItem.RESOLUTION_HIGH;
        }

        int saveState = StorageItem.SAVE_STATE_NONE;
        long fileSize = Long.parseLong(fileInfo.get("size"));
        // This UTC parse is the value compared with captureTime in tVideoManagement below.
        Date captureDateTimeStamp = AppUtil.parseUtcDate(fileInfo.get("capture_date"), "yyyyMMdd'T'HHmmss");

        // Items already stored in the local database are marked as saved
        Realm realm = Realm.getDefaultInstance();
        // A saved copy matches on storage-location flag, record mode, capture time and size. File
        // names are not compared because saved copies get names from newFileName.
        RealmQuery<tVideoManagement> query = realm.where(tVideoManagement.class);
        query.equalTo("isInternal", Boolean.valueOf(StorageUtils.isAppDataDirectory()));
        query.equalTo("recordMode", mode);
        query.equalTo("captureTime", captureDateTimeStamp);
        query.equalTo("fileSize", Long.valueOf(fileSize));
        long count = query.count();
        AppLog.info(TAG, "tVideoManagement: " + count + " > " + mode + ", " + captureDateTimeStamp + ", " + fileSize);
        if (count > 0) {
            saveState = StorageItem.SAVE_STATE_SAVED;
        }
        realm.close();

        StorageItem item = new StorageItem(
                type,
                "",
                fileName,
                category,
                date,
                dateTime,
                mode,
                time,
                resolution,
                saveState,
                null,
                fileSize
        );

        timelineItems.add(item);
        // Read by loadMediaDataAdapter to decide on a date header for this item.
        lastCaptureDay = date;
    }

    /**
     * Maps a media path to its log by swapping the extension, e.g. "/FOLDER/CLIP.MOV" to
     * "/FOLDER/CLIP.LOG". The log path is returned only if it is in the current file list. A path
     * with no dot or more than one dot gives null.
     */
    private String findLogFileName(String mediaFileName) {
        String[] parts = mediaFileName.split("\\.");

        if (parts.length != 2) {
            return null;
        }

        String logFileName = String.format(Locale.getDefault(), "%s.LOG", parts[0]);

        if (timelineFileNames == null || timelineFileNames.indexOf(logFileName) < 0) {
            return null;
        }

        return logFileName;
    }

    /**
     * Starts the storage-list job. The list command's reply fills timelineFileNames through
     * clientListener, then saveThumbnailsTo queues the per-file steps. Returns true
     * unconditionally.
     */
    private boolean requestFileList(String filterCommand) {
        timelineFileNames = null;
        mode = MODE_WSD_GET_THUMBNAIL;
        ensureClient();
        commandQueue = new PromiseQueue();
        commandQueue.setListener(this);
        commandQueue.addPromise(client, filterCommand);
        commandQueue.addPromise(this, "saveThumbnailsTo");
        commandQueue.runNext();

        return true;
    }

    /**
     * Receives every reply from the shared client. Replies that end a command call runNext so the
     * queue moves on. The exceptions are steps that advance the queue themselves after async work:
     * saveTimelineThumbnail, saveTimelineLogData and handleDownloadedData.
     */
    private RemoteRequestBase.ResponseListener clientListener = new RemoteRequestBase.ResponseListener() {
        // Used when a download reply arrives without a temp file. It stops the download, drops
        // queued commands and any abort queue, and returns the view to its empty state.
        private void resetDownloadState() {
            downloading = false;

            if (commandQueue != null) {
                commandQueue.removeAllPromises();
            }

            downloadTotalMb = downloadedMb = 0;
            storageView.showProgress();
            storageView.showEmptyView();

            if (abortQueue != null) {
                abortQueue.setListener(null);
                abortQueue = null;
            }

            AppLog.error(TAG, "storageMvpView: abortDownload -> dataRcvError");
            storageView.setEditMode(aborted);
        }

        // Stores one received file by extension, then invokes callback to advance the queue. A
        // path splits on "/" into three parts, e.g. "/FOLDER/CLIP.MOV" gives "", "FOLDER",
        // "CLIP.MOV". The middle part is the target folder, and the saved base name comes from
        // newFileName.
        private void handleDownloadedData(String fileName, String tempPath, final ValueProvider<Void> callback) {
            AppLog.info(TAG, "dataRcvSuccess[" + fileName + "]: " + tempPath);

            if (fileName != null) {
                // .LOG files go to the GPS log import. Control then falls through to the callback
                // at the end, whether or not the path had three parts.
                if (fileName.contains(".LOG")) {
                    String[] pathComponents = fileName.split("\\/");

                    if (pathComponents.length == 3) {
                        String folderName = pathComponents[1];
                        String saveFileName = String.format("%s.LOG", newFileName(fileName));
                        saveGpsLog(folderName, saveFileName, tempPath);
                    }
                } else if (fileName.contains(".MOV")) {
                    // Recorded before the copy, so the preference lists every received original
                    // even when the copy later fails.
                    downloadedOriginals.add(fileName);
                    StorageUtils.setPrefStringSet(context, "DownloadedOriginalFileNames", downloadedOriginals);

                    String[] pathComponents = fileName.split("\\/");

                    if (pathComponents.length != 3) {
                        return;
                    }

                    String saveFileName = String.format("%s.MOV", newFileName(fileName));
                    ClipMetadata clipMetadata = mediaInfoByPath.get(fileName);
                    // On a failed copy the database is left alone, but the queue still advances.
                    if (!saveFileToStorage(pathComponents[1], saveFileName, tempPath)) {
                        callback.get();
                        return;
                    }
                    onFileDownloaded(pathComponents[1], pathComponents[2], saveFileName, clipMetadata, callback);
                    return;
                } else if (fileName.contains(".JPG")) {
                    downloadedOriginals.add(fileName);
                    StorageUtils.setPrefStringSet(context, "DownloadedOriginalFileNames", downloadedOriginals);

                    String[] pathComponents = fileName.split("\\/");

                    if (pathComponents.length != 3) {
                        return;
                    }

                    String saveFileName = String.format("%s.JPG", newFileName(fileName));
                    ClipMetadata clipMetadata = mediaInfoByPath.get(fileName);
                    if (!saveFileToStorage(pathComponents[1], saveFileName, tempPath)) {
                        callback.get();
                        return;
                    }
                    onFileDownloaded(pathComponents[1], pathComponents[2], saveFileName, clipMetadata, callback);
                    return;
                }
            }

            callback.get();
        }

        // Only the download job reports progress. While a notification exists, the list view gets
        // no progress updates.
        @Override
        public void onProgress(String msg, double bytes) {
            if (mode == MODE_WSD) {
                downloadedMb += bytes;
                bytesSinceUpdate += bytes;

                // Progress is reported only after enough new data has arrived
                if (notifier != null) {
                    // The threshold is about 0.1 MiB, so 104,858 bytes since the last update
                    // trigger one. A 50 MiB download thus gives about 500 notification updates.
                    if ((bytesSinceUpdate / (1024. * 1024.)) >= 0.10000000149011612D) {
                        bytesSinceUpdate = 0;
                        double current = downloadedMb / (1024. * 1024.);
                        notifier.updateProgress(current, downloadTotalMb, thumbnail);
                    }
                } else {
                    // The list view uses about 0.05 MiB (52,429 bytes), so it updates about twice
                    // as often as the notification.
                    if (((bytesSinceUpdate / (1024. * 1024.)) >= 0.05000000074505806D)) {
                        bytesSinceUpdate = 0;
                        double current = downloadedMb / (1024. * 1024.);
                        storageView.setGpsPosition(current, downloadTotalMb);

                        // msg is the path being fetched; a .LOG transfer moves the progress figure
                        // but does not change the thumbnail.
                        if (msg != null && (msg.contains(".MOV") || msg.contains(".JPG"))) {
                            storageView.setThumbnail(msg, thumbnail);
                        }
                    }
                }
            }
        }

        @Override
        public void onResponse(XmlResponseParser.Response response) {
            if (response != null) {
                AppLog.info(TAG, "tcp res <<< xcCamMessageReceived: " + response.getOperation());
            }

            // Storage-list job: a file-info reply becomes an item plus its metadata, and a list
            // reply replaces the file list with its sorted form.
            if (mode == MODE_WSD_GET_THUMBNAIL) {
                if (response != null) {
                    if (response.isOk()) {
                        if (response.getFileInfo() != null) {
                            HashMap<String, String> fileInfo = response.getFileInfo();
                            ClipMetadata metadata = new ClipMetadata(fileInfo);

                            if (mediaInfoByPath == null) {
                                mediaInfoByPath = new HashMap<>();
                            }

                            addMediaItem(response);
                            // Keyed by the requested device path, the same key
                            // downloadSelectedFiles and getSelectionSummary use for lookups.
                            mediaInfoByPath.put(response.getArgumentNames().get(0), metadata);
                        } else if (response.getFileList() != null) {
                            timelineFileNames = response.getSortedFileList();
                        }
                    } else {
                        AppLog.error("tcp res", "<<< " + response.getError());
                    }
                }
            } else if (mode == MODE_WSD_SELECTION) {
                if (response != null) {
                    if (response.isOk()) {
                        if (response.getFileInfo() != null) {
                            HashMap<String, String> fileInfo = response.getFileInfo();
                            ClipMetadata metadata = new ClipMetadata(fileInfo);

                            String fileName = response.getArgumentNames().get(0);

                            if (fileName.endsWith(".MOV")) {
                                String[] pathComponents = fileName.split("\\/");

                                if (pathComponents.length == 3) {
                                    saveTimelineThumbnail(pathComponents[1], pathComponents[2], metadata);
                                    return;
                                }
                            } else if (fileName.endsWith(".JPG")) {
                                String[] pathComponents = fileName.split("\\/");

                                if (pathComponents.length == 3) {
                                    saveTimelineThumbnail(pathComponents[1], pathComponents[2], metadata);
                                    return;
                                }
                            }
                        } else if (response.getFileList() != null) {
                            // getFileListForTimelineThumbnail queues four list commands, so their
                            // replies are joined into one list here.
                            if (timelineFileNames != null) {
                                timelineFileNames.addAll(response.getFileList());
                            } else {
                                timelineFileNames = response.getFileList();
                            }
                        }
                    }
                }
            } else if (mode == MODE_WSD) {
                // Download job: an acknowledged AbortDownload empties and drops the queue. The
                // runNext below is then skipped, and no further file is requested.
                if (response != null) {
                    if (response.isOk()) {
                        if (response.getOperation().contains("AbortDownload")) {
                            aborted = true;
                            commandQueue.removeAllPromises();
                            commandQueue = null;
                        }
                    } else {
                        AppLog.error("tcp res", "<<< " + response.getError());
                    }
                }
            }

            // Runs after every reply, including error replies, unless a branch above returned or
            // dropped the queue.
            if (commandQueue != null) {
                commandQueue.runNext();
            }
        }

        // Any client error ends the current job: queued commands are dropped and the list view is
        // reset. The view is also closed, unless a download abort was acknowledged first. The
        // connection and timeout checks lead to no different action.
        @Override
        public void onError(Exception exception) {
            AppLog.error(TAG, "tcp res <<< errorOccurred: " + exception.getLocalizedMessage());

            if (exception.getLocalizedMessage() != null && (
                    exception.getLocalizedMessage().contains("failed to connect to /" + XcHttpClient.getCameraHost()) ||
                    exception.getLocalizedMessage().contains("Failed to connect to /" + XcHttpClient.getCameraHost() + ":80") ||
                    exception.getLocalizedMessage().contains("No route to host") ||
                    exception.getLocalizedMessage().contains("HTTP Status Code = 520") ||
                    exception.getLocalizedMessage().contains("Network is unreachable") ||
                    exception.getLocalizedMessage().contains("connect timed out"))) {
                // Connection errors get the same handling as any other error below
            } else if (exception.getLocalizedMessage() != null && exception.getLocalizedMessage().contains("timeout")) {
                // Timeouts get the same handling as any other error below
            }

            if (commandQueue != null) {
                commandQueue.removeAllPromises();
            }

            resetStorageView();

            if (!aborted) {
                AppLog.error(TAG, "storageMvpView: showDisconnectingDialog");

                if (storageView != null) {
                    storageView.closeView();
                }
            }
        }

        // Before a .MOV or .JPG is fetched, picks the matching download item's thumbnail for the
        // progress display.
        @Override
        public void onStart(String s) {
            AppLog.info(TAG, "onStartGetData[" + s + "]");

            if (mode == MODE_WSD && s != null && (s.contains(".MOV") || s.contains(".JPG"))) {
                for (StorageItem item : downloadItems) {
                    AppLog.info(TAG, "filePath: " + item.filePath);

                    if (item.filePath.equals(s)) {
                        thumbnail = item.thumbnail;
                        pendingThumbnail = true;
                        break;
                    }
                }
            }
        }

        @Override
        public void onFailure(String s) {

        }

        // Receives a device path and a local temp file. In the timeline job only /LOGDATA files
        // are saved, and saveTimelineLogData advances the queue when done. In the download job a
        // null temp path ends the download.
        @Override
        public void onData(final String fileName, final String tempPath) {
            if (mode == MODE_WSD_SELECTION) {
                if (fileName != null && fileName.startsWith("/LOGDATA")) {
                    saveTimelineLogData(fileName, tempPath);
                } else {
                    if (commandQueue != null) {
                        commandQueue.runNext();
                    }
                }
            } else if (mode == MODE_WSD) {
                AppLog.info(TAG, "dataReceived: " + fileName + " > " + tempPath);

                if (tempPath == null) {
                    resetDownloadState();
                } else  {
                    handleDownloadedData(fileName, tempPath, new ValueProvider<Void>() {
                        @Override
                        public Void get() {
                            if (commandQueue != null) {
                                commandQueue.runNext();
                            }

                            return null;
                        }
                    });
                }
            }
        }

        @Override
        public void onComplete(String s) {

        }
    };

    /**
     * Values of mode; they only need to differ from each other.
     */
    final private static int MODE_WSD = 2;
    final private static int MODE_WSD_GET_THUMBNAIL = 1;
    final private static int MODE_WSD_SELECTION = 0;

    /**
     * Logs each request as the client sends it.
     */
    private RemoteRequestBase.SentListener requestListener = new RemoteRequestBase.SentListener() {
        @Override
        public void onSent(String s) {
            AppLog.info(TAG, "tcp req >>> " + s);
        }
    };

    /**
     * Each request*List call lists one category of files on the device and rebuilds the storage
     * list from the reply.
     */
    public boolean requestVideoList() {
        return requestFileList(DeviceCommand.GET_VIDEO_FILE_LIST_ALL.getCommand());
    }

    public boolean requestPhotoList() {
        return requestFileList(DeviceCommand.GET_PHOTO_FILE_LIST_ALL.getCommand());
    }

    public boolean requestEventList() {
        return requestFileList(DeviceCommand.GET_EVENT_FILE_LIST_ALL.getCommand());
    }

    public boolean requestManualList() {
        return requestFileList(DeviceCommand.GET_MANUAL_FILE_LIST_ALL.getCommand());
    }

    public boolean requestParkingList() {
        return requestFileList(DeviceCommand.GET_PARKING_FILE_LIST_ALL.getCommand());
    }

    /**
     * Returns 0 before an adapter exists.
     */
    public int getItemViewType(int position) {
        if (mediaAdapter == null) {
            return 0;
        }

        return mediaAdapter.getItemViewType(position);
    }

    /**
     * Base name for a saved file. With a registry, the device path is resolved through it;
     * otherwise each call returns a new random UUID.
     */
    private String newFileName(String absolutePath) {
        if (fileNameGenerator == null) {
            return UUID.randomUUID().toString();
        }

        return fileNameGenerator.resolveId(absolutePath);
    }

    /**
     * Stops request logging and drops the client; the next ensureClient creates a new one.
     */
    private void detachClient() {
        if (client != null) {
            client.setSentListener(null);
            client = null;
        }
    }

    /**
     * Puts the list screen back in its idle state; does nothing without a view.
     */
    private void resetStorageView() {
        if (storageView != null) {
            storageView.showToolbar();
            storageView.hideToolbar();
            storageView.showProgress();
            storageView.clearSelection();
            storageView.showEmptyView();
        }
    }

    /**
     * Queues a GET_ORIGINAL_FILE for each item, one more for its .LOG when the file list has one,
     * and a final downloadStorageDataFinish. Every item's path must already have metadata in
     * mediaInfoByPath, and the client and queue must exist.
     */
    private void downloadSelectedFiles() {
        storageView.showDownloadProgress();

        downloadedFiles = new HashSet<>();
        fileNameGenerator = new UuidRegistry();

        // Totals restart for each download; downloadTotalMb is in MiB while downloadedMb counts
        // bytes.
        downloadedMb = downloadTotalMb = 0;

        for (int i = 0; i < downloadItems.size(); i++) {
            String filePath = downloadItems.get(i).filePath;
            AppLog.info(TAG, "downloadFile: " + filePath);
            ClipMetadata metadata = mediaInfoByPath.get(filePath);

            // Example: three files of 52,428,800 bytes each give a total of 150.0 MiB.
            downloadTotalMb += metadata.getSize().longValue() / (1024. * 1024.);

            commandQueue.addPromiseWithArg(client, DeviceCommand.GET_ORIGINAL_FILE.getCommand(), filePath);

            String logFileName = findLogFileName(filePath);

            if (logFileName != null) {
                commandQueue.addPromiseWithArg(client, DeviceCommand.GET_ORIGINAL_FILE.getCommand(), logFileName);
            }

            // Both paths go to the registry's bindKeys; newFileName later resolves each received
            // path through the same registry.
            fileNameGenerator.bindKeys(filePath, logFileName);
        }

        // With no items the finish step is not queued, so downloadStorageDataFinish does not run.
        if (downloadItems.size() > 0) {
            commandQueue.addPromise(this, "downloadStorageDataFinish");
        }

        commandQueue.runNext();
    }

    /**
     * Creates the client once and reuses it across jobs; all of its replies go to clientListener.
     */
    private void ensureClient() {
        if (client == null) {
            client = new XcHttpClient(context, clientListener);
            client.setSentListener(requestListener);
        }
    }

    /**
     * Marks as SELECTED each item whose path is in selection and not in excludingSelection; a null
     * exclusion set excludes nothing. It never deselects. It puts the adapter into selection mode
     * even when no items are loaded, and refreshes the adapter only if it marked something.
     */
    public Boolean selectItems(Set<String> selection, Set<String> excludingSelection) {
        List<String> newList = new ArrayList<>();
        setAdapterActive(true);

        if (timelineItems == null) {
            return false;
        }

        Boolean selectedAny = false;

        for (Object object : timelineItems) {
            if (object instanceof StorageItem) {
                StorageItem item = (StorageItem) object;
                Boolean isStaged = false;

                if (selection.contains(item.filePath)) {
                    if (excludingSelection != null) {
                        if (!excludingSelection.contains(item.filePath)) {
                            isStaged = true;
                        }
                    } else {
                        isStaged = true;
                    }

                    if (isStaged) {
                        selectedAny = true;
                        item.selectionState = StorageItem.SELECTED;
                    }
                }
            }
        }

        if (selectedAny) {
            mediaAdapter.notifyDataSetChanged();
        }

        return selectedAny;
    }

    /**
     * Records a saved file in tVideoManagement and returns its saved path "/folder/fileName".
     * folderName arrives without a slash and is stored as "/folder", the form removeDuplicateMedia
     * queries. The thumbnail is stored as PNG bytes.
     */
    public String insertVideoManagement(String folderName, final String fileName, ClipMetadata metadata, Bitmap thumbnail) {
        final String replaceFolderName = String.format("/%s", folderName);
        final String replaceFileName   = fileName;
        final ClipMetadata clipMetadata = metadata;
        final String savedVideoName = String.format("%s/%s", replaceFolderName, fileName);
        final Bitmap va = thumbnail;

        Realm realm = Realm.getDefaultInstance();

        AppLog.info("", "insertVideoManagement: executeTransaction");

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                tVideoManagement v = new tVideoManagement();
                v.realmSet$primaryKey(UUID.randomUUID().toString());
                v.realmSet$captureTime(clipMetadata.getCaptureDate());
                v.realmSet$fileName(fileName);
                v.realmSet$fileSize(clipMetadata.getSize());
                v.realmSet$folderName(replaceFolderName);
                v.realmSet$savedVideoName(replaceFileName);
                v.realmSet$savedVideoPath(savedVideoName);
                v.realmSet$captureLatitude(clipMetadata.getCaptureLatitude());
                v.realmSet$captureLongitude(clipMetadata.getCaptureLongitude());
                v.realmSet$recordMode(clipMetadata.getRecordMode());
                v.realmSet$recordTime(clipMetadata.getRecordTime());
                v.realmSet$movieWidth(clipMetadata.getWidth());
                v.realmSet$movieHeight(clipMetadata.getHeight());
                v.realmSet$isInternal(StorageUtils.isAppDataDirectory());

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // With a null thumbnail, an empty byte array is stored.
                if (va != null) va.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] vb = bos.toByteArray();
                v.realmSet$thumbnailImageData(vb);

                realm.insert(v);
            }
        });

        AppLog.info("", "insertVideoManagement: close");

        realm.close();
        return savedVideoName;
    }

    /**
     * Only stores the view and the item click listener; saveThumbnailsTo uses them when it builds
     * the adapter.
     */
    public void showStorageFiles(MediaListView storageView, StorageAdapter.OnItemClickListener listener) {
        this.storageView = storageView;
        this.adapterListener = listener;
    }

    public void setTimelineFragment(TimelineHost value) {
        this.timelineView = value;
    }

    /**
     * Switches the adapter's selection mode; ignored before an adapter exists.
     */
    public void setAdapterActive(boolean value) {
        if (mediaAdapter != null) {
            mediaAdapter.setSelectionMode(value);
        }
    }

    /**
     * Selects or clears all items in the adapter; ignored before an adapter exists.
     */
    public void setAdapterEnabled(boolean value) {
        if (mediaAdapter != null) {
            mediaAdapter.setAllSelected(value);
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Listener of the abort queue. Both outcomes end the download state, clear the download queue
     * and drop the abort queue. A finished abort turns edit mode off; an errored one turns it on.
     */
    private PromiseQueue.PromiseListener abortListener = new PromiseQueue.PromiseListener() {
        @Override
        public void onFinished() {
            downloading = false;

            downloadTotalMb = downloadedMb = 0;

            commandQueue.removeAllPromises();
            abortQueue.setListener(null);
            abortQueue = null;
            AppLog.error(TAG, "storageMvpView: abortDownload -> errorOccur -> finish");
            storageView.setEditMode(false);
        }

        @Override
        public void onError(java.lang.Exception exception) {
            downloading = false;

            downloadTotalMb = downloadedMb = 0;

            commandQueue.removeAllPromises();
            abortQueue.setListener(null);
            abortQueue = null;
            AppLog.error(TAG, "storageMvpView: abortDownload -> errorOccur -> abortDownload");
            storageView.setEditMode(true);
        }
    };

    public void setCameraFragment(CameraView object) {
    }

    /**
     * Wraps Location.distanceBetween; element 0 of the result is the distance in metres.
     */
    public float[] distanceBetween(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        float[] results = new float[1];

        Location.distanceBetween(
                startLatitude,
                startLongitude,
                endLatitude,
                endLongitude,
                results
        );

        return results;
    }

    /**
     * Copies a received temp file to <data directory>/<folder>/<fileName>. The data directory is
     * the AppDataDirectory preference, or the documents path when that is unset. The temp file is
     * deleted only when the copy succeeded, and the result tells whether it did.
     */
    public boolean saveFileToStorage(String folderName, String fileName, String tempPath) {
        // Example: with data directory D, folder "MOVIE" and name "abc.MOV", the target is
        // D/MOVIE/abc.MOV.
        String directoryPath = StorageUtils.getPrefString(context, "AppDataDirectory", StorageUtils.getDocumentsPath(context));
        File newFile = new File(String.format("%s/%s", directoryPath, folderName), fileName);

        AppLog.info(TAG, "saveFile: " + newFile.getAbsolutePath());

        // A failed mkdirs is only logged; the method still attempts the copy.
        if (!newFile.getParentFile().exists()) {
            if (newFile.getParentFile().mkdirs()) {
                AppLog.error(TAG, "Create new directory " + newFile.getParentFile());
            } else {
                AppLog.error(TAG, "Could not create new directory " + newFile.getParentFile());
            }
        }

        File oldFile = new File(tempPath);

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
     * Links a saved file to its list item by record mode, exact capture time in milliseconds and
     * size. On a match, the item is marked saved, earlier database rows and files for the same
     * clip are removed, and a new row is inserted. The AddedNewMediaData counter and the
     * DownloadFiles set are updated next, and callback then advances the queue.
     */
    public void onFileDownloaded(String folderName, String msg, String fileName, ClipMetadata metadata, ValueProvider<Void> callback) {
        StorageItem itemMatch = null;

        long date = AppUtil.parseDate(AppUtil.formatLocal(metadata.getCaptureDate(), "yyyyMMdd"), "yyyyMMdd").getTime();

        // timelineItems must already hold the items loaded by the last storage list.
        for (StorageItem item : timelineItems) {
            if (item.recordMode.equals(metadata.getRecordMode())) {
                long timelineYmdhsTimeStamp = item.captureTime;
                long timelineTimeStamp = metadata.getCaptureDate().getTime();

                if (timelineYmdhsTimeStamp == timelineTimeStamp) {
                    if (item.fileSize == metadata.getSize().longValue()) {
                        itemMatch = item;
                        break;
                    }
                }
            }
        }

        String videoName = null;

        if (itemMatch != null) {
            itemMatch.saveState = StorageItem.SAVE_STATE_SAVED;
            removeDuplicateMedia(folderName, metadata);
            videoName = insertVideoManagement(folderName, fileName, metadata, itemMatch.thumbnail);
        }

        if (videoName != null) {
            int movedAdapterItemsCount = StorageUtils.getPrefInt(context, "AddedNewMediaData");

            // A negative stored count is treated as 0 before one is added.
            if (movedAdapterItemsCount < 0) {
                movedAdapterItemsCount = 0;
            }

            StorageUtils.setPrefInt(context, "AddedNewMediaData", movedAdapterItemsCount + 1);

            if (downloadedFiles != null) {
                downloadedFiles.add(videoName);
                StorageUtils.setPrefStringSet(context, "DownloadFiles", downloadedFiles);
            }
        }

        callback.get();
    }

    /**
     * Asks the device to delete each selected file and its .LOG sibling, then queues
     * removeSelectedItemsFromAdapter to refresh the view. When nothing is selected, nothing is
     * queued or run.
     */
    public void removeSelectedItems() {
        ensureClient();
        commandQueue = new PromiseQueue();
        commandQueue.setListener(this);

        List<StorageItem> selectedItems = getSelectedItems();

        if (selectedItems.size() > 0) {
            storageView.onDataChanged();

            for (StorageItem item : selectedItems) {
                String filePath = item.filePath;
                commandQueue.addPromiseWithArg(client, DeviceCommand.DELETE_FILE.getCommand(), filePath);

                String[] nameComponents = filePath.split("\\.");

                // Example: "/FOLDER/CLIP.MOV" also queues "/FOLDER/CLIP.LOG". Unlike
                // findLogFileName, this does not check that the log exists.
                if (nameComponents.length == 2) {
                    String renamedPath = String.format("%s.LOG", nameComponents[0]);
                    commandQueue.addPromiseWithArg(client, DeviceCommand.DELETE_FILE.getCommand(), renamedPath);
                }
            }

            commandQueue.addPromise(this, "removeSelectedItemsFromAdapter");
            commandQueue.runNext();
        }
    }

    /**
     * Deletes earlier saves of the same clip before a new one is recorded, all in one transaction.
     * That covers rows matching the storage flag, "/folder", capture time and size, the GpsLogData
     * and GpsLogManagementData rows under the derived log name, and the saved file on disk.
     */
    public void removeDuplicateMedia(String folderName, ClipMetadata metadata) {
        String rootPath = StorageUtils.getPrefString(context, "AppDataDirectory", StorageUtils.getDocumentsPath(context));
        Realm realm = Realm.getDefaultInstance();

        AppLog.info("", "removeDuplicate: beginTransaction");

        realm.beginTransaction();

        final String root = String.format("/%s", folderName);
        RealmQuery<tVideoManagement> query = realm.where(tVideoManagement.class);
        query.equalTo("isInternal", Boolean.valueOf(StorageUtils.isAppDataDirectory()));
        query.equalTo("folderName", root);
        query.equalTo("captureTime", metadata.getCaptureDate());
        query.equalTo("fileSize", metadata.getSize());
        RealmResults<tVideoManagement> rows = query.findAll();

        for (tVideoManagement owner : rows) {
            String savedVideoName = owner.realmGet$savedVideoPath();
            String savedLogName   = owner.realmGet$savedVideoName();
            // The log name is the saved name with .MOV replaced, e.g. "abc.MOV" becomes "abc.LOG";
            // a .JPG name stays unchanged.
            savedLogName = savedLogName.replace(".MOV", ".LOG");
            owner.deleteFromRealm();

            RealmQuery<GpsLogData> gp = realm.where(GpsLogData.class);
            gp.equalTo("fileName", savedLogName);
            RealmResults<GpsLogData> gRows = gp.findAll();

            for (GpsLogData gData : gRows) {
                gData.deleteFromRealm();
            }

            RealmQuery<GpsLogManagementData> m = realm.where(GpsLogManagementData.class);
            m.equalTo("gpsLogfileName", savedLogName);
            RealmResults<GpsLogManagementData> mRows = m.findAll();

            for (GpsLogManagementData mData : mRows) {
                mData.deleteFromRealm();
            }

            // savedVideoPath is "/folder/name", so under root R this is R/folder/name, the path
            // saveFileToStorage wrote.
            File fileToDelete = new File(rootPath, savedVideoName);

            AppLog.info(TAG, "removeDuplicate: " + fileToDelete.getAbsolutePath());

            if (fileToDelete.exists()) {
                if (fileToDelete.delete()) {
                    AppLog.error(TAG, fileToDelete.getAbsolutePath() + " deleted");
                } else {
                    AppLog.error(TAG, "Could not delete " + fileToDelete.getAbsolutePath());
                }
            }
        }

        realm.commitTransaction();
        realm.close();

        AppLog.info("", "removeDuplicate: close");
    }

    /**
     * Starts the download job for items, or for the selected items when items is null. The
     * selected paths are saved to the SelectedItems preference, and the downloaded-originals
     * preference is cleared first.
     */
    public void startStorageDownload(List<StorageItem> items) {
        AppLog.info(TAG, "startDownloadStorageDataProcess");

        aborted = false;
        mode = MODE_WSD;
        selectedPaths = new HashSet<>();
        downloadedOriginals = new HashSet<>();
        StorageUtils.setPrefStringSet(context, "DownloadedOriginalFileNames", downloadedOriginals);
        downloadItems = items == null ? getSelectedItems() : items;

        if (downloadItems != null) {
            for (StorageItem item : downloadItems) {
                selectedPaths.add(item.filePath);
            }

            StorageUtils.setPrefStringSet(context, "SelectedItems", selectedPaths);
        }

        ensureClient();
        commandQueue = new PromiseQueue();
        commandQueue.setListener(this);
        downloading = true;

        downloadSelectedFiles();
    }

    /**
     * Creates and shows the notification; from then on download progress goes there.
     */
    public void startStorageNotifier() {
        notifier = new DownloadNotification(context);
        notifier.show();
    }

    public void stopStorageNotifier() {
        if (notifier != null) {
            notifier.cancel();
            notifier = null;
        }
    }

    /**
     * Sends AbortDownload on its own queue, while the download queue stays in place.
     * clientListener drops the download queue when it sees the AbortDownload reply. Repeated calls
     * reuse one abort queue, and the client must exist.
     */
    public void abortDownload() {
        storageView.updateMenu();

        if (abortQueue == null) {
            abortQueue = new PromiseQueue();
            abortQueue.setListener(abortListener);
        }

        abortQueue.addPromise(client, DeviceCommand.ABORT_DOWNLOAD.getCommand());
        abortQueue.runNext();
    }

    /**
     * Reads a downloaded GPS log and imports it under "/folder". Lines are rejoined with "\n", so
     * "\r\n" endings become "\n" and a trailing newline is added. A log that cannot be read is
     * logged and neither imported nor deleted.
     */
    public void saveGpsLog(String folderName, String fileName, String tempPath) {
        File file = new File(tempPath);
        StringBuilder text = new StringBuilder();
        String savedLogText = "";

        try {
            FileInputStream is = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }

            reader.close();
            savedLogText = text.toString();
        } catch (IOException e) {
            AppLog.error(TAG, "Could not read " + file.getAbsolutePath() + ": " + e.getLocalizedMessage());
            return;
        }

        // The temp file is deleted before the import runs, once it has been read.
        if (file.delete()) {
            AppLog.error(TAG, "Clear cache " + file.getAbsolutePath());
        }

        // Logs that arrive with a downloaded clip go through saveValidDataLog, while timeline logs
        // use saveDrivingLog.
        GpsLogImporter gpsLogImporter = new GpsLogImporter(String.format("/%s", folderName), fileName, savedLogText);
        gpsLogImporter.saveValidDataLog();
    }

    /**
     * Removes the listener before clearing, so the queue does not call onFinished or onError
     * afterwards. A reply that still arrives finds commandQueue null and advances nothing.
     */
    public void cancelStorageDownload() {
        AppLog.info(TAG, "cancelDownloadStorageDataProcess");
        downloading = false;
        detachClient();

        if (commandQueue != null) {
            commandQueue.setListener(null);
            commandQueue.removeAllPromises();
            commandQueue = null;
        }
    }

    /**
     * Same teardown as cancelStorageDownload, used for the timeline job.
     */
    public void cancelTimelineDownload() {
        AppLog.info(TAG, "cancelDownloadTimelineDataProcess");
        downloading = false;
        detachClient();

        if (commandQueue != null) {
            commandQueue.setListener(null);
            commandQueue.removeAllPromises();
            commandQueue = null;
        }
    }

    /**
     * Starts the timeline job, which runs in this order: list four categories, fetch new
     * thumbnails, list and import new logs, then recompute distances. It is skipped when the
     * DisabledDownloadTimelineData preference is set.
     */
    public void startTimelineDownload() {
        AppLog.info(TAG, "startDownloadTimelineDataProcess");

        if (StorageUtils.getPrefBoolean(App.getAppContext(), "DisabledDownloadTimelineData")) {
            AppLog.info(TAG, "設定によりタイムラインの吸い出しは無効化されています。");
            return;
        }

        mode = MODE_WSD_SELECTION;
        ensureClient();
        commandQueue = new PromiseQueue();
        commandQueue.setListener(this);
        downloading = true;
        timelineUpdated = false;
        getFileListForTimelineThumbnail();
    }

    /**
     * Returns a new list of the items marked SELECTED; it is empty when nothing has been loaded.
     */
    public List<StorageItem> getSelectedItems() {
        List<StorageItem> selectedItems = new ArrayList<>();

        if (timelineItems == null) {
            return selectedItems;
        }

        for (Object object : timelineItems) {
            if (object instanceof StorageItem) {
                StorageItem item = (StorageItem) object;

                if (item.selectionState == StorageItem.SELECTED) {
                    selectedItems.add(item);
                }
            }
        }

        return selectedItems;
    }

    /**
     * Sums the selected sizes in MiB, e.g. two items of 1,572,864 bytes give 3.0. Each selected
     * path must have metadata in mediaInfoByPath.
     */
    public SelectionSummary getSelectionSummary() {
        List<StorageItem> items = getSelectedItems();
        int count = items.size();
        double megaBytes = 0;

        if (count > 0) {
            for (int i = 0; i < items.size(); i++) {
                String filePath = items.get(i).filePath;
                ClipMetadata metadata = mediaInfoByPath.get(filePath);
                megaBytes += metadata.getSize().longValue() / (1024. * 1024.);
            }
        }

        return new SelectionSummary(items.size(), megaBytes);
    }

    /**
     * Runs after each file-info request. It shows the item just appended to timelineItems,
     * preceded by a date header when its day differs from the previous item's. It then starts the
     * thumbnail load and advances the queue without waiting for it.
     */
    @Override
    public void loadMediaDataAdapter() {
        // Read on each call, so a changed date-format setting applies to later headers.
        dateFormat = DateFormat.fromValue(StorageUtils.getPrefInt(context, "SelectedFormatDate"));

        if (commandQueue == null) {
            AppLog.error(TAG, "loadMediaDataAdapter: Promise is null.");
            return;
        }

        // A date header is inserted whenever the capture day changes
        if (lastShownDay == null || !lastShownDay.equals(lastCaptureDay)) {
            int itemCountBefore = mediaAdapter.items.size();
            if (dateFormat != null) {
                // A format outside these three cases adds no header.
                switch (dateFormat) {
                    case YYYYMMDD:
                        if (mediaAdapter.items != null) {
                            Date formatted = new Date(lastCaptureDay);
                            mediaAdapter.items.add(AppUtil.formatLocal(formatted, "yyyy/MM/dd"));
                        }
                        break;
                    case MMDDYYYY:
                        if (mediaAdapter.items != null) {
                            Date formatted = new Date(lastCaptureDay);
                            mediaAdapter.items.add(AppUtil.formatLocal(formatted, "MM/dd/yyyy"));
                        }
                        break;
                    case DDMMYYYY:
                        if (mediaAdapter.items != null) {
                            Date formatted = new Date(lastCaptureDay);
                            mediaAdapter.items.add(AppUtil.formatLocal(formatted, "dd/MM/yyyy"));
                        }
                        break;
                }
            }

            // Reported only when a header was added.
            if (mediaAdapter.items.size() > itemCountBefore) {
                mediaAdapter.notifyItemInserted(itemCountBefore);
            }
        }

        // Updated even when no header was added, so the next item of the same day gets no header.
        lastShownDay = lastCaptureDay;
        StorageItem storageItem = timelineItems.get(timelineItems.size() - 1);
        mediaAdapter.items.add(storageItem);

        int itemIndex = mediaAdapter.items.size() - 1;

        mediaAdapter.notifyItemInserted(itemIndex);

        // The device path is inserted unchanged into the camera's thumbnail URL.
        String mediaItemPath = String.format("http://" + XcHttpClient.getCameraHost() + "/xaccma.cgi?data=%s&arg=Thumbnail", storageItem.filePath);

        BitmapTypeRequest<String> request = Glide.with(storageView.getContext())
                .load(mediaItemPath)
                .asBitmap();
        // With no disk or memory cache, every list load fetches thumbnails from the device again.
        request.diskCacheStrategy(DiskCacheStrategy.NONE);
        request.skipMemoryCache(true);
        request.priority(Priority.HIGH);
        request.listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                if (e != null) {
                    AppLog.error(TAG, "onException[" + model + "]: " + e.getLocalizedMessage());
                } else {
                    AppLog.error(TAG, "onException[" + model + "]: ");
                }

                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                AppLog.error(TAG, "onResourceReady[" + model + "]: ");
                Bitmap bmp = resource;

                // Crop the thumbnail to a centered square
                if (bmp.getWidth() != bmp.getHeight()) {
                    int dw = bmp.getWidth();
                    int dh = bmp.getHeight();
                    // Example: a 1920x1080 image gives sw 1080 and a crop origin of (420, 0).
                    int sw = bmp.getWidth() > bmp.getHeight() ? bmp.getHeight() : bmp.getWidth();
                    bmp = Bitmap.createBitmap(bmp, (dw - sw)/2, (dh - sw)/2, sw, sw, null, true);
                }

                storageItem.thumbnail = bmp;
                // itemIndex was fixed when the item was added; the refresh assumes no rows were
                // inserted or removed before it since then.
                mediaAdapter.notifyItemChanged(itemIndex);
                return false;
            }
        });
        // The empty target only starts the load; the listener above does the work.
        request.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
            }
        });
        commandQueue.runNext();
    }

    /**
     * Runs after the list reply. It resets timelineItems and the adapter, then queues for each
     * non-.LOG path a file-info request, loadMediaDataAdapter and a progress step, and finally
     * finishLoadMediaData. It returns without advancing when no list arrived.
     */
    @Override
    public void saveThumbnailsTo() {
        if (commandQueue == null || timelineFileNames == null) {
            AppLog.error(TAG, "saveThumbnailsTo: Promise is null.");
            return;
        }

        timelineItems = new ArrayList<>();

        if (timelineFileNames.size() > 0) {
            if (storageView != null) {
                storageView.hideProgress();
            }
        }

        if (storageView != null) {
            mediaAdapter = new StorageAdapter(storageView.getContext(), new ArrayList<>(), adapterListener);
            storageView.updateItem(mediaAdapter, true);
        }

        lastShownDay = null;

        // The total counts only .MOV and .JPG names, while the loop below queues every non-.LOG
        // name. For example, CLIP1.MOV, CLIP1.LOG and IMG1.JPG give the steps "1/2" and "2/2".
        int multiCount = 0;

        for (String fileName : timelineFileNames) {
            if (fileName.endsWith(".MOV") || fileName.endsWith(".JPG")) {
                multiCount++;
            }
        }

        int currentCount = 0;

        for (String fileName : timelineFileNames) {
            if (fileName.endsWith(".LOG")) {
                continue;
            }

            currentCount++;
            commandQueue.addPromiseWithArg(client, DeviceCommand.GET_FILE_INFO.getCommand(), fileName);
            commandQueue.addPromise(this, "loadMediaDataAdapter");
            commandQueue.addPromiseWithArg(this, "updateGetFileListProgress", String.format(Locale.getDefault(), "%d/%d", currentCount, multiCount));
        }

        commandQueue.addPromise(this, "finishLoadMediaData");
        commandQueue.runNext();
    }

    @Override
    public void finishLoadMediaData() {
        if (storageView != null) {
            storageView.hideToolbar();
            storageView.finishLoadMediaData();
        }
    }

    /**
     * Last step of removeSelectedItems: shows a finish notice, clears the selection and asks the
     * view to reload. The adapter is not edited here.
     */
    @Override
    public void removeSelectedItemsFromAdapter() {
        NotificationDialog notificationDialog = new NotificationDialog(storageView.getContext(), storageView.getContext().getString(R.string.string_finish_delete), 3000);
        notificationDialog.show();
        storageView.clearSelection();
        storageView.refresh();
    }

    /**
     * Runs after the LOGDATA list reply. It queues a download for each .LOG whose date is not
     * earlier than the last imported one, then finishDownloadTimelineLogData.
     */
    @Override
    public void downloadTimelineLogData() {
        if (timelineFileNames != null) {
            String referenceDate = getLastUpdatedTime("LOGDATA");

            for (String fileName : timelineFileNames) {
                if (!fileName.endsWith(".LOG")) {
                    continue;
                }

                String[] parts = fileName.split("\\/");
                // 1 means fetch; only an earlier file date sets it to 0.
                int comparison = 1;

                // Logs older than the last imported date are skipped
                if (referenceDate != null && referenceDate.length() == 8) {
                    // Characters 2 to 7 of the file name are read as yymmdd and compared with the
                    // yymmdd of the stored "20yymmdd". A file from the same day is fetched again;
                    // an earlier one is skipped.
                    String currentFileDate = parts[2].substring(2, 8);
                    if (Long.parseLong(referenceDate.substring(2, 8)) > Long.parseLong(currentFileDate)) {
                        comparison = 0;
                    }
                }

                if (comparison != 0) {
                    commandQueue.addPromiseWithArg(client, DeviceCommand.GET_ORIGINAL_FILE.getCommand(), fileName);
                }
            }
        }

        commandQueue.addPromise(this, "finishDownloadTimelineLogData");
        commandQueue.runNext();
    }

    /**
     * Imports one downloaded driving log on an AsyncTask and advances the queue from onPostExecute
     * on the main thread. Only logs dated strictly after the cutoff are read; all others just
     * advance the queue.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void saveTimelineLogData(final String msg, final String tempPath) {
        AppLog.info(TAG, "saveTimelineLogData: " + msg + " > " + tempPath);

        if (msg == null || tempPath == null) {
            if (commandQueue != null) {
                commandQueue.runNext();
            }

            return;
        }

        final String[] pathComponents = msg.split("\\/");
        Date cutoff = AppUtil.parseUtcDate("20170101", "yyyyMMdd");
        // For a name whose characters 2 to 7 are yymmdd, the date is 20yymmdd in UTC.
        final Date date = AppUtil.parseUtcDate("20" + pathComponents[2].substring(2, 8), "yyyyMMdd");

        if (date.after(cutoff)) {
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    File file = new File(tempPath);
                    StringBuilder text = new StringBuilder();

                    try {
                        FileInputStream is = new FileInputStream(file);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line;

                        while ((line = reader.readLine()) != null) {
                            text.append(line);
                            text.append("\n");
                        }

                        reader.close();

                        final String savedLogText = text.toString();

                        // Only a positive result from saveDrivingLog moves the LOGDATA reference
                        // date forward.
                        GpsLogImporter gpsLogImporter = new GpsLogImporter("/LOGDATA", msg, savedLogText);
                        long affectedRows = gpsLogImporter.saveDrivingLog();

                        if (affectedRows > 0) {
                            saveLastUpdatedTime("20" + pathComponents[2].substring(2, 8), "LOGDATA");
                        } else {
                            AppLog.error(TAG, "nothing LOGDATA: " + msg + " > " + tempPath);
                        }
                    } catch (IOException e) {
                        AppLog.error(TAG, "failed get LOGDATA: " + msg + " > " + tempPath);
                    } finally {
                        AppLog.info(TAG, "finally get LOGDATA: " + msg + " > " + tempPath);
                    }

                    // Runs whether or not the import succeeded.
                    if (file.delete()) {
                        AppLog.error(TAG, "Clear cache " + file.getAbsolutePath());
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    if (commandQueue != null) {
                        commandQueue.runNext();
                    }
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    super.onProgressUpdate(values);
                }
            }.execute("saveTimelineLogData" + date);
        } else {
            if (commandQueue != null) {
                commandQueue.runNext();
            }
        }
    }

    /**
     * Queue listener callback: detaches the client, resets the view, cancels any notification and
     * drops the queue. The notifier reference itself is kept.
     */
    @Override
    public void onFinished() {
        detachClient();
        resetStorageView();

        if (notifier != null) {
            notifier.cancel();
        }

        if (commandQueue != null) {
            commandQueue.setListener(null);
            commandQueue.removeAllPromises();
            commandQueue = null;
        }
    }

    /**
     * A queue error drops pending steps; the queue object, mode and downloading flag stay as they
     * are.
     */
    @Override
    public void onError(Exception exception) {
        if (commandQueue != null) {
            commandQueue.removeAllPromises();
        }
    }

    /**
     * Final timeline step: recomputes distances off the main thread, then clears downloading,
     * refreshes the timeline, and shows a notice if new thumbnails were saved.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void finishDownloadTimelineLogData() {
        AppLog.info(TAG, "finishDownloadTimelineLogData");
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return updateDistances();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                downloading = false;

                if (timelineView != null) {
                    timelineView.refresh();

                    if (timelineUpdated) {
                        new NotificationDialog(timelineView.getHostContext(), timelineView.getHostContext().getString(R.string.string_add_new_timeline_data), 3000).show();
                    }
                    timelineUpdated = false;
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
        }.execute("saveTimelineData");
    }

    /**
     * Saves a clip's device thumbnail as THUMBNAILS/yyyyMMdd/HHmmss.jpg when the clip is newer
     * than the folder's stored time, then stores the clip's time. The queue advances after the
     * load succeeds or fails, or at once when the clip is skipped.
     */
    @Override
    public void saveTimelineThumbnail(final String folderName, final String fileName, final ClipMetadata metadata) {
        String timeStamp = AppUtil.formatDate(metadata.getCaptureDate(), "yyyyMMddHHmmss");

        String folderNameOrDate = timeStamp.substring(0, 8);
        String recordTime = timeStamp.substring(8, 14);

        // Only thumbnails newer than the last saved one for this folder are fetched
        boolean isNewerThanTable = true;
        String lastDate = getLastUpdatedTime(folderName);

        // Example on the same day with a stored time-of-day of 120000: a clip at 115959 or 120000
        // is skipped, and one at 120001 is fetched. A stored value that is not 14 characters long
        // lets every clip through.
        if (lastDate != null && lastDate.length() == 14) {
            if (Long.parseLong(lastDate.substring(0, 8)) > Long.parseLong(folderNameOrDate)) {
                AppLog.info(TAG, "old data folderName: " + lastDate.substring(0, 8) + " > " + folderNameOrDate);
                isNewerThanTable = false;
            } else if (Long.parseLong(lastDate.substring(0, 8)) == Long.parseLong(folderNameOrDate)
                    && (Long.parseLong(lastDate.substring(8, 14)) >= Long.parseLong(recordTime))
                    ) {
                AppLog.info(TAG, "old data fileName: " + lastDate.substring(8, 14) + " > " + recordTime);
                isNewerThanTable = false;
            }
        }

        if (isNewerThanTable) {
            BitmapTypeRequest<String> request = Glide.with(App.getAppContext())
                    .load(String.format("http://" + XcHttpClient.getCameraHost() + "/xaccma.cgi?data=/%s/%s&arg=Thumbnail", folderName, fileName))
                    .asBitmap();
            request.diskCacheStrategy(DiskCacheStrategy.NONE);
            request.skipMemoryCache(true);
            request.priority(Priority.HIGH);
            request.listener(new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    if (e != null) {
                        AppLog.error(TAG, "onException[" + model + "]: " + e.getLocalizedMessage());
                    } else {
                        AppLog.error(TAG, "onException[" + model + "]: ");
                    }

                    if (commandQueue != null) {
                        commandQueue.runNext();
                    }

                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    AppLog.error(TAG, "onResourceReady[" + model + "]: ");

                    try {
                        File file = AppUtil.getOrCreateFolder(context, "THUMBNAILS/" + folderNameOrDate);
                        FileOutputStream out = new FileOutputStream(new File(file, "/" + recordTime + ".jpg"));
                        resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        AppLog.info(TAG, "save new thumbnail: " + folderName + ", " + folderNameOrDate + "/" + fileName);
                        timelineUpdated = true;
                        // Each save moves the folder's reference forward, and later clips in the
                        // run are compared with it. A clip older than one already saved is
                        // therefore skipped.
                        saveLastUpdatedTime(timeStamp, folderName);
                    } catch (Exception e) {
                        AppLog.error(TAG, "Error: " + e.toString());
                    } finally {
                        if (commandQueue != null) {
                            commandQueue.runNext();
                        }
                    }

                    return false;
                }
            });
            request.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                }
            });
        } else {
            if (commandQueue != null) {
                commandQueue.runNext();
            }
        }
    }

    /**
     * Lists photo, event, manual and video files. In timeline mode the four replies are joined in
     * timelineFileNames before getFileInfoForTimelineThumbnail runs.
     */
    @Override
    public void getFileListForTimelineThumbnail() {
        timelineFileNames = null;
        commandQueue.addPromise(client, DeviceCommand.GET_PHOTO_FILE_LIST_ALL.getCommand());
        commandQueue.addPromise(client, DeviceCommand.GET_EVENT_FILE_LIST_ALL.getCommand());
        commandQueue.addPromise(client, DeviceCommand.GET_MANUAL_FILE_LIST_ALL.getCommand());
        commandQueue.addPromise(client, DeviceCommand.GET_VIDEO_FILE_LIST_ALL.getCommand());
        commandQueue.addPromise(this, "getFileInfoForTimelineThumbnail");
        commandQueue.runNext();
    }

    /**
     * Queues a file-info request and an "i,n" progress step for each .MOV or .JPG; each info reply
     * triggers saveTimelineThumbnail. It ends with finishDownloadTimelineThumbnail, which moves on
     * to the logs.
     */
    @Override
    public void getFileInfoForTimelineThumbnail() {
        if (timelineFileNames != null) {
            int multipleCount = 0;

            for (String fileName : timelineFileNames) {
                if (fileName.endsWith(".MOV") || fileName.endsWith(".JPG")) {
                    multipleCount++;
                }
            }

            int currentCount = 0;

            for (String fileName : timelineFileNames) {
                if (fileName.endsWith(".MOV") || fileName.endsWith(".JPG")) {
                    currentCount++;
                    commandQueue.addPromiseWithArg(client, DeviceCommand.GET_FILE_INFO.getCommand(), fileName);
                    commandQueue.addPromiseWithArg(this, "updateTimelineDataProgress", String.valueOf(currentCount) + "," + String.valueOf(multipleCount));
                }
            }
        }

        commandQueue.addPromise(this, "finishDownloadTimelineThumbnail");
        commandQueue.runNext();
    }

    @Override
    public void finishDownloadTimelineThumbnail() {
        getFileListForTimelineLogData();
    }

    /**
     * Resets the list, so only the LOGDATA listing reaches downloadTimelineLogData.
     */
    @Override
    public void getFileListForTimelineLogData() {
        timelineFileNames = null;
        commandQueue.addPromise(client, DeviceCommand.GET_LOG_DATA_FILE_LIST_ALL.getCommand());
        commandQueue.addPromise(this, "downloadTimelineLogData");
        commandQueue.runNext();
    }

    /**
     * Parses the "i/n" value from saveThumbnailsTo into setDimensions; any other form is ignored.
     * The queue advances either way.
     */
    @Override
    public void updateGetFileListProgress(String msg) {
        String[] parts = msg.split("/");

        if (parts.length == 2) {
            int count, max;
            count = Integer.parseInt(parts[0]);
            max   = Integer.parseInt(parts[1]);
            storageView.setDimensions(count, max);
        }

        if (commandQueue != null) {
            commandQueue.runNext();
        }
    }

    /**
     * The "i,n" value is unused; this step only advances the queue.
     */
    @Override
    public void updateTimelineDataProgress(String msg) {
        if (commandQueue != null) {
            commandQueue.runNext();
        }
    }

    /**
     * Last download step: ends the job, refreshes saved states in the list, switches the
     * notification to finished and shows a notice. The queue is emptied rather than advanced.
     */
    @Override
    public void downloadStorageDataFinish() {
        downloading = false;
        mediaAdapter.notifyDataSetChanged();
        commandQueue.removeAllPromises();

        if (notifier != null) {
            notifier.showFinished();
        }

        NotificationDialog notificationDialog = new NotificationDialog(storageView.getContext(), storageView.getContext().getString(R.string.string_finish_save), 3000);
        notificationDialog.show();
        storageView.showProgress();
        storageView.selectAll();
    }

    /**
     * Recomputes distance for driving-log rows with distance >= 0, in ascending reception time. A
     * row whose state is true gets the distance in metres from the previous row when they are
     * under 2000 ms apart, otherwise 0. Each row becomes the next row's predecessor, whatever its
     * state. Each update runs in its own transaction, and the method returns "OK".
     */
    public String updateDistances() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<DrivingLogData> query = realm.where(DrivingLogData.class);
        query.greaterThanOrEqualTo("distance", 0.0);
        query.sort("gpsReceptionTime", Sort.ASCENDING);

        RealmResults<DrivingLogData> rows = query.findAll();
        DrivingLogData lastLog = null;
        long affectedRows = 0;

        for (DrivingLogData row : rows) {
            if (lastLog == null) {
                lastLog = row;
            } else {
                Date currentDate = row.realmGet$gpsReceptionTime();
                Date lastDate = lastLog.realmGet$gpsReceptionTime();

                if (row.realmGet$state()) {
                    realm.beginTransaction();
                    // Example: rows at 0 ms, 1500 ms and 4000 ms. The second gets the distance
                    // from the first; the third gets 0 because 2500 ms is not under 2000.
                    long millis = Math.abs(currentDate.getTime() - lastDate.getTime());

                    // Points more than two seconds apart count as a gap
                    if (millis < 2000) {
                        row.realmSet$distance((double) distanceBetween(
                                lastLog.realmGet$latitude(),
                                lastLog.realmGet$longitude(),
                                row.realmGet$latitude(),
                                row.realmGet$longitude()
                        )[0]);
                    } else {
                        row.realmSet$distance(0.0);
                    }

                    affectedRows++;
                    AppLog.info(TAG, "update distance[" + affectedRows + "/" + rows.size() + "]: " + row.realmGet$distance());
                    realm.insertOrUpdate(row);
                    realm.commitTransaction();
                }
            }

            lastLog = row;
        }

        realm.close();
        return "OK";
    }
}
