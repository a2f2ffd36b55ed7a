/*
 * Drives the connection to one camera through HTTP commands held in a PromiseQueue, and reports
 * each stage to the registered CameraListeners. onCancel builds the client, the queue and the
 * network monitor, then queues CheckConnection and SessionOpen. From there, each reply handled in
 * responseListener queues the next command (GetCameraInfo, then StartRecordMode) and calls
 * runNext, so the queue only moves forward on a reply. Each sent request restarts a five-second
 * timer, and any reply or error cancels it. stop, a lost network or a wrong camera model tears
 * everything down, and allocateUdpPort should run before onCancel so SessionOpen carries the
 * chosen port.
 */
package jp.co.galrotra.daction360.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Network;
import android.os.Handler;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.NetworkBinder;
import jp.co.galrotra.daction360.util.device.PromiseQueue;
import jp.co.galrotra.daction360.util.device.RemoteRequestBase.ResponseListener;
import jp.co.galrotra.daction360.util.device.RemoteRequestBase.SentListener;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.util.device.XcHttpClient;
import jp.co.galrotra.daction360.util.device.XmlResponseParser.Response;

import static jp.co.galrotra.daction360.util.device.DeviceCommand.CHECK_CONNECTION;
import static jp.co.galrotra.daction360.util.device.DeviceCommand.GET_CAMERA_INFO;
import static jp.co.galrotra.daction360.util.device.DeviceCommand.SESSION_CLOSE;
import static jp.co.galrotra.daction360.util.device.DeviceCommand.SESSION_OPEN;
import static jp.co.galrotra.daction360.util.device.DeviceCommand.START_RECORD_MODE;

public class CameraConnection
    implements SelectionListener, PromiseQueue.PromiseListener, NetworkBinder.NetworkListener {
    private final static String TAG = "t";
    /**
     * The model name the camera must report in GetCameraInfo.
     */
    public final static String CAMERA_MODEL = "d'Action 360";
    private Context context = null;
    private Activity activity = null;

    private XcHttpClient httpClient = null;
    /**
     * Command queue used by the session, the timer and stop. It is null while no connection is set
     * up, so every use checks for null first.
     */
    private PromiseQueue session = null;
    /**
     * Set to true when CheckConnection succeeds and to false when it fails; it is handed to
     * onCameraSettings.
     */
    private boolean sessionOpen = false;

    /**
     * Mode from the last network-info reply, or empty when that reply was not OK. It is null after
     * a disconnect-type error.
     */
    private String cameraMode = null;
    /**
     * Serial and model from the last OK camera-info reply; the model in deviceName is compared
     * with CAMERA_MODEL.
     */
    private String cameraName = null;
    private String deviceName = null;
    private boolean connected;

    /**
     * Holds the pending five-second disconnect. scheduleDisconnect creates it on the UI thread and
     * clearHandler cancels and drops it.
     */
    private Handler handler = null;

    /**
     * Listeners in registration order, with no duplicates. Each event goes to all of them and
     * skips null entries.
     */
    private ArrayList<CameraListener> listeners = new ArrayList<>();

    private NetworkBinder networkMonitor = null;

    /**
     * Port sent with SessionOpen. It starts at 34001 and allocateUdpPort may replace it.
     */
    private int udpPort = 34001;
    /**
     * Set when allocateUdpPort moved udpPort. The next successful CheckConnection consumes it and
     * reopens the session.
     */
    private boolean portChanged = false;

    /**
     * Runs for each request the client sends. It restarts the disconnect timer before any other
     * step, so every request is covered, even one whose text is null.
     */
    private SentListener requestListener = new SentListener() {
        @Override
        public void onSent(String request) {
            AppLog.info(TAG, "tcp req >>> " + request);

            scheduleDisconnect();

            if (request == null) return;
            // Requests are told apart by substring: SessionOpen raises onSessionOpening,
            // SessionClose raises onSessionCloseRequested, and any other request only restarts the
            // timer.
            if (request.contains("SessionOpen")) {
                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        CameraListener listener = listeners.get(i);
                        if (listener != null) listener.onSessionOpening();
                    }
                }
            } else if (request.contains("SessionClose")) {
                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        CameraListener listener = listeners.get(i);
                        if (listener != null) listener.onSessionCloseRequested();
                    }
                }
            }
        }
    };

    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onStart(String request) {

        }

        @Override
        public void onProgress(String request, double progress) {
            AppLog.info(TAG, "onProgress: "+String.valueOf(progress));
        }

        @Override
        public void onComplete(String request) {

        }

        @Override
        public void onError(Exception error) {
            AppLog.error(TAG, "tcp res <<< errorOccurred: " +error.getLocalizedMessage());

            // Any error ends the wait for a reply, so the pending disconnect is cancelled.
            clearHandler();

            // The message text picks the event. A command name maps to that command's failure
            // callback, and connection texts such as refused, unreachable or timed-out map to
            // onDisconnected. The checks run in order, so a message that names CheckConnection and
            // also contains timeout reports only onConnectionChecked(false).
            if (error.getLocalizedMessage() != null) {
                if (error.getLocalizedMessage().contains("CheckConnection")) {
                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            CameraListener listener = listeners.get(i);
                            if (listener != null) listener.onConnectionChecked(false);
                        }
                    }
                } else if (error.getLocalizedMessage().contains("SessionOpen")) {
                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            CameraListener listener = listeners.get(i);
                            if (listener != null) listener.onSessionOpened(false);
                        }
                    }
                } else if (error.getLocalizedMessage().contains("SessionClose")) {
                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            CameraListener listener = listeners.get(i);
                            if (listener != null) listener.onSessionClosed(false);
                        }
                    }
                } else if (error.getLocalizedMessage().contains("failed to connect to /" + XcHttpClient.getCameraHost()) ||
                    error.getLocalizedMessage().contains("Failed to connect to /" + XcHttpClient.getCameraHost() + ":80") ||
                    error.getLocalizedMessage().contains("No route to host") ||
                    error.getLocalizedMessage().contains("HTTP Status Code = 520") ||
                    error.getLocalizedMessage().contains("Network is unreachable") ||
                    error.getLocalizedMessage().contains("connect timed out") ||
                    error.getLocalizedMessage().contains("timeout")) {

                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            CameraListener listener = listeners.get(i);
                            if (listener != null) listener.onDisconnected();
                        }
                    }
                }

                // Runs for any non-null message, matched or not, so the stored camera details are
                // dropped on every such error.
                connected = false;
                cameraMode = null;
                cameraName = null;
                deviceName = null;
            }

            // Every error, even one with a null message, reaches onError on all listeners and
            // empties the queue, so no later command is sent.
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    CameraListener listener = listeners.get(i);
                    if (listener != null) listener.onError(error);
                }
            }

            if (session != null) {
                session.removeAllPromises();
            }
        }

        @Override
        public void onFailure(String failure) {

        }

        @Override
        public void onData(String key, String value) {
            AppLog.info(TAG, "tcp res <<< dataReceived: " + key + ", " + value);
        }

        // Handles each parsed reply, and the order of the branches decides which kind of reply it
        // is. Branches that fall through end in runNext, which sends the next queued command;
        // branches that return leave the queue waiting.
        @Override
        public void onResponse(Response xcCamMessage) {
            if (xcCamMessage == null) return;

            AppLog.info(TAG, "tcp res <<< xcCamMessageReceived: " + xcCamMessage.getOperation());

            // A reply arrived in time, so the disconnect timer is cancelled.
            clearHandler();

            if (xcCamMessage.isConnectionChecked()) {
                if (!xcCamMessage.isOk()) {
                    connected = false;
                    sessionOpen = false;

                    cameraMode = null;
                    cameraName = null;
                    deviceName = null;

                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            CameraListener listener = listeners.get(i);
                            if (listener != null) listener.onConnectionChecked(false);
                        }
                    }

                    // After a failed check the queue only advances if SessionOpen is next, so the
                    // open is still tried. Otherwise the chain stops here.
                    if (session == null || !session.hasPromise() ||
                        !session.getNextPromise().contains(SESSION_OPEN.getCommand())) {
                        return;
                    }
                } else {
                    // A good check drops a queued SessionOpen. Example: after openSession the
                    // queue holds SessionOpen; it is removed here, GetCameraInfo is queued
                    // instead, and runNext sends that.
                    if (session != null && session.hasPromise() &&
                        session.getNextPromise().contains(SESSION_OPEN.getCommand())) {
                        session.removeNextPromise();
                    }

                    connected = true;
                    sessionOpen = true;

                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            CameraListener listener = listeners.get(i);
                            if (listener != null) listener.onConnectionChecked(true);
                        }
                    }

                    // If allocateUdpPort picked a new port, the session is closed and reopened so
                    // the camera gets the new port. GetCameraInfo is then queued by the
                    // SessionOpen reply.
                    boolean reopening = session != null && portChanged;
                    if (reopening) {
                        session.addPromise(
                            httpClient,
                            SESSION_CLOSE.getCommand()
                        );
                        session.addPromise(
                            httpClient,
                            SESSION_OPEN.getCommand(), String.valueOf(udpPort)
                        );
                    }

                    // Cleared even when session is null, so a port change triggers at most one
                    // reopen.
                    portChanged = false;

                    if (session == null) return;
                    // Without a reopen, GetCameraInfo is queued at once and runNext below sends
                    // it.
                    if (!reopening) session.addPromise(
                        httpClient,
                        GET_CAMERA_INFO.getCommand()
                    );
                }
            } else if (xcCamMessage.getNetworkInfo() != null) {
                // A network-info reply sets the mode. Listeners are told before GetCameraInfo is
                // queued.
                if (xcCamMessage.isOk()) {
                    cameraMode = xcCamMessage.getNetworkInfo().first;
                } else {
                    cameraMode = "";
                }

                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        CameraListener listener = listeners.get(i);
                        if (listener != null) listener.onModeChanged(cameraMode);
                    }
                }

                if (session == null) return;
                session.addPromise(
                    httpClient,
                    GET_CAMERA_INFO.getCommand()
                );
            } else if (xcCamMessage.getCameraSerial().length() > 0) {
                // A reply with a non-empty serial is camera info. A failed one keeps the earlier
                // serial and model, so the check below uses the previous model, or null on first
                // contact, which counts as a mismatch.
                if (xcCamMessage.isOk()) {
                    cameraName = xcCamMessage.getCameraSerial();
                    deviceName = xcCamMessage.getCameraModel();
                }

                // Only a camera reporting the model CAMERA_MODEL continues. Any other model
                // notifies listeners and stops the whole connection.
                if (!CAMERA_MODEL.equals(deviceName)) {
                    if (listeners != null) {
                        // Mismatch is delivered from the last listener to the first.
                        for (int i = listeners.size() - 1; i >= 0; i--) {
                            CameraListener listener = listeners.get(i);
                            if (listener != null) listener.onDeviceMismatch();
                        }
                    }

                    // stop closes the session and releases the client, the queue and the monitor;
                    // the return then skips runNext.
                    stop();

                    return ;
                }

                if (session == null) return;
                // The expected model moves on to StartRecordMode.
                session.addPromise(
                    httpClient,
                    START_RECORD_MODE.getCommand()
                );
            } else if (xcCamMessage.getOperation().contains("SetCameraMode")) {
                // A SetCameraMode reply hands listeners the session flag, serial and model, and
                // ends the chain with nothing more sent.
                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        CameraListener listener = listeners.get(i);
                        if (listener != null)
                            listener.onCameraSettings(sessionOpen, cameraName, deviceName);
                    }
                }
                return;
            } else if (xcCamMessage.getOperation().contains("SessionOpen")) {
                // A failed SessionOpen is ignored and the queue is left waiting.
                if (!xcCamMessage.isOk()) {
                    return;
                }

                // A successful open marks the camera connected, reports it and queues
                // GetCameraInfo. This is the path taken after a port-change reopen.
                connected = true;

                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        CameraListener listener = listeners.get(i);
                        if (listener != null) listener.onSessionOpened(true);
                    }
                }

                if (session == null) return;
                session.addPromise(
                    httpClient,
                    GET_CAMERA_INFO.getCommand()
                );
            } else if (xcCamMessage.getOperation().contains("SessionClose")) {
                // A failed SessionClose is ignored. An OK one marks the camera disconnected and
                // lets runNext send whatever follows, such as the SessionOpen of a reopen.
                if (!xcCamMessage.isOk()) {
                    return;
                }

                connected = false;

                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        CameraListener listener = listeners.get(i);
                        if (listener != null) listener.onSessionClosed(true);
                    }
                }

                if (session == null) return;
            } else {
                // Replies of any other kind do not advance the queue.
                return;
            }

            session.runNext();
        }
    };

    /**
     * Cancels the pending disconnect and drops the handler, so the next scheduleDisconnect starts
     * with a new one.
     */
    private void clearHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onAvailable(Network network) {
    }

    /**
     * Losing the bound network tears the connection down through stop.
     */
    @Override
    public void onLost(Network network) {
        stop();
    }
    /**
     * Events raised by CameraConnection, delivered in registration order except onDeviceMismatch,
     * which goes last to first.
     */
    public interface CameraListener {
        void onConnectionChecked(boolean connected);
        void onSessionOpening();
        void onSessionOpened(boolean opened);
        void onSessionCloseRequested();
        void onSessionClosed(boolean closed);
        void onCameraSettings(boolean isSessionOpen, String cameraSerial, String cameraModel);
        void onDeviceMismatch();
        void onModeChanged(String mode);
        void onError(Exception error);
        void onDisconnected();
        void onReconnecting();
    }

    public CameraConnection(Context context, Activity parent) {
        this.context = context;
        this.activity = parent;
    }

    /**
     * Appends SessionClose and runs the head of the queue, which is the close only when nothing
     * else was queued.
     */
    private void sendSessionClose() {
        if (session != null) {
            session.addPromise(
                httpClient,
                SESSION_CLOSE.getCommand()
            );
            session.runNext();
        }
    }

    /**
     * Queues CheckConnection, then SessionOpen with udpPort, and sends the first. The reply to the
     * check decides whether SessionOpen is kept.
     */
    private void openSession() {
        if (session != null) {
            session.addPromise(
                httpClient,
                CHECK_CONNECTION.getCommand()
            );
            session.addPromise(
                httpClient,
                SESSION_OPEN.getCommand(), String.valueOf(udpPort)
            );
            session.runNext();
        }
    }

    /**
     * Restarts the reply timeout on the UI thread, and does nothing once the activity is absent or
     * destroyed. If 5000 ms pass with no reply or error clearing the handler, it sends
     * SessionClose and drops the client and the queue. It then posts onReconnecting to listeners
     * as a separate message after that teardown.
     */
    private void scheduleDisconnect() {
        if (activity != null && !activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing first keeps at most one timeout pending, so only the latest
                    // request's timer can fire.
                    clearHandler();

                    if (handler == null) handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendSessionClose();

                            if (httpClient != null) {
                                httpClient.setSentListener(null);
                                httpClient = null;
                            }
                            if (session != null) {
                                session.setListener(null);
                                session.removeAllPromises();
                                session = null;
                            }

                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listeners != null) {
                                        for (int i = 0; i < listeners.size(); i++) {
                                            CameraListener listener = listeners.get(i);
                                            if (listener != null) listener.onReconnecting();
                                        }
                                    }
                                }
                            });
                        }
                    }, 5000);
                }
            });
        }
    }

    /**
     * When the queue reports it has finished, anything left in it is cleared.
     */
    @Override
    public void onFinished() {
        if (session != null) {
            session.removeAllPromises();
        }
    }

    /**
     * Queue-level errors are passed to every listener and the remaining commands are dropped.
     */
    @Override
    public void onError(Exception reason) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                CameraListener listener = listeners.get(i);
                if (listener != null) listener.onError(reason);
            }
        }

        if (session != null) {
            session.removeAllPromises();
        }
    }

    /**
     * Registers a listener once; adding the same one again has no effect.
     */
    @Override
    public void onItemSelected(CameraListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraListener(CameraListener listener) {
        onItemSelected(listener);
    }

    /**
     * Picks the port for SessionOpen. It first tries to bind udpPort, and only if that fails does
     * it bind port 0 so the system picks a free port. Example: 34001 is in use and the system
     * returns 40123, so udpPort becomes 40123 and portChanged is set. If both binds fail, udpPort
     * stays as it was.
     */
    public void allocateUdpPort() {
        ServerSocket server = null;
        try {
            server = new ServerSocket(udpPort);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (server == null) {
            try {
                server = new ServerSocket(0);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (server != null) {
                int localPort = server.getLocalPort();

                // A port of 0 or less is not adopted.
                if (localPort > 0) {
                    if (udpPort != localPort) portChanged = true;

                    udpPort = localPort;
                }
            }
        }

        // Only a probe: the port is left free for the event receiver.
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        AppLog.error(TAG, "udpPort: "+udpPort);
    }

    /**
     * Starts a connection attempt. The monitor, client and queue are created only when missing, so
     * repeat calls reuse them; the queue is then emptied and the session opened.
     */
    @Override
    public void onCancel() {
        DateFormat.fromValue(
            StorageUtils.getPrefInt(context, "SelectedFormatDate"));

        if (networkMonitor == null) {
            networkMonitor = new NetworkBinder(activity, this);
        }
        if (httpClient == null) {
            // The client reports replies to responseListener and each sent request to
            // requestListener, which arms the timeout.
            httpClient = new XcHttpClient(App.getAppContext(), responseListener);
            httpClient.setSentListener(requestListener);
        }
        if (session == null) {
            session = new PromiseQueue();
            session.setListener(this);
        }

        if (session != null) session.removeAllPromises();
        openSession();
    }

    /**
     * Tears down in order. It queues SessionClose and runs the queue head while the client is
     * still set, then detaches the client, empties and detaches the queue, and unregisters the
     * monitor. Each step checks for null, so calling it again only repeats the clearing.
     */
    public void stop() {
        sendSessionClose();
        if (httpClient != null) {
            httpClient.setSentListener(null);
            httpClient = null;
        }
        if (session != null) {
            session.setListener(null);
            session.removeAllPromises();
            session = null;
        }
        if (networkMonitor != null) {
            networkMonitor.unregister();
            networkMonitor = null;
        }
    }
}
