/*
 * Runs the storage tab's camera-side jobs and the streaming screen through a StorageRig built on a
 * fresh temporary "card" folder for each test. The jobs are listing folders by day, switching
 * folders, refreshing, downloading, deleting and streaming. Each test opens a camera folder with
 * an expected item count, acts on list entries or dialog buttons, and polls until the list, Realm
 * rows, files or camera replies reach the expected state. The streaming tests take the Intent the
 * activity started and build StreamingActivity from it themselves. tearDown stops the rig after
 * every test.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import io.realm.Sort;
import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.RecordingType;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.util.gpslog.GpsLogImporterTest;

import static jp.co.galrotra.daction360.activity.storage.StorageRig.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera side of the storage tab and the streaming screen, each job run from MainActivity
 * against the stand-in camera and files on the device's storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class StorageJobsTest {
    // JUnit deletes the TemporaryFolder after each test, so the card folder never carries files
    // from one test to the next.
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
        // Adds a MANUAL clip dated 48 hours back, giving that folder one item.
        rig.camera.getMedia().addClip("MANUAL", System.currentTimeMillis() - 48 * 3600000L, 1);

        // The arguments are the folder's position value and the number of items to wait for.
        List<StorageItem> videos = rig.openCamera(RecordingType.VIDEO.getValue(), 2);
        // Newest first, under the header of its day.
        assertEquals("/VIDEO/00000002.MOV", videos.get(0).filePath);
        // Entry 0 of the list is the day header, formatted from the newest item's capture time.
        assertEquals(AppUtil.formatLocal(new Date(videos.get(0).captureTime), "yyyy/MM/dd"), rig.cameraEntries().get(0));

        int[] buttons = {R.id.select_event_folder, R.id.select_parking_folder, R.id.select_manual_folder, R.id.select_photo_folder};
        String[] modes = {"EVENT", "PARKING", "MANUAL", "PHOTO"};
        // The buttons, modes and counts arrays are parallel; PHOTO expects 2 items and each other
        // folder expects 1.
        int[] counts = {1, 1, 1, 2};
        for (int i = 0; i < buttons.length; i++) {
            rig.click(R.id.select_storage_folder);
            rig.pressInDialog(buttons[i]);
            String mode = modes[i];
            // Waiting until the first item's recordMode matches keeps the count below from being
            // satisfied by the previous folder's list.
            rig.waitFor(() -> !rig.cameraItems().isEmpty() && rig.cameraItems().get(0).recordMode.equals(mode));
            for (StorageItem item : rig.waitForCameraList(counts[i])) assertEquals(mode, item.recordMode);
        }
        // The last folder chosen is stored as the selectedFolderPosition preference.
        assertEquals(RecordingType.PHOTO.getValue(), StorageUtils.getPrefInt(rig.app, "selectedFolderPosition"));

        // A swipe reloads the folder with what the camera holds now.
        rig.camera.getMedia().addPhoto(System.currentTimeMillis());
        rig.fragment.onRefresh();
        // The refresh must pick up the photo added above, raising PHOTO from 2 to 3.
        rig.waitForCameraList(3);
    }

    @Test
    public void selectedItemsAndOneFromTheItemDialogAreDownloaded() throws Exception {
        // Clip 1 was recorded in Osaka: its log starts at 34.7025 N, 135.4959 E.
        Path log = rig.camera.getMedia().file("/VIDEO/00000001.LOG").toPath();
        // Keeps only the log's text before its first '$' sentence and appends one RMC sentence
        // with status 'A', timed at the clip's file modification time.
        String header = new String(Files.readAllBytes(log), "US-ASCII").split("\\$")[0];
        long recorded = rig.camera.getMedia().file("/VIDEO/00000001.MOV").lastModified();
        Files.write(log, (header + GpsLogImporterTest.rmc(recorded, 'A', 34.7025, 135.4959)).getBytes("US-ASCII"));
        rig.openCamera(RecordingType.VIDEO.getValue(), 2);
        rig.click(R.id.file_select_mode);
        rig.click(R.id.all_file_select);
        rig.activity.findViewById(R.id.btn_download_media).performClick();
        rig.pressInDialog(R.id.positive_button);
        rig.downloadAndWait();

        assertEquals(2, rig.dataFolder("VIDEO").list().length);
        assertEquals(2, count(tVideoManagement.class, "folderName", "/VIDEO"));
        // Both clips are downloaded, and four GPS log rows end up under /VIDEO.
        assertEquals(4, count(GpsLogData.class, "folderName", "/VIDEO"));
        Realm realm = Realm.getDefaultInstance();
        // Each clip's position is the first fix of its own log: clip 1 lies further south.
        tVideoManagement clip = realm.where(tVideoManagement.class).sort("captureLatitude", Sort.ASCENDING).findFirst();
        assertEquals(34.7025, clip.realmGet$captureLatitude(), 1e-6);
        assertEquals(135.4959, clip.realmGet$captureLongitude(), 1e-6);
        realm.close();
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
        // The count of 3 is the two downloaded videos plus the one photo.
        assertEquals(3, StorageUtils.getPrefInt(rig.app, "AddedNewMediaData"));
    }

    @Test
    public void deletedCameraItemsLeaveTheList() throws Exception {
        rig.openCamera(RecordingType.VIDEO.getValue(), 2);
        rig.click(R.id.file_select_mode);
        // The entry at position 1 is clip 2, as the remaining item being clip 1 shows.
        rig.tapCameraItem(1);
        rig.activity.findViewById(R.id.btn_delete).performClick();
        rig.pressInDialog(R.id.positive_button);

        List<StorageItem> left = rig.waitForCameraList(1);
        assertEquals("/VIDEO/00000001.MOV", left.get(0).filePath);
        // Deleting a clip removes its LOG file from the camera along with the MOV.
        assertFalse(rig.camera.getMedia().file("/VIDEO/00000002.MOV").exists());
        assertFalse(rig.camera.getMedia().file("/VIDEO/00000002.LOG").exists());
        assertEquals(rig.app.getString(R.string.string_finish_delete), rig.lastNotice());
    }

    @Test
    public void aClipPlaysInTheStreamingScreenAndLeavingPutsTheCameraBackToRecording() throws Exception {
        rig.openCamera(RecordingType.VIDEO.getValue(), 2);
        rig.tapCameraItem(1);
        rig.pressInDialog(R.id.streaming_button);
        // Robolectric records started activities without launching them, so the test builds
        // StreamingActivity from the recorded Intent.
        Intent intent = shadowOf(rig.activity).getNextStartedActivity();
        ActivityController<StreamingActivity> screen = Robolectric.buildActivity(StreamingActivity.class, intent).setup();
        StreamingActivity streaming = screen.get();
        TextView time = streaming.findViewById(R.id.play_time);

        // Playing: the position comes from the camera's status records.
        rig.waitFor(() -> time.getText().toString().equals("00:01"));
        // The camera's GetStreamingStat reply contains ">On<" while the clip plays.
        assertTrue(rig.ask("GetStreamingStat").contains(">On<"));

        ImageView play = streaming.findViewById(R.id.play_button);
        play.performClick();
        // After the pause, the button shows the play image and the camera reports ">Off<".
        rig.waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.selector_play);
        assertTrue(rig.ask("GetStreamingStat").contains(">Off<"));
        SeekBar seekBar = streaming.findViewById(R.id.seekbar_video);
        seekBar.setProgress(2000);
        // Calling onStopTrackingTouch directly sends the seek; progress 2000 is then shown as
        // "00:02".
        streaming.onStopTrackingTouch(seekBar);
        rig.waitFor(() -> time.getText().toString().equals("00:02"));

        View twincut = streaming.findViewById(R.id.btn_mode_twincut);
        twincut.performClick();
        assertTrue(twincut.isSelected());
        assertFalse(streaming.findViewById(R.id.btn_mode_original).isSelected());

        streaming.findViewById(R.id.info_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_date_time)).getText().toString().isEmpty());
        // The position of the clip's GetFileInfo reply: its log's first fix.
        assertEquals("35.681237", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_latitude)).getText().toString());
        assertEquals("139.767125", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_longitude)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Full screen keeps the position.
        streaming.findViewById(R.id.fullscreen_button).performClick();
        // The full-screen time label shows the same "00:02" the normal view had.
        assertEquals("00:02", ((TextView) streaming.findViewById(R.id.l_play_time)).getText().toString());

        streaming.findViewById(R.id.cancel_button).performClick();
        rig.waitFor(streaming::isFinishing);
        // The system ends the finished screen.
        screen.pause().stop().destroy();
        rig.waitFor(() -> "Rec".equals(rig.camera.getMode()));
        assertTrue(StorageUtils.getPrefBoolean(rig.app, "ReturnFromStreaming"));
    }

    @Test
    public void theStreamingScreenDownloadsAndDeletesItsClip() throws Exception {
        rig.openCamera(RecordingType.EVENT.getValue(), 1);
        rig.tapCameraItem(1);
        rig.pressInDialog(R.id.streaming_button);
        StreamingActivity streaming = Robolectric.buildActivity(StreamingActivity.class,
                shadowOf(rig.activity).getNextStartedActivity()).setup().get();
        // askQuietly turns an IOException into "", so the wait keeps polling instead of failing.
        rig.waitFor(() -> askQuietly("GetStreamingStat").contains(">On<"));

        streaming.findViewById(R.id.download_button).performClick();
        rig.pressInDialog(R.id.positive_button);
        // Two GPS log rows under /EVENT show the download finished; the clip row and the single
        // file are checked next.
        rig.waitFor(() -> count(GpsLogData.class, "folderName", "/EVENT") == 2);
        assertEquals(1, count(tVideoManagement.class, "folderName", "/EVENT"));
        assertEquals(1, rig.dataFolder("EVENT").list().length);

        streaming.findViewById(R.id.delete_button).performClick();
        rig.pressInDialog(R.id.positive_button);
        rig.waitFor(streaming::isFinishing);
        // Deleting from the streaming screen removes the clip's MOV and LOG from the camera and
        // closes the screen.
        assertFalse(rig.camera.getMedia().file("/EVENT/00000003.MOV").exists());
        assertFalse(rig.camera.getMedia().file("/EVENT/00000003.LOG").exists());
    }

    // Returns "" when rig.ask throws IOException, so it can be used inside polling lambdas.
    private String askQuietly(String command) {
        try {
            return rig.ask(command);
        } catch (IOException e) {
            return "";
        }
    }
}
