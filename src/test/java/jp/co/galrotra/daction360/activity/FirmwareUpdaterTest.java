/*
 * Checks both halves of the firmware path against local servers. A FirmwareDownloader fetches a
 * zip from a FirmwareServer and leaves firmware.bin in the app's FIRMWARE folder, and a
 * FirmwareUpdater sends such a file to a StandInCamera. Both flows report through callbacks that
 * write the shared result field. Each test waits for that field to become non-null before it
 * asserts. firmwareFolder resolves the directory that the downloaded file is read from and the
 * uploaded file is written to.
 */
package jp.co.galrotra.daction360.activity;

import static jp.co.galrotra.daction360.activity.CameraConnectionTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.download.FirmwareDownloader;
import jp.co.galrotra.daction360.util.device.StorageUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.FirmwareServer;
import standin.camera.StandInCamera;

/**
 * Firmware: the download from the update-server stand-in and the upload to the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = App.getAppContext();
    private StandInCamera camera;
    private FirmwareServer server;
    /**
     * Set by whichever callback fires; JUnit builds a new instance for each test, so it starts
     * null in each.
     */
    private String result;

    @After
    public void tearDown() {
        // Each test starts at most one of the two, so the other stays null and is skipped.
        if (camera != null) camera.stop();
        if (server != null) server.stop();
    }

    private File firmwareFolder() {
        // Follows the AppDataDirectory setting and falls back to the documents path when none is
        // stored, so the test works where that setting points.
        String appDir = StorageUtils.getPrefString(context, "AppDataDirectory", StorageUtils.getDocumentsPath(context));
        File dir = new File(appDir, "FIRMWARE");
        dir.mkdirs();
        return dir;
    }

    @Test
    public void downloadsAndUnpacksTheFirmware() throws Exception {
        server = new FirmwareServer("1.2.0");
        // The port is read back from start rather than fixed, then spliced into the download URL
        // resource.
        int port = server.start(0);
        String url = context.getString(R.string.url_fw_download, "http://127.0.0.1:" + port);
        File zip = new File(firmwareFolder(), "firmware.zip");

        new FirmwareDownloader(null, url, zip, new FirmwareDownloader.Callback() {
            @Override
            public void onFailure() {
                result = "failure";
            }

            @Override
            public void onSuccess() {
                result = "success";
            }
        }).execute();
        waitFor(() -> result != null);

        assertEquals("success", result);
        // The unpacked firmware.bin must match the server's bytes exactly, and the zip must be
        // gone afterwards.
        assertArrayEquals(server.getFirmware(), Files.readAllBytes(new File(firmwareFolder(), "firmware.bin").toPath()));
        assertFalse(zip.exists());
    }

    private FirmwareUpdater updater() {
        return new FirmwareUpdater(context, new FirmwareUpdater.UpdateCallback() {
            @Override
            public void onSuccess() {
                result = "success";
            }

            @Override
            public void onFailure() {
                result = "failure";
            }
        });
    }

    private void startCamera() throws Exception {
        camera = new StandInCamera(CameraConnection.CAMERA_MODEL, "1.1.0", folder.newFolder("card"));
        StorageUtils.setPrefString(context, "CameraHost", "127.0.0.1:" + camera.start(0));
    }

    @Test
    public void sendsTheFirmwareToTheCamera() throws Exception {
        startCamera();
        File firmware = new File(firmwareFolder(), "firmware.bin");
        // An unstarted FirmwareServer serves only as the source of the firmware bytes, the same
        // bytes the download test compares against.
        Files.write(firmware.toPath(), new FirmwareServer("1.2.0").getFirmware());

        updater().sendFirmware(firmware.getPath());
        waitFor(() -> result != null);

        assertEquals("success", result);
        // Matching the camera's received count to the file length shows the whole file arrived.
        assertEquals(firmware.length(), camera.getFirmwareReceived());
    }

    @Test
    public void aRefusedUploadIsAFailure() throws Exception {
        startCamera();
        File empty = new File(firmwareFolder(), "firmware.bin");
        // A zero-length file is written; the callback must then report failure, and the camera
        // must have received nothing.
        Files.write(empty.toPath(), new byte[0]);

        updater().sendFirmware(empty.getPath());
        waitFor(() -> result != null);

        assertEquals("failure", result);
        assertEquals(0, camera.getFirmwareReceived());
    }
}
