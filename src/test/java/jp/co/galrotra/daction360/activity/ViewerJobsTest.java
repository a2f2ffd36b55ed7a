/*
 * Robolectric tests that each drive one viewer job end to end: ViewerFixture puts a clip or photo
 * into the app's data folder and opens it from the storage tab, then the test taps buttons, menu
 * entries and dialogs, or sends synthetic touches. Results are checked in views, in the GL calls
 * that RecordingGLES20 records, in texture sizes from ViewerFixture.Uploads, and in saved files,
 * Realm rows, media-store inserts or started intents. Those recorders are static, so setUp clears
 * them before each test builds its fixture. The private helpers at the end build MotionEvents and
 * idle the looper after each one so the views handle it before the next.
 */
package jp.co.galrotra.daction360.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.adobe.xmp.XMPMeta;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.xmp.XmpDirectory;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.media.SampleMovie;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.render.PanoramaRendererTest.RecordingGLES20;
import jp.co.galrotra.daction360.view.GLWarpingView;

import static jp.co.galrotra.daction360.activity.ViewerFixture.idle;
import static jp.co.galrotra.daction360.activity.ViewerFixture.menu;
import static jp.co.galrotra.daction360.activity.ViewerFixture.text;
import static jp.co.galrotra.daction360.activity.ViewerFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer's jobs, each from MainActivity's storage tab: tap a downloaded file in the phone list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class, ViewerFixture.InlineGL.class,
        ViewerFixture.Uploads.class, RecordingGLES20.class})
public class ViewerJobsTest {
    // A fresh directory for each test, handed to the fixture as the camera card's root; JUnit
    // deletes it after the test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Built anew in setUp; its constructor sets preferences and the UTC time zone and launches
    // MainActivity.
    private ViewerFixture fixture;

    // Runs before every test, so no test sees another's GL calls, uploads or card files.
    @Before
    public void setUp() {
        // Cleared before the fixture is built, so the recorded index counts, uniforms and matrices
        // come from this test alone.
        RecordingGLES20.reset();
        ViewerFixture.Uploads.sizes.clear();
        fixture = new ViewerFixture(folder.getRoot());
    }

    // Native graphics lets the photo decode into a bitmap of its real size, and the upload check
    // below depends on that size.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsLoadedIntoTheGlView() throws Exception {
        ViewerActivity viewer = fixture.openViewer(fixture.addPhoto(null));

        // A list equality, so this also fails if any second texture was uploaded while the viewer
        // opened.
        assertEquals(Arrays.asList("1440x1440"), ViewerFixture.Uploads.sizes);
        // A photo has no timeline, so the playback bar stays hidden.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.layout_playback).getVisibility());
    }

    @Test
    public void videoPlaysPausesSeeksAndEndsBackAtTheStart() throws Exception {
        ViewerActivity viewer = fixture.openViewer(fixture.addClip("VIDEO", null));
        SeekBar seekBar = viewer.findViewById(R.id.seekbar_video);
        ImageView play = viewer.findViewById(R.id.play_button);
        TextView time = viewer.findViewById(R.id.play_time);
        List<String> times = ViewerFixture.texts(time);
        // The seek bar's range is in milliseconds: addClip writes a two-second clip, so 2000 means
        // the player has prepared it.
        until("the clip's length", () -> seekBar.getMax() == 2000);

        // Each tap swaps the button's icon, to pause while playing and back to play when paused.
        play.performClick();
        assertEquals(R.drawable.selector_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.selector_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        idle(300);
        // Progress read after 300 ms paused must still hold 500 ms later, so the pause truly stops
        // the position.
        int paused = seekBar.getProgress();
        idle(500);
        assertEquals(paused, seekBar.getProgress());

        // Playback runs faster than the clock here: the label is checked for the steps it showed.
        drag(seekBar, 0.75f);
        // Three quarters of 2000 ms is 1500 ms, and the label shows 00:01, dropping the half
        // second.
        assertEquals("00:01", time.getText().toString());
        // Only the labels shown during the coming playback are kept for the check below.
        times.clear();
        play.performClick();
        // The end is seen when the icon returns to play on its own.
        until("the end", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.selector_play);
        assertTrue(times.contains("00:01"));
        // At the end the player pauses at the start, where the next play begins.
        times.clear();
        play.performClick();
        // Playing again starts from the start, so 00:00 must show.
        until("the start", () -> times.contains("00:00"));
    }

    // Checks geometry through index counts, orientation through the MVP uniform, gamma through its
    // uniform, and layout moves through the GL view's parent.
    @Test
    public void cutModesFlipGammaDragPinchAndFullscreen() throws Exception {
        ViewerActivity viewer = fixture.openViewer(fixture.addPhoto(null));
        GLWarpingView glView = ViewerFixture.findView(viewer.getWindow().getDecorView(), GLWarpingView.class);

        int[] buttons = {R.id.btn_mode_twincut, R.id.btn_mode_panoramacut, R.id.btn_mode_anglecut, R.id.btn_mode_original};
        // Two hemispheres, a cylinder, a dome, a circle fan.
        int[] indexCounts = {6 * 101 * 100, 6 * 100 * 100, 6 * 97 * 90, 3 * 360};
        // Worked counts: twincut 6 × 101 × 100 = 60600, panoramacut 60000, anglecut 6 × 97 × 90 =
        // 52380, original 3 × 360 = 1080 indices in the last draw call.
        for (int i = 0; i < buttons.length; i++) {
            viewer.findViewById(buttons[i]).performClick();
            ViewerFixture.draw(glView);
            assertEquals(indexCounts[i], RecordingGLES20.lastIndexCount);
        }

        // The circle turns by dragging; the other cuts turn half a turn.
        viewer.findViewById(R.id.btn_mode_panoramacut).performClick();
        // Back in panoramacut before flipping, because the flip is compared to this mode's upright
        // matrix.
        float[] upright = mvp(glView);
        viewer.findViewById(R.id.btn_mode_180).performClick();
        float[] flipped = mvp(glView);
        // Element 5 of the column-major 4×4 matrix is row 1, column 1, the y-axis scale; the half
        // turn flips its sign.
        assertEquals(upright[5], -flipped[5], 1e-5f);
        // R.id.l_btn_mode_180 is marked selected after btn_mode_180 was tapped, so both button
        // sets show the flip.
        assertTrue(viewer.findViewById(R.id.l_btn_mode_180).isSelected());

        ((SeekBar) viewer.findViewById(R.id.gamma_seekbar)).setProgress(8);
        ViewerFixture.draw(glView);
        // Progress 8 reaches the shader as exactly 1.8.
        assertEquals(1.8f, RecordingGLES20.floats.get(RecordingGLES20.location("unifGamma")), 0f);

        viewer.findViewById(R.id.btn_mode_anglecut).performClick();
        // A fresh baseline after switching to anglecut, so the change below comes from the drag
        // alone.
        flipped = mvp(glView);
        // A diagonal drag from (100, 500) to (500, 100) in two moves, each idled so the view
        // handles it.
        touch(glView, MotionEvent.ACTION_DOWN, 100, 500);
        touch(glView, MotionEvent.ACTION_MOVE, 300, 300);
        touch(glView, MotionEvent.ACTION_MOVE, 500, 100);
        touch(glView, MotionEvent.ACTION_UP, 500, 100);
        float[] dragged = mvp(glView);
        assertFalse(Arrays.equals(flipped, dragged));

        // Two fingers spreading from 100 to 300 pixels apart must change the matrix from the
        // dragged one.
        pinch(glView, 100, 300);
        assertFalse(Arrays.equals(dragged, mvp(glView)));

        // Fullscreen asks for landscape and moves the same GL view into the landscape layout.
        viewer.findViewById(R.id.fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
        assertEquals(viewer.findViewById(R.id.landscape_player_layout), glView.getParent());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.landscape_base_layout).getVisibility());

        // The landscape exit button reverses both steps.
        viewer.findViewById(R.id.l_fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        assertEquals(viewer.findViewById(R.id.portrait_player_layout), glView.getParent());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.portrait_base_layout).getVisibility());
    }

    @Test
    public void gpsRouteOnTheMapAndSpeedFollowingPlayback() throws Exception {
        // gpsLog(2, 10.5) gives two fixes one second apart, at 10.5 and 20.5 knots.
        ViewerActivity viewer = fixture.openViewer(fixture.addClip("VIDEO", ViewerFixture.gpsLog(2, 10.5)));
        // Waits for the loader thread before the map reports ready, so the route is drawn from an
        // already loaded log.
        GoogleMap map = ViewerFixture.mapAfterLoading(viewer);

        // Start and End are read as the last two markers, so markers added before them don't shift
        // the check.
        int markers = map.getMarkers().size();
        assertEquals("Start", map.getMarkers().get(markers - 2).getTitle());
        assertEquals("End", map.getMarkers().get(markers - 1).getTitle());
        // 3540.8742 N is 35° + 40.8742/60 = 35.681237.
        assertEquals(35.681237, map.getMarkers().get(markers - 2).getPosition().latitude, 1e-5);
        // The second fix's longitude field is 13946.0330 (270 + 60 × 1), so 139 + 46.0330/60 =
        // 139.767217.
        assertEquals(139.767217, map.getMarkers().get(markers - 1).getPosition().longitude, 1e-5);
        // One blue polyline with one point for each fix.
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals(Color.BLUE, map.getPolylines().get(0).getColor());
        // The camera bounds span exactly the two longitudes: the first fix's 46.0270 minutes gives
        // 139.767117.
        assertEquals(139.767117, map.getCamera().getBounds().southwest.longitude, 1e-5);
        assertEquals(139.767217, map.getCamera().getBounds().northeast.longitude, 1e-5);

        // 10.5 knots, then 20.5 knots, one a second.
        SeekBar seekBar = viewer.findViewById(R.id.seekbar_video);
        View speed = viewer.findViewById(R.id.speed_text);
        until("the clip's length", () -> seekBar.getMax() == 2000);
        viewer.findViewById(R.id.play_button).performClick();
        // 10.5 knots × 1.852 = 19.446 km/h, shown as 19.
        until("the first point's speed", () -> text(speed).equals("19"));
        // 20.5 × 1.852 = 37.966 km/h, shown as 38, so the label rounds to the nearest unit.
        until("the second point's speed", () -> text(speed).equals("38"));
        assertEquals("km/h", text(viewer.findViewById(R.id.speed_unit)));
    }

    @Test
    public void infoDialogShowsDateExposureSensitivityAndFrameRate() throws Exception {
        ViewerActivity viewer = fixture.openViewer(fixture.addClip("EVENT", ViewerFixture.gpsLog(2, 10.5)));
        // Waits for the loader so the dialog shows loaded metadata rather than blanks.
        ViewerFixture.mapAfterLoading(viewer);

        menu(viewer);
        ViewerFixture.tapInDialog(R.id.info_button);

        Dialog info = ShadowDialog.getLatestDialog();
        // The fixture's UTC zone and YYYYMMDD setting give this date for LOG_START, 10:00 UTC.
        assertEquals("2024/05/01  10:00", text(info.findViewById(R.id.info_date_time)));
        assertEquals("-0.5 EV", text(info.findViewById(R.id.info_exposure)));
        assertEquals("Lowest sensitivity", text(info.findViewById(R.id.info_trigger_sensitivity)));
        assertEquals("5.2 fps", text(info.findViewById(R.id.info_frame_rate)));
        // The record mode follows the folder the clip came from, EVENT here.
        assertEquals(viewer.getString(R.string.string_title_event), text(info.findViewById(R.id.info_record_mode)));
    }

    @Test
    public void deleteRemovesTheFileAndItsRows() throws Exception {
        String clip = fixture.addClip("VIDEO", ViewerFixture.gpsLog(2, 10.5));
        File file = fixture.dataFile(clip);
        // Confirms the download left the file in place, so the later absence is the delete's
        // doing.
        assertTrue(file.exists());
        ViewerActivity viewer = fixture.openViewer(clip);

        menu(viewer);
        ViewerFixture.tapInDialog(R.id.delete_button);
        // The menu's delete opens a confirmation; the positive button carries it out.
        ViewerFixture.tapInDialog(R.id.positive_button);

        assertFalse(file.exists());
        assertTrue(viewer.isFinishing());
        Realm realm = Realm.getDefaultInstance();
        // This clip's row is gone, and its GPS rows as well: the clip was the only one with a log,
        // so every GpsLogData and GpsLogManagementData row goes.
        assertEquals(0, realm.where(tVideoManagement.class).equalTo("savedVideoPath", clip).findAll().size());
        assertEquals(0, realm.where(GpsLogData.class).findAll().size());
        assertEquals(0, realm.where(GpsLogManagementData.class).findAll().size());
        realm.close();
    }

    @Test
    public void share360PhotoSavesAPanoramaJpegUnderPictures() throws Exception {
        ViewerActivity viewer = fixture.openViewer(fixture.addPhoto(null));
        menu(viewer);
        ViewerFixture.tapInDialog(R.id.share_360_photo_button);

        Dialog share = shareDialog(viewer);
        // The warp-mode buttons are exclusive: choosing front-under clears upper.
        share.findViewById(R.id.warp_mode_front_under_btn).performClick();
        assertTrue(share.findViewById(R.id.warp_mode_front_under_btn).isSelected());
        assertFalse(share.findViewById(R.id.warp_mode_upper_btn).isSelected());
        // The save button is enabled only once the preview is ready.
        until("the preview", () -> share.findViewById(R.id.positive_button).isEnabled());
        share.findViewById(R.id.positive_button).performClick();

        // Waits until exactly one .jpg is in Pictures under the camera model's folder.
        File saved = ViewerFixture.saved(Environment.DIRECTORY_PICTURES, ".jpg");
        XMPMeta xmp = JpegMetadataReader.readMetadata(saved).getFirstDirectoryOfType(XmpDirectory.class).getXMPMeta();
        // The JPEG carries panorama XMP in the Google photos panorama namespace: equirectangular,
        // 3840 pixels wide.
        assertEquals("equirectangular", xmp.getPropertyString("http://ns.google.com/photos/1.0/panorama/", "ProjectionType"));
        assertEquals(3840, (int) xmp.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "FullPanoWidthPixels"));
        // The last media-store insert registered the file as a JPEG.
        assertEquals("image/jpeg", ViewerFixture.registered(viewer).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.layout_root) != null);
    }

    @Test
    public void share360VideoRunsUpToTheExportsShaders() throws Exception {
        String clip = fixture.addClip("VIDEO", null);
        // The frame that the platform's retriever decodes at 0 s.
        Bitmap frame = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        // Registers the frame under the data-folder path, the path the viewer passes to the
        // retriever, at time 0.
        ShadowMediaMetadataRetriever.addFrame(fixture.dataFile(clip).getAbsolutePath(), 0, frame);
        ViewerActivity viewer = fixture.openViewer(clip);
        menu(viewer);
        ViewerFixture.tapInDialog(R.id.share_360_video_button);

        Dialog share = shareDialog(viewer);
        until("the preview", () -> share.findViewById(R.id.positive_button).isEnabled());
        share.findViewById(R.id.positive_button).performClick();
        // The conversion overlay shows once the export has started.
        until("the export", () -> viewer.findViewById(R.id.convert_layout).getVisibility() == View.VISIBLE);

        // VideoRecorder's thread then stops at NDKShaderLoader, whose native library is missing.
        assertTrue(text(viewer.findViewById(R.id.filename)).matches("\\d{8}_\\d{6}\\.mp4"));
        // The export's target folder in Movies exists.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), CameraConnection.CAMERA_MODEL).isDirectory());
    }

    @Test
    public void saveOriginalVideoAndPhoto() throws Exception {
        String clip = fixture.addClip("VIDEO", null);
        String photo = fixture.addPhoto(null);
        ViewerActivity viewer = fixture.openViewer(clip);
        menu(viewer);
        ViewerFixture.tapInDialog(R.id.share_original_button);
        File movie = ViewerFixture.saved(Environment.DIRECTORY_MOVIES, ".mov");
        // The saved movie is the same size as the data-folder clip, so it was copied whole.
        assertEquals(fixture.dataFile(clip).length(), movie.length());
        assertEquals("video/quicktime", ViewerFixture.registered(viewer).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.layout_root) != null);

        // A second viewer on the photo; registered then reads the insert this save made.
        viewer = fixture.openViewer(photo);
        menu(viewer);
        ViewerFixture.tapInDialog(R.id.share_original_button);
        assertEquals(fixture.dataFile(photo).length(), ViewerFixture.saved(Environment.DIRECTORY_PICTURES, ".jpg").length());
        assertEquals("image/jpeg", ViewerFixture.registered(viewer).getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void rawDataViewerShowsTheUntransformedPhotoAndPlaysTheVideo() throws Exception {
        String clip = fixture.addClip("VIDEO", null);
        ViewerActivity viewer = fixture.openViewer(fixture.addPhoto(null));
        menu(viewer);
        ViewerFixture.tapInDialog(R.id.view_raw_data_button);
        // The raw viewer is started with the intent the menu entry produced.
        RawDataViewerActivity raw = fixture.start(RawDataViewerActivity.class, shadowOf(viewer).getNextStartedActivity());
        ViewerFixture.draw(ViewerFixture.findView(raw.getWindow().getDecorView(), GLWarpingView.class));
        // One quad, the picture as it is.
        assertEquals(4, RecordingGLES20.lastIndexCount);
        // contains, not equals, because the first viewer's upload of the same photo is in the list
        // too.
        assertTrue(ViewerFixture.Uploads.sizes.contains("1440x1440"));

        viewer = fixture.openViewer(clip);
        menu(viewer);
        ViewerFixture.tapInDialog(R.id.view_raw_data_button);
        // The same menu entry on a clip opens a raw viewer with playback controls.
        raw = fixture.start(RawDataViewerActivity.class, shadowOf(viewer).getNextStartedActivity());
        SeekBar seekBar = raw.findViewById(R.id.seekbar_video);
        ImageView play = raw.findViewById(R.id.play_button);
        until("the clip's length", () -> seekBar.getMax() == 2000);
        drag(seekBar, 0.75f);
        // 0.75 × 2000 ms = 1500 ms, shown as 00:01.
        assertEquals("00:01", text(raw.findViewById(R.id.play_time)));
        play.performClick();
        assertEquals(R.drawable.selector_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        until("the end", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.selector_play);
    }

    // The SdCard shadow adds a removable second volume, so the menu offers a move.
    @Test
    @Config(shadows = ViewerFixture.SdCard.class)
    public void moveToTheOtherStorage() throws Exception {
        // The volume is static and would outlive the previous test; resetting it makes the shadow
        // add a fresh one.
        ViewerFixture.SdCard.volume = null;
        String clip = fixture.addClip("VIDEO", null);
        File file = fixture.dataFile(clip);
        ViewerActivity viewer = fixture.openViewer(clip);

        Dialog menu = menu(viewer);
        // With the clip on internal storage, the entry offers a move to external storage.
        assertEquals(viewer.getString(R.string.menu_item_move_external_storage), text(menu.findViewById(R.id.text_move_storage)));
        ViewerFixture.tapInDialog(R.id.view_move_storage_button);
        ViewerFixture.tapInDialog(R.id.positive_button);
        // Gives the move over a second of looper and real time before the checks.
        idle(1100);

        assertFalse(file.exists());
        assertTrue(viewer.isFinishing());
        // The clip keeps its relative path under the first directory
        // StorageUtils.getExternalDocumentDirs lists.
        File moved = new File(StorageUtils.getExternalDocumentDirs(viewer).get(0), clip);
        assertTrue(moved.getPath(), moved.exists());
    }

    @Test
    public void vrButtonOpensTheVrAppOrItsStorePage() throws Exception {
        String clip = fixture.addClip("VIDEO", null);
        ViewerActivity viewer = fixture.openViewer(clip);
        viewer.findViewById(R.id.vr_button).performClick();
        // No VR app is installed yet, so the tap opens its store page.
        Intent store = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page names the VR app's package; once that package is installed, it is opened.
        String vrPackage = store.getData().getQueryParameter("id");
        // The store URL is the app's url_app_review string filled with the package id it names.
        assertEquals(viewer.getString(R.string.url_app_review, vrPackage), store.getDataString());

        PackageInfo vrApp = new PackageInfo();
        vrApp.packageName = vrPackage;
        vrApp.applicationInfo = new ApplicationInfo();
        vrApp.applicationInfo.packageName = vrApp.packageName;
        vrApp.applicationInfo.processName = vrApp.packageName;
        // A minimal package under that name is enough for the viewer to find it installed.
        shadowOf(viewer.getPackageManager()).installPackage(vrApp);
        viewer.findViewById(R.id.vr_button).performClick();
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(vrPackage + ".activity.MainActivity", open.getComponent().getClassName());
        // The clip's file URI is passed as EXTRA_STREAM.
        assertEquals("file://" + fixture.dataFile(clip).getAbsolutePath(), open.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void mediaEditorTrimsWithAndWithoutSoundAndTheEditedClipIsShared() throws Exception {
        // 2 × 8000 × 2 = 32000 zero bytes of sound, given to the movie at 8000 Hz on one channel.
        byte[] pcm = new byte[2 * 8000 * 2];
        String clip = fixture.addClip("VIDEO", null, new SampleMovie().frames(60).sound(pcm, 8000, 1));
        ViewerActivity viewer = fixture.openViewer(clip);

        // The second choice gives one track (no sound); the first keeps both tracks.
        Intent edited = trim(viewer, R.id.second_button);
        // Each trim writes to the same name under /Trim, so the second trim replaces the first.
        assertEquals(1, new IsoFile(fixture.dataFile("/Trim/" + new File(clip).getName()).getPath()).getMovieBox().getBoxes(TrackBox.class).size());
        edited = trim(viewer, R.id.first_button);
        File trimmed = fixture.dataFile("/Trim/" + new File(clip).getName());
        assertEquals(2, new IsoFile(trimmed.getPath()).getMovieBox().getBoxes(TrackBox.class).size());

        ViewerActivity editedViewer = fixture.start(ViewerActivity.class, edited);
        // The viewer opened with an edited clip shows an OK button, which shares it.
        assertEquals(View.VISIBLE, editedViewer.findViewById(R.id.ok_button).getVisibility());
        editedViewer.findViewById(R.id.ok_button).performClick();
        Intent chooser = shadowOf(editedViewer).getNextStartedActivity();
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/quicktime", send.getType());
        assertEquals("file://" + trimmed.getAbsolutePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /** Starts the media editor as the viewer's (hidden) menu entry does, and trims with the given choice. */
    private Intent trim(ViewerActivity viewer, int soundChoice) {
        Dialog menu = menu(viewer);
        // The entry is hidden, but performClick still runs its listener, so the editor can be
        // reached.
        assertEquals(View.GONE, menu.findViewById(R.id.media_edit_button).getVisibility());
        ViewerFixture.tapInDialog(R.id.media_edit_button);
        MediaEditorActivity editor = fixture.start(MediaEditorActivity.class, shadowOf(viewer).getNextStartedActivity());
        editor.findViewById(R.id.ok_button).performClick();
        ViewerFixture.tapInDialog(soundChoice);
        // The editor finishes once the trimmed clip is written, then starts a viewer for it.
        until("the trimmed clip", () -> editor.isFinishing());
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Dialog shareDialog(ViewerActivity viewer) {
        // Lets the looper commit the dialog fragment before it is looked up by its class's simple
        // name.
        idle(50);
        ShareImageDialog dialog = (ShareImageDialog) viewer.getSupportFragmentManager()
                .findFragmentByTag(ShareImageDialog.class.getSimpleName());
        return dialog.getDialog();
    }

    private static float[] mvp(GLWarpingView view) {
        ViewerFixture.draw(view);
        // A copy, so comparisons see the matrix as it was at this draw.
        return RecordingGLES20.matrices.get(RecordingGLES20.location("unifModelViewProjectionMatrix")).clone();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are equal, and the pointer count is one.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Idling after each event lets handlers posted by the view run before the next one.
        idle(20);
    }

    /** Two fingers from d apart to d2 apart, about the view's middle. */
    private static void pinch(View view, float d, float d2) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        for (int step = 0; step <= 5; step++) {
            // With d = 100 and d2 = 300, the gap runs 100, 140, 180, 220, 260, 300 over six
            // events.
            float gap = d + (d2 - d) * step / 5;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The two fingers sit symmetric about x = 500 on one row, y = 500.
            coords[0].x = 500 - gap / 2;
            coords[0].y = 500;
            coords[1].x = 500 + gap / 2;
            coords[1].y = 500;
            // The first event reports pointer index 1 going down, packed into the action's index
            // bits; the rest move both pointers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Event times step 20 ms apart from the shared down time.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            idle(20);
        }
    }

    /** A finger drags the seek bar's thumb to a fraction of its length. */
    static void drag(SeekBar bar, float fraction) {
        // x lies within the padded track: the left padding plus the fraction of the width between
        // the paddings.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        // The finger lands at the mirrored point, width − x, and then moves to x, so the thumb is
        // dragged rather than tapped in place.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - x, y);
        touch(bar, MotionEvent.ACTION_MOVE, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
    }
}
