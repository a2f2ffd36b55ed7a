/*
 * Checks how the viewer and its raw-data viewer handle an unplayable clip, media with and without
 * a position, speed units, a photo's EXIF details, saving the original after a confirmation, and
 * cancelling an edited clip. Each test adds media to a ViewerFixture rooted in a fresh temporary
 * folder and opens ViewerActivity on one item. It then waits with until for work that finishes
 * later, and reads views, the latest dialog or files on disk. Map, GL and upload behaviour come
 * from the shadows named in the class's Config.
 */
package jp.co.galrotra.daction360.activity;

import android.app.Dialog;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.activity.timeline.MediaItem;
import jp.co.galrotra.daction360.render.PanoramaRendererTest.RecordingGLES20;
import jp.co.galrotra.daction360.util.device.StorageUtils;

import static jp.co.galrotra.daction360.activity.ViewerFixture.menu;
import static jp.co.galrotra.daction360.activity.ViewerFixture.text;
import static jp.co.galrotra.daction360.activity.ViewerFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules and error paths that the viewer's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class, ViewerFixture.InlineGL.class,
        ViewerFixture.Uploads.class, RecordingGLES20.class})
public class ViewerRulesTest {
    // JUnit gives each test a new empty folder and deletes it afterwards, so media added by one
    // test never shows up in another.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Rebuilt in setUp for every test; it owns the media files, the app and the helpers that start
    // activities.
    private ViewerFixture fixture;

    @Before
    public void setUp() {
        // The GL recorder is reset here, before the fixture opens any viewer, so each test starts
        // without GL state or calls left over from the test before.
        RecordingGLES20.reset();
        fixture = new ViewerFixture(folder.getRoot());
    }

    @Test
    public void aFileThatCannotBePlayedShowsItsError() throws Exception {
        // The clip is added without a GPS log (null); its data file is then replaced by 4096 zero
        // bytes, which the player cannot open.
        String clip = fixture.addClip("VIDEO", null);
        Files.write(fixture.dataFile(clip).toPath(), new byte[4096]);

        ViewerActivity viewer = fixture.openViewer(clip);
        // The error dialog appears only after the player has tried the file, so the test polls for
        // a showing dialog instead of checking right away.
        until("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(viewer.getString(R.string.string_error_cannot_play_file_fullhd), ViewerFixture.message());
        // After a failed load the seek bar is disabled and the fullscreen button is GONE rather
        // than INVISIBLE, so it takes no layout space.
        assertFalse(viewer.findViewById(R.id.seekbar_video).isEnabled());
        assertEquals(View.GONE, viewer.findViewById(R.id.fullscreen_button).getVisibility());

        // The error is dismissed first so that the menu dialog becomes the latest dialog, and
        // tapInDialog finds its raw-data button.
        ShadowDialog.getLatestDialog().dismiss();
        menu(viewer);
        ViewerFixture.tapInDialog(R.id.view_raw_data_button);
        // The viewer starts the raw viewer only through an intent, so the fixture builds
        // RawDataViewerActivity from the next started intent.
        RawDataViewerActivity raw = fixture.start(RawDataViewerActivity.class, shadowOf(viewer).getNextStartedActivity());
        // The raw viewer shows its own shorter error text, in a dialog laid out with a
        // message_only view; its single button finishes the raw viewer.
        until("the raw viewer's error", () -> ShadowDialog.getLatestDialog().findViewById(R.id.message_only) != null);
        assertEquals(raw.getString(R.string.string_error_cannot_play_file), ViewerFixture.message());
        ViewerFixture.tapInDialog(R.id.button);
        assertTrue(raw.isFinishing());
    }

    @Test
    public void mapShowsNotFoundOneMarkerOrNoConnection() throws Exception {
        String noFix = fixture.addPhoto(null);
        String clipWithoutLog = fixture.addClip("VIDEO", null);
        Map<String, String> gps = new HashMap<>();
        // EXIF degrees, minutes and seconds as rationals: 35 + 40/60 + 52.44/3600 = 35.68123
        // degrees north, the latitude checked below.
        gps.put(ExifInterface.TAG_GPS_LATITUDE, "35/1,40/1,5244/100");
        gps.put(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        gps.put(ExifInterface.TAG_GPS_LONGITUDE, "139/1,46/1,162/100");
        gps.put(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        String located = fixture.addPhoto(gps);
        Map<String, String> southWest = new HashMap<>();
        // 34 + 36/60 = 34.6 degrees; the S reference makes it -34.6, and the W reference makes the
        // longitude negative in the same way.
        southWest.put(ExifInterface.TAG_GPS_LATITUDE, "34/1,36/1,0/1");
        southWest.put(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        southWest.put(ExifInterface.TAG_GPS_LONGITUDE, "58/1,22/1,0/1");
        southWest.put(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        String locatedSouthWest = fixture.addPhoto(southWest);

        // A photo without a GPS tag gives the point 0, 0, which counts as none.
        ViewerActivity viewer = fixture.openViewer(noFix);
        GoogleMap map = ViewerFixture.mapAfterLoading(viewer);
        // The same not-found view is used for a photo with no GPS tag and for a clip with no log,
        // and neither gets a marker.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.location_not_found).getVisibility());
        assertTrue(map.getMarkers().isEmpty());

        viewer = fixture.openViewer(clipWithoutLog);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.location_not_found).getVisibility());
        assertTrue(ViewerFixture.map(viewer).getMarkers().isEmpty());

        viewer = fixture.openViewer(located);
        map = ViewerFixture.mapAfterLoading(viewer);
        // (The map may have reported ready before the photo was read, and again after.)
        assertFalse(map.getMarkers().isEmpty());
        for (MarkerOptions marker : map.getMarkers()) {
            assertNull(marker.getTitle());
            // Each marker is checked because there may be more than one (see the note above); all
            // of them must sit on the photo's point and have no title.
            assertEquals(35.68123, marker.getPosition().latitude, 1e-4);
        }
        // A single located photo centres the camera at zoom 14 exactly (delta 0), and a still
        // photo draws no track line.
        assertEquals(14f, map.getCamera().getZoom(), 0f);
        assertTrue(map.getPolylines().isEmpty());

        // South and west of 0, 0 is a fix as well.
        viewer = fixture.openViewer(locatedSouthWest);
        map = ViewerFixture.mapAfterLoading(viewer);
        // Expected to be INVISIBLE rather than GONE, so the view keeps its space when a position
        // is found.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.location_not_found).getVisibility());
        assertEquals(-34.6, map.getMarkers().get(0).getPosition().latitude, 1e-4);

        // With the fixture offline, a photo that has a position still shows the no-connection
        // view; the position check does not replace it.
        fixture.online(false);
        viewer = fixture.openViewer(located);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.no_internet_connection).getVisibility());
    }

    @Test
    public void speedShowsInTheUnitOfTheSettingOrDashesWithoutAFix() throws Exception {
        // The log holds one record at 10.5 knots; the speed unit is set to mph before the viewer
        // opens, so the first display already uses it.
        String clip = fixture.addClip("VIDEO", ViewerFixture.gpsLog(1, 10.5));
        String withoutLog = fixture.addClip("VIDEO", null);
        StorageUtils.setPrefInt(fixture.app, "SelectedFormatSpeed", SpeedUnit.MPH.getValue());

        ViewerActivity viewer = fixture.openViewer(clip);
        ViewerFixture.mapAfterLoading(viewer);
        SeekBar seekBar = viewer.findViewById(R.id.seekbar_video);
        // The seek bar gets its maximum only once the clip is loaded, and the drag to 0.1 of it
        // (200 of 2000) must wait for that.
        until("the clip's length", () -> seekBar.getMax() == 2000);
        assertEquals("mph", text(viewer.findViewById(R.id.speed_unit)));
        // 10.5 knots are 19.4 km/h, shown as 19.4 / 1.6 mph.
        ViewerJobsTest.drag(seekBar, 0.1f);
        // Both speed views, speed_text and l_speed_text, show the same rounded value.
        assertEquals("12", text(viewer.findViewById(R.id.speed_text)));
        assertEquals("12", text(viewer.findViewById(R.id.l_speed_text)));

        viewer = fixture.openViewer(withoutLog);
        ViewerFixture.mapAfterLoading(viewer);
        SeekBar other = viewer.findViewById(R.id.seekbar_video);
        until("the clip's length", () -> other.getMax() == 2000);
        ViewerJobsTest.drag(other, 0.1f);
        // A clip with no GPS log still plays, but it shows dashes instead of a speed.
        assertEquals("---", text(viewer.findViewById(R.id.speed_text)));
    }

    @Test
    public void photoInfoComesFromItsExif() throws Exception {
        Map<String, String> exif = new HashMap<>();
        exif.put(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        // An exposure time of 0.004 s is shown as its reciprocal, 1/250, and the bias -1/2 is
        // shown as -0.5 EV.
        exif.put(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
        exif.put(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, "-1/2");
        ViewerActivity viewer = fixture.openViewer(fixture.addPhoto(exif));
        ViewerFixture.mapAfterLoading(viewer);

        menu(viewer);
        ViewerFixture.tapInDialog(R.id.info_button);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("200", text(info.findViewById(R.id.info_iso_sensitivity)));
        assertEquals("1/250", text(info.findViewById(R.id.info_shutter_speed)));
        assertEquals("-0.5 EV", text(info.findViewById(R.id.info_exposure)));
        // The date and time are not set in this map; they come from the photo that the fixture
        // writes, in the display format checked here.
        assertEquals("2024/05/01  10:00", text(info.findViewById(R.id.info_date_time)));
    }

    @Test
    public void inJapanTheOriginalIsSavedAfterAConfirmation() throws Exception {
        // With the default locale set to Japan, sharing the original first shows a confirmation
        // message.
        Locale.setDefault(Locale.JAPAN);
        ViewerActivity viewer = fixture.openViewer(fixture.addClip("VIDEO", null));
        menu(viewer);
        ViewerFixture.tapInDialog(R.id.share_original_button);

        assertEquals(viewer.getString(R.string.string_message_share_original), ViewerFixture.message());
        // Nothing is saved to the public Movies folder before the confirmation is tapped.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), CameraConnection.CAMERA_MODEL).exists());
        ViewerFixture.tapInDialog(R.id.button);
        // After the confirmation a .mov copy is saved in the public Movies folder.
        ViewerFixture.saved(Environment.DIRECTORY_MOVIES, ".mov");
    }

    @Test
    public void cancellingTheEditedClipDeletesIt() throws Exception {
        String clip = fixture.addClip("VIDEO", null);
        // The edited result lives under /Trim/ with the source's file name; it is a copy, so
        // deleting it must leave the source in place.
        File trimmed = fixture.dataFile("/Trim/" + new File(clip).getName());
        trimmed.getParentFile().mkdirs();
        Files.copy(fixture.dataFile(clip).toPath(), trimmed.toPath());
        // As the media editor opens its result.
        MediaItem item = new MediaItem(0, null, "/Trim/" + trimmed.getName(), MediaItem.UNSELECTED, 0,
                ViewerFixture.LOG_START, "VIDEO", 2, MediaItem.RESOLUTION_FULL_HD, 0);
        // The viewer is opened with the MediaItem in its "item" extra, so it shows the edited
        // result and hides the bottom menu.
        ViewerActivity viewer = fixture.start(ViewerActivity.class,
                new Intent(fixture.app, ViewerActivity.class).putExtra("item", item));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.layout_menu_bottom).getVisibility());

        viewer.findViewById(R.id.cancel_button).performClick();
        // Cancel deletes only the /Trim/ copy and finishes the viewer, while the source clip's
        // data file is kept.
        assertFalse(trimmed.exists());
        assertTrue(fixture.dataFile(clip).exists());
        assertTrue(viewer.isFinishing());
    }
}
