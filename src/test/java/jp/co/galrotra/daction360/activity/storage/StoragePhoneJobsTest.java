/*
 * Drives MainActivity's storage tab and the data import screen through StorageRig, which setUp
 * builds fresh on a temporary "card" folder for each test and tearDown stops. Each test first
 * fills and downloads the camera's files through the UI, then works the phone list by adapter
 * position. It checks files in the data folders, Realm row counts via count, toasts and
 * preferences. The JVM default time zone is shared state, so it is captured up front and restored
 * after each test. The WithCard shadow, enabled on one test only, adds a removable second external
 * files directory as a target for moves.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.DataImportActivity;
import jp.co.galrotra.daction360.activity.ViewerActivity;
import jp.co.galrotra.daction360.activity.settings.RecordingType;
import jp.co.galrotra.daction360.activity.timeline.MediaItem;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.StorageUtils;

import static jp.co.galrotra.daction360.activity.storage.StorageRig.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone side of the storage tab and the data import, each run from MainActivity against the
 * stand-in camera and files on the device's storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class StoragePhoneJobsTest {
    // Recreated for every test, so each test's card, sdcard and "full" file are separate and
    // deleted afterwards.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Built anew in setUp; it holds the camera, activity and fragment that every helper call acts
    // on.
    private StorageRig rig;
    // Captured when the test instance is built, before any test sets Asia/Tokyo, so tearDown can
    // put the JVM-wide default back.
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // The rig starts the camera on this folder and presets the app's preferences; MainActivity
        // only starts once open or openCamera is called.
        rig = new StorageRig(folder.newFolder("card"));
    }

    @After
    public void tearDown() {
        // Stops the activity, if one was opened, and the camera's server, so neither outlives the
        // test.
        rig.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void phoneListGroupsDownloadsByDayNewestFirstAndOpensTheViewer() throws Exception {
        // A zone ahead of UTC makes a clip at 00:30 local fall on the previous UTC day, so the
        // header only matches if the list groups by local day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Three days back, half an hour after local midnight: its UTC day is the one before.
        Calendar afterMidnight = Calendar.getInstance();
        // Three days back puts the clip on a day of its own, which the days >= 2 check relies on.
        afterMidnight.add(Calendar.DATE, -3);
        // Keeps the date and sets the time to 00:30:00 local; with Tokyo at UTC+9, that is 15:30
        // UTC on the day before.
        afterMidnight.set(afterMidnight.get(Calendar.YEAR), afterMidnight.get(Calendar.MONTH), afterMidnight.get(Calendar.DATE), 0, 30, 0);
        // Cleared so the clip's time can be compared exactly with the MediaItem's timeMillis
        // further down.
        afterMidnight.set(Calendar.MILLISECOND, 0);
        // The VIDEO folder holds two files in the other tests, so this clip makes the three that
        // downloadAll waits for next.
        rig.camera.getMedia().addClip("VIDEO", afterMidnight.getTimeInMillis(), 1);
        // downloadAll waits until the camera list shows exactly 3 items with thumbnails, then
        // selects all of them and waits until the download ends.
        rig.downloadAll(RecordingType.VIDEO.getValue(), 3);

        // The entries mix String day headers and MediaItems, so list positions count the headers
        // too.
        List<Object> entries = rig.openPhoneList();
        assertTrue(entries.get(0) instanceof String);
        // Starting at the maximum lets the first item pass the newest-first check.
        long last = Long.MAX_VALUE;
        int days = 0;
        String day = null;
        // A single pass checks the order and counts the headers; day ends as the last header seen,
        // the one over the final item.
        for (Object entry : entries) {
            if (entry instanceof String) {
                days++;
                day = (String) entry;
                continue;
            }
            // The times only need to be non-increasing, so two items with equal times do not fail
            // the test.
            assertTrue(((MediaItem) entry).timeMillis <= last);
            last = ((MediaItem) entry).timeMillis;
        }
        // The backdated clip's day plus at least one other day.
        assertTrue(days >= 2);
        // That clip is the oldest: the last item, under the last day header.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(afterMidnight.getTime()), day);
        // last ends as the final item's time, and the comparison can be exact because the
        // milliseconds were zeroed.
        assertEquals(afterMidnight.getTimeInMillis(), last);

        // Position 1 is the first item, right under the header at position 0.
        rig.tap(R.id.media_recycler_view, 1);
        // Returns the intent that the tap started, without running ViewerActivity.
        Intent viewer = shadowOf(rig.activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the tapped item as the "item" extra, and the two are compared by path.
        assertEquals(((MediaItem) entries.get(1)).path, ((MediaItem) viewer.getParcelableExtra("item")).path);
    }

    @Test
    public void selectedPhoneItemsAreDeletedWithTheirRows() throws Exception {
        rig.downloadAll(RecordingType.VIDEO.getValue(), 2);
        List<Object> entries = rig.openPhoneList();
        // Position 1 is the first item after the day header.
        MediaItem item = (MediaItem) entries.get(1);
        // Item paths read "/VIDEO/<name>", so cutting the prefix leaves the file's name in the
        // data folder.
        String name = item.path.substring("/VIDEO/".length());
        // A clip's GPS log shares its stem, so the rows that must go are keyed by the .LOG name.
        String log = name.replace(".MOV", ".LOG");

        // Puts the phone list into selection mode, so the tap that follows selects the item
        // instead of opening the viewer.
        rig.click(R.id.delete_button);
        rig.tap(R.id.media_recycler_view, 1);
        // btn_delete belongs to the activity's layout, not to the fragment's view, so rig.click
        // cannot reach it.
        rig.activity.findViewById(R.id.btn_delete).performClick();
        rig.pressInDialog(R.id.positive_button);

        // Only the selected file goes; the next line checks that the other one is kept.
        assertFalse(new File(rig.dataFolder("VIDEO"), name).exists());
        assertEquals(1, rig.dataFolder("VIDEO").list().length);
        // The video row is keyed by the item's full path, the GPS rows by the log's file name.
        assertEquals(0, count(tVideoManagement.class, "savedVideoPath", item.path));
        assertEquals(0, count(GpsLogData.class, "fileName", log));
        assertEquals(0, count(GpsLogManagementData.class, "gpsLogfileName", log));
        // Whole-table counts: the selected clip's fixes and video row are gone, while three fixes
        // and one video row are left.
        assertEquals(3, count(GpsLogData.class, null, null));
        assertEquals(1, count(tVideoManagement.class, null, null));
    }

    @Test
    public void anItemDeselectedAfterSelectAllIsKept() throws Exception {
        rig.downloadAll(RecordingType.VIDEO.getValue(), 2);
        // The first item's file name, to be selected, then deselected, and in the end kept.
        String kept = ((MediaItem) rig.openPhoneList().get(1)).path.substring("/VIDEO/".length());

        rig.click(R.id.delete_button);
        // Selects the first item.
        rig.tap(R.id.media_recycler_view, 1);
        // Marks every item selected, so the next tap on position 1 deselects only the first one.
        rig.click(R.id.cancel_button);
        rig.tap(R.id.media_recycler_view, 1);
        rig.activity.findViewById(R.id.btn_delete).performClick();
        rig.pressInDialog(R.id.positive_button);

        // Exactly one file is left, and it is the deselected one.
        assertArrayEquals(new String[] {kept}, rig.dataFolder("VIDEO").list());
    }

    // WithCard is added to the shadows for this test only, so getExternalFilesDirs reports a
    // second, removable directory.
    @Test
    @Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class, WithCard.class})
    public void selectedPhoneItemsMoveToTheRemovableVolume() throws Exception {
        // Runs before the app starts, so the card is already present when the storage tab looks
        // for it.
        File sdFiles = WithCard.insert(folder.newFolder("sdcard"));
        rig.downloadAll(RecordingType.VIDEO.getValue(), 2);
        MediaItem item = (MediaItem) rig.openPhoneList().get(1);
        String name = item.path.substring("/VIDEO/".length());

        rig.click(R.id.delete_button);
        rig.tap(R.id.media_recycler_view, 1);
        // In selection mode on the phone list, this button moves the selected items to the card.
        rig.activity.findViewById(R.id.btn_download_media).performClick();
        rig.pressInDialog(R.id.positive_button);
        // The move completes while the looper runs; 1.5 s of real time lets it finish and its
        // notice show.
        rig.pump(1500);

        // The file lands under Documents/VIDEO in the card's files directory and is gone from the
        // data folder.
        assertTrue(new File(sdFiles, "Documents/VIDEO/" + name).exists());
        assertFalse(new File(rig.dataFolder("VIDEO"), name).exists());
        assertEquals(rig.app.getString(R.string.string_loading_change_data_directory_successful), rig.lastNotice());
        // A successful move leaves no StartMessage preference behind.
        assertNull(StorageUtils.getPrefString(rig.app, "StartMessage", null));
    }

    @Test
    public void theImportScreenFindsTheCamerasFilesOnTheDeviceAndImportsThem() throws Exception {
        // Cuts "/Android/..." off the app's external files path, which leaves the root of the
        // volume that holds DCIM.
        File root = new File(rig.app.getExternalFilesDir(null).getPath().replaceAll("/Android/.*", ""));
        File camera = new File(root, "DCIM/CAMERA");
        camera.mkdirs();
        // substring(7) drops the seven-character folder prefix ("/EVENT/", "/PHOTO/", "/VIDEO/"),
        // so all four files land flat in DCIM/CAMERA and the VIDEO clip has no .LOG beside it.
        for (String path : new String[] {"/EVENT/00000003.MOV", "/EVENT/00000003.LOG", "/PHOTO/00000005.JPG", "/VIDEO/00000001.MOV"}) {
            Files.copy(rig.camera.getMedia().file(path).toPath(), new File(camera, path.substring(7)).toPath());
        }
        // Robolectric's retriever only returns metadata registered for a path, so the event clip's
        // width, height, date and duration are supplied here.
        ShadowMediaMetadataRetriever.addMetadata(new File(camera, "00000003.MOV").getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1440");
        ShadowMediaMetadataRetriever.addMetadata(new File(camera, "00000003.MOV").getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1440");
        ShadowMediaMetadataRetriever.addMetadata(new File(camera, "00000003.MOV").getPath(), MediaMetadataRetriever.METADATA_KEY_DATE, "20240512T101530.000Z");
        ShadowMediaMetadataRetriever.addMetadata(new File(camera, "00000003.MOV").getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");

        // Only open(): nothing is downloaded, so the import reads just the device's files.
        rig.open();
        rig.click(R.id.import_button);
        // Robolectric does not launch the started activity, so the screen is built from the intent
        // the button fired.
        DataImportActivity screen = Robolectric.buildActivity(DataImportActivity.class,
                shadowOf(rig.activity).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.import_recycler_view);
        TextView progress = screen.findViewById(R.id.import_progress_text);
        // The scan finishes off the main looper; the check-complete text marks its end.
        rig.waitFor(() -> progress.getText().toString().equals(rig.app.getString(R.string.string_import_check_complete)));

        // The clip without its log is left out; the folder heads its files.
        List<Object> entries = ((StorageAdapter) list.getAdapter()).items;
        // The folder path at position 0, then the two files at positions 1 and 2.
        assertEquals(3, entries.size());
        assertEquals(camera.getPath(), entries.get(0));
        // Selects both files.
        rig.tap(list, 1);
        rig.tap(list, 2);
        screen.findViewById(R.id.import_button).performClick();
        // The screen finishes itself once the import is done.
        rig.waitFor(screen::isFinishing);

        // One file was imported into each data folder.
        assertEquals(1, rig.dataFolder("EVENT").list().length);
        assertEquals(1, rig.dataFolder("PHOTO").list().length);
        assertEquals(1, count(tVideoManagement.class, "recordMode", "EVENT"));
        assertEquals(1, count(tVideoManagement.class, "recordMode", "PHOTO"));
        // The event clip's log adds two fixes, stored under "/EVENT".
        assertEquals(2, count(GpsLogData.class, "folderName", "/EVENT"));
        // The counter rose by one for each imported file.
        assertEquals(2, StorageUtils.getPrefInt(rig.app, "AddedNewMediaData"));

        // A copy that fails (the data folder is a plain file here) adds no record and no count.
        StorageUtils.setPrefString(rig.app, "AppDataDirectory", folder.newFile("full").getPath());
        rig.click(R.id.import_button);
        DataImportActivity again = Robolectric.buildActivity(DataImportActivity.class,
                shadowOf(rig.activity).getNextStartedActivity()).setup().get();
        TextView scanned = again.findViewById(R.id.import_progress_text);
        rig.waitFor(() -> scanned.getText().toString().equals(rig.app.getString(R.string.string_import_check_complete)));
        // Selects only position 2.
        rig.tap((RecyclerView) again.findViewById(R.id.import_recycler_view), 2);
        again.findViewById(R.id.import_button).performClick();
        rig.waitFor(again::isFinishing);
        // Still the two records from the first import.
        assertEquals(2, count(tVideoManagement.class, null, null));
        // The counter is unchanged.
        assertEquals(2, StorageUtils.getPrefInt(rig.app, "AddedNewMediaData"));
    }

    /**
     * A device with a memory card: the app's files directories are the primary volume's and the
     * card's, which is removable.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class WithCard extends ShadowContextImpl {
        /**
         * Static because Robolectric creates the shadow instances itself; insert must set it
         * before the app asks for its directories.
         */
        private static File files;

        static File insert(File card) {
            // Mirrors the package's external files layout on the card.
            files = new File(card, "Android/data/jp.co.galrotra.daction360/files");
            files.mkdirs();
            // Marks the directory as removable, so the app sees it as a card rather than as the
            // primary volume.
            ShadowEnvironment.setExternalStorageRemovable(files, true);
            return files;
        }

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Index 0 is the primary directory from getExternalFilesDir and index 1 the card's; a
            // non-null type is a subfolder of the card directory.
            return new File[] {getExternalFilesDir(type), type == null ? files : new File(files, type)};
        }
    }
}
