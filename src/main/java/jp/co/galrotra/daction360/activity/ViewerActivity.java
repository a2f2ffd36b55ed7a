/*
 * Displays one recorded item through a GLWarpingView: a movie when mediaType is 0, a photo when it
 * is 1. Beside it are a Google map of the item's GPS log and dialogs to inspect, delete, share,
 * convert or move the file. onCreate reads the intent extras, resolves the file path, wires twin
 * portrait and landscape control sets that the handlers keep in step, starts a background loader
 * for GPS rows and metadata, then opens the file. For movies, MoviePlayer renders into the surface
 * the warping view reports, and progressUpdater polls its position every 200 ms on the player's
 * handler; seek bar changes then drive the time label and a GPS lookup for the speed readout. GPS
 * rows reach the UI thread through publishGpsLocations, onMapReady parks its map in pendingMap
 * while gpsLoading is true, and panorama video saving retries at smaller RecordConfig sizes
 * through nested Handler.Callback chains.
 */
package jp.co.galrotra.daction360.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.CutMode;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.PowerSaveMode;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.activity.timeline.MediaItem;
import jp.co.galrotra.daction360.audio.RecordListener;
import jp.co.galrotra.daction360.audio.VideoRecorder;
import jp.co.galrotra.daction360.dialog.SingleDialog;
import jp.co.galrotra.daction360.panorama.BitmapDecoder;
import jp.co.galrotra.daction360.panorama.PanoramaImageWriter;
import jp.co.galrotra.daction360.player.MoviePlayer;
import jp.co.galrotra.daction360.render.FisheyeRenderer.FaceOrientation;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.NetworkUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.view.GLWarpingView;
import jp.co.galrotra.daction360.view.LoadingAnimationPopup;
import jp.co.galrotra.daction360.view.TextFitTextView;

import lib.panorama.render.RecordConfig;
import lib.panorama.render.RenderMode;
import lib.panorama.render.encoder.EncoderOutOfMemoryException;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * ビューア
 */
public class ViewerActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    static final String TAG = ViewerActivity.class.getSimpleName();

    /**
     * Set to true in onResume; showChangeDirectoryDialog returns without showing anything while it
     * is still false.
     */
    public boolean resumed = false;

    /**
     * Exactly one of these two roots is visible: the portrait root outside fullscreen and the
     * landscape root in fullscreen. onCreate and the two fullscreen branches of onClick switch
     * them together with the parent of warpingView.
     */
    private FrameLayout portraitBaseLayout;
    private FrameLayout landscapeBaseLayout;

    /**
     * Absolute path produced by buildStoragePath from currentItem.path. It is empty when the
     * folder or file segment is empty, and startVideoPlayer and loadTexture skip their work for an
     * empty path.
     */
    String filePath;

    /**
     * Item passed in the "item" extra. Its mediaType selects playback (0) or photo display (1) in
     * openFile, and its recordMode selects the title icon, the metadata loader and the info
     * layout.
     */
    MediaItem currentItem;

    SingleDialog messageDialog;

    /**
     * True while the landscape root hosts warpingView in immersive fullscreen with the orientation
     * sensor running; it is set and cleared by fullscreen_button and l_fullscreen_button.
     */
    private boolean fullscreen;

    /**
     * One GL view shared by both orientations. It is detached from its current parent before being
     * added to the other player layout, because Android refuses to add a view that already has a
     * parent.
     */
    private GLWarpingView warpingView;

    /**
     * Null before startVideoPlayer, for photos, and after release in onPause, onDestroy or the
     * cancel button, so callers test it before use.
     */
    private MoviePlayer player;
    /**
     * Cleared once in onCreate. The first onLoadingChanged callback sets it after restoring
     * position, cut mode and flip state, so that restore runs once.
     */
    private boolean playerStarted;

    private FrameLayout topBarLayout;

    private LinearLayout playbackLayout;
    private LinearLayout landscapePlaybackLayout;

    /**
     * The four mode buttons are added in the order original, twincut, panoramacut, anglecut, so a
     * button's index equals the viewMode value onClick assigns for it (0 to 3). The landscape list
     * uses the same order, and both lists are indexed with viewMode.
     */
    private ImageView mode180Button;
    private ArrayList<ImageView> modeButtons = new ArrayList<>();

    private ImageView landscapeMode180Button;
    private ArrayList<ImageView> landscapeModeButtons = new ArrayList<>();

    /**
     * Both bars count milliseconds: progress is the playback position, and max is set to the
     * player duration when playback becomes ready.
     */
    private SeekBar seekBar;
    private SeekBar landscapeSeekBar;

    private ImageView playButton;
    private ImageView landscapePlayButton;

    private ImageView playOverlayButton;
    private ImageView landscapePlayOverlayButton;

    private TextView playTimeText;
    private TextView landscapePlayTime;

    private LinearLayout speedLayout;
    private TextView speedText;

    private LinearLayout landscapeSpeedLayout;
    private TextView landscapeSpeedText;

    /**
     * Track for the current item, appended on the UI thread by publishGpsLocations. onMapReady
     * chooses a marker, a route or a notice from its size, and onProgressChanged searches it by
     * timestamp for the speed readout.
     */
    private ArrayList<Location> gpsLocations = new ArrayList<>();

    /**
     * True while the GPS rows are still being read. onMapReady keeps its map here until they are
     * published on the UI thread.
     */
    private boolean gpsLoading = false;
    /**
     * Map handed to onMapReady while gpsLoading was true; publishGpsLocations calls onMapReady
     * again with it once the locations are in.
     */
    private com.google.android.gms.maps.GoogleMap pendingMap = null;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, progressUpdater
     * neither moves the bars nor reposts itself, so the finger alone drives the position.
     */
    private boolean seeking = false;

    /**
     * Last known position in milliseconds, written by progressUpdater and onProgressChanged. The
     * first onLoadingChanged seeks to it, and the fullscreen switches redraw the bars and the time
     * label from it.
     */
    private long playbackPosition;
    /**
     * lastGpsTime and currentLocation cache the last GPS lookup in onProgressChanged. A new search
     * runs only when the computed GPS time moves more than 1000 ms away from lastGpsTime.
     */
    private long lastGpsTime = 0L;
    private Location currentLocation = null;

    private LinearLayout landscapeModeMenuLayout;
    private ImageView landscapeModeMenuButton;

    /**
     * Gamma seek bar progress, starting from the "gammaProgress" extra. The gamma passed to
     * warpingView is (progress + 10) / 10, so 0 gives 1.0 and 15 gives 2.5.
     */
    private int gammaProgress = 0;

    /**
     * Index of the active cut mode into modeButtons and landscapeModeButtons, taken from the
     * "viewmode" extra. A value outside 0 to 3 makes the list lookups in onCreate throw.
     */
    private int viewMode = 0;
    /**
     * Flip state restored from the "flipState" extra and kept by toggleFlipMode. It is reapplied
     * after the first load of a movie and in showPhoto.
     */
    private boolean flipped = false;

    /**
     * True when the item path contains "Trim". Such a file gets an OK button that shares it, and
     * the cancel button deletes it before finishing.
     */
    private boolean isEdited = false;

    private RelativeLayout convertLayout;
    private TextView fileNameText;
    private ImageView thumbnailImage;
    private ImageView thumbnailSquareImage;
    private ProgressBar convertProgressBar;
    private LoadingAnimationPopup changeDirectoryDialog;
    private LoadingAnimationPopup convertDialog;
    private LoadingAnimationPopup savingDialog;
    private TextView progressCurrentLabel;
    private TextView convertTotalLabel;
    private VideoRecorder videoConverter;

    /**
     * File removed in onActivityResult when request code 360 returns, if it is set and still
     * exists.
     */
    private File cacheFile = null;

    /**
     * Metadata written by the loader threads and read by showInfoDialog. The dialog shows whatever
     * values are present when it opens, starting from these defaults.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double exposure = 0.0;
    private String frameRate = "";
    private String iso = "";
    private String shutterSpeed = "";
    private String sensitivity = "";
    private String parkingRecordMode = "";
    private long recordTimeMillis = 0L;

    /**
     * Display preferences read in onCreate. When one is null, the switches that use it are skipped
     * and the layout's default texts stay.
     */
    private SpeedUnit speedUnit = null;
    private DateFormat dateFormat = null;

    /**
     * Polls the player on the player's own handler. While it plays, this animates both seek bars
     * to the current position over 200 ms, and each progress step fires onProgressChanged, which
     * updates the time labels and the speed. It reposts itself every 200 ms, even while paused,
     * until stopProgressUpdates removes it, seeking becomes true or player is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!seeking && player != null) {
                if (player.isPlaying()) {
                    playbackPosition = player.getCurrentPosition();

                    // ObjectAnimator calls setProgress with intermediate values, so the bars glide
                    // to the new position within one 200 ms period instead of jumping.
                    ObjectAnimator animator = ObjectAnimator.ofInt(seekBar, "progress", (int) playbackPosition);
                    animator.setDuration(200L);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();

                    ObjectAnimator animator2 = ObjectAnimator.ofInt(landscapeSeekBar, "progress", (int) playbackPosition);
                    animator2.setDuration(200L);
                    animator2.setInterpolator(new DecelerateInterpolator());
                    animator2.start();
                }

                player.getHandler().postDelayed(this, 200L);
            }
        }
    };

    /**
     * Only delegates; orientation and layout switching are done explicitly in onCreate and in the
     * fullscreen branches of onClick.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        speedUnit = SpeedUnit.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatSpeed"));
        dateFormat = jp.co.galrotra.daction360.activity.settings.DateFormat.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatDate"));

        // Starts in portrait; the fullscreen branch below switches to landscape when the extra
        // asks for it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_viewer);

        // The extras and the "item" extra must be present, since the lines below dereference both
        // without checks.
        Bundle b = getIntent().getExtras();
        currentItem = b.getParcelable("item");
        b.getParcelableArrayList("itemList");
        fullscreen = b.getBoolean("fullscreen");
        gammaProgress = b.getInt("gammaProgress", 0);
        viewMode = b.getInt("viewmode", 0);
        flipped = b.getBoolean("flipState", false);

        // An item counts as edited by a "Trim" substring in its path alone.
        if (currentItem.path.contains("Trim")) {
            isEdited = true;
        }

        // Turns the item's relative path into an absolute one; buildStoragePath expects the
        // "/folder/file" shape.
        filePath = buildStoragePath(currentItem.path);
        AppLog.error(TAG, "mFilePath: " + filePath);

        playerStarted = false;

        warpingView = new GLWarpingView(this);

        portraitBaseLayout = findViewById(R.id.portrait_base_layout);

        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.menu_button).setOnClickListener(this);
        findViewById(R.id.fullscreen_button).setOnClickListener(this);
        findViewById(R.id.vr_button).setOnClickListener(this);

        // Edited items replace the date title with a fixed text, hide the record-mode icon and the
        // bottom menu, and show an OK button that shares the file.
        if (isEdited) {
            ((TextFitTextView) findViewById(R.id.title_text)).setText("\u7de8\u96c6\u5f8c\u306e\u52d5\u753b");
            findViewById(R.id.title_image).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_menu_bottom).setVisibility(View.INVISIBLE);
            findViewById(R.id.ok_button).setVisibility(View.VISIBLE);
            findViewById(R.id.ok_button).setOnClickListener(this);
        } else {
            // The title shows month then day for YYYYMMDD and MMDDYYYY and day then month for
            // DDMMYYYY, with no year. A recording at 14:07 on the 5th of March reads "03/05 14:07"
            // or "05/03 14:07".
            if (dateFormat != null) {

                switch (dateFormat) {
                    case YYYYMMDD:
                        Date dateText = new Date(currentItem.timeMillis);
                        String date1Text = AppUtil.formatDate(dateText, "MM/dd HH:mm");
                        ((TextFitTextView) findViewById(R.id.title_text)).setText(date1Text);
                        break;
                    case MMDDYYYY:
                        Date dateText2 = new Date(currentItem.timeMillis);
                        String dateText1 = AppUtil.formatDate(dateText2, "MM/dd HH:mm");
                        ((TextFitTextView) findViewById(R.id.title_text)).setText(dateText1);
                        break;
                    case DDMMYYYY:
                        Date dateText3 = new Date(currentItem.timeMillis);
                        String dateText4 = AppUtil.formatDate(dateText3, "dd/MM HH:mm");
                        ((TextFitTextView) findViewById(R.id.title_text)).setText(dateText4);
                        break;
                }
            }

            // recordMode picks the title icon, and recordMode must not be null here. Values other
            // than the six listed keep the layout's image.
            if (currentItem.recordMode.equals("VIDEO")) {
                ((ImageView) findViewById(R.id.title_image)).setImageResource(R.drawable.rec_mode01);
            } else if (currentItem.recordMode.equals("EVENT")) {
                ((ImageView) findViewById(R.id.title_image)).setImageResource(R.drawable.rec_mode02);
            } else if (currentItem.recordMode.equals("PARKING")) {
                ((ImageView) findViewById(R.id.title_image)).setImageResource(R.drawable.rec_mode03);
            } else if (currentItem.recordMode.equals("MANUAL")) {
                ((ImageView) findViewById(R.id.title_image)).setImageResource(R.drawable.rec_mode04);
            } else if (currentItem.recordMode.equals("PHOTO") || currentItem.recordMode.equals("PHOTOLOG")) {
                ((ImageView) findViewById(R.id.title_image)).setImageResource(R.drawable.rec_mode06);
            }
        }

        playbackLayout = findViewById(R.id.layout_playback);

        // The add order fixes the index that viewMode refers to.
        modeButtons.add((ImageView) findViewById(R.id.btn_mode_original));
        modeButtons.add((ImageView) findViewById(R.id.btn_mode_twincut));
        modeButtons.add((ImageView) findViewById(R.id.btn_mode_panoramacut));
        modeButtons.add((ImageView) findViewById(R.id.btn_mode_anglecut));

        for (ImageView button : modeButtons) {
            button.setOnClickListener(this);
        }

        convertLayout = findViewById(R.id.convert_layout);
        fileNameText = findViewById(R.id.filename);
        thumbnailImage = findViewById(R.id.thumbnail);
        thumbnailSquareImage = findViewById(R.id.thumbnail_square);
        // Conversion progress is shown as a percentage, so the bar range is 0 to 100.
        convertProgressBar = findViewById(R.id.progress_bar);
        convertProgressBar.setProgress(0);
        convertProgressBar.setMax(100);
        progressCurrentLabel = findViewById(R.id.label_progress_current);
        convertTotalLabel = findViewById(R.id.label_progress_total);

        mode180Button = findViewById(R.id.btn_mode_180);
        mode180Button.setOnClickListener(this);

        seekBar = findViewById(R.id.seekbar_video);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(0);

        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(this);

        playTimeText = findViewById(R.id.play_time);

        playOverlayButton = findViewById(R.id.btn_play);

        speedLayout = findViewById(R.id.speed_layout);
        speedLayout.setVisibility(View.VISIBLE);

        speedText = findViewById(R.id.speed_text);

        // The map arrives later through onMapReady on the main thread, before or after the GPS
        // loader finishes; gpsLoading and pendingMap cover both orders.
        MapFragment map = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        map.getMapAsync(this);

        landscapeBaseLayout = findViewById(R.id.landscape_base_layout);
        topBarLayout = findViewById(R.id.l_topbar_layout);
        findViewById(R.id.l_cancel_button).setOnClickListener(this);
        findViewById(R.id.l_fullscreen_button).setOnClickListener(this);

        landscapePlaybackLayout = findViewById(R.id.l_layout_playback);

        landscapeModeMenuLayout = findViewById(R.id.l_layout_mode_menu);

        landscapeModeButtons.add((ImageView) findViewById(R.id.l_btn_mode_original));
        landscapeModeButtons.add((ImageView) findViewById(R.id.l_btn_mode_twincut));
        landscapeModeButtons.add((ImageView) findViewById(R.id.l_btn_mode_panoramacut));
        landscapeModeButtons.add((ImageView) findViewById(R.id.l_btn_mode_anglecut));

        for (ImageView button : landscapeModeButtons) {
            button.setOnClickListener(this);
        }

        landscapeModeMenuButton = findViewById(R.id.l_btn_mode_menu);
        // The collapsed mode menu button shows the icon of the active mode's landscape button.
        landscapeModeMenuButton.setImageDrawable(landscapeModeButtons.get(viewMode).getDrawable());
        landscapeModeMenuButton.setOnClickListener(this);

        landscapeMode180Button = findViewById(R.id.l_btn_mode_180);
        landscapeMode180Button.setOnClickListener(this);

        landscapeSeekBar = findViewById(R.id.l_seekbar_video);
        landscapeSeekBar.setOnSeekBarChangeListener(this);
        landscapeSeekBar.setProgress(0);

        landscapePlayButton = findViewById(R.id.l_play_button);
        landscapePlayButton.setOnClickListener(this);

        landscapePlayTime = findViewById(R.id.l_play_time);

        landscapePlayOverlayButton = findViewById(R.id.l_btn_play);

        // Portrait is the initial arrangement; the fullscreen branch below swaps it.
        portraitBaseLayout.setVisibility(View.VISIBLE);
        landscapeBaseLayout.setVisibility(View.INVISIBLE);

        // The orientation sensor runs only in fullscreen; onSurfaceReady or the fullscreen button
        // start it again.
        warpingView.stopSensor();

        FrameLayout playerLayout = findViewById(R.id.portrait_player_layout);
        playerLayout.addView(warpingView);

        landscapeSpeedLayout = findViewById(R.id.l_speed_layout);
        landscapeSpeedLayout.setVisibility(View.VISIBLE);

        landscapeSpeedText = findViewById(R.id.l_speed_text);

        // Both the portrait and the landscape unit labels follow the preference, and
        // onProgressChanged converts the values to match.
        if (speedUnit != null) {
            switch (speedUnit) {
                case KMH:
                    ((TextView) findViewById(R.id.speed_unit)).setText(getString(R.string.string_setting_speed_km_h));
                    ((TextView) findViewById(R.id.speed_unit_w)).setText(getString(R.string.string_setting_speed_km_h));
                    break;
                case MPH:
                    ((TextView) findViewById(R.id.speed_unit)).setText(getString(R.string.string_setting_speed_mph));
                    ((TextView) findViewById(R.id.speed_unit_w)).setText(getString(R.string.string_setting_speed_mph));
                    break;
            }
        }

        SeekBar gammaSeek = (SeekBar) findViewById(R.id.gamma_seekbar);
        SeekBar landscapeGammaSeek = (SeekBar) findViewById(R.id.l_gamma_seekbar);

        // One listener serves both gamma bars. Every change, whether from the user or from code,
        // updates warpingView and gammaProgress. When a bar is released the other bar is set to
        // the same value, which fires onProgressChanged but not onStopTrackingTouch, so the
        // mirroring cannot loop.
        SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (warpingView != null)
                    warpingView.setGamma((float) (progress + 10) / 10);

                gammaProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == gammaSeek) {
                    landscapeGammaSeek.setProgress(seekBar.getProgress());
                }

                if (seekBar == landscapeGammaSeek) {
                    gammaSeek.setProgress(seekBar.getProgress());
                }
            }
        };

        gammaSeek.setOnSeekBarChangeListener(l);
        landscapeGammaSeek.setOnSeekBarChangeListener(l);

        // Applies the gamma passed in by the caller to both bars.
        gammaSeek.setProgress(gammaProgress);
        landscapeGammaSeek.setProgress(gammaProgress);

        // Launching directly in fullscreen repeats the steps of the fullscreen_button branch
        // without touching the player, which does not exist yet.
        if (fullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View decorView = getWindow().getDecorView();

            // Detaches the view from the portrait layout it was added to above before moving it to
            // the landscape layout.
            ViewGroup previousParent = (ViewGroup) warpingView.getParent();
            if (previousParent != null) {
                previousParent.removeView(warpingView);
            }

            // Sticky immersive mode hides the navigation and status bars and lets them return only
            // briefly on a swipe.
            int uiOptions = decorView.getSystemUiVisibility();

            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(uiOptions);

            portraitBaseLayout.setVisibility(View.INVISIBLE);
            landscapeBaseLayout.setVisibility(View.VISIBLE);

            landscapeModeMenuLayout.setVisibility(View.INVISIBLE);
            landscapeModeMenuButton.setImageDrawable(landscapeModeButtons.get(viewMode).getDrawable());

            FrameLayout playerLandscapeLayout = findViewById(R.id.landscape_player_layout);
            playerLandscapeLayout.addView(warpingView);

            // Photos get their texture here; openFile then reaches showPhoto, which loads the
            // texture again and reapplies mode and flip.
            if (currentItem.mediaType == 1) {
                loadTexture(filePath);
            }
        }

        // Starts the metadata and GPS loader thread before playback is set up, so gpsLoading is
        // already true when onMapReady can first run.
        loadMediaInfo(currentItem.recordMode, filePath);

        openFile(filePath, currentItem.mediaType);

        // The player gets the GL surface and is prepared once the surface exists, so preparation
        // has an output; the gestures toggle the overlays and play or pause.
        warpingView.setGlWarpingViewListener(new GLWarpingView.WarpingViewListener() {
            @Override
            public void onSurfaceReady(Surface surface) {
                player.setSurface(surface);
                player.prepare();

                if (fullscreen) {
                    warpingView.startSensor();
                }
            }

            @Override
            public void onDoubleTap(MotionEvent motionEvent) {
                // A double tap has no effect in portrait. In landscape it toggles the top bar and
                // the playback overlays, using the top bar's visibility as the current state.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    return;

                if (topBarLayout.getVisibility() == View.VISIBLE) {
                    hideOverlays();
                } else {
                    showOverlays();
                }
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public void onSingleTapConfirmed(MotionEvent motionEvent) {
                // Photos have no player, so single taps do nothing for them.
                if (player == null) return;

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // The overlay icon flashes in over 100 ms from transparent to opaque, then
                    // fades out over 200 ms; the AnimatorSet plays the two one after the other.
                    playOverlayButton.setVisibility(View.VISIBLE);
                    playOverlayButton.setAlpha(0.0f);

                    List<Animator> animatorList = new ArrayList<>();

                    ObjectAnimator a = ObjectAnimator.ofFloat(playOverlayButton, "alpha", 0.0f, 1.0f);
                    a.setDuration(100);

                    ObjectAnimator b = ObjectAnimator.ofFloat(playOverlayButton, "alpha", 1.0f, 0.0f);
                    b.setDuration(200);

                    animatorList.add(a);
                    animatorList.add(b);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playSequentially(animatorList);
                    animatorSet.start();

                    // The flashed icon shows the action just taken: pause01 when pausing, play01
                    // when showPausedState starts playback.
                    if (player.isPlaying()) {
                        playOverlayButton.setImageResource(R.drawable.pause01);

                        pausePlayback();
                    } else {
                        playOverlayButton.setImageResource(R.drawable.play01);

                        showPausedState();
                    }
                } else {
                    landscapePlayOverlayButton.setVisibility(View.VISIBLE);
                    landscapePlayOverlayButton.setAlpha(0.0f);

                    List<Animator> animatorList = new ArrayList<>();

                    ObjectAnimator a = ObjectAnimator.ofFloat(landscapePlayOverlayButton, "alpha", 0.0f, 1.0f);
                    a.setDuration(100);

                    ObjectAnimator b = ObjectAnimator.ofFloat(landscapePlayOverlayButton, "alpha", 1.0f, 0.0f);
                    b.setDuration(200);

                    animatorList.add(a);
                    animatorList.add(b);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playSequentially(animatorList);
                    animatorSet.start();

                    if (player.isPlaying()) {
                        landscapePlayOverlayButton.setImageResource(R.drawable.pause01);

                        pausePlayback();
                    } else {
                        landscapePlayOverlayButton.setImageResource(R.drawable.play01);

                        showPausedState();
                    }
                }
            }
        });

        // Scales the text size of every view in the window through AppUtil.resizeFont once the
        // layout is complete.
        for (View view : AppUtil.getAllViews(getWindow().getDecorView())) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        warpingView.onResume();

        // Photos are reloaded on every resume, and movies get a new player when onPause released
        // the old one.
        if (currentItem.mediaType == 1 || player == null) {
            openFile(filePath, currentItem.mediaType);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback is paused and the updater removed before release, because stopProgressUpdates
        // needs the player's handler.
        warpingView.onPause();

        pausePlayback();

        if (player != null) {
            stopProgressUpdates();
            player.release();
            player = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 360 removes the cached share file. Any result then finishes the activity if
        // the viewed file no longer exists.
        if (requestCode == 360) {
            if (cacheFile != null) {
                if (cacheFile.exists()) {
                    if (cacheFile.delete()) {
                        AppLog.error("share", "Clear cache " + cacheFile.getAbsolutePath());
                    }
                }
            }
        }

        File file = new File(filePath);
        if (!file.exists()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Same release order as onPause, for the case where the player still exists.
        if (player != null) {
            stopProgressUpdates();
            player.release();
            player = null;
        }
    }

    /**
     * Dispatches by view id. Each portrait control and its landscape twin share one branch, so
     * both sets behave alike.
     */
    @Override
    public void onClick(View v) {

        int i = v.getId();
        if (i == R.id.l_btn_mode_180 || i == R.id.btn_mode_180) {
            toggleFlipMode(v);
        } else if (i == R.id.btn_mode_anglecut || i == R.id.l_btn_mode_anglecut) {
            // viewMode is assigned before selectWarpingMode, because that method marks
            // modeButtons.get(viewMode) as selected in both lists.
            viewMode = 3;
            selectWarpingMode(v, CutMode.ANGLECUT);
        } else if (i == R.id.btn_mode_original || i == R.id.l_btn_mode_original) {
            viewMode = 0;
            selectWarpingMode(v, CutMode.ORIGINAL);
        } else if (i == R.id.btn_mode_panoramacut || i == R.id.l_btn_mode_panoramacut) {
            viewMode = 2;
            selectWarpingMode(v, CutMode.PANORAMACUT);
        } else if (i == R.id.btn_mode_twincut || i == R.id.l_btn_mode_twincut) {
            viewMode = 1;
            selectWarpingMode(v, CutMode.TWINCUT);
        } else if (i == R.id.delete_button) {
            showDeleteDialog();
        } else if (i == R.id.info_button) {
            showInfoDialog();
        } else if (i == R.id.l_cancel_button || i == R.id.cancel_button) {
            // Cancel releases the player, deletes the file of an edited item, and closes with a
            // slide-out animation.
            if (player != null) {
                stopProgressUpdates();
                player.release();
                player = null;
            }

            if (isEdited) {
                File bfile = new File(filePath);
                if (bfile.exists()) {
                    if (bfile.delete()) {
                        AppLog.info(TAG, "Delete: " + filePath);
                    }
                }
            }

            finish();

            overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
        } else if (i == R.id.ok_button) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            Uri uri = Uri.parse("file://" + filePath);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType("video/quicktime");
            startActivityForResult(
                    Intent.createChooser(share,
                            this.getResources().getText(R.string.string_share_video)), 0
            );
        } else if (i == R.id.vr_button) {
            try {
                // Launches an explicit activity class when isVrAppInstalled finds the target
                // package. When the package is absent or the launch throws, it opens the page
                // built from the url_app_review string with that package name.
                if (isVrAppInstalled()) {
                    Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                    sendIntent.setClassName("jp.co.galrotra.dactionvr", "jp.co.galrotra.dactionvr.activity.MainActivity");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
                    startActivity(sendIntent);
                } else {
                    String urlString = getString(R.string.url_app_review, "jp.co.galrotra.dactionvr");
                    Uri uri = Uri.parse(urlString);
                    Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i2);
                }
            } catch (Exception e) {
                e.getStackTrace();
                String urlString = getString(R.string.url_app_review, "jp.co.galrotra.dactionvr");
                Uri uri = Uri.parse(urlString);
                Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i2);
            }
        } else if (i == R.id.play_button || i == R.id.l_play_button) {
            // Toggles playback: pausePlayback stops it and showPausedState starts it.
            if (player != null) {
                if (player.isPlaying()) {
                    pausePlayback();
                } else {
                    showPausedState();
                }
            }
        } else if (i == R.id.l_fullscreen_button) {
            // Leaving fullscreen runs the fullscreen_button steps in reverse. It notes whether
            // playback was running, stops the updater, moves warpingView back to the portrait
            // layout and clears the immersive flags, then redraws the position and restarts the
            // updater if playback had been running.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View decorView = getWindow().getDecorView();

            fullscreen = false;

            boolean playing = false;
            if (player != null) {
                playing = player.isPlaying();

                stopProgressUpdates();
            }

            ViewGroup previousParent = (ViewGroup) warpingView.getParent();

            if (previousParent != null) {
                previousParent.removeView(warpingView);
            }

            int uiOptions = decorView.getSystemUiVisibility();

            // XOR toggles the three immersive flags, clearing them when they were set on entering
            // fullscreen.
            uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(uiOptions);

            portraitBaseLayout.setVisibility(View.VISIBLE);
            landscapeBaseLayout.setVisibility(View.INVISIBLE);

            FrameLayout playerPortraitLayout = findViewById(R.id.portrait_player_layout);
            playerPortraitLayout.addView(warpingView);

            if (currentItem.mediaType == 1) {
                loadTexture(filePath);
            } else {
                if (player != null) {
                    ObjectAnimator animator = ObjectAnimator.ofInt(seekBar, "progress", (int) playbackPosition);
                    animator.setDuration(200);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();

                    ObjectAnimator animator2 = ObjectAnimator.ofInt(landscapeSeekBar, "progress", (int) playbackPosition);
                    animator2.setDuration(200);
                    animator2.setInterpolator(new DecelerateInterpolator());
                    animator2.start();

                    // The time label is mm:ss with minutes taken modulo 60: 83,500 ms gives 83 s
                    // and "01:23", and 3,700 s would show "01:40".
                    long seconds = playbackPosition / 1000L;
                    long s = seconds % 60;
                    long m = (seconds / 60) % 60;

                    String text = String.format(Locale.getDefault(), "%02d:%02d", m, s);

                    playTimeText.setText(text);
                    landscapePlayTime.setText(text);
                }

                // The updater restarts only when playback was running before the switch.
                if (player != null && playing) {
                    startProgressUpdates();
                }
            }

            warpingView.stopSensor();
        } else if (i == R.id.l_btn_mode_menu) {
            // The mode menu button doubles as its own close button: the open menu shows a cancel
            // icon, and the closed menu shows the active mode's icon.
            if (landscapeModeMenuLayout.getVisibility() == View.INVISIBLE) {
                landscapeModeMenuLayout.setVisibility(View.VISIBLE);
                landscapeModeMenuButton.setImageResource(R.drawable.menu_item_cancel);
            } else {
                landscapeModeMenuLayout.setVisibility(View.INVISIBLE);
                landscapeModeMenuButton.setImageDrawable(landscapeModeButtons.get(viewMode).getDrawable());
            }
        } else if (i == R.id.fullscreen_button) {
            // Entering fullscreen follows the same steps as the launch path in onCreate, plus
            // saving and restoring the updater, and ends by starting the orientation sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View decorView = getWindow().getDecorView();

            fullscreen = true;

            boolean playing = false;
            if (player != null) {
                playing = player.isPlaying();

                stopProgressUpdates();
            }

            ViewGroup previousParent = (ViewGroup) warpingView.getParent();
            if (previousParent != null) {
                previousParent.removeView(warpingView);
            }

            int uiOptions = decorView.getSystemUiVisibility();

            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(uiOptions);

            portraitBaseLayout.setVisibility(View.INVISIBLE);
            landscapeBaseLayout.setVisibility(View.VISIBLE);

            landscapeModeMenuLayout.setVisibility(View.INVISIBLE);
            landscapeModeMenuButton.setImageDrawable(landscapeModeButtons.get(viewMode).getDrawable());

            FrameLayout playerLandscapeLayout = findViewById(R.id.landscape_player_layout);
            playerLandscapeLayout.addView(warpingView);

            if (currentItem.mediaType == 1) {
                loadTexture(filePath);
            } else {
                if (player != null) {
                    ObjectAnimator animator = ObjectAnimator.ofInt(seekBar, "progress", (int) playbackPosition);
                    animator.setDuration(200);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();

                    ObjectAnimator animator2 = ObjectAnimator.ofInt(landscapeSeekBar, "progress", (int) playbackPosition);
                    animator2.setDuration(200);
                    animator2.setInterpolator(new DecelerateInterpolator());
                    animator2.start();

                    long seconds = playbackPosition / 1000L;
                    long s = seconds % 60;
                    long m = (seconds / 60) % 60;

                    String text = String.format(Locale.getDefault(), "%02d:%02d", m, s);

                    playTimeText.setText(text);
                    landscapePlayTime.setText(text);
                }

                if (player != null && playing) {
                    startProgressUpdates();
                }
            }

            warpingView.startSensor();
        } else if (i == R.id.menu_button) {
            // Builds the bottom-right menu popup. Its share buttons depend on the extension,
            // compared exactly with "MOV" and "JPG"; for any other extension they stay as
            // inflated, with no listeners.
            final File currentFile = new File(filePath);
            final String extension = AppUtil.getFileExtension(currentFile.getName());
            final Dialog dialog = new Dialog(this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_viewer_menu);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0.75f);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM | Gravity.END;
            dialog.getWindow().setAttributes(params);

            // The stored "AppDataDirectory" preference defaults to the documents path. When it
            // differs from that path, the menu offers a move back to internal storage, otherwise a
            // move to external storage.
            String prefAppDataPath = StorageUtils.getDocumentsPath(this);
            String appDataPath = StorageUtils.getPrefString(this, "AppDataDirectory", prefAppDataPath);
            List<String> paths = StorageUtils.getExternalDocumentDirs(this);

            TextView moveStorage = dialog.findViewById(R.id.text_move_storage);
            moveStorage.setText(!appDataPath.equals(prefAppDataPath) ? R.string.menu_item_move_internal_storage : R.string.menu_item_move_external_storage);

            if (extension.equals("MOV")) {
                dialog.findViewById(R.id.share_360_video_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        sharePanorama(currentFile.getAbsolutePath());
                    }
                });
                // Takes the frame at the current player position. getCurrentPosition is in
                // milliseconds and the retriever expects microseconds, so 12,345 ms becomes
                // 12,345,000.
                dialog.findViewById(R.id.share_360_photo_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        Bitmap bitmap = extractFrame(currentFile.getAbsolutePath(), player.getCurrentPosition() * 1000L);
                        // A failed frame extraction yields a null bitmap. compress then throws
                        // inside saveTempBitmap, which returns null and leads to the
                        // resolution-specific error below.
                        String path = saveTempBitmap("temp.JPG", bitmap);

                        if (path != null) {
                            shareJpeg(path);
                        } else {
                            if (currentItem != null) {
                                if (currentItem.resolution == MediaItem.RESOLUTION_4K) {
                                    resetConvertProgress();
                                    runOnUiThread(() -> {
                                        SingleDialog dialog1 = new SingleDialog(ViewerActivity.this);
                                        dialog1.setMessage(R.string.string_error_save_panorama_image_from_4k);
                                        dialog1.setPositiveButton(null);
                                        dialog1.show();
                                    });
                                } else {
                                    resetConvertProgress();
                                    runOnUiThread(() -> {
                                        SingleDialog dialog1 = new SingleDialog(ViewerActivity.this);
                                        dialog1.setMessage(R.string.string_error_save_panorama_image_from_full_hd);
                                        dialog1.setPositiveButton(null);
                                        dialog1.show();
                                    });
                                }
                            }
                        }
                    }
                });
                dialog.findViewById(R.id.share_screenshot_button).setVisibility(View.GONE);
                dialog.findViewById(R.id.share_capture_image_button).setVisibility(View.GONE);
                // The original movie goes to ShareChoiceListener together with this menu dialog
                // and the file.
                dialog.findViewById(R.id.share_original_button).setOnClickListener(new ShareChoiceListener(this, dialog, currentFile));
            } else if (extension.equals("JPG")) {
                dialog.findViewById(R.id.share_360_video_button).setVisibility(View.GONE);
                // A photo is already a JPEG, so it goes straight to shareJpeg, and
                // saveOriginalJpeg copies the original.
                dialog.findViewById(R.id.share_360_photo_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        shareJpeg(currentFile.getAbsolutePath());
                    }
                });
                dialog.findViewById(R.id.share_screenshot_button).setVisibility(View.GONE);
                dialog.findViewById(R.id.share_capture_image_button).setVisibility(View.GONE);
                dialog.findViewById(R.id.share_original_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        saveOriginalJpeg(currentFile.getAbsolutePath());
                    }
                });
            }

            dialog.findViewById(R.id.view_raw_data_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(App.getAppContext(), RawDataViewerActivity.class);
                    intent.putExtra("item", currentItem);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left_animation, R.anim.slide_out_left_animation);
                }
            });

            // The move button is enabled only when StorageUtils reports external document
            // directories; otherwise it is dimmed to half opacity and disabled.
            if (paths != null && !paths.isEmpty()) {
                dialog.findViewById(R.id.view_move_storage_button).setAlpha(1.0f);
                dialog.findViewById(R.id.view_move_storage_button).setEnabled(true);
                dialog.findViewById(R.id.view_move_storage_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMoveStorageDialog(dialog);
                    }
                });
            } else {
                dialog.findViewById(R.id.view_move_storage_button).setAlpha(0.5f);
                dialog.findViewById(R.id.view_move_storage_button).setEnabled(false);
            }

            // The edit button is hidden. Its listener would open the editor for movies and does
            // nothing for photos.
            dialog.findViewById(R.id.media_edit_button).setVisibility(View.GONE);
            dialog.findViewById(R.id.media_edit_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (extension.equals("MOV")) {
                        Intent intent = new Intent(App.getAppContext(), MediaEditorActivity.class);
                        intent.putExtra("item", currentItem);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left_animation, R.anim.slide_out_left_animation);
                    } else if (extension.equals("JPG")) {

                    }
                }
            });

            // Info and delete close the menu before opening their own dialogs.
            dialog.findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    showInfoDialog();
                }
            });
            dialog.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    showDeleteDialog();
                }
            });

            for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
                AppUtil.resizeFont(App.getAppContext(), view);
            }

            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the map fragment and again from publishGpsLocations. Each call resets the UI
     * settings and the initial camera. It then shows a no-network notice, defers while GPS rows
     * load, or shows a not-found notice, a single marker or a route, depending on how many
     * locations exist. Exceptions are printed and leave the map as it is.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        AppLog.info(TAG, "onMapReady: " + map);

        try {
            // Padding is in pixels: 20 on the left, right and bottom and 150 on top. Camera
            // fitting and the map controls keep within it.
            map.setPadding(20, 150, 20, 20);

            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);

            map.getUiSettings().setMapToolbarEnabled(false);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Two fixed corners form the default camera bounds, shown before a track is drawn or
            // when there is none.
            builder.include(new LatLng(45.557220458984375, 148.75222778320312));
            builder.include(new LatLng(24.449443817138672, 122.93360900878906));

            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), 0));

            // The offline check comes before the GPS branch, so without a connection the track is
            // not drawn even when it is loaded.
            if (!NetworkUtil.isOnline(this)) {
                showNoInternet();
                return;
            }

            if (gpsLoading) {
                // publishGpsLocations replays this call with the stored map once the loader
                // finishes.
                pendingMap = map;
                return;
            }

            if (gpsLocations.size() == 0) {
                showLocationNotFound();
            } else if (gpsLocations.size() == 1) {
                moveMapToLocation(map);
            } else {
                showRouteOnMap(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when the tapped button is already selected. Otherwise it applies the cut mode
     * and moves the selection in both lists to viewMode. This is why clicking the portrait and
     * then the landscape button at load time sets the mode once: the second click returns early.
     */
    private void selectWarpingMode(View v, CutMode m) {
        if (v.isSelected()) return;

        warpingView.setWarpingMode(m);

        for (ImageView button : modeButtons) {
            button.setSelected(false);
        }

        modeButtons.get(viewMode).setSelected(true);

        for (ImageView button : landscapeModeButtons) {
            button.setSelected(false);
        }

        landscapeModeButtons.get(viewMode).setSelected(true);
    }

    /**
     * The new state is the inverse of the tapped button's selection, and both flip buttons and
     * flipped are set to it. Restoring a flip therefore clears mode180Button first, so the toggle
     * lands on true.
     */
    private void toggleFlipMode(View v) {
        boolean state = !v.isSelected();

        warpingView.setFlipMode(state);

        mode180Button.setSelected(state);
        landscapeMode180Button.setSelected(state);

        flipped = state;
    }

    /**
     * The share dialog receives the decoded image. It hands back a bitmap and a face orientation,
     * which savePanoramaPhoto writes as a panorama JPEG.
     */
    private void shareJpeg(@NonNull String path) {
        final Bitmap bitmap = BitmapDecoder.decodeFile(path);
        final ShareImageDialog dialog = new ShareImageDialog();
        dialog.setBitmap(bitmap);
        dialog.setOnShareListener(new ShareImageDialog.OnShareListener() {
            @Override
            public void onShare(Bitmap bitmap, FaceOrientation faceOrientation) {
                savePanoramaPhoto(bitmap, faceOrientation);
            }
        });
        dialog.show(getSupportFragmentManager(), ShareImageDialog.class.getSimpleName());
    }

    private void sharePanorama(@NonNull final String path) {
        // The first frame, at time 0, is the dialog's preview and later the conversion thumbnail.
        final Bitmap bitmap = extractFrame(path, 0L);

        if (bitmap != null) {
            final ShareImageDialog dialog = new ShareImageDialog();
            dialog.setBitmap(bitmap);
            dialog.setOnShareListener(new ShareImageDialog.OnShareListener() {
                @Override
                public void onShare(Bitmap bitmap, FaceOrientation faceOrientation) {
                    // The face orientation maps one to one onto a RenderMode; any other value
                    // keeps UPPER.
                    RenderMode renderMode = RenderMode.UPPER;
                    switch (faceOrientation) {
                        case UPPER:
                            renderMode = RenderMode.UPPER;
                            break;
                        case UNDER:
                            renderMode = RenderMode.UNDER;
                            break;
                        case FRONT_UPPER:
                            renderMode = RenderMode.FRONT_UPPER;
                            break;
                        case FRONT_UNDER:
                            renderMode = RenderMode.FRONT_UNDER;
                            break;
                        default:
                            break;
                    }

                    saveConvertedVideo(path, renderMode, bitmap);
                }
            });
            dialog.show(getSupportFragmentManager(), ShareImageDialog.class.getSimpleName());
        } else {
            // No first frame means the movie could not be decoded here, and the error text depends
            // on the item's resolution.
            if (currentItem != null) {
                int resolution = currentItem.resolution;

                if (resolution == MediaItem.RESOLUTION_4K) {
                    resetConvertProgress();
                    runOnUiThread(() -> {
                        SingleDialog dialog1 = new SingleDialog(this);
                        dialog1.setMessage(R.string.string_error_save_panorama_video_from_4k);
                        dialog1.setPositiveButton(null);
                        dialog1.show();
                    });
                } else {
                    resetConvertProgress();
                    runOnUiThread(() -> {
                        SingleDialog dialog = new SingleDialog(this);
                        dialog.setMessage(R.string.string_error_save_panorama_video_from_full_hd);
                        dialog.setPositiveButton(null);
                        dialog.show();
                    });
                }
            }
        }
    }

    /**
     * Writes the panorama JPEG to a UUID-named file in the external cache, copies it under a
     * timestamp name into a subfolder of the public Pictures directory, registers the copy with
     * MediaStore and shows a confirmation popup. An IOException while writing, or a
     * SecurityException while creating the folder, ends the method early.
     */
    private void savePanoramaPhoto(@NonNull Bitmap bitmap, FaceOrientation faceOrientation) {
        File temp = null;

        try {
            temp = new File(getExternalCacheDir(), UUID.randomUUID().toString() + ".JPG");

            FileOutputStream fout = new FileOutputStream(temp);

            PanoramaImageWriter writer = new PanoramaImageWriter();
            writer.writePanoramaJpeg(bitmap, fout);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        File sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // mkdir creates only the last path segment, so the public Pictures directory itself must
        // already exist.
        File newPath = new File(sdCardDirectory.getPath() + "/d'Action 360/");

        try {
            if (!newPath.exists()) {
                newPath.mkdir();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            return;
        }

        Date currentDate = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // The name pattern is yyyyMMdd_HHmmss, so a save at 14:07:09 gets a name ending in
        // "_140709.jpg". Two saves within the same second share a name.
        String fileName = sdf.format(currentDate) + ".jpg";

        String savePath = newPath.getAbsolutePath() + "/" + fileName;

        boolean result = StorageUtils.copyFile(temp, new File(savePath));

        if (result) {
            ContentValues values = new ContentValues();
            ContentResolver contentResolver = getContentResolver();

            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.TITLE, fileName);
            // DATA holds the absolute path, so the media index points at the copied file.
            values.put(MediaStore.Images.Media.DATA, savePath);

            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            final Dialog dialog = new Dialog(this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_save_photo_file);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0.75f);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int dialogWidth = screenWidth - 20;

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = dialogWidth;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);

            dialog.findViewById(R.id.layout_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
                AppUtil.resizeFont(App.getAppContext(), view);
            }

            dialog.show();
        }

        // The temporary file is removed whether or not the copy succeeded.
        temp.delete();

        String directionName = "";
        switch (faceOrientation) {
            case UPPER: {
                directionName = getString(R.string.string_title_upper);
                break;
            }
            case UNDER: {
                directionName = getString(R.string.string_title_under);
                break;
            }
            case FRONT_UPPER: {
                directionName = getString(R.string.string_title_front_upper);
                break;
            }
            case FRONT_UNDER: {
                directionName = getString(R.string.string_title_front_under);
                break;
            }
        }
    }

    /**
     * Copies a photo unchanged into the same Pictures subfolder and naming scheme as
     * savePanoramaPhoto, registers it with MediaStore and confirms in a popup.
     */
    private void saveOriginalJpeg(@NonNull String path) {
        File sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File newPath = new File(sdCardDirectory.getPath() + "/d'Action 360/");

        try {
            if (!newPath.exists()) {
                newPath.mkdir();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            return;
        }

        Date currentDate = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String fileName = sdf.format(currentDate) + ".jpg";

        String savePath = newPath.getAbsolutePath() + "/" + fileName;

        boolean result = StorageUtils.copyFile(new File(path), new File(savePath));

        if (result) {
            ContentValues values = new ContentValues();
            ContentResolver contentResolver = getContentResolver();

            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.TITLE, fileName);
            values.put(MediaStore.Images.Media.DATA, savePath);

            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            final Dialog dialog = new Dialog(this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_save_original_file);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0.75f);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int dialogWidth = screenWidth - 20;

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = dialogWidth;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);

            dialog.findViewById(R.id.layout_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
                AppUtil.resizeFont(App.getAppContext(), view);
            }

            dialog.show();
        }
    }

    /**
     * Copies a movie into a subfolder of the public Movies directory, falling back to DCIM when
     * that folder cannot be created. The copy is named by timestamp with a .mov extension and
     * registered as video/quicktime.
     */
    final void saveOriginalMovie(@NonNull String path) {
        File sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        File newPath = new File(sdCardDirectory.getPath() + "/d'Action 360/");

        try {
            if (!newPath.exists()) {
                if (!newPath.mkdir()) {
                    sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

                    newPath = new File(sdCardDirectory.getPath() + "/d'Action 360/");

                    if (!newPath.exists()) {
                        newPath.mkdir();
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            return;
        }

        Date currentDate = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String fileName = sdf.format(currentDate) + ".mov";

        String savePath = newPath.getAbsolutePath() + "/" + fileName;

        boolean result = StorageUtils.copyFile(new File(path), new File(savePath));

        if (result) {
            registerMovieInMediaStore(fileName, savePath);

            final Dialog dialog = new Dialog(this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_save_original_file);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0.75f);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int dialogWidth = screenWidth - 20;

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = dialogWidth;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);

            dialog.findViewById(R.id.layout_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
                AppUtil.resizeFont(App.getAppContext(), view);
            }

            dialog.show();
        }
    }

    private void registerMovieInMediaStore(@NonNull String fileName, @NonNull String path) {
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = getContentResolver();

        values.put(MediaStore.Video.Media.MIME_TYPE, "video/quicktime");
        values.put(MediaStore.Video.Media.TITLE, fileName);
        values.put(MediaStore.Video.Media.DATA, path);

        contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * time is in microseconds, and OPTION_CLOSEST_SYNC returns the key frame nearest to it. The
     * result is null when the source cannot be opened or decoded, and the retriever is released in
     * every case.
     */
    private Bitmap extractFrame(@NonNull String path, long time) {
        Bitmap bm = null;
        FFmpegMediaMetadataRetriever mmr = null;

        try {
            mmr = new FFmpegMediaMetadataRetriever();

            mmr.setDataSource(path);

            bm = mmr.getFrameAtTime(time, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mmr != null) {
                mmr.release();
            }
        }

        return bm;
    }

    /**
     * Writes to a fixed name in the external cache, so each call overwrites the previous file;
     * JPEG quality is 100. Any exception, including one from a null bitmap, makes it return null.
     */
    private String saveTempBitmap(String fileName, Bitmap bitmap) {
        File f = new File(getExternalCacheDir(), fileName);

        try (FileOutputStream fos = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return f.getAbsolutePath();
    }

    /**
     * Hides the landscape overlays. The playback bar is touched only when a player exists, which
     * leaves the photo layout's hidden bar alone.
     */
    private void hideOverlays() {
        if (topBarLayout != null) {
            topBarLayout.setVisibility(View.INVISIBLE);
        }

        if (player != null) {
            if (landscapePlaybackLayout != null) {
                landscapePlaybackLayout.setVisibility(View.INVISIBLE);
            }
        }

        if (landscapeModeMenuLayout != null) {
            landscapeModeMenuLayout.setVisibility(View.INVISIBLE);
        }

        if (landscapeModeMenuButton != null) {
            landscapeModeMenuButton.setVisibility(View.INVISIBLE);
        }

        if (landscapeMode180Button != null) {
            landscapeMode180Button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On confirm, deletes the file and then its database records, then finishes the activity.
     */
    private void showDeleteDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.75f);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int diaWidth = screenWidth - 20;

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = diaWidth;
        dialog.getWindow().setAttributes(params);

        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.string_title_delete);
        ((TextView) dialog.findViewById(R.id.message)).setText(R.string.string_message_delete_file);
        dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Every delete below runs between realm.beginTransaction() and realm.commitTransaction() on this one Realm
                // instance, which is closed before finish.
                io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
                realm.beginTransaction();

                // The last two path segments name the folder and the file: ".../VIDEO/ABC.MOV"
                // gives directory "VIDEO" and file "ABC.MOV", and AppUtil.getOrCreateFolder
                // rebuilds the path from them.
                String[] splits = filePath.split("\\/");

                if (splits.length < 2) {
                    return;
                }

                String directoryName = splits[splits.length - 2];
                String fileName = splits[splits.length - 1];

                File file = new File(AppUtil.getOrCreateFolder(dialog.getContext(), directoryName) + "/" + fileName);

                boolean success = true;

                if (file.exists()) {
                    success = file.delete();
                    if (!success) {
                        AppLog.error(TAG, "Failed delete: " + file.getAbsolutePath());
                    }
                }

                // Records are removed when the file was deleted or was already absent; a failed
                // delete keeps them.
                if (success) {
                    RealmQuery<tVideoManagement> query = realm.where(tVideoManagement.class);
                    // tVideoManagement stores paths as "/folder/file", for example
                    // "/VIDEO/ABC.MOV".
                    query.equalTo("savedVideoPath", "/" + directoryName + "/" + fileName);
                    tVideoManagement model = query.findFirst();
                    if (model != null) {
                        model.deleteFromRealm();
                    }

                    // Only upper-case extensions are stripped: "ABC.MOV" maps to the log
                    // "ABC.LOG", while "ABC.mov" would map to "ABC.mov.LOG".
                    String replace = fileName.replace(".MOV", "");
                    replace = replace.replace(".JPG", "");

                    String gpsLogFileName = replace + ".LOG";

                    RealmQuery<GpsLogData> query2 = realm.where(GpsLogData.class);
                    query2.equalTo("fileName", gpsLogFileName);
                    query2.equalTo("folderName", "/" + directoryName);
                    RealmResults<GpsLogData> logs = query2.findAll();

                    for (GpsLogData log : logs) {
                        if (log != null) {
                            log.deleteFromRealm();
                        }
                    }

                    RealmQuery<GpsLogManagementData> query3 = realm.where(GpsLogManagementData.class);
                    query3.equalTo("gpsLogfileName", gpsLogFileName);
                    query3.equalTo("gpsLogfolderName", "/" + directoryName);
                    RealmResults<GpsLogManagementData> result = query3.findAll();

                    for (GpsLogManagementData management : result) {
                        if (management != null) {
                            management.deleteFromRealm();
                        }
                    }
                }

                realm.commitTransaction();
                realm.close();

                finish();
            }
        });
        dialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }

        dialog.show();
    }

    /**
     * Expects a relative path "/folder/file": splitting on "/" gives an empty first element, then
     * the folder, then the file. "/EVENT/A.MOV" becomes getOrCreateFolder(this, "EVENT") +
     * "/A.MOV". An empty folder or file name yields "", and a path with fewer than three elements,
     * such as "/A.MOV", throws ArrayIndexOutOfBoundsException.
     */
    private String buildStoragePath(String path) {
        String[] splits = path.split("\\/");
        String folderPath = splits[1];
        String fileName = splits[2];

        String destDirPath = "";

        if ((folderPath.length() > 0) && (fileName.length() > 0)) {
            destDirPath = AppUtil.getOrCreateFolder(this, folderPath) + "/" + fileName;
        }

        return destDirPath;
    }

    /**
     * mediaType 0 plays a movie and 1 shows a photo; other values raise a debug message and open
     * nothing.
     */
    private void openFile(String path, int mediaType) {
        switch (mediaType) {
            case 0:
                startVideoPlayer(path);
                break;
            case 1:
                showPhoto(path);
                break;
            default:
                common.debug.MessageDialog.check("\u6b63\u3057\u3044\u30e1\u30c7\u30a3\u30a2\u30bf\u30a4\u30d7\u3092\u8a2d\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044", false);
                break;
        }
    }

    /**
     * Resets the playback controls to 00:00. For a non-empty path it creates the MoviePlayer with
     * a listener, and onSurfaceReady prepares it later; with an empty path no player is created.
     */
    private void startVideoPlayer(final String path) {
        playbackLayout.setVisibility(View.VISIBLE);
        landscapePlaybackLayout.setVisibility(View.VISIBLE);
        playOverlayButton.setVisibility(View.INVISIBLE);
        landscapePlayOverlayButton.setVisibility(View.INVISIBLE);

        playTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", 0, 0));
        landscapePlayTime.setText(String.format(Locale.getDefault(), "%02d:%02d", 0, 0));

        if (path.length() > 0) {
            player = new MoviePlayer(this, new MoviePlayer.PlayerListener() {
                @Override
                public void onSeekProcessed() {
                    AppLog.error("mExoPlayer", "onSeekProcessed");
                }

                @Override
                public void onPositionDiscontinuity(int i) {
                    AppLog.error("mExoPlayer", "onPositionDiscontinuity");
                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest) {
                    AppLog.error("mExoPlayer", "onTimelineChanged");
                }

                @Override
                public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException e) {
                    AppLog.error("mExoPlayer", "onPlayerError");
                    // Disabling the controls and showing the dialog are posted to the main looper
                    // so they run on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideControls();

                            showPlaybackError();
                        }
                    });
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
                    AppLog.error("mExoPlayer", "onTracksChanged");
                }

                @Override
                public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {
                    AppLog.error("mExoPlayer", "onPlaybackParametersChanged");
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    AppLog.error("mExoPlayer", "onLoadingChanged");
                    // The first loading callback restores the position (0 on a first open), the
                    // cut mode on both lists and the flip state.
                    if (!playerStarted) {
                        player.seekTo(playbackPosition);
                        modeButtons.get(viewMode).performClick();
                        landscapeModeButtons.get(viewMode).performClick();

                        if (flipped) {
                            mode180Button.setSelected(false);
                            toggleFlipMode(mode180Button);
                        }

                        playerStarted = true;
                    }
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    AppLog.error("mExoPlayer", "onPlayerStateChanged");
                    // The updater follows playWhenReady, so it runs while playback is requested
                    // and stops otherwise.
                    if (playWhenReady) {
                        startProgressUpdates();
                    } else {
                        stopProgressUpdates();
                    }

                    // 3: ready, 4: ended
                    if (playbackState == 3) {
                        // The duration in milliseconds is cast to int, which holds up to about
                        // 24.8 days.
                        seekBar.setMax((int) player.getDuration());
                        landscapeSeekBar.setMax((int) player.getDuration());
                    } else if (playbackState == 4) {
                        // At the end playback is paused and rewound to the start, ready for the
                        // next tap.
                        pausePlayback();
                        player.seekTo(0L);
                    }
                }
            });

            player.setDataSource(path);

            warpingView.release();
        }
    }

    /**
     * Both need a non-null player, since the updater runs on its handler; callers test player
     * first.
     */
    private void startProgressUpdates() {
        player.getHandler().post(progressUpdater);
    }

    private void stopProgressUpdates() {
        player.getHandler().removeCallbacks(progressUpdater);
    }

    /**
     * Posts through the activity's handler. 4K items get the 4K message; other items, or a null
     * currentItem, get the full HD message.
     */
    private void showPlaybackError() {
        if (handler != null) {
            handler.post(() -> {
                if (currentItem != null) {
                    if (currentItem.resolution == MediaItem.RESOLUTION_4K) {
                        SingleDialog dialog2 = new SingleDialog(this);
                        dialog2.setMessage(R.string.string_error_cannot_play_file_4k);
                        dialog2.setPositiveButton(null);
                        dialog2.show();
                    } else {
                        SingleDialog dialog2 = new SingleDialog(this);
                        dialog2.setMessage(R.string.string_error_cannot_play_file_fullhd);
                        dialog2.setPositiveButton(null);
                        dialog2.show();
                    }
                } else {
                    SingleDialog dialog2 = new SingleDialog(this);
                    dialog2.setMessage(R.string.string_error_cannot_play_file_fullhd);
                    dialog2.setPositiveButton(null);
                    dialog2.show();
                }
            });
        }
    }

    /**
     * Starts playback and the updater and switches both play buttons to the pause icon.
     */
    private void showPausedState() {
        playButton.setImageResource(R.drawable.selector_pause);
        landscapePlayButton.setImageResource(R.drawable.selector_pause);

        if (player != null) {
            player.play();

            startProgressUpdates();
        }
    }

    /**
     * Pauses and stops the updater, and both play buttons show the play icon.
     */
    private void pausePlayback() {
        playButton.setImageResource(R.drawable.selector_play);
        landscapePlayButton.setImageResource(R.drawable.selector_play);

        if (player != null) {
            player.pause();

            stopProgressUpdates();
        }
    }

    /**
     * Runs after a playback error. It hides the fullscreen and VR buttons and dims and disables
     * the portrait controls, including the gamma bar; the landscape controls are not changed.
     */
    private void hideControls() {
        findViewById(R.id.fullscreen_button).setVisibility(View.GONE);
        findViewById(R.id.vr_button).setVisibility(View.GONE);

        for (ImageView button : modeButtons) {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        }

        mode180Button.setAlpha(0.5f);
        mode180Button.setEnabled(false);

        seekBar.setAlpha(0.5f);
        seekBar.setEnabled(false);

        playButton.setAlpha(0.5f);
        playButton.setEnabled(false);

        playOverlayButton.setVisibility(View.GONE);

        findViewById(R.id.gamma_seekbar).setAlpha(0.5f);
        findViewById(R.id.gamma_seekbar).setEnabled(false);
    }

    /**
     * Restores the landscape overlays. The mode menu stays closed, and its button shows the active
     * mode's icon again.
     */
    private void showOverlays() {
        if (topBarLayout != null) {
            topBarLayout.setVisibility(View.VISIBLE);
        }

        if (player != null) {
            if (landscapePlaybackLayout != null) {
                landscapePlaybackLayout.setVisibility(View.VISIBLE);
            }
        }

        if (landscapeModeMenuButton != null) {
            landscapeModeMenuButton.setVisibility(View.VISIBLE);
            landscapeModeMenuButton.setImageDrawable(landscapeModeButtons.get(viewMode).getDrawable());
        }

        if (landscapeMode180Button != null) {
            landscapeMode180Button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Photo mode hides the playback and speed UI, uploads the texture, then replays the stored cut
     * mode and flip state.
     */
    private void showPhoto(String path) {
        playbackLayout.setVisibility(View.INVISIBLE);
        landscapePlaybackLayout.setVisibility(View.INVISIBLE);
        playOverlayButton.setVisibility(View.INVISIBLE);
        landscapePlayOverlayButton.setVisibility(View.INVISIBLE);
        if (speedLayout != null)
            speedLayout.setVisibility(View.INVISIBLE);
        if (landscapeSpeedLayout != null)
            landscapeSpeedLayout.setVisibility(View.INVISIBLE);

        loadTexture(path);

        modeButtons.get(viewMode).performClick();
        landscapeModeButtons.get(viewMode).performClick();

        if (flipped) {
            mode180Button.setSelected(false);
            toggleFlipMode(mode180Button);
        }
    }

    /**
     * An empty path or an undecodable file leaves the current texture unchanged.
     */
    private void loadTexture(String path) {
        if (path.length() > 0) {
            Bitmap bitmap = BitmapDecoder.decodeFile(path);
            if (bitmap != null) {
                warpingView.setTextureBitmap(bitmap);
            }
        }
    }

    /**
     * Movie modes read the GPS log and capture data from Realm, and photo modes read EXIF. A null
     * or other mode starts nothing, so gpsLoading stays false and the map shows the not-found
     * notice.
     */
    private void loadMediaInfo(String recordMode, String path) {
        if (recordMode != null) {
            switch (recordMode) {
                case "VIDEO":
                case "EVENT":
                case "PARKING":
                case "MANUAL":
                    loadGpsAndMetadata(recordMode, path);
                    break;
                case "PHOTO":
                case "PHOTOLOG":
                    loadPhotoMetadata(recordMode, path);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on a new thread. The photo's EXIF position becomes a single location, published before
     * the slower metadata scan; an IOException publishes an empty list, so the map still resolves.
     */
    private void loadPhotoMetadata(final String recordMode, final String photoFilePath) {
        gpsLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Location> loaded = new ArrayList<>();
                try {
                    ExifInterface exif = new ExifInterface(photoFilePath);
                    float[] latLong = new float[2];
                    // The boolean result of getLatLong is not used, so an untagged photo keeps the
                    // zeroed array.
                    exif.getLatLong(latLong);
                    latitude = latLong[0];
                    longitude = latLong[1];

                    Location location = new Location("gps");
                    location.setAccuracy(0.0f);
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    location.setSpeed(0.0f);
                    location.setBearing(0.0f);
                    location.setTime(0L);

                    loaded.add(location);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Publishing here ends gpsLoading before the metadata scan, so the map does not
                // wait for it.
                publishGpsLocations(loaded);

                try {
                    // Directories are walked in order, and a later directory overwrites any
                    // exposure, ISO or shutter value it also contains. A read error is printed and
                    // keeps what was already found.
                    Iterator<Directory> iterator = JpegMetadataReader.readMetadata(new File(photoFilePath)).getDirectories().iterator();

                    // stop once both ISO and shutter speed have been found
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        Directory directory = iterator.next();

                        // exposure bias
                        if (directory.containsTag(37380)) {
                            exposure = directory.getDouble(37380);
                        }

                        // ISO speed
                        if (directory.containsTag(34855)) {
                            iso = String.valueOf(directory.getInt(34855));
                        }

                        // exposure time
                        if (directory.containsTag(33434)) {
                            // Exposure times of one second or more show whole seconds, so 2.0
                            // gives "2"; shorter ones show the reciprocal, so 0.125 gives "1/8".
                            if (directory.getDouble(33434) >= 1.0) {
                                shutterSpeed = String.format(Locale.getDefault(), "%d", (int) directory.getDouble(33434));
                            } else {
                                shutterSpeed = String.format(Locale.getDefault(), "1/%d", (int) (1.0 / directory.getDouble(33434)));
                            }
                        }
                    } while (iso.length() <= 0 || shutterSpeed.length() <= 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Hands the locations read on a loader thread to the UI thread, and shows a map that became
     * ready while they were loading.
     */
    private void publishGpsLocations(final ArrayList<Location> loaded) {
        // Runs on the UI thread, so gpsLocations and pendingMap are changed there. A stored map is
        // redrawn through onMapReady.
        runOnUiThread(() -> {
            gpsLocations.addAll(loaded);
            gpsLoading = false;
            if (pendingMap != null) {
                onMapReady(pendingMap);
            }
        });
    }

    /**
     * Runs on a new thread with its own Realm instance, closed before the file parse. GPS rows
     * matching the folder "/" + recordMode and the movie's log name go to publishGpsLocations.
     * Capture settings, recording time and position are read next, and the movie header gives the
     * frame-rate label.
     */
    private void loadGpsAndMetadata(final String recordMode, final String movieFilePath) {
        gpsLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                io.realm.Realm realm = io.realm.Realm.getDefaultInstance();

                String movieFileName = new File(movieFilePath).getName();

                RealmQuery<GpsLogData> query = realm.where(GpsLogData.class);
                query.equalTo("folderName", "/" + recordMode);
                // "ABC.MOV" becomes "ABC.LOG".
                query.equalTo("fileName", movieFileName.replace(".MOV", "").replace(".JPG", "") + ".LOG");

                final ArrayList<Location> loaded = new ArrayList<>();

                for (GpsLogData logData : query.findAll()) {
                    Location location = new Location("gps");
                    // Accuracy encodes the row's state flag: 0 when it is set and 1000 otherwise.
                    // onProgressChanged shows a speed only for an accuracy of 0 or less.
                    location.setAccuracy(logData.realmGet$state() ? 0.0f : 1000.0f);
                    location.setLatitude(logData.realmGet$latitude());
                    location.setLongitude(logData.realmGet$longitude());
                    location.setSpeed(logData.realmGet$speed().floatValue());
                    location.setBearing(logData.realmGet$course().floatValue());

                    // Reception time in epoch milliseconds, matched against the playback position
                    // in onProgressChanged.
                    location.setTime(logData.realmGet$gpsReceptionTime().getTime());

                    loaded.add(location);
                }

                publishGpsLocations(loaded);

                RealmQuery<GpsLogManagementData> logManagementQuery = realm.where(GpsLogManagementData.class);
                logManagementQuery.equalTo("gpsLogfolderName", "/" + recordMode);
                logManagementQuery.equalTo("gpsLogfileName", movieFileName.replace(".MOV", "").replace(".JPG", "") + ".LOG");
                GpsLogManagementData logManagementData = logManagementQuery.findFirst();

                AppLog.info(TAG, "managementData: " + logManagementData);

                if (logManagementData != null) {
                    if (logManagementData.realmGet$UTC() != null) {
                        // UTC is parsed with the pattern yyyy.MM.dd HH:mm:ss, and
                        // onProgressChanged treats the result as the time at the end of the
                        // recording.
                        Date dateUTC = AppUtil.parseUtcDate(logManagementData.realmGet$UTC(), "yyyy.MM.dd HH:mm:ss");
                        recordTimeMillis = dateUTC.getTime();
                        AppLog.info(TAG, "Time: " + logManagementData.realmGet$UTC() + " \u2192 " + recordTimeMillis);
                    }

                    if (logManagementData.realmGet$EXP() != null) {
                        // EXP is stored in tenths: "-5" gives -0.5 and "3" gives 0.3, while 0
                        // stays 0.
                        exposure = Double.parseDouble(logManagementData.realmGet$EXP());
                        if (exposure != 0) {
                            exposure = exposure / 10.0;
                        }
                    }

                    if (logManagementData.realmGet$TRS() != null) {
                        sensitivity = logManagementData.realmGet$TRS();
                    }

                    if (logManagementData.realmGet$PRT() != null) {
                        String value = logManagementData.realmGet$PRT();

                        // PRT is compared as an integer with the value of PowerSaveMode.ECONOMY;
                        // any other number shows the normal mode text.
                        if (Integer.parseInt(value) == PowerSaveMode.ECONOMY.getValue()) {
                            parkingRecordMode = getString(R.string.string_parking_record_mode_economy);
                        } else {
                            parkingRecordMode = getString(R.string.string_parking_record_mode_normal);
                        }
                    }
                }

                RealmQuery<tVideoManagement> vQuery = realm.where(tVideoManagement.class);
                vQuery.equalTo("folderName", "/" + recordMode);
                vQuery.equalTo("fileName", movieFileName);
                tVideoManagement videoManagement = vQuery.findFirst();

                // The capture coordinates are copied only when both are present, and a missing
                // record resets them to 0.
                if (videoManagement != null) {
                    if ((videoManagement.realmGet$captureLatitude() != null) && (videoManagement.realmGet$captureLongitude() != null)) {
                        latitude = videoManagement.realmGet$captureLatitude();
                        longitude = videoManagement.realmGet$captureLongitude();
                    }
                } else {
                    latitude = 0.0;
                    longitude = 0.0;
                }

                realm.close();

                try {
                    com.coremedia.iso.IsoFile isoFile = new com.coremedia.iso.IsoFile(movieFilePath);

                    // Kept when isoFile.getMovieBox() returns null, which gives the "27.5" label.
                    double lengthInSeconds = 27.5;

                    if (isoFile.getMovieBox() != null) {
                        // The value is the movie header timescale divided by 1000, not a length. A
                        // timescale of 90000 gives 90.0 and the "27.5" label, 13000 gives 13.0 and
                        // "13.75", and 5000 gives 5.0 and "5.2".
                        lengthInSeconds = isoFile.getMovieBox().getMovieHeaderBox().getTimescale() / 1000.0;
                    }

                    isoFile.close();

                    if (lengthInSeconds <= 5.3f) {
                        frameRate = "5.2";
                    } else if (lengthInSeconds <= 13.85f) {
                        frameRate = "13.75";
                    } else {
                        frameRate = "27.5";
                    }
                } catch (IOException e2) {
                    // On an IOException frameRate keeps its previous value, empty at first, so the
                    // info dialog then shows only the unit.
                    e2.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Looks for an installed application whose process name equals the target package. The result
     * chooses between launching that app and opening the store page.
     */
    private boolean isVrAppInstalled() {
        boolean found = false;
        final PackageManager pm = getPackageManager();
        List<ApplicationInfo> pkg_list = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo ai : pkg_list) {
            if (ai.processName.equals("jp.co.galrotra.dactionvr")) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Picks the layout from mediaType and recordMode: parking, event, other movie or photo. The
     * dialog is 40 pixels narrower than the screen, and its labels come from currentItem and the
     * fields the loader threads set.
     */
    private void showInfoDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.75f);

        if (currentItem.mediaType == 0) {
            if (currentItem.recordMode.equals("PARKING")) {
                dialog.setContentView(R.layout.info_movie_file_parking);

                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int diaWidth = screenWidth - 40;

                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = diaWidth;
                dialog.getWindow().setAttributes(params);

                if (dateFormat != null) {
                    switch (dateFormat) {
                        case YYYYMMDD:
                            // Info dates include the year, so YYYYMMDD gives "yyyy/MM/dd  HH:mm"
                            // with two spaces before the time.
                            String dateText = AppUtil.formatTimestamp(currentItem.timeMillis, "yyyy/MM/dd  HH:mm");
                            ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText);
                            break;
                        case MMDDYYYY:
                            String dateText2 = AppUtil.formatTimestamp(currentItem.timeMillis, "MM/dd/yyyy  HH:mm");
                            ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText2);
                            break;
                        case DDMMYYYY:
                            String dateText3 = AppUtil.formatTimestamp(currentItem.timeMillis, "dd/MM/yyyy  HH:mm");
                            ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText3);
                            break;
                    }
                }

                ((TextFitTextView) dialog.findViewById(R.id.info_record_mode)).setText(getString(R.string.string_title_parking));

                if (currentItem.resolution == MediaItem.RESOLUTION_FULL_HD) {
                    ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString(R.string.string_resolution_fullhd));
                } else if (currentItem.resolution == MediaItem.RESOLUTION_4K) {
                    ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString(R.string.string_resolution_4k));
                }

                ((TextFitTextView) dialog.findViewById(R.id.info_exposure)).setText(exposure + " " + getString(R.string.string_exposure_unit));
                ((TextFitTextView) dialog.findViewById(R.id.info_parking_record_mode)).setText(parkingRecordMode);
                ((TextFitTextView) dialog.findViewById(R.id.info_frame_rate)).setText(frameRate + " " + getString(R.string.string_frame_rate_unit));

                // The sensitivity text and each entry of the values array are parsed as floats and
                // matched within 0.01, so "1" matches "1.0". The display name at the same index is
                // shown when that array is long enough.
                if (sensitivity != null && !sensitivity.isEmpty()) {
                    String[] sensitivities = getResources().getStringArray(R.array.values_parking_sensitivity);
                    for (int i = 0; i < sensitivities.length; i++) {
                        if (Math.abs(Float.valueOf(sensitivity) - Float.valueOf(sensitivities[i])) < 0.01f) {
                            String[] displayNames = getResources().getStringArray(R.array.displays_parking_sensitivity);
                            if (displayNames.length > i) {
                                ((TextFitTextView) dialog.findViewById(R.id.info_trigger_sensitivity)).setText(displayNames[i]);
                            }
                            break;
                        }
                    }
                }
            } else if (currentItem.recordMode.equals("EVENT")) {
                // The event layout shows the full HD label whatever the item's resolution.
                dialog.setContentView(R.layout.info_movie_file_event);

                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int diaWidth = screenWidth - 40;

                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = diaWidth;
                dialog.getWindow().setAttributes(params);

                if (dateFormat != null) {
                    switch (dateFormat) {
                        case YYYYMMDD:
                            String dateText = AppUtil.formatTimestamp(currentItem.timeMillis, "yyyy/MM/dd  HH:mm");
                            ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText);
                            break;
                        case MMDDYYYY:
                            String dateText2 = AppUtil.formatTimestamp(currentItem.timeMillis, "MM/dd/yyyy  HH:mm");
                            ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText2);
                            break;
                        case DDMMYYYY:
                            String dateText3 = AppUtil.formatTimestamp(currentItem.timeMillis, "dd/MM/yyyy  HH:mm");
                            ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText3);
                            break;
                    }
                }

                ((TextFitTextView) dialog.findViewById(R.id.info_record_mode)).setText(getString(R.string.string_title_event));
                ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString(R.string.string_resolution_fullhd));
                ((TextFitTextView) dialog.findViewById(R.id.info_latitude)).setText(String.format(Locale.getDefault(), "%.6f" , latitude));
                ((TextFitTextView) dialog.findViewById(R.id.info_longitude)).setText(String.format(Locale.getDefault(), "%.6f" , longitude));
                ((TextFitTextView) dialog.findViewById(R.id.info_exposure)).setText(exposure + " " + getString(R.string.string_exposure_unit));
                ((TextFitTextView) dialog.findViewById(R.id.info_frame_rate)).setText(frameRate + " " + getString(R.string.string_frame_rate_unit));

                if (sensitivity != null && !sensitivity.isEmpty()) {
                    String[] sensitivities = getResources().getStringArray(R.array.values_event_sensitivity);
                    for (int i = 0; i < sensitivities.length; i++) {
                        if (Math.abs(Float.valueOf(sensitivity) - Float.valueOf(sensitivities[i])) < 0.01f) {
                            String[] displayNames = getResources().getStringArray(R.array.displays_event_sensitivity);
                            if (displayNames.length > i) {
                                ((TextFitTextView) dialog.findViewById(R.id.info_trigger_sensitivity)).setText(displayNames[i]);
                            }
                            break;
                        }
                    }
                }
            } else {
                dialog.setContentView(R.layout.info_movie_file);

                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int diaWidth = screenWidth - 40;

                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = diaWidth;
                dialog.getWindow().setAttributes(params);

                if (dateFormat != null) {
                    switch (dateFormat) {
                        case YYYYMMDD:
                            String dateText = AppUtil.formatTimestamp(currentItem.timeMillis, "yyyy/MM/dd  HH:mm");
                            ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText);
                            break;
                        case MMDDYYYY:
                            String dateText2 = AppUtil.formatTimestamp(currentItem.timeMillis, "MM/dd/yyyy  HH:mm");
                            ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText2);
                            break;
                        case DDMMYYYY:
                            String dateText3 = AppUtil.formatTimestamp(currentItem.timeMillis, "dd/MM/yyyy  HH:mm");
                            ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText3);
                            break;
                    }
                }

                // Among the other movie modes, VIDEO and MANUAL get a mode label, and any other
                // value leaves the layout's text.
                if (currentItem.recordMode.equals("VIDEO")) {
                    ((TextFitTextView) dialog.findViewById(R.id.info_record_mode)).setText(getString(R.string.string_title_video));
                } else if (currentItem.recordMode.equals("MANUAL")) {
                    ((TextFitTextView) dialog.findViewById(R.id.info_record_mode)).setText(getString(R.string.string_title_manual));
                }

                if (currentItem.resolution == MediaItem.RESOLUTION_FULL_HD) {
                    ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString(R.string.string_resolution_fullhd));
                } else if (currentItem.resolution == MediaItem.RESOLUTION_4K) {
                    ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString(R.string.string_resolution_4k));
                }

                ((TextFitTextView) dialog.findViewById(R.id.info_latitude)).setText(String.format(Locale.getDefault(), "%.6f" , latitude));
                ((TextFitTextView) dialog.findViewById(R.id.info_longitude)).setText(String.format(Locale.getDefault(), "%.6f" , longitude));
                ((TextFitTextView) dialog.findViewById(R.id.info_exposure)).setText(exposure + " " + getString(R.string.string_exposure_unit));
                ((TextFitTextView) dialog.findViewById(R.id.info_frame_rate)).setText(frameRate + " " + getString(R.string.string_frame_rate_unit));
            }
        } else {
            // The photo layout adds the ISO and shutter strings from EXIF. Latitude and longitude
            // print with six decimals in the default locale, so 35.1 shows as "35.100000".
            dialog.setContentView(R.layout.info_photo_file);

            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int diaWidth = screenWidth - 40;

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = diaWidth;
            dialog.getWindow().setAttributes(params);

            if (dateFormat != null) {
                switch (dateFormat) {
                    case YYYYMMDD:
                        String dateText = AppUtil.formatTimestamp(currentItem.timeMillis, "yyyy/MM/dd  HH:mm");
                        ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText);
                        break;
                    case MMDDYYYY:
                        String dateText2 = AppUtil.formatTimestamp(currentItem.timeMillis, "MM/dd/yyyy  HH:mm");
                        ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText2);
                        break;
                    case DDMMYYYY:
                        String dateText3 = AppUtil.formatTimestamp(currentItem.timeMillis, "dd/MM/yyyy  HH:mm");
                        ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(dateText3);
                        break;
                }
            }

            if (currentItem.resolution == MediaItem.RESOLUTION_FULL_HD) {
                ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString(R.string.string_resolution_fullhd));
            } else if (currentItem.resolution == MediaItem.RESOLUTION_4K) {
                ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString(R.string.string_resolution_4k));
            }

            ((TextFitTextView) dialog.findViewById(R.id.info_latitude)).setText(String.format(Locale.getDefault(), "%.6f" , latitude));
            ((TextFitTextView) dialog.findViewById(R.id.info_longitude)).setText(String.format(Locale.getDefault(), "%.6f" , longitude));
            ((TextFitTextView) dialog.findViewById(R.id.info_exposure)).setText(exposure + " " + getString(R.string.string_exposure_unit));
            ((TextFitTextView) dialog.findViewById(R.id.info_iso_sensitivity)).setText(iso);
            ((TextFitTextView) dialog.findViewById(R.id.info_shutter_speed)).setText(shutterSpeed);
        }

        for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }

        dialog.show();
    }

    private void showLocationNotFound() {
        findViewById(R.id.location_not_found).setVisibility(View.VISIBLE);
    }

    private void showNoInternet() {
        findViewById(R.id.no_internet_connection).setVisibility(View.VISIBLE);
    }

    /**
     * The single-location case marks the point and zooms to level 14 around it.
     */
    private void moveMapToLocation(com.google.android.gms.maps.GoogleMap map) {
        // Both coordinates within 1e-7 of zero count as no fix. This covers the 0,0 point added
        // when a photo has no GPS tag.
        if (Math.abs(gpsLocations.get(0).getLatitude()) < 1.0E-7F && Math.abs(gpsLocations.get(0).getLongitude()) < 1.0E-7F) {
            showLocationNotFound();
            return;
        }

        LatLng coordinate = new LatLng(gpsLocations.get(0).getLatitude(), gpsLocations.get(0).getLongitude());

        com.google.android.gms.maps.model.MarkerOptions marker = new com.google.android.gms.maps.model.MarkerOptions();
        marker.position(coordinate);

        map.addMarker(marker);
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(coordinate, 14.0F));
    }

    /**
     * With several locations, draws them in list order as a blue 5-pixel polyline, marks the first
     * as "Start" and the last as "End", and fits the camera to their bounds.
     */
    private void showRouteOnMap(com.google.android.gms.maps.GoogleMap map) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        PolylineOptions line = new PolylineOptions();
        line.color(Color.BLUE);
        line.width(5f);

        for (Location location : gpsLocations) {
            LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());

            line.add(loc);
            bounds.include(loc);
        }

        map.addPolyline(line);

        LatLngBounds latLngBounds = bounds.build();
        LatLng start = new LatLng(gpsLocations.get(0).getLatitude(), gpsLocations.get(0).getLongitude());
        LatLng end = new LatLng(gpsLocations.get(gpsLocations.size() - 1).getLatitude(), gpsLocations.get(gpsLocations.size() - 1).getLongitude());

        com.google.android.gms.maps.model.MarkerOptions startMarker = new com.google.android.gms.maps.model.MarkerOptions();
        startMarker.position(start);
        startMarker.title("Start");
        map.addMarker(startMarker);

        com.google.android.gms.maps.model.MarkerOptions endMaker = new com.google.android.gms.maps.model.MarkerOptions();
        endMaker.position(end);
        endMaker.title("End");
        map.addMarker(endMaker);

        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
    }

    /**
     * Stops the updater so its animations do not fight the finger, and seeking keeps a pending run
     * from reposting.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        AppLog.error(TAG, "onStartTrackingTouch: " + String.valueOf(seekBar.getProgress()));
        if (player != null) {
            if (player.isPlaying()) {
                stopProgressUpdates();
            }
        }

        seeking = true;
    }

    /**
     * Resumes polling only if the player is still playing.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;

        if (player != null) {
            if (player.isPlaying()) {
                startProgressUpdates();

                AppLog.error(TAG, "onStopTrackingTouch: " + String.valueOf(seekBar.getProgress()));
            }
        }
    }

    /**
     * Fires for user drags, updater animations and setProgress calls from code. Only user changes
     * seek the player, but all of them update the time labels and the speed.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        AppLog.error(TAG, "onProgressChanged: " + String.valueOf(progress));

        playbackPosition = progress;

        if (fromUser) {
            if (player != null) {
                player.seekTo(progress);
            }
        }

        // 83,500 ms gives 83 s, shown as "01:23".
        long seconds = (long) Math.floor(progress / 1000.0);
        long s = seconds % 60;
        long m = (seconds / 60) % 60;

        playTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", m, s));
        landscapePlayTime.setText(String.format(Locale.getDefault(), "%02d:%02d", m, s));

        if (speedText != null) {
            Location location = null;

            if (gpsLocations != null && player != null) {
                // recordTimeMillis is taken as the end time: with a duration of 60,000 and
                // progress 15,000 the target is recordTimeMillis − 45,000. The first location
                // within 1000 ms of the target is used, and the search is skipped while the target
                // stays within 1000 ms of the last search.
                long gpsTime = recordTimeMillis - player.getDuration() + progress;

                if (Math.abs(lastGpsTime - gpsTime) > 1000) {
                    for (int i = 0; i < gpsLocations.size(); i++) {
                        Location loc = gpsLocations.get(i);

                        if (Math.abs(loc.getTime() - gpsTime) <= 1000) {
                            location = loc;
                            break;
                        }
                    }

                    lastGpsTime = gpsTime;
                    currentLocation = location;
                } else {
                    location = currentLocation;
                }
            }

            // A speed is shown only for a location with accuracy 0 or less; otherwise both labels
            // show "---".
            if (location != null && location.getAccuracy() <= 0.0f) {
                float speed = location.getSpeed();

                if (speedUnit != null) {
                    switch (speedUnit) {
                        case KMH: {
                            speed = location.getSpeed();
                            break;
                        }
                        case MPH: {
                            // MPH divides the stored value by 1.6, so 80 becomes 50, and "%.0f"
                            // rounds, so 49.6 shows "50".
                            speed = location.getSpeed() / 1.6f;
                            break;
                        }
                    }
                }

                speedText.setText(String.format(Locale.getDefault(), "%.0f", speed));

                landscapeSpeedText.setText(String.format(Locale.getDefault(), "%.0f", speed));
            } else {
                speedText.setText("---");

                if (landscapeSpeedText != null)
                    landscapeSpeedText.setText("---");
            }
        }
    }

    /**
     * The conversion listener in convertVideo calls the UI methods below, so each posts its work
     * with runOnUiThread.
     */
    public void showConvertLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (convertLayout != null) {
                    convertLayout.setVisibility(View.VISIBLE);
                    convertLayout.setOnClickListener(null);
                    convertProgressBar.setProgress(0);
                    convertProgressBar.setMax(100);
                }
            }
        });
    }

    /**
     * Hides the conversion panel and zeroes the bar, the counters, the file name and the
     * thumbnail.
     */
    public void resetConvertProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                convertLayout.setVisibility(View.INVISIBLE);
                convertProgressBar.setProgress(0);
                convertProgressBar.setMax(100);
                progressCurrentLabel.setText("0");
                convertTotalLabel.setText("0");
                fileNameText.setText("");
                thumbnailImage.setImageBitmap(null);
            }
        });
    }

    /**
     * The percentage is cast to int, so current 37.6 of total 100 gives 37; the labels round to
     * whole numbers.
     */
    public void updateConvertProgress(final double current, final double total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int progress = (int) (100 * current / total);
                convertProgressBar.setProgress(progress);
                progressCurrentLabel.setText(String.format(Locale.getDefault(), "%.0f", current));
                convertTotalLabel.setText(String.format(Locale.getDefault(), "%.0f", total));
            }
        });
    }

    /**
     * A square thumbnail goes to the square image view and hides the other one; a non-square or
     * null thumbnail goes to the regular view.
     */
    public void setConvertThumbnail(final String fileName, final Bitmap thumbnail) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fileNameText != null) {
                    fileNameText.setText(fileName);
                }

                if ((thumbnail != null) && (thumbnail.getWidth() == thumbnail.getHeight())) {
                    if (thumbnailImage != null) {
                        thumbnailImage.setVisibility(View.GONE);
                    }

                    if (thumbnailSquareImage != null) {
                        thumbnailSquareImage.setVisibility(View.VISIBLE);
                        thumbnailSquareImage.setImageBitmap(thumbnail);
                    }
                } else {
                    if (thumbnailSquareImage != null) {
                        thumbnailSquareImage.setVisibility(View.GONE);
                    }

                    if (thumbnailImage != null) {
                        thumbnailImage.setImageBitmap(thumbnail);
                    }
                }
            }
        });
    }

    /**
     * Does nothing before the first onResume or after destruction. The popup is created once and
     * reused.
     */
    public void showChangeDirectoryDialog() {
        if (!resumed) {
            return;
        }

        if (changeDirectoryDialog == null) {
            changeDirectoryDialog = new LoadingAnimationPopup(this, R.layout.popup_loading_change_app_data_directory);
        }

        ((TextView) changeDirectoryDialog.getContentView().findViewById(R.id.label_loading)).setText(R.string.string_loading_change_data_directory);
        ((TextView) changeDirectoryDialog.getContentView().findViewById(R.id.label_loading_message)).setText(R.string.string_loading_change_file_data_directory_message);

        if (isDestroyed())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (changeDirectoryDialog != null) {
                    if (!changeDirectoryDialog.isShowing()) {
                        changeDirectoryDialog.showAnimated();
                    }
                }
            }
        });
    }

    /**
     * Dismisses changeDirectoryDialog if it is showing.
     */
    public void hideSavingDialog() {
        if (isDestroyed())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (changeDirectoryDialog != null) {
                    if (changeDirectoryDialog.isShowing()) {
                        changeDirectoryDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * The converting popup is created once and shown if it is not already visible.
     */
    public void showConvertingAnimation() {
        if (convertDialog == null) {
            convertDialog = new LoadingAnimationPopup(this, R.layout.popup_add_audio_amimation);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (convertDialog != null) {
                    if (!convertDialog.isShowing()) {
                        convertDialog.showAnimated();
                    }
                }
            }
        });
    }
    public void hideConvertProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (convertDialog != null) {
                    if (convertDialog.isShowing()) {
                        convertDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * The saving popup is created once and shown if it is not already visible.
     */
    public void showSavingAnimation() {
        if (savingDialog == null) {
            savingDialog = new LoadingAnimationPopup(this, R.layout.popup_saving_amimation);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (savingDialog != null) {
                    if (!savingDialog.isShowing()) {
                        savingDialog.showAnimated();
                    }
                }
            }
        });
    }

    public void hideSavingAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (savingDialog != null) {
                    if (savingDialog.isShowing()) {
                        savingDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Shows the conversion panel and makes sure a subfolder of the public Movies directory, or of
     * DCIM as a fallback, exists. It then converts with descending RecordConfig sizes: a 4K item
     * tries 3840×1920, 2560×1280, then 1920×960, and other items try 2560×1280, then 1920×960. A
     * plain failure moves to the next size, out of memory stops at once with a general error, and
     * failure at the last size shows a resolution-specific error.
     */
    private void saveConvertedVideo(@NonNull final String videoPath, final @NonNull RenderMode renderMode, @Nullable final Bitmap thumbnail) {
        showConvertLayout();

        File sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        File newPath = new File(sdCardDirectory.getPath() + "/d'Action 360/");

        try {
            if (!newPath.exists()) {
                if (!newPath.mkdir()) {
                    AppLog.error(TAG, newPath.getPath() + " \u3092\u4f5c\u6210\u3067\u304d\u307e\u305b\u3093\u3002");

                    sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

                    newPath = new File(sdCardDirectory.getPath() + "/d'Action 360/");

                    if (!newPath.exists()) {
                        if (!newPath.mkdir()) {
                            AppLog.error(TAG, newPath.getPath() + " \u3092\u4f5c\u6210\u3067\u304d\u307e\u305b\u3093\u3002");
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            resetConvertProgress();
            return;
        }

        // Without an item there is no resolution to choose from, so no conversion starts.
        if (currentItem == null)
            return;

        final File saveDirectory = newPath;

        if (currentItem.resolution == MediaItem.RESOLUTION_4K) {
            convertVideo(videoPath, saveDirectory, renderMode, thumbnail, new RecordConfig(3840, 1920), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg != null) {
                        // 0: failure, 1: success, -1: out of memory

                        if (msg.arg1 > 0) {
                            return true;
                        } else if (msg.arg1 == -1) {
                            resetConvertProgress();
                            showPanoramaSaveError();
                            return false;
                        } else {
                            convertVideo(videoPath, saveDirectory, renderMode, thumbnail, new RecordConfig(2560, 1280), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg2) {
                                    if (msg2 != null) {
                                        // 0: failure, 1: success, -1: out of memory

                                        if (msg2.arg1 > 0) {
                                            return true;
                                        } else if (msg2.arg1 == -1) {
                                            resetConvertProgress();
                                            showPanoramaSaveError();
                                            return false;
                                        } else {
                                            convertVideo(videoPath, saveDirectory, renderMode, thumbnail, new RecordConfig(1920, 960), new Handler.Callback() {
                                                @Override
                                                public boolean handleMessage(Message msg3) {
                                                    if (msg3 != null) {
                                                        // 0: failure, 1: success, -1: out of memory

                                                        if (msg3.arg1 > 0) {
                                                            return true;
                                                        } else {
                                                            final int r1 = msg3.arg1;

                                                            resetConvertProgress();

                                                            if (r1 == -1) {
                                                                showPanoramaSaveError();
                                                                return false;
                                                            }

                                                            runOnUiThread(() -> {
                                                                SingleDialog dialog1 = new SingleDialog(ViewerActivity.this);
                                                                dialog1.setMessage(R.string.string_error_save_panorama_video_from_4k);
                                                                dialog1.setPositiveButton(null);
                                                                dialog1.show();
                                                            });

                                                            return false;
                                                        }
                                                    }

                                                    return true;
                                                }
                                            });
                                            // Returns false after starting the next, smaller
                                            // attempt; convertVideo does not read these boolean
                                            // results.
                                            return false;
                                        }
                                    }

                                    return true;
                                }
                            });
                            return false;
                        }
                    }

                    return true;
                }
            });
        } else {
            convertVideo(videoPath, saveDirectory, renderMode, thumbnail, new RecordConfig(2560, 1280), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg != null) {
                        // 0: failure, 1: success, -1: out of memory

                        if (msg.arg1 > 0) {
                            return true;
                        } else if (msg.arg1 == -1) {
                            resetConvertProgress();
                            showPanoramaSaveError();
                            return false;
                        } else {
                            convertVideo(videoPath, saveDirectory, renderMode, thumbnail, new RecordConfig(1920, 960), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg2) {
                                    if (msg2 != null) {
                                        // 0: failure, 1: success, -1: out of memory

                                        if (msg2.arg1 > 0) {
                                            return true;
                                        } else {
                                            final int r1 = msg2.arg1;

                                            resetConvertProgress();

                                            if (r1 == -1) {
                                                showPanoramaSaveError();
                                                return false;
                                            }

                                            runOnUiThread(() -> {
                                                SingleDialog dialog1 = new SingleDialog(ViewerActivity.this);
                                                dialog1.setMessage(R.string.string_error_save_panorama_video_from_full_hd);
                                                dialog1.setPositiveButton(null);
                                                dialog1.show();
                                            });

                                            return false;
                                        }
                                    }

                                    return true;
                                }
                            });
                            return false;
                        }
                    }

                    return true;
                }
            });
        }
    }

    /**
     * General save error, shown when the encoder runs out of memory.
     */
    private void showPanoramaSaveError() {
        runOnUiThread(() -> {
            SingleDialog dialog1 = new SingleDialog(ViewerActivity.this);
            dialog1.setMessage(R.string.string_error_save_panorama_video);
            dialog1.setPositiveButton(null);
            dialog1.show();
        });
    }

    /**
     * Creates a fresh VideoRecorder for each attempt, replacing videoConverter, and reports the
     * outcome to callback as arg1 1, 0 or -1. recordConfig must be non-null, since its size is
     * logged and applied; each caller in this class passes one.
     */
    private void convertVideo(@NonNull final String videoPath, @NonNull final File newPath, final @NonNull RenderMode renderMode,
                              @Nullable final Bitmap thumbnail, @Nullable final RecordConfig recordConfig, @Nullable final Handler.Callback callback) {
        videoConverter = new VideoRecorder(videoPath, newPath);

        final String saveFullPath = videoConverter.getOutputPath();
        // The file name is the part after the last "/", shown in the progress panel.
        final String fileName = saveFullPath.substring(saveFullPath.lastIndexOf("/") + 1);

        setConvertThumbnail(fileName, null);
        updateConvertProgress(0, 100);
        AppLog.error(TAG, "video convert resolution: " + recordConfig.getWidth() + " \u00d7 " + recordConfig.getHeight());
        videoConverter.setConfig(recordConfig);
        videoConverter.setListener(new RecordListener() {
            @Override
            public void onStart() {
                // When conversion starts, the panel is reset and the converting popup appears.
                resetConvertProgress();
                showConvertingAnimation();
            }

            @Override
            public void onProgress(double i) {
                AppLog.error(TAG, "video converting ... " + String.valueOf(i));
                // Progress i is treated as a percentage out of 100.
                runOnUiThread(() -> {
                    setConvertThumbnail(fileName, thumbnail);
                    updateConvertProgress(i, 100);
                });
            }

            @Override
            public void onFinished(File file) {
                AppLog.info(TAG, "onCompleted");
                // Swaps the converting popup for the saving popup and registers the output with
                // MediaStore, then posts the confirmation dialog and hides the saving popup.
                runOnUiThread(() -> {
                    hideConvertProgress();
                    showSavingAnimation();
                    registerVideoInMediaStore(file);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showSaveVideoDialog();
                            hideSavingAnimation();
                        }
                    });
                });
                // Success is reported after the UI work is posted, which ends the retry chain.
                if (callback != null) {
                    Message msg = new Message();
                    msg.arg1 = 1;
                    callback.handleMessage(msg);
                }
            }

            @Override
            public void onError(Exception e) {
                AppLog.info(TAG, "onFailed: " + e.getLocalizedMessage());
                // EncoderOutOfMemoryException maps to -1, which stops the chain; any other error
                // maps to 0, which triggers the next smaller size.
                if (e instanceof EncoderOutOfMemoryException) {
                    if (callback != null) {
                        Message msg = new Message();
                        msg.arg1 = -1;
                        callback.handleMessage(msg);
                    }
                } else {
                    if (callback != null) {
                        Message msg = new Message();
                        msg.arg1 = 0;
                        callback.handleMessage(msg);
                    }
                }
            }
        });
        videoConverter.startRecording(renderMode);
    }

    /**
     * The converted output is registered as video/mp4, while copied original movies are registered
     * as video/quicktime.
     */
    private void registerVideoInMediaStore(@NonNull final File file) {
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = getContentResolver();

        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());

        contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Confirmation popup that a tap anywhere on its root closes.
     */
    private void showSaveVideoDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_save_video_file);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.7f);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int dialogWidth = screenWidth - 20;

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dialogWidth;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);

        dialog.findViewById(R.id.layout_root).setOnClickListener(view -> dialog.dismiss());

        for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }

        dialog.show();
    }

    /**
     * Created while the activity is constructed, and so bound to the main looper;
     * showPlaybackError posts its dialogs through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler();

    /**
     * Asks whether to move the data, with a message that depends on whether the stored data
     * directory equals the documents path. The confirm button hands both dialogs and both paths to
     * MoveDataClickListener.
     */
    private void showMoveStorageDialog(final Dialog menuDialog) {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.85f);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int diaWidth = screenWidth - 20;

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = diaWidth;
        dialog.getWindow().setAttributes(params);

        Button positiveButton = dialog.findViewById(R.id.positive_button);
        Button negativeButton = dialog.findViewById(R.id.negative_button);

        String prefAppDataPath = StorageUtils.getDocumentsPath(this);
        String appDataPath = StorageUtils.getPrefString(this, "AppDataDirectory", prefAppDataPath);

        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.string_title_move_storage);

        if (appDataPath.equals(prefAppDataPath)) {
            ((TextView) dialog.findViewById(R.id.message)).setText(R.string.string_message_moving_file_to_external);
        } else {
            ((TextView) dialog.findViewById(R.id.message)).setText(R.string.string_message_moving_file_to_internal);
        }

        positiveButton.setText(R.string.string_app_data_copy);
        positiveButton.setOnClickListener(new MoveDataClickListener(this, menuDialog, dialog, appDataPath, prefAppDataPath));

        negativeButton.setText(R.string.string_app_data_not_copy);
        negativeButton.setAllCaps(true);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }

        dialog.show();
    }
}
