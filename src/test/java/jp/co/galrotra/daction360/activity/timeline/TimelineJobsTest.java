/*
 * Tests the timeline tab of MainActivity against a StandInCamera on a temporary card. start builds
 * the camera and the activity with preferences preset, importTimeline runs the import to its end,
 * and dayList stops the camera before reading the list. Expected values come from the camera's own
 * files: cameraThumbnails turns each clip's or photo's modification time into the
 * "yyyyMMdd/HHmmss.jpg" name the import should save, and logTimes parses RMC fix times to compare
 * with DrivingLogData rows. waitFor advances the main looper by the same 50 ms it sleeps, so
 * posted work and the app's threads both make progress.
 */
package jp.co.galrotra.daction360.activity.timeline;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.CameraConnection;
import jp.co.galrotra.daction360.activity.MainActivity;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.Region;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.database.DrivingLogData;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.util.gpslog.GpsLogImporterTest;
import jp.co.galrotra.daction360.util.gpslog.RmcSentence;
import standin.camera.StandInCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The timeline tab's jobs from MainActivity against the stand-in camera: the import on connection,
 * the day list, the day detail, deleting a day, the media button and the clip log import of the
 * downloads; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class TimelineJobsTest {
    // Milliseconds in a day, for moving photos and logs a few days forward or back.
    private static final long DAY = 24 * 3600000L;
    /** The stand-in's day log: 60 fixes a second apart, about 10.6 m each, so 0.6 km (0.4 miles). */
    private static final String LOG_DISTANCE_KM = "0.6 km";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Stays null until start runs, which tearDown checks for tests that fail before it.
    private StandInCamera camera;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Only the camera is stopped; the camera's server and threads would otherwise outlive the
        // test.
        if (camera != null) camera.stop();
    }

    //----------------------------------------
    // Setup and helpers
    //----------------------------------------

    /** Starts the stand-in camera and the app, the startup guide seen and the region chosen. */
    private void start(SpeedUnit unit) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test gets its own card folder, created through the TemporaryFolder rule.
        camera = new StandInCamera(CameraConnection.CAMERA_MODEL, "1.1.0", folder.newFolder("card"));
        // start(0) gives back the port that is stored in CameraHost, where the app looks for the
        // camera.
        StorageUtils.setPrefString(app, "CameraHost", "127.0.0.1:" + camera.start(0));
        // Skips the startup guide so MainActivity opens straight on its tabs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DidDisplayStartupGuide", true).commit();
        StorageUtils.setPrefInt(app, "SelectedCountry", Region.JPN.getValue());
        // The unit decides whether the day list shows km or miles.
        StorageUtils.setPrefInt(app, "SelectedFormatSpeed", unit.getValue());
        StorageUtils.setPrefInt(app, "SelectedFormatDate", DateFormat.YYYYMMDD.getValue());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launcher intent starts MainActivity as if from the home screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The timeline import as the timeline tab starts it on a camera connection, to its end. */
    private void importTimeline() {
        // setupTimelineFragment is what the tab runs on a camera connection; the import sets
        // mediaController's downloading flag, so its end is when the flag clears.
        activity.setupTimelineFragment();
        waitFor(() -> !activity.mediaController.isDownloading());
    }

    /** The day list as the tab shows it once it has loaded, with no camera to connect to. */
    private ListView dayList() {
        // With the camera stopped, no new connection can change the list while it is read.
        camera.stop();
        openTab(R.string.title_timeline);
        ListView list = (ListView) tab(R.string.title_timeline).findViewById(R.id.timeline_listview);
        // The list has one row per day folder under THUMBNAILS, so it has loaded once the two
        // counts match.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == thumbnailFolder("").list().length);
        return list;
    }

    private void openTab(int title) {
        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        // Tabs are tagged with their title strings, and fragments are found by the same tag.
        tabHost.setCurrentTabByTag(activity.getString(title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View tab(int title) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(title));
        return fragment.getView();
    }

    /** Real time for the camera's replies and the app's threads, and the same on the looper's clock. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 300 rounds of 50 ms, so about 15 s of real time.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Moves the looper's clock on by 50 ms, so delayed posts run as if that time had
            // passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // After the last round the condition is checked once more, and the test fails only if it
        // still does not hold.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private File thumbnailFolder(String day) {
        // "" gives THUMBNAILS itself and a day string one of its subfolders.
        return AppUtil.getOrCreateFolder(activity, "THUMBNAILS/" + day);
    }

    /** Saved thumbnails as "yyyyMMdd/HHmmss.jpg", in order. */
    private List<String> thumbnails() {
        List<String> names = new ArrayList<>();
        // The top-level names are days and their entries are times; both have a fixed width, so a
        // plain sort of the joined names is chronological.
        for (String day : thumbnailFolder("").list()) {
            for (String name : thumbnailFolder(day).list()) names.add(day + "/" + name);
        }
        Collections.sort(names);
        return names;
    }

    /** What the timeline should hold of the camera's photos and clips: their capture times. */
    private List<String> cameraThumbnails() {
        List<String> names = new ArrayList<>();
        for (String dir : new String[]{"PHOTO", "EVENT", "MANUAL", "VIDEO"}) {
            for (String path : camera.getMedia().list(dir)) {
                // Only .MOV and .JPG files get thumbnails, so .LOG files are skipped.
                if (path.endsWith(".MOV") || path.endsWith(".JPG")) {
                    // The file's modification time in the local zone; a photo modified at 09:05:07
                    // becomes "yyyyMMdd/090507.jpg" for its day.
                    names.add(local("yyyyMMdd/HHmmss'.jpg'", camera.getMedia().file(path).lastModified()));
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    private static String local(String pattern, long time) {
        // Locale.US keeps the digits ASCII, and the default time zone applies.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /** The fix times of a log on the camera. */
    private Set<Date> logTimes(String path) throws Exception {
        Set<Date> times = new HashSet<>();
        for (String line : Files.readAllLines(camera.getMedia().file(path).toPath())) {
            // Only lines starting with "$" are sentences; the set merges repeated fix times.
            if (line.startsWith("$")) times.add(new RmcSentence(line).getReceptionTime());
        }
        return times;
    }

    private String cameraDayLog() {
        // The first file listed under LOGDATA is taken as the day log.
        return camera.getMedia().list("LOGDATA").get(0);
    }

    private static Set<Date> drivingTimes() {
        Set<Date> times = new HashSet<>();
        Realm realm = Realm.getDefaultInstance();
        // The realmGet$ accessor reads the stored reception time of each row.
        for (DrivingLogData row : realm.where(DrivingLogData.class).findAll()) times.add(row.realmGet$gpsReceptionTime());
        realm.close();
        return times;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails early if the latest dialog is not showing.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    //----------------------------------------
    // Jobs
    //----------------------------------------

    @Test
    public void onConnectionTheThumbnailsPerDayAndTheDayLogAreImported() throws Exception {
        start(SpeedUnit.KMH);
        // Opening the tab connects to the camera, which starts the import.
        openTab(R.string.title_timeline);

        List<String> expected = cameraThumbnails();
        Set<Date> logTimes = logTimes(cameraDayLog());
        // Waits for an exact match of the thumbnails and for every fix of the day log.
        waitFor(() -> thumbnails().equals(expected) && drivingTimes().containsAll(logTimes));
        // Photos and the video, event and manual clips; the parking clip is left out.
        assertEquals(5, expected.size());
        // Set equality: besides the log's fixes there are no extra rows.
        assertEquals(logTimes, drivingTimes());
    }

    @Test
    public void theDayListShowsNewestDayFirstWithFlipBookDrivingTimeAndDistance() throws Exception {
        start(SpeedUnit.KMH);
        // A later photo: the import takes, folder by folder, only what is newer than the last one it saved.
        camera.getMedia().addPhoto(System.currentTimeMillis() + 3 * DAY);
        // The log's earliest fix as a local date, in the same format as the list's labels.
        String logDay = local("yyyy/MM/dd", Collections.min(logTimes(cameraDayLog())).getTime());
        importTimeline();

        ListView list = dayList();
        // The added photo's day plus at least one other day.
        assertTrue(list.getCount() >= 2);
        String previous = null;
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes getView build a fresh row each time.
            View row = list.getAdapter().getView(i, null, list);
            String date = text(row, R.id.label_date);
            // Fixed-width dates compare correctly as strings, and the strict check means no day
            // appears twice.
            assertTrue(previous == null || previous.compareTo(date) > 0);
            previous = date;
            AnimationDrawable flipBook = (AnimationDrawable) ((ImageView) row.findViewById(R.id.img_parapara)).getDrawable();
            // One frame for each saved thumbnail of that day.
            assertEquals(thumbnailFolder(date.replace("/", "")).list().length, flipBook.getNumberOfFrames());
            assertEquals(600, flipBook.getDuration(0));
            boolean driven = date.equals(logDay);
            // 60 fixes a second apart make one minute of driving on the log's day and none on any
            // other day.
            assertEquals(driven ? "00:01:00" : "00:00:00", text(row, R.id.label_time));
            assertEquals(driven ? LOG_DISTANCE_KM : "0.0 km", text(row, R.id.label_mileage));
        }
    }

    @Test
    public void theDayDetailShowsTheDaysThumbnailsAndDeletesTheSelected() throws Exception {
        start(SpeedUnit.KMH);
        importTimeline();
        ListView list = dayList();
        View row = list.getAdapter().getView(0, null, list);
        // Clicks the first row, which is the newest day.
        list.performItemClick(row, 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimelineDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch the started activity, so the detail screen is built from the
        // intent.
        TimelineDetailActivity detail = Robolectric.buildActivity(TimelineDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        File day = thumbnailFolder(text(row, R.id.label_date).replace("/", ""));
        String[] files = day.list();
        // Sorted, so the last name, HHmmss being the latest, is the newest thumbnail.
        Arrays.sort(files);
        RecyclerView grid = (RecyclerView) detail.findViewById(R.id.thumbnail_recycler_view);
        assertEquals(files.length, grid.getAdapter().getItemCount());

        // The newest comes first: select it and delete it.
        View deleteButton = detail.findViewById(R.id.delete_button);
        // The delete button stays hidden until something is selected.
        assertEquals(View.INVISIBLE, deleteButton.getVisibility());
        // Position 0 holds the newest thumbnail.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail_button).performClick();
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        deleteButton.performClick();
        latestDialog().findViewById(R.id.positive_button).performClick();

        // The newest file is gone from the day's folder.
        assertFalse(new File(day, files[files.length - 1]).exists());
        assertEquals(files.length - 1, day.list().length);
        assertEquals(files.length - 1, grid.getAdapter().getItemCount());
    }

    @Test
    public void inDeleteModeADayIsDeletedFromTheList() throws Exception {
        start(SpeedUnit.KMH);
        // A later day makes at least two days, so one is still left after the last is deleted.
        camera.getMedia().addPhoto(System.currentTimeMillis() + 3 * DAY);
        importTimeline();
        ListView list = dayList();
        int days = list.getCount();
        // The bottom row holds the oldest day.
        String last = text(list.getAdapter().getView(days - 1, null, list), R.id.label_date);

        // Turns on delete mode, where an item click picks the day to delete.
        tab(R.string.title_timeline).findViewById(R.id.delete_button).performClick();
        list.performItemClick(null, days - 1, days - 1);
        latestDialog().findViewById(R.id.positive_button).performClick();

        // The day's folder is removed at once.
        assertFalse(new File(thumbnailFolder(""), last.replace("/", "")).exists());
        // The list reloads in the background, so the test waits for one row fewer.
        waitFor(() -> list.getAdapter().getCount() == days - 1);
        View row = list.getAdapter().getView(0, null, list);
        // The list stays in delete mode: its rows still show their delete button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete_tab_button).getVisibility());
    }

    @Test
    public void theMediaButtonOpensThePhoneListOfTheStorageTab() throws Exception {
        start(SpeedUnit.KMH);
        openTab(R.string.title_timeline);

        tab(R.string.title_timeline).findViewById(R.id.media_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals(activity.getString(R.string.title_storage), tabHost.getCurrentTabTag());
        assertEquals(View.VISIBLE, tab(R.string.title_storage).findViewById(R.id.media_storage_layout).getVisibility());
        // After switching tabs, the OpenMediaStorage preference must be false.
        assertFalse(StorageUtils.getPrefBoolean(activity, "OpenMediaStorage"));
    }

    @Test
    public void aDownloadedClipLogGoesIntoTheGpsLogTables() throws Exception {
        start(SpeedUnit.KMH);
        String clipLog = null;
        // Keeps the last .LOG listed in the VIDEO folder.
        for (String path : camera.getMedia().list("VIDEO")) if (path.endsWith(".LOG")) clipLog = path;
        File received = folder.newFile("received.LOG");
        // A copy, since saveGpsLog deletes its source, as the last assertion checks.
        Files.copy(camera.getMedia().file(clipLog).toPath(), received.toPath(), StandardCopyOption.REPLACE_EXISTING);

        activity.mediaController.saveGpsLog("VIDEO", "saved.LOG", received.getPath());

        Realm realm = Realm.getDefaultInstance();
        List<GpsLogData> fixes = realm.where(GpsLogData.class).equalTo("fileName", "saved.LOG").findAll();
        // One row for each fix in the log.
        assertEquals(logTimes(clipLog).size(), fixes.size());
        assertEquals("/VIDEO", fixes.get(0).realmGet$folderName());
        GpsLogManagementData management = realm.where(GpsLogManagementData.class).findFirst();
        // The part between the last '/' and the first '.', so "/VIDEO/NAME.LOG" gives "NAME".
        String stem = clipLog.substring(clipLog.lastIndexOf('/') + 1, clipLog.indexOf('.'));
        assertEquals(stem, management.realmGet$RNO());
        assertEquals("/VIDEO", management.realmGet$gpsLogfolderName());
        realm.close();
        assertFalse(received.exists());
    }

    //----------------------------------------
    // Rules
    //----------------------------------------

    @Test
    public void aLaterImportTakesOnlyNewerThumbnailsAndLogs() throws Exception {
        start(SpeedUnit.KMH);
        importTimeline();
        List<String> first = thumbnails();
        // Deleted here, older than what was taken: not taken again.
        String deleted = first.get(0);
        // The assertion also checks that the delete worked.
        assertTrue(new File(thumbnailFolder(""), deleted).delete());

        long now = System.currentTimeMillis();
        // A new VIDEO clip dated now, newer than everything already imported.
        camera.getMedia().addClip("VIDEO", now, 2);
        // Day logs are named G_yyMMdd by UTC date; this one is three days old, before the logs
        // already read.
        String olderDay = "/LOGDATA/G_" + GpsLogImporterTest.utc("yyMMdd", now - 3 * DAY) + ".LOG";
        // A single valid ('A') fix at that older time.
        Files.write(camera.getMedia().file(olderDay).toPath(), GpsLogImporterTest.rmc(now - 3 * DAY, 'A', 35.0, 139.0).getBytes(StandardCharsets.US_ASCII));
        String today = "/LOGDATA/G_" + GpsLogImporterTest.utc("yyMMdd", now) + ".LOG";
        // Appended, so the fixes already in today's log stay.
        Files.write(camera.getMedia().file(today).toPath(), GpsLogImporterTest.rmc(now, 'A', 35.0, 139.0).getBytes(StandardCharsets.US_ASCII),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        importTimeline();

        List<String> expected = new ArrayList<>(first);
        expected.remove(deleted);
        expected.add(local("yyyyMMdd/HHmmss'.jpg'", now));
        Collections.sort(expected);
        assertEquals(expected, thumbnails());
        Set<Date> times = drivingTimes();
        assertTrue(times.containsAll(logTimes(today)));
        // The older day's fix was not taken.
        assertFalse(times.containsAll(logTimes(olderDay)));

        // The next connection reads today's log again and adds nothing.
        Realm realm = Realm.getDefaultInstance();
        long rows = realm.where(DrivingLogData.class).count();
        importTimeline();
        // Reading today's log a second time adds no duplicate rows.
        assertEquals(rows, realm.where(DrivingLogData.class).count());
        realm.close();
    }

    @Test
    public void turnedOffInTheHelpTabTheImportIsSkipped() throws Exception {
        start(SpeedUnit.KMH);
        // What the help tab's "download timeline data: Off" stores.
        StorageUtils.setPrefBoolean(activity, "DisabledDownloadTimelineData", true);

        // With the preference set, this call starts no download.
        activity.setupTimelineFragment();
        assertFalse(activity.mediaController.isDownloading());
        // Posted work runs first, so the empty results are not just work that had not run yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, thumbnailFolder("").list().length);
        assertTrue(drivingTimes().isEmpty());
    }

    @Test
    public void distancesAreInMilesBySpeedUnit() throws Exception {
        start(SpeedUnit.MPH);
        String logDay = local("yyyy/MM/dd", Collections.min(logTimes(cameraDayLog())).getTime());
        importTimeline();

        ListView list = dayList();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.label_date).equals(logDay)) {
                // 0.6 km is about 0.37 miles, which shows as 0.4 with one decimal.
                assertEquals("0.4 miles", text(row, R.id.label_mileage));
                return;
            }
        }
        // Fails if no row carries the log's day.
        throw new AssertionError("no row for " + logDay);
    }
}
