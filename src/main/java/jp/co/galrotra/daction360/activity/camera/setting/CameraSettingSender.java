/*
 * Sends camera setting commands to the device and reports the replies to a ResultListener. Each
 * setter stores the awaited preference type in pendingCode, queues a device command with the given
 * value on a PromiseQueue, and calls runNext. The HTTP client's response listener reports replies
 * whose operation starts with "Set", except "SetCameraMode", using pendingCode. It advances the
 * queue on every reply or error. setResultListener must be called before any Set reply arrives,
 * because onResponse calls the listener without a null check.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.activity.settings.PreferenceType;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.DeviceCommand;
import jp.co.galrotra.daction360.util.device.PromiseQueue;
import jp.co.galrotra.daction360.util.device.RemoteRequestBase;
import jp.co.galrotra.daction360.util.device.XcHttpClient;
import jp.co.galrotra.daction360.util.device.XmlResponseParser;

public class CameraSettingSender implements SettingMarker, PromiseQueue.PromiseListener {

    private static final String TAG = "d";

    private XcHttpClient httpClient;
    private PromiseQueue commandSender;
    private ResultListener resultListener;

    // setting item of the command whose response is awaited
    private int pendingCode = -1;


    public CameraSettingSender() {

        this.pendingCode = -1;
        // Instance field initializers run before the constructor body, so responseListener and
        // requestListener are already built here even though they are declared further down.
        this.httpClient = new XcHttpClient(App.getAppContext(), responseListener);
        httpClient.setSentListener(requestListener);
        commandSender = new PromiseQueue();
        // The queue's own callbacks go to the empty onFinished and onError below, so they do not
        // drive progress.
        commandSender.setListener(this);

    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public interface ResultListener {

        /**
         * Called for a Set reply that is not OK, with the pending code and the operation name.
         */
        void onSettingChanged(int code, String operation);
        /**
         * Called for an OK Set reply; result is always passed as an empty string.
         */
        void onSettingChangedWithResult(int code, String operation, String result);

    }

    /**
     * Every setter below follows the same steps: record the awaited preference type, queue the
     * matching device command with the value as its argument, then call runNext so the queue
     * advances.
     */
    public void setEventRecordingSensitivity(String value) {
        pendingCode = PreferenceType.EVENT_RECORDING_SENSITIVITY.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_EVENT_RECORDING_SENSITIVITY.getCommand(), value);
        commandSender.runNext();
    }

    public void stopSettingMode() {

        // pendingCode is left unchanged and no argument is queued, so a Set reply that arrives
        // next would still carry the previous setter's code.
        commandSender.addPromise(httpClient, DeviceCommand.STOP_SETTING_MODE.getCommand());
        commandSender.runNext();
    }

    public void setEventRecordingTime(String value) {
        pendingCode = PreferenceType.EVENT_RECORDING_TIME_AFTER_RECORD.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_EVENT_RECORDING_TIME.getCommand(), value);
        commandSender.runNext();
    }

    public void setLanguage(String value) {
        pendingCode = PreferenceType.LANGUAGE.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_LANGUAGE.getCommand(), value);
        commandSender.runNext();
    }

    public void setManualPreRecording(String value) {

        pendingCode = PreferenceType.MANUAL_RECORDING_PATTERN.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_MANUAL_PRE_RECORDING.getCommand(), value);
        commandSender.runNext();
    }


    public void setManualRecordingResolution(String value) {

        pendingCode = PreferenceType.MANUAL_RECORDING_RESOLUTION.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_MANUAL_RECORDING_RESOLUTION.getCommand(), value);
        commandSender.runNext();
    }

    public void setParkingRecordingResolution(String value) {
        pendingCode = PreferenceType.PARKING_RECORDING_RESOLUTION.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_PARKING_RECORDING_RESOLUTION.getCommand(), value);
        commandSender.runNext();
    }

    public void setParkingRecordingSensitivity(String value) {
        pendingCode = PreferenceType.PARKING_RECORDING_SENSITIVITY.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_PARKING_RECORDING_SENSITIVITY.getCommand(), value);
        commandSender.runNext();
    }

    public void setParkingRecordingTime(String value) {
        pendingCode = PreferenceType.PARKING_RECORDING_TIME_AFTER_RECORD.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_PARKING_RECORDING_TIME.getCommand(), value);
        commandSender.runNext();
    }

    public void setParkingRecordingSwitchTime(String value) {
        pendingCode = PreferenceType.PARKING_RECORDING_TIME_ENERGY_SAVING_MODE.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_PARKING_RECORDING_SWITCH_TIME.getCommand(), value);
        commandSender.runNext();
    }

    public void setParkingRecordingWaitTime(String value) {
        pendingCode = PreferenceType.PARKING_RECORDING_WAIT_TIME.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_PARKING_RECORDING_WAIT_TIME.getCommand(), value);
        commandSender.runNext();
    }

    public void setPartitionPattern(String value) {
        pendingCode = PreferenceType.PARTITION_PATTERN.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_PARTITION_PATTERN.getCommand(), value);
        commandSender.runNext();
    }

    public void setPhotoResolution(String value) {
        pendingCode = PreferenceType.PHOTO_RECORDING_RESOLUTION.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_PHOTO_RESOLUTION.getCommand(), value);
        commandSender.runNext();
    }

    public void setRealTimeViewResolution(String value) {
        pendingCode = PreferenceType.REAL_TIME_VIEW_RESOLUTION.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_REAL_TIME_VIEW_RESOLUTION.getCommand(), value);
        commandSender.runNext();
    }

    public void setSoundLevel(String value) {
        pendingCode = PreferenceType.SOUND_LEVEL.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_SOUND_LEVEL.getCommand(), value);
        commandSender.runNext();
    }

    public void setSoundRecording(String value) {
        pendingCode = PreferenceType.SOUND_RECORDING.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_SOUND_RECORDING.getCommand(), value);
        commandSender.runNext();
    }

    public void setWideDynamicRangeForActionMode(String value) {
        pendingCode = PreferenceType.WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE.getCommand(), value);
        commandSender.runNext();
    }

    public void setWideDynamicRangeForDriveMode(String value) {
        pendingCode = PreferenceType.WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE.getCommand(), value);
        commandSender.runNext();
    }

    public void setWideDynamicRangeForParkingMode(String value) {
        pendingCode = PreferenceType.WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE.getCommand(), value);
        commandSender.runNext();
    }

    public void setWideDynamicRange(String value) {
        pendingCode = PreferenceType.WIDE_DYNAMIC_RANGE.getValue();
        commandSender.addPromiseWithArg(httpClient, DeviceCommand.SET_WIDE_DYNAMIC_RANGE.getCommand(), value);
        commandSender.runNext();
    }


    /**
     * Receives the device's replies. Every reply and every error calls runNext, so queued commands
     * advance one step per answer.
     */
    private RemoteRequestBase.ResponseListener responseListener = new RemoteRequestBase.ResponseListener() {
        @Override
        public void onComplete(String s) {
            // NOP
        }

        @Override
        public void onProgress(String s, double v) {
            // Logs only; progress does not advance the queue.
            AppLog.info(TAG, "onProgress: " + String.valueOf(v));
        }

        @Override
        public void onStart(String s) {
            // NOP
        }

        @Override
        public void onResponse(XmlResponseParser.Response response) {

            AppLog.info(TAG, "tcp res <<< xcCamMessageReceived: " + response.getOperation());

            // For example, "SetSoundLevel" is reported, but "SetCameraMode" or any operation not
            // starting with "Set" is only logged before the queue advances.
            if (response.getOperation().startsWith("Set") && !response.getOperation().equals("SetCameraMode")) {

                // An OK reply goes to onSettingChangedWithResult, and any other reply goes to
                // onSettingChanged. Both are given the current pendingCode.
                if (response.isOk()) {
                    resultListener.onSettingChangedWithResult(pendingCode, response.getOperation(), "");
                } else {
                    resultListener.onSettingChanged(pendingCode, response.getOperation());
                }

            }

            if (commandSender != null) {
                // Runs for every reply, reported or not, so the next queued command is sent after
                // each answer.
                commandSender.runNext();
            }


        }

        @Override
        public void onData(String s, String s1) {
            AppLog.info(TAG, "tcp res <<< dataReceived: " + s + ", " + s1);
        }

        @Override
        public void onError(Exception e) {
            AppLog.error(TAG, "tcp res <<< errorOccurred: " + e.getLocalizedMessage());
            if (commandSender != null) {
                // Advancing on error keeps one failed request from holding back the commands
                // queued after it.
                commandSender.runNext();
            }
        }

        // Unlike onError, this does not call runNext, so the queue does not advance here.
        @Override
        public void onFailure(String s) {
            // NOP
        }
    };

    /**
     * Logs each outgoing request string when the client reports it as sent.
     */
    private RemoteRequestBase.SentListener requestListener = new RemoteRequestBase.SentListener() {
        @Override
        public void onSent(String s) {
            AppLog.info(TAG, "tcp req >>> " + s);
        }
    };

    /**
     * Queue completion is ignored; progress is driven by runNext calls from responseListener.
     */
    @Override
    public void onFinished() {

    }

    /**
     * Errors reported by the queue itself are ignored; request errors are handled in
     * responseListener.onError.
     */
    @Override
    public void onError(Exception e) {

    }

}
