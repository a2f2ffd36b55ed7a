/*
 * Sends wide dynamic range and stop-setting-mode commands to the device and reports the outcome to
 * one ResultListener. Each public setter adds a command, with its argument where needed, to a
 * PromiseQueue executed by XcHttpClient, then calls runNext. Replies come back through
 * tcpCallback. onResponse reports OK or rejected Set operations and then advances the queue.
 * onError reports a transport failure with a null command and also advances. setListener must be
 * called before a Set response arrives, because onResponse calls the listener without a null
 * check.
 */
package jp.co.galrotra.daction360.activity.camera.setting.WdrSetting;

import android.content.Context;

import java.util.HashMap;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.DeviceCommand;
import jp.co.galrotra.daction360.util.device.PromiseQueue;
import jp.co.galrotra.daction360.util.device.RemoteRequestBase;
import jp.co.galrotra.daction360.util.device.XcHttpClient;
import jp.co.galrotra.daction360.util.device.XmlResponseParser;

public class WdrSettingController implements WdrSettingCallback, PromiseQueue.PromiseListener {
    private static final String TAG = "c";

    private XcHttpClient httpClient;

    private ResultListener listener;

    /**
     * Holds pending commands in order. Each setter and each response or error calls runNext on it.
     */
    private PromiseQueue connection;

    public interface ResultListener {
        void onSettingError(String cmd);

        void onSettingSuccess(String cmd, String value);
    }

    public WdrSettingController(Context context, WdrSettingListener wdr) {

        // tcpCallback and tcpRequestListener are field initializers, so they are already assigned
        // when the constructor body passes them to the client.
        this.httpClient = new XcHttpClient(App.getAppContext(), tcpCallback);
        this.httpClient.setSentListener(tcpRequestListener);
        this.connection = new PromiseQueue();
        this.connection.setListener(this);
    }

    /**
     * Queue-level errors and completion need no action here, because results and failures are
     * reported from tcpCallback instead.
     */
    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onFinished() {

    }

    /**
     * Adds the action-mode command with id as its argument, for example "High", then calls
     * runNext.
     */
    public void setActionMode(String id) {
        this.connection.addPromiseWithArg(this.httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE.getCommand(), id);
        this.connection.runNext();
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the stop-setting-mode command without an argument. The activity calls it from onPause
     * when the screen was not cancelled.
     */
    public void stopSettingMode() {
        this.connection.addPromise(this.httpClient, DeviceCommand.STOP_SETTING_MODE.getCommand());
        this.connection.runNext();
    }

    public void setDriveMode(String id) {
        this.connection.addPromiseWithArg(this.httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE.getCommand(), id);
        this.connection.runNext();
    }

    public void setParkingMode(String id) {
        this.connection.addPromiseWithArg(this.httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE.getCommand(), id);
        this.connection.runNext();
    }

    private RemoteRequestBase.ResponseListener tcpCallback = new RemoteRequestBase.ResponseListener() {
        @Override
        public void onStart(String command) {
        }

        @Override
        public void onFailure(String reason) {
        }

        @Override
        public void onProgress(String command, double progress) {
            AppLog.info(TAG, "onProgress: " + String.valueOf(progress));
        }

        @Override
        public void onData(String command, String data) {
            AppLog.info(TAG, "tcp res <<< dataReceived: " + command + ", " + data);
        }

        @Override
        public void onError(Exception e) {
            AppLog.error(TAG, "tcp res <<< errorOccurred: " + e.getLocalizedMessage());

            // A transport error is reported to the listener as onSettingError and advances the queue.
            if (listener != null) {
                // A null cmd tells the listener that a transport error occurred, not that the
                // device rejected an operation.
                listener.onSettingError(null);
            }
            if (connection != null) {
                connection.runNext();
            }
        }

        @Override
        public void onComplete(String responseString) {
        }

        @Override
        public void onResponse(XmlResponseParser.Response response) {
            AppLog.info(TAG, "tcp res <<< xcCamMessageReceived: " + response.getOperation());
            // Only Set operations other than SetCameraMode are reported. Every other operation is
            // just logged and then advances the queue below.
            if (!response.getOperation().startsWith("Set") || response.getOperation().equals("SetCameraMode")) {

            } else {
                if (response.isOk()) {
                    // The confirmed value is the "0" entry of the first map under the first named
                    // argument. For example, an OK SetWdrEnaDrv reply whose first argument holds
                    // {"0":"High"} reports ("SetWdrEnaDrv", "High").
                    Object[] values = response.getArguments().get(response.getArgumentNames().get(0)).toArray();
                    HashMap<String, String> arg = (HashMap<String, String>) values[0];
                    listener.onSettingSuccess(response.getOperation(), arg.get("0").toString());
                } else {
                    listener.onSettingError(response.getOperation());
                }
            }

            // runNext is called after every response, reported or not, so the next queued command
            // can start.
            if (connection != null) {
                connection.runNext();
            }

        }
    };

    private RemoteRequestBase.SentListener tcpRequestListener = new RemoteRequestBase.SentListener() {
        @Override
        public void onSent(String request) {
            AppLog.info(TAG, "tcp req >>> " + request);
        }
    };

}
