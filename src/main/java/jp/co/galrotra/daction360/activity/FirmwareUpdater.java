/*
 * Uploads a firmware file to the camera and reports the outcome through UpdateCallback.
 * sendFirmware builds a fresh queue holding START_SETTING_MODE followed by SEND_FIRMWARE_FILE with
 * the path, and sends the first command; each parsed reply then calls runNext to send the next.
 * The client's onComplete reports success. Client errors, failures, data with a null value and
 * queue errors all report failure. Every one of these paths nulls the callback after calling it,
 * so only the first outcome is delivered, and when the queue finishes the client and queue are
 * released.
 */
package jp.co.galrotra.daction360.activity;

import android.content.Context;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.activity.storage.ValueProvider;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.PromiseQueue;
import jp.co.galrotra.daction360.util.device.RemoteRequestBase.ResponseListener;
import jp.co.galrotra.daction360.util.device.RemoteRequestBase.SentListener;
import jp.co.galrotra.daction360.util.device.XcHttpClient;
import jp.co.galrotra.daction360.util.device.XmlResponseParser.Response;

import static jp.co.galrotra.daction360.util.device.DeviceCommand.SEND_FIRMWARE_FILE;
import static jp.co.galrotra.daction360.util.device.DeviceCommand.START_SETTING_MODE;

public class FirmwareUpdater implements CameraTarget, PromiseQueue.PromiseListener {
    private final static String TAG = "w";

    private PromiseQueue session;
    private XcHttpClient httpClient;
    /**
     * Outcome receiver. It is set to null after its first call, so later events cannot report
     * again.
     */
    private UpdateCallback callback;

    public FirmwareUpdater(Context context, UpdateCallback cb) {
        callback = cb;
    }

    /**
     * Detaches the sent listener and drops the client, so ensureClient will build a new one.
     */
    private void closeClient() {
        if (httpClient != null) {
            httpClient.setSentListener(null);
            httpClient = null;
        }
    }

    /**
     * Creates the client only if it is absent, sending replies to responseListener and sent
     * requests to requestListener.
     */
    private void ensureClient() {
        if (httpClient == null) {
            httpClient = new XcHttpClient(App.getAppContext(), responseListener);
            httpClient.setSentListener(requestListener);
        }
    }

    /**
     * The queue has run out, so the client and the queue are released and a later sendFirmware
     * starts fresh.
     */
    @Override
    public void onFinished() {
        closeClient();
        if (session != null) {
            session.setListener(null);
            session.removeAllPromises();
            session = null;
        }
    }

    /**
     * On a queue error, the remaining commands are dropped and failure is reported once.
     */
    @Override
    public void onError(Exception error) {
        if (session != null) {
            session.removeAllPromises();
        }

        if (callback != null) {
            callback.onFailure();
            callback = null;
        }
    }

    private SentListener requestListener = new SentListener() {
        @Override
        public void onSent(String request) {
            AppLog.info(TAG, "tcp req >>> " + request);
        }
    };

    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onStart(String xcCamMessage) {

        }

        // The client finishing its work counts as success.
        @Override
        public void onComplete(String xcCamMessage) {
            if (callback != null) {
                callback.onSuccess();
                callback = null;
            }
        }

        @Override
        public void onError(Exception error) {
            AppLog.error(TAG, "tcp res <<< errorOccurred: " +error.getLocalizedMessage());

            if (error.getLocalizedMessage() != null) {
                if (error.getLocalizedMessage().contains("failed to connect to /" + XcHttpClient.getCameraHost()) ||
                    error.getLocalizedMessage().contains("Failed to connect to /" + XcHttpClient.getCameraHost() + ":80") ||
                    error.getLocalizedMessage().contains("No route to host") ||
                    error.getLocalizedMessage().contains("HTTP Status Code = 520") ||
                    error.getLocalizedMessage().contains("Network is unreachable") ||
                    error.getLocalizedMessage().contains("connect timed out") ||
                    error.getLocalizedMessage().contains("timeout")) {
                }
            }

            // Every error, whatever its message, clears the queue and reports failure.
            if (session != null) {
                session.removeAllPromises();
            }

            if (callback != null) {
                callback.onFailure();
                callback = null;
            }
        }

        @Override
        public void onFailure(String failure) {
            if (callback != null) {
                callback.onFailure();
                callback = null;
            }
        }

        @Override
        public void onData(String key, String value) {
            AppLog.info(TAG, "dataReceived: " + key + " > " + value);

            // A null value ends the update: queued commands are dropped and failure is reported.
            if (value == null) {
                finishUpdate();
                return;
            }

            logData(key, value, new ValueProvider<Void>() {
                @Override
                public Void get() {
                    if (session != null) {
                        session.runNext();
                    }
                    return null;
                }
            });
        }

        @Override
        public void onProgress(String request, double progress) {
            AppLog.error(TAG, "onProgress: "+String.valueOf(progress));
        }

        // Any reply, even a null one, advances the queue to the next command.
        @Override
        public void onResponse(Response xcCamMessage) {
            if (xcCamMessage != null) {
                AppLog.info(TAG, "tcp res <<< xcCamMessageReceived: " + xcCamMessage.getOperation());
            }
            if (session != null) {
                session.runNext();
            }
        }

        private void finishUpdate() {
            if (session != null) {
                session.removeAllPromises();
            }
            if (callback != null) {
                callback.onFailure();
                callback = null;
            }
        }

        private void logData(String key, String value, ValueProvider<Void> provider) {
            String tag = "dataRcvSuccess["+key+"]";
            AppLog.info(TAG, tag+": "+value);
        }
    };

    public interface UpdateCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * START_SETTING_MODE is queued ahead of SEND_FIRMWARE_FILE, and only the first command is sent
     * now. The file goes out when the first reply triggers runNext.
     */
    public void sendFirmware(String path) {
        ensureClient();

        session = new PromiseQueue();
        session.setListener(this);
        session.addPromise(
            httpClient,
            START_SETTING_MODE.getCommand()
        );
        session.addPromise(
            httpClient,
            SEND_FIRMWARE_FILE.getCommand(), path
        );
        session.runNext();
    }
}
