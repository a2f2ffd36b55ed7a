/*
 * Runs the main screen through MainScreen's helpers against a FirmwareServer and, in the first
 * test, a StandInCamera that comes up later. The tests wait on dialogs, files and preferences with
 * CameraConnectionTest.waitFor. Versions are compared as numbers from VersionUtil.parseVersion.
 * NewFirmwareVersion (downloaded), ConnectedFirmwareVersion (the camera's) and
 * CheckedFirmwareVersion (set when the offer is accepted) are the preferences the flow writes and
 * AppUtil.isFirmwareUpdateAvailable reads.
 */
package jp.co.galrotra.daction360.activity;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import standin.camera.FirmwareServer;
import standin.camera.StandInCamera;

import static jp.co.galrotra.daction360.activity.CameraConnectionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Firmware from the app's start: the update server asked while the camera is not found, the new
 * version downloaded and offered, then sent to an older camera once it connects; then the version
 * rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class FirmwareCheckTest {

    private final Application app = MainScreen.app();
    private FirmwareServer server;
    private StandInCamera camera;

    @Before
    public void setUp() throws Exception {
        server = new FirmwareServer("1.2.0");
        // The camera address points where nothing answers and the firmware address points at the
        // new server; both are set before any activity is built.
        MainScreen.pointAt(MainScreen.closedAddress(), "127.0.0.1:" + server.start(0));
    }

    @After
    public void tearDown() {
        server.stop();
        if (camera != null) camera.stop();
    }

    private File firmware() {
        return new File(StorageUtils.getDocumentsPath(app), "FIRMWARE/firmware.bin");
    }

    private View cameraBadge(MainActivity activity) {
        // The third tab's badge signals an update for the camera.
        return MainScreen.tabs(activity).getTabWidget().getChildTabViewAt(2).findViewById(R.id.badge_layout);
    }

    // Job 7
    @Test
    public void aNewFirmwareIsDownloadedOfferedAndSentToTheOlderCamera() throws Exception {
        MainActivity activity = MainScreen.laterStart();

        // No camera answers: the update server is asked and the new firmware comes down.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(server.getVersionNumber(), StorageUtils.getPrefLong(app, "NewFirmwareVersion"));
        // The download is complete when the local file's size equals the server's firmware bytes.
        assertEquals(server.getFirmware().length, firmware().length());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Firmware 1.2.0\nStand-in release notes.", ((TextView) offer.findViewById(R.id.message)).getText().toString());
        offer.findViewById(R.id.positive_button).performClick();
        assertFalse(offer.isShowing());
        assertEquals(server.getVersionNumber(), StorageUtils.getPrefLong(app, "CheckedFirmwareVersion"));
        // Accepting records 1.2.0 as checked, and with no camera known the badge stays hidden.
        assertEquals(View.INVISIBLE, cameraBadge(activity).getVisibility());

        // A camera with 1.1.0 comes up and the user reconnects: the upload is offered and sent.
        camera = new StandInCamera(CameraConnection.CAMERA_MODEL, "1.1.0", new File(app.getFilesDir(), "card"));
        StorageUtils.setPrefString(app, "CameraHost", "127.0.0.1:" + camera.start(0));
        activity.findViewById(R.id.camera_reload_button).performClick();
        // A dialog other than the first offer means the upload is now offered; a 1.1.0 camera is
        // below 1.2.0, so the badge shows.
        waitFor(() -> ShadowDialog.getLatestDialog() != offer);
        assertEquals(View.VISIBLE, cameraBadge(activity).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // The upload is done once the camera has received as many bytes as the local file holds.
        waitFor(() -> camera.getFirmwareReceived() == firmware().length());

        // Reconnected, the camera reports the new version, and no update is offered any more.
        activity.findViewById(R.id.camera_reload_button).performClick();
        // Once the camera reports 1.2.0, the new version is no longer newer, so no update is
        // available.
        waitFor(() -> StorageUtils.getPrefLong(app, "ConnectedFirmwareVersion") == server.getVersionNumber());
        assertFalse(AppUtil.isFirmwareUpdateAvailable(app));
    }

    // Rules the firmware rests on

    @Test
    public void aFirmwareNoNewerThanTheCamerasIsKeptButNotOffered() throws Exception {
        // A camera recorded at 1.3.0 is newer than the server's 1.2.0.
        StorageUtils.setPrefLong(app, "ConnectedFirmwareVersion", VersionUtil.parseVersion("1.3.0"));
        MainActivity activity = MainScreen.laterStart();

        waitFor(() -> firmware().exists() && StorageUtils.getPrefLong(app, "NewFirmwareVersion") == server.getVersionNumber());
        // Gives the app more time, so a late offer dialog would have appeared by now.
        MainScreen.run(500);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(AppUtil.isFirmwareUpdateAvailable(app));
        assertEquals(View.INVISIBLE, cameraBadge(activity).getVisibility());
    }

    @Test
    public void versionsCountTwoDigitsAPart() {
        // Each part takes two decimal digits: 1.2.3 gives 1*10000 + 2*100 + 3 = 10203. A part that
        // is not a number counts as 0, and fewer than three parts or null gives 0.
        assertEquals(10203, VersionUtil.parseVersion("1.2.3"));
        assertEquals(121314, VersionUtil.parseVersion("12.13.14"));
        assertEquals(10003, VersionUtil.parseVersion("1.x.3"));
        assertEquals(0, VersionUtil.parseVersion("1.2"));
        assertEquals(0, VersionUtil.parseVersion(null));
    }

    @Test
    public void anUpdateIsAvailableOnlyForACameraFrom110BelowTheNewVersion() {
        StorageUtils.setPrefLong(app, "NewFirmwareVersion", VersionUtil.parseVersion("1.2.0"));
        // 1.1.0 qualifies, 1.0.9 is below the 1.1.0 floor, 1.2.0 equals the new version, and 0
        // stands for no known camera version.
        long[] connected = {VersionUtil.parseVersion("1.1.0"), VersionUtil.parseVersion("1.0.9"), VersionUtil.parseVersion("1.2.0"), 0};
        boolean[] available = {true, false, false, false};
        for (int i = 0; i < connected.length; i++) {
            StorageUtils.setPrefLong(app, "ConnectedFirmwareVersion", connected[i]);
            // The connected value serves as the message, so a failure names the case.
            assertEquals(String.valueOf(connected[i]), available[i], AppUtil.isFirmwareUpdateAvailable(app));
        }
    }
}
