/*
 * Drives CameraConnection against a StandInCamera on a loopback port, which each test writes into
 * the CameraHost preference, and records the listener's callbacks in Events for the assertions.
 * Each test starts a camera, or picks a port with nothing behind it, then builds a connection
 * whose onCancel call sets the chain going. It then polls with waitFor, which idles the main
 * looper between sleeps so that callbacks posted there get to run. The last test also starts a
 * CameraClient to receive the camera's UDP status records and, once live view is requested over
 * HTTP, its type-2 frames. tearDown closes the receiver and stops the camera after every test.
 */
package jp.co.galrotra.daction360.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.util.device.CameraClient;
import jp.co.galrotra.daction360.util.device.DeviceInfo;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.util.device.UdpReceiver;
import jp.co.galrotra.daction360.util.device.XcHttpClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.StandInCamera;

/**
 * The camera session against the stand-in camera: connect and identify, no camera, tear down,
 * and the UDP events.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInCamera camera;
    private CameraClient receiver;
    /**
     * Built along with the test instance, so each test gets its own activity, which is passed as
     * both constructor arguments of CameraConnection.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Events events = new Events();

    @After
    public void tearDown() {
        // Only the status test sets receiver, so it may be null here.
        if (receiver != null) receiver.close();
        if (camera != null) camera.stop();
    }

    /** Starts a stand-in camera reporting the given model and points the app at it. */
    private void startCamera(String model) throws Exception {
        camera = new StandInCamera(model, "1.1.0", folder.newFolder("card"));
        // start is given 0 and returns the port it actually listens on; that port goes into
        // CameraHost, the address the app uses for the camera.
        int port = camera.start(0);
        StorageUtils.setPrefString(App.getAppContext(), "CameraHost", "127.0.0.1:" + port);
    }

    private CameraConnection connect() {
        CameraConnection connection = new CameraConnection(activity, activity);
        connection.setCameraListener(events);
        // The listener is set before onCancel starts the chain, so no early callback is lost.
        connection.onCancel();
        return connection;
    }

    @Test
    public void connectsAndIdentifiesTheCamera() throws Exception {
        startCamera(CameraConnection.CAMERA_MODEL);

        CameraConnection connection = connect();
        // onCameraSettings fills firmware as the last step of identification, so waiting on it
        // means the whole chain has run.
        waitFor(() -> events.firmware != null);

        // The check fails without a session, so the chain opens one before asking for the info.
        assertEquals(false, events.checked.get(0));
        assertTrue(events.sessionOpened);
        assertEquals(camera.getFirmwareVersion(), events.firmware);
        assertEquals(CameraConnection.CAMERA_MODEL, events.model);
        assertEquals(camera.getFirmwareVersion(), connection.getCameraName());
        assertFalse(events.mismatch);
    }

    /**
     * Any model other than CAMERA_MODEL must be rejected.
     */
    @Test
    public void anotherModelIsAMismatchAndEndsTheSession() throws Exception {
        startCamera("Another camera");

        connect();
        // The mismatch reaches the listener, but the closed session shows only on the camera's own
        // flag, so the test waits for each in turn.
        waitFor(() -> events.mismatch);
        waitFor(() -> !camera.isSessionOpen());

        assertNull(events.firmware);
    }

    @Test
    public void noCameraListeningIsReportedAsDisconnected() throws Exception {
        int port;
        // Binding to port 0 yields a free port; the socket is closed again at once, so nothing
        // listens there and the connection attempt fails.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        StorageUtils.setPrefString(App.getAppContext(), "CameraHost", "127.0.0.1:" + port);

        connect();
        waitFor(() -> events.disconnected);

        // A single error is expected for the failed attempt, not one per retry.
        assertEquals(1, events.errors.size());
        assertNull(events.firmware);
    }

    @Test
    public void stopClosesTheSession() throws Exception {
        startCamera(CameraConnection.CAMERA_MODEL);
        CameraConnection connection = connect();
        waitFor(() -> events.firmware != null);
        assertTrue(camera.isSessionOpen());

        connection.stop();

        // stop reports the close request at once, with no wait, while the camera sees its session
        // closed only after the request has travelled, hence the waitFor.
        assertTrue(events.closeRequested);
        waitFor(() -> !camera.isSessionOpen());
    }

    @Test
    public void statusRecordsAndFramesReachTheEventListener() throws Exception {
        startCamera(CameraConnection.CAMERA_MODEL);
        final List<DeviceInfo> records = new ArrayList<>();
        final List<byte[]> frames = new ArrayList<>();
        // The test thread reads the lists while the receiver adds to them, so every access is done
        // under the list's own lock.
        receiver = new CameraClient(App.getAppContext(), new UdpReceiver.UdpEventListener() {
            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onPacket(DeviceInfo info) {
                synchronized (records) {
                    records.add(info);
                }
            }

            @Override
            public void onType2Received(byte[] data) {
                synchronized (frames) {
                    frames.add(data);
                }
            }

            @Override
            public void onType3Received(byte[] data) {
            }
        });
        receiver.start();
        connect();
        waitFor(() -> events.firmware != null);
        waitFor(() -> {
            synchronized (records) {
                return !records.isEmpty();
            }
        });

        DeviceInfo status;
        synchronized (records) {
            status = records.get(0);
        }
        assertEquals(85, status.getVersionMinor());
        assertEquals(1, status.getVersionMajor());
        assertTrue(status.getDuration() > 0);
        assertTrue(status.getTimestamp() > 0);
        synchronized (frames) {
            // No frames arrive until live view is started.
            assertTrue(frames.isEmpty());
        }

        // The request goes straight to the camera's HTTP address, bypassing CameraConnection;
        // opening the stream sends it, and the body is not read.
        new URL("http://" + XcHttpClient.getCameraHost() + "/xaccma.cgi?cmd=StartLiveview").openStream().close();
        waitFor(() -> {
            synchronized (frames) {
                return !frames.isEmpty();
            }
        });
    }

    /**
     * Shared with FirmwareCheckTest. It checks the condition first, so one that already holds
     * returns at once. Otherwise each round idles the main looper and sleeps 20 ms, and the test
     * fails after about 15 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static class Events implements CameraConnection.CameraListener {
        final List<Boolean> checked = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();
        boolean sessionOpened;
        boolean closeRequested;
        boolean mismatch;
        boolean disconnected;
        String firmware;
        String model;

        @Override
        public void onConnectionChecked(boolean connected) {
            // Each check is appended in order, so checked.get(0) is the first check, made before
            // any session exists.
            checked.add(connected);
        }

        @Override
        public void onSessionOpening() {
        }

        @Override
        public void onSessionOpened(boolean opened) {
            sessionOpened = opened;
        }

        @Override
        public void onSessionCloseRequested() {
            closeRequested = true;
        }

        @Override
        public void onSessionClosed(boolean closed) {
        }

        @Override
        public void onCameraSettings(boolean isSessionOpen, String cameraSerial, String cameraModel) {
            // The tests compare cameraSerial with the camera's firmware version, so here that
            // argument carries the version.
            firmware = cameraSerial;
            model = cameraModel;
        }

        @Override
        public void onDeviceMismatch() {
            mismatch = true;
        }

        @Override
        public void onModeChanged(String mode) {
        }

        @Override
        public void onError(Exception error) {
            errors.add(error);
        }

        @Override
        public void onDisconnected() {
            disconnected = true;
        }

        @Override
        public void onReconnecting() {
        }
    }
}
