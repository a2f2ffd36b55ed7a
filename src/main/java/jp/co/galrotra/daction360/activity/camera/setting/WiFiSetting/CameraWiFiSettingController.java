/*
 * Sends Wi-Fi setting commands to the camera through a PromiseQueue that drives an XcHttpClient.
 * Each public method enqueues one command and calls runNext; tcpResponseListener then logs the
 * reply, reports the outcome of Set commands other than SetCameraMode to the WiFiSettingCallback,
 * and calls runNext again so the next queued command goes out. Errors are reported to the callback
 * and also advance the queue.
 */
package jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting;

import android.content.Context;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.DeviceCommand;
import jp.co.galrotra.daction360.util.device.PromiseQueue;
import jp.co.galrotra.daction360.util.device.RemoteRequestBase;
import jp.co.galrotra.daction360.util.device.XcHttpClient;
import jp.co.galrotra.daction360.util.device.XmlResponseParser;

public class CameraWiFiSettingController implements WiFiSettingActions, PromiseQueue.PromiseListener {
    private static final String TAG = "c";
    private WiFiSettingCallback listener;
    private PromiseQueue tcpSession;
    private XcHttpClient httpClient;
    /**
     * Replies and errors from httpClient arrive here; onError and onResponse both call runNext to
     * let the queue continue.
     */
    private RemoteRequestBase.ResponseListener tcpResponseListener = new RemoteRequestBase.ResponseListener() {

        @Override
        public void onStart(String dataId) {

        }

        @Override
        public void onProgress(String dataId, double progress) {
            AppLog.info(TAG, "onProgress: " + String.valueOf(progress));
        }

        @Override
        public void onComplete(String dataId) {
        }

        @Override
        public void onFailure(String query) {
        }

        @Override
        public void onData(String message, String rawData) {
            AppLog.info(TAG, "tcp res <<< dataReceived: " + message + ", " + rawData);
        }

        @Override
        public void onError(Exception error) {
            AppLog.error(TAG, "tcp res <<< errorOccurred: " + error.getLocalizedMessage());
            // An error is reported to the listener and still advances the queue.
            if (listener != null) {
                listener.onSettingFailed(error.getLocalizedMessage());
            }
            if (tcpSession != null) {
                tcpSession.runNext();
            }
        }

        @Override
        public void onResponse(XmlResponseParser.Response response) {
            AppLog.info(TAG, "tcp res <<< xcCamMessageReceived: " + response.getOperation());

            // For example a reply to SetCameraMode, or to an operation not starting with Set, only
            // advances the queue; any other Set operation reaches the callback, with the operation
            // name as the first argument and an empty second one. listener has no null check here,
            // so setListener must be called before a Set reply can arrive.
            if (response.getOperation().startsWith("Set") && !response.getOperation().equals("SetCameraMode")) {
                if (response.isOk()) {
                    listener.onSettingSaved(response.getOperation(), "");
                } else {
                    listener.onSettingFailed(response.getOperation());
                }
            }

            if (tcpSession != null) {
                tcpSession.runNext();
            }
        }

    };

    // コマンド送信結果を受け取るリスナーの登録
    private RemoteRequestBase.SentListener tcpRequestListener = new RemoteRequestBase.SentListener() {
        @Override
        public void onSent(String str) {
            AppLog.info(TAG, "tcp req >>> " + str);
        }
    };

// --------------------------------------------------------------------------
// Interface
// --------------------------------------------------------------------------
    public interface WiFiSettingCallback {
        void onSettingSaved(String enteredSSID, String enteredPassword);
        void onSettingFailed(String errorMessage);
    }

// --------------------------------------------------------------------------
// Special Methods
// --------------------------------------------------------------------------

    public CameraWiFiSettingController(Context context, WiFiSettingHost target) {
        // TCP/HTTPクライアントの初期化
        httpClient = new XcHttpClient(App.getAppContext(), tcpResponseListener);
        httpClient.setSentListener(tcpRequestListener);

        // コマンド送信キューをセットアップ
        tcpSession = new PromiseQueue();
        // The controller itself listens for queue events, which it ignores; command outcomes come
        // through tcpResponseListener.
        tcpSession.setListener(this);
    }

// --------------------------------------------------------------------------
// Interface PromiseListener
// --------------------------------------------------------------------------
    @Override
    public void onError(Exception error) {

    }

    @Override
    public void onFinished() {

    }

// --------------------------------------------------------------------------
// Public Methods
// --------------------------------------------------------------------------
    public void  sendNetworkInfo(String ssid, String password) {
        // The camera receives one argument, SSID and password joined by a comma: "abcdefgh" and
        // "12345678" become "abcdefgh,12345678". The input fields reject ',', so values typed
        // there add no other comma.
        tcpSession.addPromiseWithArg(httpClient, DeviceCommand.SET_NETWORK_INFO.getCommand(), ssid + "," + password);
        tcpSession.runNext();
    }

    /**
     * Replaces any earlier callback; only one is held.
     */
    public void setListener(WiFiSettingCallback callback) {
        listener = callback;
    }

    public void stopSettingMode() {
        // Same enqueue-then-run pattern, with no argument; the activity calls this when it is
        // paused without a deliberate exit.
        tcpSession.addPromise(httpClient, DeviceCommand.STOP_SETTING_MODE.getCommand());
        tcpSession.runNext();
    }
}
