package jp.co.galrotra.daction360.activity.storage;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Date;
import java.util.List;

import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.RecordingType;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;

import static jp.co.galrotra.daction360.activity.storage.StorageRig.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the storage tab, the streaming screen and the data import, each run from
 * MainActivity against the stand-in camera and files on the device's storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class StorageJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StorageRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new StorageRig(folder.newFolder("card"));
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void cameraListShowsEachFolderByDayWithThumbnailsAndRefreshes() throws Exception {
        rig.camera.getMedia().addClip("MANUAL", System.currentTimeMillis() - 48 * 3600000L, 1);

        List<StorageItem> videos = rig.openCamera(RecordingType.VIDEO.getValue(), 2);
        // Newest first, under the header of its day.
        assertEquals("/VIDEO/00000002.MOV", videos.get(0).filePath);
        assertEquals(AppUtil.formatLocal(new Date(videos.get(0).captureTime), "yyyy/MM/dd"), rig.cameraEntries().get(0));

        int[] buttons = {R.id.select_event_folder, R.id.select_parking_folder, R.id.select_manual_folder, R.id.select_photo_folder};
        String[] modes = {"EVENT", "PARKING", "MANUAL", "PHOTO"};
        int[] counts = {1, 1, 1, 2};
        for (int i = 0; i < buttons.length; i++) {
            rig.click(R.id.select_storage_folder);
            rig.pressInDialog(buttons[i]);
            for (StorageItem item : rig.waitForCameraList(counts[i])) assertEquals(modes[i], item.recordMode);
        }
        assertEquals(RecordingType.PHOTO.getValue(), StorageUtils.getPrefInt(rig.app, "selectedFolderPosition"));

        // A swipe reloads the folder with what the camera holds now.
        rig.camera.getMedia().addPhoto(System.currentTimeMillis());
        rig.fragment.onRefresh();
        rig.waitForCameraList(3);
    }

    @Test
    public void selectedItemsAndOneFromTheItemDialogAreDownloaded() throws Exception {
        rig.openCamera(RecordingType.VIDEO.getValue(), 2);
        rig.click(R.id.file_select_mode);
        rig.click(R.id.all_file_select);
        rig.activity.findViewById(R.id.btn_download_media).performClick();
        rig.pressInDialog(R.id.positive_button);
        rig.downloadAndWait();

        assertEquals(2, rig.dataFolder("VIDEO").list().length);
        assertEquals(2, count(tVideoManagement.class, "folderName", "/VIDEO"));
        assertEquals(6, count(GpsLogData.class, "folderName", "/VIDEO"));
        assertEquals(2, count(GpsLogManagementData.class, "gpsLogfolderName", "/VIDEO"));
        for (StorageItem item : rig.cameraItems()) assertEquals(StorageItem.SAVE_STATE_SAVED, item.saveState);
        assertEquals(View.VISIBLE, rig.fragment.getView().findViewById(R.id.new_badge).getVisibility());

        rig.click(R.id.select_storage_folder);
        rig.pressInDialog(R.id.select_photo_folder);
        rig.waitForCameraList(2);
        rig.tapCameraItem(1);
        rig.pressInDialog(R.id.download_button);
        rig.downloadAndWait();

        File[] photos = rig.dataFolder("PHOTO").listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".JPG"));
        assertEquals(3, StorageUtils.getPrefInt(rig.app, "AddedNewMediaData"));
    }
}
