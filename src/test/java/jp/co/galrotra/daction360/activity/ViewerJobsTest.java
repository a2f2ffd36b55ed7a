package jp.co.galrotra.daction360.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.render.PanoramaRendererTest.RecordingGLES20;
import jp.co.galrotra.daction360.view.GLWarpingView;

import static jp.co.galrotra.daction360.activity.ViewerFixture.idle;
import static jp.co.galrotra.daction360.activity.ViewerFixture.menu;
import static jp.co.galrotra.daction360.activity.ViewerFixture.text;
import static jp.co.galrotra.daction360.activity.ViewerFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer's jobs, each from MainActivity's storage tab: tap a downloaded file in the phone list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class, ViewerFixture.InlineGL.class,
        ViewerFixture.Uploads.class, RecordingGLES20.class})
public class ViewerJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ViewerFixture fixture;

    @Before
    public void setUp() {
        RecordingGLES20.reset();
        ViewerFixture.Uploads.sizes.clear();
        fixture = new ViewerFixture(folder.getRoot());
    }

    @Test
    public void photoIsLoadedIntoTheGlView() throws Exception {
        ViewerActivity viewer = fixture.openViewer(fixture.addPhoto(null));

        assertEquals(Arrays.asList("1440x1440"), ViewerFixture.Uploads.sizes);
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.layout_playback).getVisibility());
    }

    @Test
    public void videoPlaysPausesSeeksAndEndsBackAtTheStart() throws Exception {
        ViewerActivity viewer = fixture.openViewer(fixture.addClip("VIDEO", null));
        SeekBar seekBar = viewer.findViewById(R.id.seekbar_video);
        ImageView play = viewer.findViewById(R.id.play_button);
        TextView time = viewer.findViewById(R.id.play_time);
        List<String> times = ViewerFixture.texts(time);
        until("the clip's length", () -> seekBar.getMax() == 2000);

        play.performClick();
        assertEquals(R.drawable.selector_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.selector_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        idle(300);
        int paused = seekBar.getProgress();
        idle(500);
        assertEquals(paused, seekBar.getProgress());

        // Playback runs faster than the clock here: the label is checked for the steps it showed.
        drag(seekBar, 0.75f);
        assertEquals("00:01", time.getText().toString());
        times.clear();
        play.performClick();
        until("the end", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.selector_play);
        assertTrue(times.contains("00:01"));
        // At the end the player pauses at the start, where the next play begins.
        times.clear();
        play.performClick();
        until("the start", () -> times.contains("00:00"));
    }

    @Test
    public void cutModesFlipGammaDragPinchAndFullscreen() throws Exception {
        ViewerActivity viewer = fixture.openViewer(fixture.addPhoto(null));
        GLWarpingView glView = ViewerFixture.findView(viewer.getWindow().getDecorView(), GLWarpingView.class);

        int[] buttons = {R.id.btn_mode_twincut, R.id.btn_mode_panoramacut, R.id.btn_mode_anglecut, R.id.btn_mode_original};
        // Two hemispheres, a cylinder, a dome, a circle fan.
        int[] indexCounts = {6 * 101 * 100, 6 * 100 * 100, 6 * 97 * 90, 3 * 360};
        for (int i = 0; i < buttons.length; i++) {
            viewer.findViewById(buttons[i]).performClick();
            ViewerFixture.draw(glView);
            assertEquals(indexCounts[i], RecordingGLES20.lastIndexCount);
        }

        // The circle turns by dragging; the other cuts turn half a turn.
        viewer.findViewById(R.id.btn_mode_panoramacut).performClick();
        float[] upright = mvp(glView);
        viewer.findViewById(R.id.btn_mode_180).performClick();
        float[] flipped = mvp(glView);
        assertEquals(upright[5], -flipped[5], 1e-5f);
        assertTrue(viewer.findViewById(R.id.l_btn_mode_180).isSelected());

        ((SeekBar) viewer.findViewById(R.id.gamma_seekbar)).setProgress(8);
        ViewerFixture.draw(glView);
        assertEquals(1.8f, RecordingGLES20.floats.get(RecordingGLES20.location("unifGamma")), 0f);

        viewer.findViewById(R.id.btn_mode_anglecut).performClick();
        flipped = mvp(glView);
        touch(glView, MotionEvent.ACTION_DOWN, 100, 500);
        touch(glView, MotionEvent.ACTION_MOVE, 300, 300);
        touch(glView, MotionEvent.ACTION_MOVE, 500, 100);
        touch(glView, MotionEvent.ACTION_UP, 500, 100);
        float[] dragged = mvp(glView);
        assertFalse(Arrays.equals(flipped, dragged));

        pinch(glView, 100, 300);
        assertFalse(Arrays.equals(dragged, mvp(glView)));

        viewer.findViewById(R.id.fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
        assertEquals(viewer.findViewById(R.id.landscape_player_layout), glView.getParent());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.landscape_base_layout).getVisibility());

        viewer.findViewById(R.id.l_fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        assertEquals(viewer.findViewById(R.id.portrait_player_layout), glView.getParent());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.portrait_base_layout).getVisibility());
    }

    @Test
    public void gpsRouteOnTheMapAndSpeedFollowingPlayback() throws Exception {
        ViewerActivity viewer = fixture.openViewer(fixture.addClip("VIDEO", ViewerFixture.gpsLog(2, 10.5)));
        GoogleMap map = ViewerFixture.mapAfterLoading(viewer);

        int markers = map.getMarkers().size();
        assertEquals("Start", map.getMarkers().get(markers - 2).getTitle());
        assertEquals("End", map.getMarkers().get(markers - 1).getTitle());
        assertEquals(35.681237, map.getMarkers().get(markers - 2).getPosition().latitude, 1e-5);
        assertEquals(139.767217, map.getMarkers().get(markers - 1).getPosition().longitude, 1e-5);
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals(Color.BLUE, map.getPolylines().get(0).getColor());
        assertEquals(139.767117, map.getCamera().getBounds().southwest.longitude, 1e-5);
        assertEquals(139.767217, map.getCamera().getBounds().northeast.longitude, 1e-5);

        // 10.5 knots, then 20.5 knots, one a second.
        SeekBar seekBar = viewer.findViewById(R.id.seekbar_video);
        View speed = viewer.findViewById(R.id.speed_text);
        until("the clip's length", () -> seekBar.getMax() == 2000);
        viewer.findViewById(R.id.play_button).performClick();
        until("the first point's speed", () -> text(speed).equals("19"));
        until("the second point's speed", () -> text(speed).equals("38"));
        assertEquals("km/h", text(viewer.findViewById(R.id.speed_unit)));
    }

    @Test
    public void infoDialogShowsDateExposureSensitivityAndFrameRate() throws Exception {
        ViewerActivity viewer = fixture.openViewer(fixture.addClip("EVENT", ViewerFixture.gpsLog(2, 10.5)));
        ViewerFixture.mapAfterLoading(viewer);

        menu(viewer);
        ViewerFixture.tapInDialog(R.id.info_button);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("2024/05/01  10:00", text(info.findViewById(R.id.info_date_time)));
        assertEquals("-0.5 EV", text(info.findViewById(R.id.info_exposure)));
        assertEquals("Lowest sensitivity", text(info.findViewById(R.id.info_trigger_sensitivity)));
        assertEquals("5.2 fps", text(info.findViewById(R.id.info_frame_rate)));
        assertEquals(viewer.getString(R.string.string_title_event), text(info.findViewById(R.id.info_record_mode)));
    }

    @Test
    public void deleteRemovesTheFileAndItsRows() throws Exception {
        String clip = fixture.addClip("VIDEO", ViewerFixture.gpsLog(2, 10.5));
        File file = fixture.dataFile(clip);
        assertTrue(file.exists());
        ViewerActivity viewer = fixture.openViewer(clip);

        menu(viewer);
        ViewerFixture.tapInDialog(R.id.delete_button);
        ViewerFixture.tapInDialog(R.id.positive_button);

        assertFalse(file.exists());
        assertTrue(viewer.isFinishing());
        Realm realm = Realm.getDefaultInstance();
        assertEquals(0, realm.where(tVideoManagement.class).equalTo("savedVideoPath", clip).findAll().size());
        assertEquals(0, realm.where(GpsLogData.class).findAll().size());
        assertEquals(0, realm.where(GpsLogManagementData.class).findAll().size());
        realm.close();
    }

    private static float[] mvp(GLWarpingView view) {
        ViewerFixture.draw(view);
        return RecordingGLES20.matrices.get(RecordingGLES20.location("unifModelViewProjectionMatrix")).clone();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle(20);
    }

    /** Two fingers from d apart to d2 apart, about the view's middle. */
    private static void pinch(View view, float d, float d2) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        for (int step = 0; step <= 5; step++) {
            float gap = d + (d2 - d) * step / 5;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 500 - gap / 2;
            coords[0].y = 500;
            coords[1].x = 500 + gap / 2;
            coords[1].y = 500;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            idle(20);
        }
    }

    /** A finger drags the seek bar's thumb to a fraction of its length. */
    static void drag(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - x, y);
        touch(bar, MotionEvent.ACTION_MOVE, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
    }
}
