/*
 * Drives a networked camera from an Android screen. Commands go to the camera over HTTP through a
 * PromiseQueue that sends one queued command at a time, and each reply arrives in
 * tcpListener.onResponse, which updates the view and calls runNext to send the next command. A UDP
 * client streams preview frames and status packets into udpListener. A photo download is a chain
 * of replies: the file list leads to a file-info request, then to the original file, and the saved
 * file is copied into the app folder and stored in Realm with a square thumbnail. connect() must
 * run before any command method, and initialize() must run before dialogs or status tracking work.
 */
package jp.co.galrotra.daction360.activity.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.bumptech.glide.Priority;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.VersionUtil;
import jp.co.galrotra.daction360.activity.settings.CameraMode;
import jp.co.galrotra.daction360.activity.settings.ExposureCompensation;
import jp.co.galrotra.daction360.activity.settings.Language;
import jp.co.galrotra.daction360.activity.settings.RecordingPattern;
import jp.co.galrotra.daction360.activity.settings.RecordingState;
import jp.co.galrotra.daction360.activity.settings.ResolutionSimple;
import jp.co.galrotra.daction360.activity.settings.ResolutionWithFrameRate;
import jp.co.galrotra.daction360.activity.settings.SoundSensitivity;
import jp.co.galrotra.daction360.activity.settings.Switch2;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.CameraClient;
import jp.co.galrotra.daction360.util.device.ClipMetadata;
import jp.co.galrotra.daction360.util.device.DeviceCommand;
import jp.co.galrotra.daction360.util.device.DeviceInfo;
import jp.co.galrotra.daction360.util.device.FileChecker;
import jp.co.galrotra.daction360.util.device.PromiseQueue;
import jp.co.galrotra.daction360.util.device.RemoteRequestBase;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.util.device.UdpReceiver;
import jp.co.galrotra.daction360.util.device.XcHttpClient;
import jp.co.galrotra.daction360.util.device.XmlResponseParser;
import jp.co.galrotra.daction360.view.CameraDisconnectionDialog;
import jp.co.galrotra.daction360.view.NotificationDialog;

/**
 * Presenter for camera.
 */
public class CameraPresenter implements CameraMarker, PromiseQueue.PromiseListener {

    private static final String TAG = "g";

    /** View. */
    private final CameraView view;
    /** An instance of CameraClient. */
    private CameraClient udpReceiver;
    /** An instance of FileChecker. */
    private FileChecker statusHolder;
    /** An instance of HttpClient. */
    private XcHttpClient httpClient;
    /** An instance of StatusTracker. */
    private StatusTracker shockDetector;
    /** An instance of PromiseQueue. */
    private PromiseQueue commander;

    /**
     * Created in initialize(); until then it is null and showMessage does nothing.
     */
    private NotificationDialog messageDialog;

    /**
     * In the shown code this handler is only used by cancelPendingCallbacks to drop its pending
     * messages; the Runnables posted from onResponse use their own new Handler instances.
     */
    private Handler handler = new Handler();

    /**
     * Size in megabytes of the file being downloaded, taken from the file-info reply;
     * downloadLastPhotoData resets it to 0.
     */
    private double totalFileSize;
    /**
     * Running sum of the raw values passed to onProgress; it is only converted to megabytes when
     * shown, so it must use the same unit as the size in the file metadata.
     */
    private double downloadedSize;

    /** List of file names. */
    private List<String> fileNames;
    /** List of file info. */
    private HashMap<String, ClipMetadata> fileInfos;

    /** Mode of the camera. */
    private CameraMode mode = CameraMode.DRIVE_MODE;
    /** Recording pattern. */
    private RecordingPattern recPattern = RecordingPattern.RECORDING_PATTERN_DEFAULT;
    /** Mode of resolution. */
    private ResolutionWithFrameRate resolution = ResolutionWithFrameRate.RESOLUTION_FULLHD;

    /** Notify status has been updated. */
    private void notifyStatusUpdated() {
    }

    /** Callback for Http Response. */
    private RemoteRequestBase.ResponseListener tcpListener = new RemoteRequestBase.ResponseListener() {

        @Override
        public void onStart(String method) {

        }

        @Override
        public void onProgress(String method, double progress) {
            // Each progress value is added as an increment. The sum is divided by 1024*1024 so
            // that it matches totalFileSize; for example, 3145728 summed units give 3.0 next to a
            // total of, say, 5.0.
            downloadedSize += progress;
            double currentDownloadFileSize = downloadedSize / (1024 * 1024);
            if (view != null) {
                view.setLocation(currentDownloadFileSize, totalFileSize);
            }
        }

        @Override
        public void onError(final Exception e) {
            // A failed request clears the whole command queue and does not call runNext, so any
            // command sequence still in progress stops here.
            AppLog.error("tcp res", "errorOccurred: " + e.getLocalizedMessage());

            // Only these message fragments, such as connection refused or unreachable, timeouts or
            // a 520 status, are treated as a lost camera; any other exception skips onDisconnected
            // but still reaches onError below.
            if (e.getLocalizedMessage() != null && (
                    e.getLocalizedMessage().contains("failed to connect to /" + XcHttpClient.getCameraHost()) ||
                    e.getLocalizedMessage().contains("Failed to connect to /" + XcHttpClient.getCameraHost() + ":80") ||
                    e.getLocalizedMessage().contains("No route to host") ||
                    e.getLocalizedMessage().contains("HTTP Status Code = 520") ||
                    e.getLocalizedMessage().contains("Network is unreachable") ||
                    e.getLocalizedMessage().contains("connect timed out") ||
                    e.getLocalizedMessage().contains("timeout")
            )) {
                if (mListeners != null) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        ConnectionObserver listener = mListeners.get(i);
                        if (listener != null) {
                            listener.onDisconnected();
                        }
                    }
                }
            }

            // Every observer gets onError for every exception, including after onDisconnected has
            // already been sent for the same error; null entries in the list are skipped.
            if (mListeners != null) {
                for (int i = 0; i < mListeners.size(); i++) {
                    ConnectionObserver listener = mListeners.get(i);
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
            }

            // Queued commands are dropped so that nothing else is sent to a camera that just
            // failed.
            if (commander != null) {
                commander.removeAllPromises();
            }
            // The controls are locked and the spinner hidden, because no reply will arrive to hide
            // it.
            if (view != null) {
                view.lock();
                view.hideLoading();
            }
        }

        @Override
        public void onComplete(String method) {

        }

        @Override
        public void onFailure(String method) {

        }

        @Override
        public void onData(String filePath, String newFilePath) {
            // Called when the original file has been saved locally; newFilePath is that temporary
            // local copy.
            AppLog.info("tcp res", "dataReceived: " + filePath + " > " + newFilePath);

            if (filePath != null && newFilePath != null) {
                // Only paths with exactly three tokens are handled. A path such as
                // "/FOLDER/NAME.JPG" splits into "", "FOLDER" and "NAME.JPG", so tokens 1 and 2
                // are the camera folder and file name.
                if (filePath.contains(".JPG")) {
                    String[] stringTokens = filePath.split("\\/");
                    if (stringTokens.length == 3) {
                        // The local copy gets a fresh random UUID name, so repeated downloads of
                        // the same camera file never overwrite each other.
                        String filename = String.format("%s.JPG", UUID.randomUUID().toString());
                        // The file-info branch stored the metadata under the request argument, so
                        // this lookup only succeeds when filePath is the same string; otherwise
                        // metadata is null.
                        ClipMetadata metadata = fileInfos.get(filePath);
                        // The file is copied into the app folder before the thumbnail request
                        // starts, so the Realm record written later points to a file that already
                        // exists.
                        moveToAppDirectory(stringTokens[1], filename, newFilePath);

                        downloadThumbnail(stringTokens[1], stringTokens[2], filename, metadata);
                    }
                }
            }
        }

        @Override
        public void onResponse(XmlResponseParser.Response response) {
            // Each reply is expected to carry one result, so only the first non-empty field in
            // this chain is handled and the rest are ignored.
            if (response != null) {
                if (response.isOk()) {
                    AppLog.info("tcp res", "<<< OK : " + response);
                    // The camera mode is kept only when a view exists; the per-mode WDR branches
                    // below depend on it, which is why getBasicCameraSetting asks for the
                    // operation mode before the WDR values.
                    if (response.getOperationMode().length() > 0) {
                        if (view != null) {
                            view.setMediaStatus(CameraMode.fromString(response.getOperationMode()));
                            mode = CameraMode.fromString(response.getOperationMode());
                        }
                    } else if (response.getExpoComp().length() > 0) {
                        if (view != null) {
                            view.setExposure(ExposureCompensation.fromString(response.getExpoComp()));
                        }
                    } else if (response.getWdrEna().length() > 0) {
                        if (view != null) {
                            view.setFirmwareInfo(Switch2.fromString(response.getWdrEna()));
                        }
                    } else if (response.getWdrEnaDrv().length() > 0 && (mode == CameraMode.DRIVE_MODE)) {
                        if (view != null) {
                            view.setCameraInfo(SoundSensitivity.fromString(response.getWdrEnaDrv()));
                        }
                    } else if (response.getWdrEnaPrk().length() > 0 && (mode == CameraMode.PARKING_MODE)) {
                        if (view != null) {
                            view.setCameraInfo(SoundSensitivity.fromString(response.getWdrEnaPrk()));
                        }
                    } else if (response.getWdrEnaAct().length() > 0 && (mode == CameraMode.ACTION_MODE)) {
                        if (view != null) {
                            view.setCameraInfo(SoundSensitivity.fromString(response.getWdrEnaAct()));
                        }
                    } else if (response.getLang().length() > 0) {
                        if (view != null) {
                            view.setFocusMode(Language.fromLabel(response.getLang()));
                        }
                    } else if (response.getManualRecStat().length() > 0) {
                        // The recording state is shown at once, but the spinner stays for another
                        // second before it is hidden.
                        if (view != null) {
                            view.setShutterMode(RecordingState.fromString(response.getManualRecStat()));
                            // 1sec.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (view != null) {
                                        view.hideLoading();
                                    }
                                }
                            }, 1000);
                        }
                    } else if (response.getRecElapsedTime().length() > 0) {
                        if (view != null) {
                            // The elapsed time must be a decimal integer string; anything else
                            // makes Long.parseLong throw NumberFormatException.
                            view.setElapsed(Long.parseLong(response.getRecElapsedTime()));
                        }
                    } else if (response.getManualPreRec().length() > 0) {
                        if (view != null) {
                            // Pre-recording and video resolution share one view call, so each
                            // branch updates its own field and passes the last known value of the
                            // other.
                            recPattern = RecordingPattern.fromString(response.getManualPreRec());
                            view.setSettingValue(recPattern, resolution);
                            view.lock();
                        }
                    } else if (response.getVideoRes().length() > 0) {
                        if (view != null) {
                            resolution = ResolutionWithFrameRate.fromString(response.getVideoRes());
                            view.setSettingValue(recPattern, resolution);
                            view.lock();
                        }
                    } else if (response.getJpegRes().length() > 0) {
                        if (view != null) {
                            // Photo resolution uses a separate view setter and does not touch
                            // recPattern or resolution.
                            view.setStorageStatus(ResolutionSimple.fromString(response.getJpegRes()));
                            view.lock();
                        }
                    } else if (response.getOperation().equals("StopRec")) {
                        if (view != null) {
                            view.reset();
                        }
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(view.getContext().getString(R.string.string_finish_save));
                            }
                        });
                    } else if (response.getOperation().equals("S2Control")) {
                        // A successful S2Control shows the loading spinner and the same saved
                        // message as StopRec.
                        if (view != null) {
                            view.showLoading();
                        }
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(view.getContext().getString(R.string.string_finish_save));
                            }
                        });
                    } else if (response.getDateTime().length() > 0) {
                        if (view != null) {
                            view.showText(response.getDateTime());
                        }
                    } else if (response.getFileList() != null) {
                        fileNames = response.getSortedFileList();
                        if (commander != null) {
                            if (fileNames.size() > 0) {
                                commander.addPromiseWithArg(httpClient, DeviceCommand.GET_FILE_INFO.getCommand(),
                                        fileNames.get(0));
                            }
                        }
                    } else if (response.getFileInfo() != null) {

                        // File info arrives as the second step of a download; the metadata is kept
                        // so that onData can attach it to the saved record.
                        ClipMetadata metadata = new ClipMetadata(response.getFileInfo());

                        if (fileInfos == null) {
                            fileInfos = new HashMap<>();
                        }
                        // The map is cleared before each put, so it holds at most one entry: the
                        // file now being downloaded.
                        fileInfos.clear();
                        // Bytes are converted to megabytes; for example, 4194304 bytes give 4.0.
                        double totalFileSize = (double)metadata.getSize() / (1024 * 1024);
                        CameraPresenter.this.totalFileSize = totalFileSize;
                        fileInfos.put(response.getArgumentNames().get(0), metadata);
                        if (commander != null) {
                            if (fileInfos.size()> 0) {
                                // The original file is requested under the same argument name that
                                // keys the map, which lets onData find the metadata again.
                                commander.addPromiseWithArg(httpClient, DeviceCommand.GET_ORIGINAL_FILE.getCommand(),
                                        response.getArgumentNames().get(0));
                            }
                        }
                    }

                } else {
                    // Failed replies are logged. StartRec and StopRec show the manual storage
                    // error, S2Control shows the photo storage error, and other operations show
                    // nothing.
                    AppLog.info("tcp res", "<<< " + response.getError());
                    if (response.getOperation().equals("StartRec")) {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(view.getContext().getString(R.string.string_error_manual_storage_empty));
                            }
                        });
                    } else if (response.getOperation().equals("StopRec")) {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(view.getContext().getString(R.string.string_error_manual_storage_empty));
                            }
                        });
                    } else if (response.getOperation().equals("S2Control")) {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(view.getContext().getString(R.string.string_error_photo_storage_empty));
                            }
                        });
                    }
                }
            }

            // runNext runs after every reply, even a null one, so each reply moves the queue
            // forward by one command; commands queued above are sent this way.
            if (commander != null) {
                commander.runNext();
            }
        }
    };

    /**
     * Show message dialog.
     *
     * @param message message to show.
     */
    private void showMessage(String message) {
        // A message that is already visible is cancelled first, so only the newest message is
        // shown.
        if (messageDialog != null) {
            if (messageDialog.isVisible()) {
                messageDialog.cancelNotification();
            }
            messageDialog.setMessage(message);
            messageDialog.show();
        }
    }

    /**
     * Save the media record to Realm.

     * @param directoryName directoryName
     * @param fileName fileName
     * @param metadata media metadata
     * @param bitmap bitmap
     * @return saved file path
     */
    public String saveVideoRecord(final String directoryName, final String fileName, final ClipMetadata metadata,
                                  final Bitmap bitmap) {
        // The paths are relative to the app data folder; for example, "DCIM" and "a.JPG" give
        // "/DCIM" and "/DCIM/a.JPG".
        final String localFolderPath = String.format("/%s", directoryName);
        final String localFilePath = String.format("%s/%s", localFolderPath, fileName);

        // The transaction runs synchronously on the calling thread, and the instance is closed
        // once it returns.
        Realm realm = Realm.getDefaultInstance();
        AppLog.info("", "insertVideoManagement: executeTransaction");
        realm.executeTransaction(new Realm.Transaction() {

            @Override
            public void execute(Realm realm) {
                tVideoManagement entity = new tVideoManagement();
                // A random UUID key means saving the same file twice creates two separate records.
                entity.realmSet$primaryKey(UUID.randomUUID().toString());
                entity.realmSet$captureTime(metadata.getCaptureDate());
                entity.realmSet$fileName(fileName);
                entity.realmSet$fileSize(metadata.getSize());
                entity.realmSet$folderName(localFolderPath);
                entity.realmSet$savedVideoName(fileName);
                entity.realmSet$savedVideoPath(localFilePath);
                entity.realmSet$captureLatitude(metadata.getCaptureLatitude());
                entity.realmSet$captureLongitude(metadata.getCaptureLongitude());
                entity.realmSet$recordMode(metadata.getRecordMode());
                entity.realmSet$recordTime(metadata.getRecordTime());
                entity.realmSet$movieWidth(metadata.getWidth());
                entity.realmSet$movieHeight(metadata.getHeight());

                // A null bitmap stores an empty byte array rather than null. PNG is lossless, so
                // the quality value of 100 has no effect.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                }
                entity.realmSet$thumbnailImageData(byteArrayOutputStream.toByteArray());

                realm.insert(entity);
            }
        });
        AppLog.info("", "insertVideoManagement: close");
        realm.close();

        // The relative path is returned whether or not a bitmap was given; callers store it as the
        // saved location.
        return localFilePath;
    }

    /**
     * HTTP client listener.
     */
    private RemoteRequestBase.SentListener tcpRequestListener = new RemoteRequestBase.SentListener() {

        @Override
        public void onSent(String message) {
            AppLog.info(TAG, "tcp req >>> " + message);
        }
    };

    /**
     * CameraClient listener.
     */
    private UdpReceiver.UdpEventListener udpListener = new UdpReceiver.UdpEventListener() {

        @Override
        public void onError(Exception e) {
            // UDP errors are only logged; unlike HTTP errors, they do not notify observers or
            // clear the queue.
            AppLog.error(TAG, "udp res error");
            if (e != null) {
                AppLog.error(TAG, "udp res: " + e.toString());
            }
        }

        @Override
        public void onType3Received(byte[] data) {

        }

        @Override
        public void onType2Received(byte[] buffer) {
            // Each such packet holds one encoded image; bytes that BitmapFactory cannot decode
            // give null and the frame is dropped.
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            if (bitmap != null) {
                if (view != null) {
                    view.setPreview(bitmap);
                }
            }
        }

        @Override
        public void onPacket(DeviceInfo info) {
            // Each status packet is first passed to the file checker, then used to update the
            // time, remaining time and battery shown in the view.
            if (info != null) {
                if (statusHolder != null) {
                    statusHolder.check(info);
                }
                if (view != null) {
                    view.setRecordTime(info.getTimestamp());
                    view.setRemainingTime(info.getDuration());
                    view.setBattery(info.getVersionMinor(), true);
                }
                // A packet with all three sensor values at 0.0 leaves the shown angles as they
                // are, so 0.0 on every axis is treated as no reading.
                if (info.getSensorX() != 0.0f || info.getSensorY() != 0.0f || info.getSensorZ() != 0.0f) {
                    if (view != null) {
                        view.setAngles(info.getSensorX(), info.getSensorY(), info.getSensorZ());
                    }
                }
                // The tracker exists only after initialize(); its listener then hides or resets
                // the view when the status changes.
                if (shockDetector != null) {
                    shockDetector.setStatus(info.getVersionMajor());
                }
                notifyStatusUpdated();
            }
        }
    };

    /** List of observers. */
    private ArrayList<ConnectionObserver> mListeners;

    /**
     * Constructor.
     *
     * @param view view
     */
    public CameraPresenter(CameraView view) {
        // The state is reset to the same defaults that the field initialisers use; the observer
        // list is created here, so addListener works right after construction.
        handler = new Handler();
        mode = CameraMode.DRIVE_MODE;
        recPattern = RecordingPattern.RECORDING_PATTERN_DEFAULT;
        resolution = ResolutionWithFrameRate.RESOLUTION_FULLHD;
        mListeners = new ArrayList<ConnectionObserver>();
        this.view = view;
    }

    /**
     * Connect.
     */
    public void connect() {
        // The HTTP client, UDP receiver, file checker and command queue are created here; every
        // command method checks for them and only logs an error when connect() has not run.
        httpClient = new XcHttpClient(view.getContext(), tcpListener);
        httpClient.setSentListener(tcpRequestListener);
        udpReceiver = new CameraClient(view.getContext(), udpListener);
        udpReceiver.start();
        statusHolder = new FileChecker();
        commander = new PromiseQueue();
        commander.setListener(this);
    }

    /** Stop camera. */
    public void release() {
        // The queue is cleared so that the stop-live-view command is the only one sent before
        // shutdown.
        if (view != null) {
            view.lock();
            view.hideLoading();
        }
        if (commander != null) {
            commander.removeAllPromises();
        }
        // stopLiveView only queues the command, so the runNext call below is what sends it.
        stopLiveView();
        if (commander != null) {
            commander.runNext();
        }
        // The UDP client is closed and dropped; after this, preview and status packets stop
        // reaching the view.
        if (udpReceiver != null) {
            udpReceiver.connect();
            udpReceiver.close();
            udpReceiver = null;
        }
        if (httpClient != null) {
            httpClient = null;
        }
        // The listener is detached before the queue is dropped, so later queue events no longer
        // call onFinished or onError here.
        if (commander != null) {
            commander.setListener(null);
            commander = null;
        }
    }

    /** Stop camera. */
    public void releaseAndCancelCallbacks() {
        // Does the same shutdown as release(), then also drops every pending message on the
        // presenter's handler.
        if (view != null) {
            view.lock();
            view.hideLoading();
        }
        if (commander != null) {
            commander.removeAllPromises();
        }
        stopLiveView();
        if (commander != null) {
            commander.runNext();
        }
        if (udpReceiver != null) {
            udpReceiver.connect();
            udpReceiver.close();
            udpReceiver = null;
        }
        if (httpClient != null) {
            httpClient = null;
        }
        if (commander != null) {
            commander.setListener(null);
            commander = null;
        }

        // The callbacks are cancelled last, after the shutdown steps above.
        cancelPendingCallbacks();
    }

    /** Add listener for observers. */
    public void addListener(ConnectionObserver listener) {
        // The list allows duplicates, so a listener added twice receives each event twice.
        mListeners.add(listener);
    }

    /** Cancel all callbacks. */
    private void cancelPendingCallbacks() {
        if (handler != null) {
            // Passing null removes every callback and message on this handler, not just one kind.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Start the camera mode.
     */
    public void startCamera() {
        // The old preview frame is cleared before live view restarts.
        if (view != null) {
            view.clearPreview();
        }

        // Live view is queued first, then the settings queries, and the single runNext sends the
        // first command; each reply then sends the next.
        startLiveView();

        getBasicCameraSetting();

        if (commander != null) {
            commander.runNext();
        }
    }

    /** Get the manual recording state. */
    public void getManualRecordingState() {
        // Every single-command action queues its command and calls runNext to start sending; the
        // reply updates the view through onResponse.
        if (commander != null && httpClient != null) {
            commander.addPromise(httpClient, DeviceCommand.GET_MANUAL_RECORDING_STATE.getCommand());
            commander.runNext();
        } else {
            AppLog.error(TAG, "getManualRecordingState: Promise is null.");
        }
    }

    /**
     * Start manual recording.
     */
    public void startRecording() {
        // A failed start is reported as a storage error message in the non-OK branch of
        // onResponse.
        if (commander != null && httpClient != null) {
            commander.addPromise(httpClient, DeviceCommand.START_MANUAL_RECORDING.getCommand());
            commander.runNext();
        } else {
            AppLog.error(TAG, "startRecording: Promise is null.");
        }
    }

    /**
     * Stop manual recording.
     */
    public void stopRecording() {
        // A successful stop resets the view and shows the saved message.
        if (commander != null && httpClient != null) {
            commander.addPromise(httpClient, DeviceCommand.STOP_MANUAL_RECORDING.getCommand());
            commander.runNext();
        } else {
            AppLog.error(TAG, "stopRecording: Promise is null.");
        }
    }

    /**
     * Get basic data of the camera.
     */
    public void getBasicCameraSetting() {
        if (commander != null && httpClient != null) {

            // The firmware version saved for the connected camera decides which queries its
            // firmware supports.
            long version = StorageUtils.getPrefLong(view.getContext(), "ConnectedFirmwareVersion");

            // Versions below 1.0.0 are treated like the newest firmware and get every query; only
            // versions from 1.0.0 up to below 1.2.2 use the older command set.
            boolean version100 = (version < VersionUtil.parseVersion("1.0.0"));
            boolean version210 = (version >= VersionUtil.parseVersion("2.1.0"));
            boolean version200 = (version >= VersionUtil.parseVersion("2.0.0"));
            boolean version122 = (version >= VersionUtil.parseVersion("1.2.2"));

            /** Get recording elapsed time. */
            commander.addPromise(httpClient, DeviceCommand.GET_MANUAL_RECORDING_ELAPSED_TIME.getCommand());

            /** Get "Operation mode of the camera". */
            commander.addPromise(httpClient, DeviceCommand.GET_OPERATION_MODE.getCommand());

            /** Get exposures compensation. */
            commander.addPromise(httpClient, DeviceCommand.GET_EXPOSURE.getCommand());

            /** Get wide dynamic range. */
            if (version200 || version122 || version100) {
                // Firmware of 1.2.2 or later, or below 1.0.0, is asked for one WDR value per mode;
                // for example, 1.1.0 falls to the else branch and gets the single WDR query.
                commander.addPromise(httpClient, DeviceCommand.GET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE.getCommand());
                commander.addPromise(httpClient, DeviceCommand.GET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE.getCommand());
                commander.addPromise(httpClient, DeviceCommand.GET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE.getCommand());
            } else {
                commander.addPromise(httpClient, DeviceCommand.GET_WIDE_DYNAMIC_RANGE.getCommand());
            }

            /** Get manual pre-recording. */
            if (version200 || version122 || version100) {
                // Pre-recording is only asked for on the same firmware that has per-mode WDR.
                commander.addPromise(httpClient, DeviceCommand.GET_MANUAL_PRE_RECORDING.getCommand());
            }

            /** Get manual recording resolution. */
            commander.addPromise(httpClient, DeviceCommand.GET_MANUAL_RECORDING_RESOLUTION.getCommand());

            /** Get jpeg resolution. */
            commander.addPromise(httpClient, DeviceCommand.GET_PHOTO_RESOLUTION.getCommand());

            /** Get "Manual record status". */
            commander.addPromise(httpClient, DeviceCommand.GET_MANUAL_RECORDING_STATE.getCommand());

            /** Get language. */
            if (version210 || version100) {
                // Language is only asked for on firmware from 2.1.0, or below 1.0.0. Commands are
                // only queued here, and the caller must call runNext to send them.
                commander.addPromise(httpClient, DeviceCommand.GET_LANGUAGE.getCommand());
            }
        } else {
            AppLog.error(TAG, "getBasicCameraSetting: Promise is null.");
        }
    }

    /**
     * Start live view.
     */
    public void startLiveView() {
        // Only queues the command without sending it, so it goes out with the caller's next
        // runNext.
        if (commander != null && httpClient != null) {
            commander.addPromise(httpClient, DeviceCommand.START_LIVE_VIEW.getCommand());
        } else {
            AppLog.error(TAG, "startLiveView: Promise is null.");
        }
    }

    /**
     * Stop live view.
     */
    public void stopLiveView() {
        // Also only queues; release() calls runNext itself right after this.
        if (commander != null && httpClient != null) {
            commander.addPromise(httpClient, DeviceCommand.STOP_LIVE_VIEW.getCommand());
        } else {
            AppLog.error(TAG, "stopLiveView: Promise is null.");
        }
    }

    /**
     * Take a picture.
     */
    public void takePicture() {
        // The photo is taken by the camera only; downloading it needs a separate call to
        // downloadLastPhotoData.
        if (commander != null && httpClient != null) {
            commander.addPromise(httpClient, DeviceCommand.TAKE_PICTURE.getCommand());
            commander.runNext();
        } else {
            AppLog.error(TAG, "takePicture: Promise is null.");
        }
    }

    /** Promise callback. */
    @Override
    public void onFinished() {
        // Called by the queue when its work is done; only the spinner is hidden.
        if (view != null) {
            view.hideLoading();
        }
    }

    /** Promise callback. */
    @Override
    public void onError(Exception error) {
        // A queue failure drops every remaining command, so a half-sent settings sequence does not
        // continue.
        if (commander != null) {
            commander.removeAllPromises();
        }
        if (view != null) {
            view.hideLoading();
        }
    }

    /** Set language. */
    public void setLanguage(String language) {
        // The change is wrapped between start and stop of setting mode, and the queue keeps the
        // three commands in this order.
        if (commander != null && httpClient != null) {

            /** Start the setting mode. */
            commander.addPromise(httpClient, DeviceCommand.START_SETTING_MODE.getCommand());

            /** Change language. */
            commander.addPromiseWithArg(httpClient, DeviceCommand.SET_LANGUAGE.getCommand(), language);

            /** Stop the setting mode. */
            commander.addPromise(httpClient, DeviceCommand.STOP_SETTING_MODE.getCommand());

            commander.runNext();
        } else {
            AppLog.error(TAG, "setLanguage: Promise is null.");
        }
    }

    /**
     * Move saved file to app directory.
     *
     * @param destFolderName destination folder name
     * @param destFileName destination file name
     * @param sourceFilePath source file path
     */
    public void moveToAppDirectory(String destFolderName, String destFileName, String sourceFilePath) {
        // The base folder comes from the saved "AppDataDirectory" preference, or the documents
        // path when it is not set; the file goes to base/destFolderName/destFileName.
        String appDataDirectory = StorageUtils.getPrefString(view.getContext(), "AppDataDirectory", StorageUtils.getDocumentsPath(view.getContext()));

        File destinationFile = new File(String.format("%s/%s", appDataDirectory, destFolderName), destFileName);
        AppLog.info(TAG, "saveFile: " + destinationFile.getAbsolutePath());
        // Missing parent folders are created; if that fails it is only logged, and the copy below
        // then fails too.
        if (!destinationFile.getParentFile().exists()) {
            if (destinationFile.getParentFile().mkdirs()) {
                AppLog.error(TAG, "Create new directory " + destinationFile.getParentFile());
            } else {
                AppLog.error(TAG, "Could not create new directory " + destinationFile.getParentFile());
            }
        }
        File sourceFile = new File(sourceFilePath);
        // Copy the source file to the destination file
        boolean copied = StorageUtils.copyFile(sourceFile, destinationFile);
        // The result is only logged; a failed copy does not stop the thumbnail and Realm steps
        // that onData runs next.
        if (copied) {
            AppLog.error(TAG, "Copy " + sourceFile.getAbsolutePath() +
                    " to " + destinationFile.getAbsolutePath());
        } else {
            AppLog.error(TAG, "Could not copy " + sourceFile.getAbsolutePath() +
                    " to " + destinationFile.getAbsolutePath());
        }

        // Delete the source file once it has been copied
        if (copied && sourceFile.delete()) {
            AppLog.error(TAG, "Clear cache " + sourceFile.getAbsolutePath());
        }
    }

    /**
     * Download thumbnail.
     *
     * @param destFolderName directory name on local storage
     * @param destFileName file name on the camera
     * @param localFileName local file name
     * @param metadata media metadata
     */
    public void downloadThumbnail(final String destFolderName, final String destFileName, final String localFileName,
                                  final ClipMetadata metadata) {
        // The thumbnail URL is built from the camera folder and file name; for example, "DCIM" and
        // "A.JPG" give data=/DCIM/A.JPG with arg=Thumbnail.
        String destFilePath = String.format("/%s", destFolderName);
        String destFilePathFileName = String.format("%s/%s", destFilePath, destFileName);
        final String url = String.format("http://" + XcHttpClient.getCameraHost() + "/xaccma.cgi?data=%s&arg=Thumbnail", destFilePathFileName);

        // Glide loads the URL as a bitmap; all the work happens in the listener below.
        com.bumptech.glide.BitmapTypeRequest<String> request = com.bumptech.glide.Glide.with(view.getContext()).load(url).asBitmap();

        // Disk and memory caching are turned off, so each call fetches a fresh thumbnail from the
        // camera.
        request.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
        request.skipMemoryCache(true);
        request.priority(Priority.HIGH);
        request.listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                if (e != null) {
                    AppLog.error(TAG, "onException[" + model + "]: " + e.getLocalizedMessage());
                } else {
                    AppLog.error(TAG, "onException[" + model + "]: ");
                }
                // Returning false lets Glide carry on with its normal failure handling; no Realm
                // record is written when the thumbnail fails.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                AppLog.info(TAG, "onResourceReady[" + model + "]: ");

                // A non-square image is cropped to a centred square whose side is the shorter
                // edge.
                Bitmap thumbnail = resource;
                if (resource.getWidth() != resource.getHeight()) {
                    // For example, 1920x1080 gives a side of 1080, an x offset of (1920-1080)/2 =
                    // 420 and a y offset of 0.
                    int squareLength = resource.getWidth() > resource.getHeight() ? resource.getHeight() : resource.getWidth();
                    thumbnail = Bitmap.createBitmap(
                            resource, (resource.getWidth() - squareLength) / 2, (resource.getHeight() - squareLength) / 2, squareLength, squareLength, null, true);
                }

                /** Save to Realm. */
                String savedVideoPath = saveVideoRecord(destFolderName, localFileName, metadata, thumbnail);

                if (savedVideoPath != null) {
                    // The new-media counter is raised by one, and a stored negative value is first
                    // treated as 0.
                    int newMediaDataCount = StorageUtils.getPrefInt(view.getContext(), "AddedNewMediaData");
                    newMediaDataCount = (newMediaDataCount < 0) ? 0 : newMediaDataCount;
                    StorageUtils.setPrefInt(view.getContext(), "AddedNewMediaData", newMediaDataCount + 1);

                    // The saved relative path is added to the stored "DownloadFiles" set, and a
                    // new set is started when none is stored.
                    Set<String> lastSet = StorageUtils.getPrefStringSet(view.getContext(), "DownloadFiles", null);
                    if (lastSet == null) {
                        lastSet = new HashSet<>();
                    }
                    Set<String> fileSet = lastSet;
                    fileSet.add(savedVideoPath);
                    StorageUtils.setPrefStringSet(view.getContext(), "DownloadFiles", fileSet);

                    // The view gets the local name, metadata, saved path and cropped thumbnail of
                    // the finished download.
                    if (view != null) {
                        view.showFileInfo(destFolderName, localFileName, metadata, savedVideoPath, thumbnail);
                    }
                }
                // Returning false also lets Glide deliver the bitmap to the target, which ignores
                // it.
                return false;
            }
        });
        // The target is empty because the listener already handled the bitmap; into() is still
        // needed to start the request.
        request.into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {

            }
        });
    }

    /**
     * Set exposure compensation.
     *
     * @param exposure exposure value
     */
    public void setExposure(ExposureCompensation exposure) {
        // Each exposure value maps to one command; the switch needs a non-null value, since a null
        // enum throws NullPointerException there.
        if (commander != null && httpClient != null) {

            /** Set exposure compensation. */
            switch (exposure) {
                case MINUS2:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_MINUS_2.getCommand());
                    break;
                case MINUS1_7:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_MINUS_1_7.getCommand());
                    break;
                case MINUS1_3:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_MINUS_1_3.getCommand());
                    break;
                case MINUS1:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_MINUS_1.getCommand());
                    break;
                case MINUS0_7:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_MINUS_0_7.getCommand());
                    break;
                case MINUS0_3:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_MINUS_0_3.getCommand());
                    break;
                case PLUS0_3:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_PLUS_0_3.getCommand());
                    break;
                case PLUS0_7:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_PLUS_0_7.getCommand());
                    break;
                case PLUS1:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_PLUS_1.getCommand());
                    break;
                case PLUS1_3:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_PLUS_1_3.getCommand());
                    break;
                case PLUS1_7:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_PLUS_1_7.getCommand());
                    break;
                case PLUS2:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_PLUS_2.getCommand());
                    break;
                // Any value not listed above, including zero, sends the zero-exposure command.
                default:
                    commander.addPromise(httpClient, DeviceCommand.SET_EXPOSURE_ZERO.getCommand());
                    break;
            }

            commander.runNext();
        } else {
            AppLog.error(TAG, "setExposure: Promise is null.");
        }
    }

    /**
     * Set wide dynamic range.
     *
     * @param switch2 on/off
     */
    public void setWideDynamicRange(Switch2 switch2) {
        // The single WDR setting; it has no per-mode variant.
        if (commander != null && httpClient != null) {

            /** Set wide dynamic range. */
            switch (switch2) {
                case OFF:
                    commander.addPromise(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_OFF.getCommand());
                    break;
                // Any value other than OFF turns WDR on.
                default:
                    commander.addPromise(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_ON.getCommand());
                    break;
            }

            commander.runNext();
        } else {
            AppLog.error(TAG, "setWideDynamicRange: Promise is null.");
        }
    }

    /**
     * Set wide dynamic range for action mode.
     *
     * @param sensitivity High/Low/Off
     */
    public void setWideDynamicRangeForActionMode(SoundSensitivity sensitivity) {
        // The three per-mode setters share this pattern: OFF and LOW map to their commands, and
        // any other value sends HIGH.
        if (commander != null && httpClient != null) {

            /** Set wide dynamic range. */
            switch (sensitivity) {
                case OFF:
                    commander.addPromise(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE_OFF.getCommand());
                    break;
                case LOW:
                    commander.addPromise(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE_LOW.getCommand());
                    break;
                // Any value other than OFF or LOW is sent as HIGH.
                default:
                    commander.addPromise(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE_HIGH.getCommand());
                    break;
            }

            commander.runNext();
        } else {
            AppLog.error(TAG, "setWideDynamicRangeForActionMode: Promise is null.");
        }
    }

    /**
     * Set wide dynamic range for drive mode.
     *
     * @param sensitivity High/Low/Off
     */
    public void setWideDynamicRangeForDriveMode(SoundSensitivity sensitivity) {
        // Sets the drive-mode value; onResponse only shows drive-mode WDR while the camera is in
        // drive mode.
        if (commander != null && httpClient != null) {

            /** Set wide dynamic range. */
            switch (sensitivity) {
                case OFF:
                    commander.addPromise(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE_OFF.getCommand());
                    break;
                case LOW:
                    commander.addPromise(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE_LOW.getCommand());
                    break;
                default:
                    commander.addPromise(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE_HIGH.getCommand());
                    break;
            }

            commander.runNext();
        } else {
            AppLog.error(TAG, "setWideDynamicRangeForDriveMode: Promise is null.");
        }
    }

    /**
     * Set wide dynamic range for parking mode.
     *
     * @param sensitivity High/Low/Off
     */
    public void setWideDynamicRangeForParkingMode(SoundSensitivity sensitivity) {
        // Sets the parking-mode value, which onResponse only shows while in parking mode.
        if (commander != null && httpClient != null) {

            /** Set wide dynamic range. */
            switch (sensitivity) {
                case OFF:
                    commander.addPromise(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE_OFF.getCommand());
                    break;
                case LOW:
                    commander.addPromise(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE_LOW.getCommand());
                    break;
                default:
                    commander.addPromise(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE_HIGH.getCommand());
                    break;
            }

            commander.runNext();
        } else {
            AppLog.error(TAG, "setWideDynamicRangeForParkingMode: Promise is null.");
        }
    }

    /** Set 4K recording resolution. */
    public void setVideoResolution4K() {
        // The view is refreshed first. Then the change is wrapped in setting mode, and the
        // resolution is read back so that onResponse shows the value the camera actually took.
        if (commander != null && httpClient != null) {
            if (view != null) {
                view.refresh();
            }

            /** Start the setting mode. */
            commander.addPromise(httpClient, DeviceCommand.START_SETTING_MODE.getCommand());

            /** Set 4K. */
            commander.addPromise(httpClient, DeviceCommand.SET_MANUAL_RECORDING_RESOLUTION_2880_27P.getCommand());

            /** Finish the setting mode. */
            commander.addPromise(httpClient, DeviceCommand.STOP_SETTING_MODE.getCommand());

            /** Get resolution. */
            commander.addPromise(httpClient, DeviceCommand.GET_MANUAL_RECORDING_RESOLUTION.getCommand());

            // A single runNext starts the four-command sequence; each reply sends the next one.
            commander.runNext();
        } else {
            AppLog.error(TAG, "setVideoResolution4K: Promise is null.");
        }
    }

    /** Set FullHD recording resolution. */
    public void setVideoResolutionFullHD() {
        // Same sequence as the 4K setter, with the other resolution command.
        if (commander != null && httpClient != null) {
            if (view != null) {
                view.refresh();
            }

            /** Start the setting mode. */
            commander.addPromise(httpClient, DeviceCommand.START_SETTING_MODE.getCommand());

            /** Set FullHD. */
            commander.addPromise(httpClient, DeviceCommand.SET_MANUAL_RECORDING_RESOLUTION_1440_27P.getCommand());

            /** Finish the setting mode. */
            commander.addPromise(httpClient, DeviceCommand.STOP_SETTING_MODE.getCommand());

            /** Get resolution. */
            commander.addPromise(httpClient, DeviceCommand.GET_MANUAL_RECORDING_RESOLUTION.getCommand());

            commander.runNext();
        } else {
            AppLog.error(TAG, "setVideoResolutionFullHD: Promise is null.");
        }
    }

    /** Set 4K photo resolution. */
    public void setPhotoResolution4K() {
        // Photo resolution uses the same start, set, stop and read-back sequence, and the
        // read-back reply reaches view.setStorageStatus.
        if (commander != null && httpClient != null) {
            if (view != null) {
                view.refresh();
            }

            /** Start the setting mode. */
            commander.addPromise(httpClient, DeviceCommand.START_SETTING_MODE.getCommand());

            /** Set 4K. */
            commander.addPromise(httpClient, DeviceCommand.SET_PHOTO_RESOLUTION_2880.getCommand());

            /** Finish the setting mode. */
            commander.addPromise(httpClient, DeviceCommand.STOP_SETTING_MODE.getCommand());

            /** Get resolution. */
            commander.addPromise(httpClient, DeviceCommand.GET_PHOTO_RESOLUTION.getCommand());

            commander.runNext();
        } else {
            AppLog.error(TAG, "setPhotoResolution4K: Promise is null.");
        }
    }

    /** Set FullHD photo resolution. */
    public void setPhotoResolutionFullHD() {
        // Same as the 4K photo setter, with the other photo resolution command.
        if (commander != null && httpClient != null) {
            if (view != null) {
                view.refresh();
            }

            /** Start the setting mode. */
            commander.addPromise(httpClient, DeviceCommand.START_SETTING_MODE.getCommand());

            /** Set FullHD. */
            commander.addPromise(httpClient, DeviceCommand.SET_PHOTO_RESOLUTION_1440.getCommand());

            /** Finish the setting mode. */
            commander.addPromise(httpClient, DeviceCommand.STOP_SETTING_MODE.getCommand());

            /** Get resolution. */
            commander.addPromise(httpClient, DeviceCommand.GET_PHOTO_RESOLUTION.getCommand());

            commander.runNext();
        } else {
            AppLog.error(TAG, "setPhotoResolutionFullHD: Promise is null.");
        }
    }

    /** Initialize. */
    public void initialize() {
        // The tracker gets its status from each UDP packet. When it reports leaving, the view is
        // reset; when it reports arriving, the view is hidden.
        shockDetector = new StatusTracker();
        shockDetector.setListener(new StatusTracker.StateListener() {
            @Override
            public void onLeft() {
                if (view != null) {
                    view.resetView();
                }
            }

            @Override
            public void onArrived() {
                if (view != null) {
                    view.hide();
                }
            }

            @Override
            public void onReset() {

            }
        });

        new CameraDisconnectionDialog(view.getContext());

        // showMessage needs this dialog, so any message raised before initialize() is dropped.
        messageDialog = new NotificationDialog(view.getContext());
    }

    /** Download last photo data. */
    public void downloadLastPhotoData() {
        // The progress counters are reset so that the bar starts from zero for this download.
        if (commander != null && httpClient != null) {
            totalFileSize = 0;
            downloadedSize = 0;
            // Only the file-list request is queued here; the reply chain then asks for file info,
            // the original file and the thumbnail.
            commander.addPromise(httpClient, DeviceCommand.GET_PHOTO_FILE_LIST_ALL.getCommand());
            commander.runNext();
        } else {
            AppLog.error(TAG, "downloadLastPhotoData: Promise is null.");
        }
    }

    /** Observer for connection events. */
    public interface ConnectionObserver {
        /** Call when camera is disconnected. */
        void onDisconnected();

        /** Call when error occurs. */
        void onError(Exception error);
    }
}
