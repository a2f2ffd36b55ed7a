/*
 * Plays one clip or photo stored on the camera inside a GL warping view, with controls for
 * playback, view mode, flip, gamma, download, delete and file info. onCreate builds a
 * StreamingDownloader presenter for the item from the intent and makes this activity the single
 * click and seek listener for both the portrait and landscape control sets. 200 ms later it asks
 * the presenter to start player mode. The presenter reports back through the PlaybackView methods,
 * and most of those that touch views switch to the UI thread with runOnUiThread. Both layouts
 * exist at once but only one is visible; the single warping view is moved between their player
 * containers, and the shared fields seeking, finishing, playbackPosition and viewMode keep the two
 * sets consistent across switches and closing paths.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import common.debug.MessageDialog;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.CutMode;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.timeline.MediaItem;
import jp.co.galrotra.daction360.dialog.CustomAlertDialog;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.ClipMetadata;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.util.device.XcHttpClient;
import jp.co.galrotra.daction360.view.DownloadingAnimationPopup;
import jp.co.galrotra.daction360.view.GLWarpingView;
import jp.co.galrotra.daction360.view.TextFitTextView;

/**
 * Acts as the presenter's PlaybackView, as the one OnClickListener for every button (dispatched by
 * view id in onClick), and as the change listener of both playback seek bars.
 */
public class StreamingActivity extends AppCompatActivity implements PlaybackView, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = StreamingActivity.class.getSimpleName();

    /**
     * Root of the portrait controls. Exactly one of the two base layouts is VISIBLE; onClick and
     * onCreate switch them together with the fullscreen flag.
     */
    private FrameLayout portraitBaseLayout;
    private FrameLayout landscapeBaseLayout;

    private FrameLayout landscapeTopBar;
    /**
     * Created in code rather than inflated. It has one parent at a time, so every layout switch
     * detaches it and re-adds it to portrait_player_layout or landscape_player_layout.
     */
    private GLWarpingView warpingView;


    /**
     * Holds the view with the help_button id. It is hidden 10 s after the first thumbnail arrives,
     * and tapping it opens the attention popup.
     */
    private LinearLayout hintLayout;

    private LinearLayout portraitPlaybackLayout;
    private LinearLayout landscapePlaybackLayout;
    private LinearLayout landscapeMenuLayout;

    /**
     * Flip buttons of both layouts; toggleFlipMode keeps their selected state equal to flipState.
     */
    private ImageView portraitFlipButton;
    private ImageView landscapeFlipButton;
    private ImageView landscapeMenuButton;
    private ImageView portraitPlayButton;
    private ImageView landscapePlayButton;
    /**
     * Transient icons that fade in and out over the view on a single tap; they are hidden the rest
     * of the time.
     */
    private ImageView portraitPlayIcon;
    private ImageView landscapePlayIcon;

    /**
     * Index order is original, twincut, panoramacut, anglecut, matching the viewMode values 0 to 3
     * that onClick assigns. The landscape list uses the same order, so get(viewMode) picks the
     * matching button in both.
     */
    private ArrayList<ImageView> portraitModeButtons = new ArrayList<ImageView>();
    private ArrayList<ImageView> landscapeModeButtons = new ArrayList<ImageView>();


    /**
     * Each of the three popups is non-null only while it is shown. Its show method returns early
     * when the field is set, so at most one of each is open.
     */
    private PopupWindow settingPopup;

    /**
     * Both seek bars count milliseconds, with max recordTime * 1000. They are moved together by
     * updateProgress and by layout switches.
     */
    private SeekBar portraitSeekBar;
    private SeekBar landscapeSeekBar;
    /**
     * mm:ss labels for the two layouts; every writer sets both to the same text.
     */
    private TextView portraitPlayTime;
    private TextView landscapePlayTime;

    private ArrayList<String> directionStrList = new ArrayList<String>();


    /**
     * Set to the item's filePath in onCreate.
     */
    public  String fileName;

    /**
     * Created once in onCreate and never replaced. Most uses null-check it, and onDestroy stops
     * and shuts it down unless keepPresenter is set.
     */
    private StreamingDownloader presenter;
    private ArrayList<StorageItem> itemList;
    /**
     * Item passed in through the "item" extra. Its type, recordMode, resolution, captureTime and
     * recordTime decide which controls, icons and info layout are shown.
     */
    private StorageItem currentItem;

    /**
     * True while the landscape layout is shown. It starts from the "fullscreen" extra so the
     * activity can open directly in landscape.
     */
    private boolean fullscreen;
    /**
     * Last raw gamma slider value; the view itself receives (progress + 10) / 10.
     */
    private int gammaProgress;

    /**
     * Makes sure the hint timer is scheduled only once, so later thumbnails do not schedule it
     * again.
     */
    private boolean hintShown;

    /**
     * True only for media type 0, where playback controls exist. Every path that shows playback
     * bars or reacts to a single tap checks it, so a photo never reveals them.
     */
    private boolean playbackVisible;
    private PopupWindow deletingPopup;
    private PopupWindow downloadAbortPopup;

    /**
     * Last position in milliseconds accepted by updateProgress. Layout switches reapply it to both
     * seek bars and time labels.
     */
    private long playbackPosition;

    /**
     * True from the start of a seek-bar drag until the presenter calls endSeeking. While it is
     * set, updateProgress drops incoming positions so the thumb is not pulled back under the
     * finger.
     */
    private boolean seeking = false;
    /**
     * Values for the info dialog. Only latitude and longitude are refreshed, from the presenter's
     * media info when the info button is pressed.
     */
    private double latitude = 0;
    private double longitude = 0;
    private double exposure = 0;
    private String frameRate = "";
    private String isoSensitivity = "";
    private String shutterSpeed = "";
    private String sensitivity = "";
    private String parkingRecordMode = "";

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. It is used to delay startPlayerMode.
     */
    private Handler handler = new Handler();

    private Runnable mDrawImageRunnable = new Runnable() {
        @Override
        public void run() {
            boolean drawing = seeking;
        }
    };

    /**
     * Non-null only while the download progress popup is showing; view angles and file info from
     * the presenter reach it only then.
     */
    private DownloadingAnimationPopup progressOverlay;

    /**
     * Whether flip is on. It is read from the "flipState" extra and kept in step with both flip
     * buttons by toggleFlipMode.
     */
    private boolean flipState;
    /**
     * Set as soon as any closing path is scheduled, so onPause does not stop the stream and
     * schedule a second finish.
     */
    private boolean finishing = false;
    /**
     * When true, onDestroy leaves the presenter running; the flag is reset to false after every
     * onDestroy.
     */
    private boolean keepPresenter = false;
    /**
     * Index 0 to 3 of the current cut mode into both mode-button lists. It must be set before
     * selectWarpingMode runs, because that method reads it.
     */
    private int viewMode = 0;
    /**
     * Read from the "SelectedFormatDate" preference. When it is null, the title date and the
     * info-dialog date are left unset.
     */
    private DateFormat dateFormat = null;

    /**
     * Called on double tap in landscape, with each view null-checked. The playback bar is touched
     * only when playbackVisible, and the mode menu and its button are hidden as well.
     */
    private void hideLandscapeControls() {
        if (landscapeTopBar != null) {
            landscapeTopBar.setVisibility(View.INVISIBLE);
        }
        if(playbackVisible) {
            if (landscapePlaybackLayout != null) {
                landscapePlaybackLayout.setVisibility(View.INVISIBLE);
            }
        }

        if (landscapeMenuLayout != null) {
            landscapeMenuLayout.setVisibility(View.INVISIBLE);
        }
        if(landscapeMenuButton != null) {
            landscapeMenuButton.setVisibility(View.INVISIBLE);
        }
        if(landscapeFlipButton != null){
            landscapeFlipButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counterpart of hideLandscapeControls. It leaves landscapeMenuLayout hidden, so the mode menu
     * comes back closed, and it shows the playback bar only for videos.
     */
    private void showLandscapeControls() {
        if (landscapeTopBar != null) {
            landscapeTopBar.setVisibility(View.VISIBLE);
        }
        if(playbackVisible) {
            if (landscapePlaybackLayout != null) {
                landscapePlaybackLayout.setVisibility(View.VISIBLE);
            }
        }
        if(landscapeMenuButton != null) {
            landscapeMenuButton.setVisibility(View.VISIBLE);
        }
        if(landscapeFlipButton != null){
            landscapeFlipButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for media type 1. It clears playbackVisible and hides the playback bars and tap icons
     * of both orientations, not only the portrait ones.
     */
    private void hidePortraitControls() {
        playbackVisible = false;
        portraitPlaybackLayout.setVisibility(View.INVISIBLE);
        landscapePlaybackLayout.setVisibility(View.INVISIBLE);
        portraitPlayIcon.setVisibility(View.INVISIBLE);
        landscapePlayIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Used for media type 0. It sets playbackVisible, shows both playback bars, keeps the tap
     * icons hidden until a tap fades them in, and resets both time labels to "00:00".
     */
    private void showPortraitControls() {
        playbackVisible = true;
        portraitPlaybackLayout.setVisibility(View.VISIBLE);
        landscapePlaybackLayout.setVisibility(View.VISIBLE);
        portraitPlayIcon.setVisibility(View.INVISIBLE);
        landscapePlayIcon.setVisibility(View.INVISIBLE);
        portraitPlayTime.setText(String.format(Locale.getDefault(), "%02d:%02d", 0, 0));
        landscapePlayTime.setText(String.format(Locale.getDefault(), "%02d:%02d", 0, 0));
    }

    /**
     * Inverts the tapped button's selected state and applies the result to the view and to both
     * flip buttons, so portrait and landscape stay in step whichever one was tapped. To restore a
     * saved flip, onCreate first clears the button's selection so the inversion yields true.
     */
    private void toggleFlipMode(View v){
        boolean selected = v.isSelected();
        selected = !selected;
        warpingView.setFlipMode(selected);
        portraitFlipButton.setSelected(selected);
        landscapeFlipButton.setSelected(selected);
        flipState = selected;
    }

    /**
     * Does nothing when the tapped button is already selected, so re-tapping the current mode
     * never resets the view. Otherwise it applies the mode and selects the button at viewMode in
     * both lists. The caller must set viewMode first, and both lists must already be filled or
     * get(viewMode) throws.
     */
    private void selectWarpingMode(View v, CutMode mode){
        if (v.isSelected()) {
            return;
        }
        warpingView.setWarpingMode(mode);
        for(ImageView button : portraitModeButtons){
            button.setSelected(false);
        }
        portraitModeButtons.get(viewMode).setSelected(true);
        for(ImageView button : landscapeModeButtons){
            button.setSelected(false);
        }
        landscapeModeButtons.get(viewMode).setSelected(true);
    }

    /**
     * Type 0 shows the playback controls and type 1 hides them. Any other value is reported
     * through MessageDialog.check and leaves the controls as they are.
     */
    private void applyMediaType(int type) {
        switch (type) {
            case 0:
                showPortraitControls();
                break;
            case 1:
                hidePortraitControls();
                break;
            default:
                MessageDialog.check("正しいメディアタイプを設定してください", false);
                break;
        }
    }

    /**
     * Runs on the caller's thread without switching to the UI thread. It only reaches the download
     * overlay and does nothing when no overlay is shown.
     */
    @Override
    public void setViewAngles(double theta, double phi) {
        if (progressOverlay == null) {
            return;
        }
        progressOverlay.updateProgress(theta, phi);
    }

    /**
     * Position is in milliseconds and is dropped while a drag is in progress. Example: 125500 ms
     * floors to 125 s, giving m = 2, s = 5 and "02:05". Minutes wrap at 60, so 3725 s also reads
     * "02:05". Both seek bars glide to the new value over 200 ms instead of jumping.
     */
    @Override
    public void updateProgress(final long position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!seeking) {
                    playbackPosition = position;
                    long secs = (long) Math.floor(position / 1000.0);
                    long s = secs % 60;
                    long m = (secs / 60) % 60;
                    portraitPlayTime.setText(String.format(Locale.getDefault(), "%02d:%02d", m, s));
                    landscapePlayTime.setText(String.format(Locale.getDefault(), "%02d:%02d", m, s));
                    // The int cast matches the seek bar's int range, whose max comes from
                    // recordTime * 1000 in onCreate.
                    ObjectAnimator animator = ObjectAnimator.ofInt(portraitSeekBar, "progress", (int) position);
                    animator.setDuration(200);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                    animator = ObjectAnimator.ofInt(landscapeSeekBar, "progress", (int) position);
                    animator.setDuration(200);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                }
            }
        });
    }

    @Override
    public void showThumbnail(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    warpingView.setTextureBitmap(bitmap);
                    if (!hintShown) {
                        hintShown = true;
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hintLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }, 10 * 1000);
                    }
                }
            }
        });
    }

    @Override
    public void returnWithError(String err) {
        finishing = true;
        presenter.stopStreaming();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is built inside runOnUiThread so it is bound to the main looper,
                // whatever thread called returnWithError.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StreamingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StorageUtils.setPrefBoolean(StreamingActivity.this, "ReturnFromStreaming", true);
                                finish();
                                overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
                            }
                        });
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void showOverlayImage(String path, Bitmap bitmap) {
        if (progressOverlay == null) {
            return;
        }
        progressOverlay.showFileInfo(path, bitmap);
    }

    @Override
    public void finishStreaming(boolean error) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        finishing = true;
        if (presenter != null) {
            presenter.stopStreaming();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StreamingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideAbortPopup();
                        StreamingActivity.this.finish();
                        StreamingActivity.this.overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
                    }
                });
            }
        }, 1000);
    }

    @Override
    public Context getContext() {
        return StreamingActivity.this;
    }

    @Override
    public void setPlaying(final boolean playing) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int resId = playing ? R.drawable.selector_pause : R.drawable.selector_play;
                portraitPlayButton.setImageResource(resId);
                landscapePlayButton.setImageResource(resId);
            }
        });
    }

    @Override
    public void shutdown() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void closeDelayed() {
        finishing = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
            }
        }, 500);
    }

    @Override
    public void hideAbortPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadAbortPopup != null) {
                    downloadAbortPopup.dismiss();
                    downloadAbortPopup = null;
                }
            }
        });
    }

    @Override
    public void showAbortPopup() {
        if (downloadAbortPopup != null) {
            return;
        }
        downloadAbortPopup = new PopupWindow(StreamingActivity.this);
        View view = getLayoutInflater().inflate(R.layout.popup_download_aborting_animation, null);
        downloadAbortPopup.setContentView(view);
        downloadAbortPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        downloadAbortPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        downloadAbortPopup.setBackgroundDrawable(null);
        downloadAbortPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        final AnimationDrawable animation = (AnimationDrawable) view.findViewById(R.id.image_animation).getBackground();
        animation.start();
        downloadAbortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                animation.stop();
            }
        });
    }

    @Override
    public void showDownloadProgress() {
        if (progressOverlay != null) {
            return;
        }
        progressOverlay = new DownloadingAnimationPopup(StreamingActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomAlertDialog dlg = new CustomAlertDialog(v.getContext());
                dlg.setTitleAndMessage(R.string.string_title_cancel_download, R.string.string_message_cancel_download);
                dlg.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (presenter != null) {
                            presenter.cancelDownload();
                        }
                    }
                });
                dlg.setNegativeButton(null);
                dlg.show();
            }
        });
        progressOverlay.show();
    }

    @Override
    public void hideSettingPopup() {
        if (settingPopup == null) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (settingPopup != null) {
                    settingPopup.dismiss();
                    settingPopup = null;
                }
            }
        });
    }

    @Override
    public void hideDownloadProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressOverlay != null) {
                    progressOverlay.dismiss();
                    progressOverlay = null;
                }
            }
        });
    }

    @Override
    public void hideDeletingPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deletingPopup != null) {
                    deletingPopup.dismiss();
                    deletingPopup = null;
                }
            }
        });
    }

    @Override
    public void showSettingPopup() {
        if (settingPopup != null) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        settingPopup = new PopupWindow(StreamingActivity.this);
        View view = getLayoutInflater().inflate(R.layout.popup_setting_animation, null);
        settingPopup.setContentView(view);
        settingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        settingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        settingPopup.setBackgroundDrawable(null);
        settingPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        final AnimationDrawable animation = (AnimationDrawable) view.findViewById(R.id.image_animation).getBackground();
        animation.setOneShot(false);
        animation.start();
        settingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                animation.stop();
            }
        });
    }

    @Override
    public void showDeletingPopup() {
        if (deletingPopup != null) {
            return;
        }
        deletingPopup = new PopupWindow(StreamingActivity.this);
        View view = getLayoutInflater().inflate(R.layout.popup_deleting_animation, null);
        deletingPopup.setContentView(view);
        deletingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        deletingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        deletingPopup.setBackgroundDrawable(null);
        deletingPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        final AnimationDrawable animation = (AnimationDrawable) view.findViewById(R.id.image_animation).getBackground();
        animation.start();
        deletingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                animation.stop();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Switches to landscape fullscreen: locks the orientation, hides the system bars,
            // swaps the base layouts and moves the warping view into the landscape player
            // container.
            case R.id.fullscreen_button:
                //フルスクリーンに切り替え
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                View decorView = getWindow().getDecorView();
                fullscreen = true;
                // The view is removed from its current parent before the addView below, because a
                // view that still has a parent cannot be added to another.
                ViewGroup vg = (ViewGroup) warpingView.getParent();
                if (vg != null) {
                    vg.removeView(warpingView);
                }
                // Reapplies the last accepted position so both seek bars and time labels show the
                // same value after the switch; photos skip this step.
                if(playbackVisible) {
                    ObjectAnimator animator = ObjectAnimator.ofInt(portraitSeekBar, "progress", (int) playbackPosition);
                    animator.setDuration(200);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                    animator = ObjectAnimator.ofInt(landscapeSeekBar, "progress", (int) playbackPosition);
                    animator.setDuration(200);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                    long secs = (long) Math.floor(playbackPosition / 1000.0);
                    long s = secs % 60;
                    long m = (secs / 60) % 60;
                    String time = String.format(Locale.getDefault(), "%02d:%02d", m, s);
                    portraitPlayTime.setText(time);
                    landscapePlayTime.setText(time);
                }
                // 全画面表示(ステータスバー消去)&ON
                decorView.setSystemUiVisibility(
                        decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                portraitBaseLayout.setVisibility(View.INVISIBLE);
                landscapeBaseLayout.setVisibility(View.VISIBLE);
                landscapeMenuLayout.setVisibility(View.INVISIBLE);
                // While the mode menu is closed, its button shows the current mode's icon.
                landscapeMenuButton.setImageDrawable(landscapeModeButtons.get(viewMode).getDrawable());
                FrameLayout flayout = (FrameLayout) findViewById(R.id.landscape_player_layout);
                flayout.addView(warpingView);
                // The view's sensor runs only in landscape fullscreen; the portrait branch below
                // stops it.
                warpingView.startSensor();
                break;
            // Returns to portrait, undoing each step of the fullscreen branch in reverse.
            case R.id.l_fullscreen_button:
                //フルスクリーンを解除
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                decorView = getWindow().getDecorView();
                fullscreen = false;
                vg = (ViewGroup) warpingView.getParent();
                if (vg != null) {
                    vg.removeView(warpingView);
                }
                if(playbackVisible) {
                    ObjectAnimator animator = ObjectAnimator.ofInt(portraitSeekBar, "progress", (int) playbackPosition);
                    animator.setDuration(200);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                    animator = ObjectAnimator.ofInt(landscapeSeekBar, "progress", (int) playbackPosition);
                    animator.setDuration(200);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                    // For non-negative positions, integer division gives the same seconds as the
                    // floor used in the fullscreen branch.
                    long sec = playbackPosition / 1000;
                    long s = sec % 60;
                    long m = (sec / 60) % 60;
                    String time = String.format(Locale.getDefault(), "%02d:%02d", m, s);
                    portraitPlayTime.setText(time);
                    landscapePlayTime.setText(time);
                }
                // XOR flips the three flags, so it clears them when the fullscreen branch had set
                // them; a flag that was not set would be turned on instead.
                decorView.setSystemUiVisibility(
                        decorView.getSystemUiVisibility() ^ (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
                portraitBaseLayout.setVisibility(View.VISIBLE);
                landscapeBaseLayout.setVisibility(View.INVISIBLE);
                flayout = (FrameLayout) findViewById(R.id.portrait_player_layout);
                flayout.addView(warpingView);
                warpingView.stopSensor();
                break;
            // Toggles by the presenter's streaming flag. The button icon changes later, when the
            // presenter calls setPlaying.
            case R.id.play_button:{
                if (presenter == null) {
                    return;
                }
                if (presenter.streaming) {
                    presenter.pauseStreaming();
                } else {
                    presenter.resumeStreaming();
                }
                break;
            }
            case R.id.l_play_button:{
                if (presenter == null) {
                    return;
                }
                if (presenter.streaming) {
                    presenter.pauseStreaming();
                } else {
                    presenter.resumeStreaming();
                }
                break;
            }
            // viewMode is assigned before the call because selectWarpingMode selects buttons by
            // it.
            case R.id.btn_mode_original:
                viewMode = 0;
                selectWarpingMode(v, CutMode.ORIGINAL);
                break;
            case R.id.btn_mode_twincut:
                viewMode = 1;
                selectWarpingMode(v, CutMode.TWINCUT);
                break;
            case R.id.btn_mode_panoramacut:
                viewMode = 2;
                selectWarpingMode(v, CutMode.PANORAMACUT);
                break;
            case R.id.btn_mode_anglecut:
                viewMode = 3;
                selectWarpingMode(v, CutMode.ANGLECUT);
                break;
            case R.id.l_btn_mode_original:
                viewMode = 0;
                selectWarpingMode(v, CutMode.ORIGINAL);
                break;
            case R.id.l_btn_mode_twincut:
                viewMode = 1;
                selectWarpingMode(v, CutMode.TWINCUT);
                break;
            case R.id.l_btn_mode_panoramacut:
                viewMode = 2;
                selectWarpingMode(v, CutMode.PANORAMACUT);
                break;
            case R.id.l_btn_mode_anglecut:
                viewMode = 3;
                selectWarpingMode(v, CutMode.ANGLECUT);
                break;
            case R.id.btn_mode_180:
                toggleFlipMode(v);
                break;
            case R.id.l_btn_mode_180:
                toggleFlipMode(v);
                break;
            // Opens or closes the landscape mode menu. While it is open its button shows the
            // cancel icon, and closing it restores the current mode's icon.
            case R.id.l_btn_mode_menu:
                if(landscapeMenuLayout.getVisibility() == View.INVISIBLE){
                    landscapeMenuLayout.setVisibility(View.VISIBLE);
                    landscapeMenuButton.setImageResource(R.drawable.menu_item_cancel);
                }else{
                    landscapeMenuLayout.setVisibility(View.INVISIBLE);
                    landscapeMenuButton.setImageDrawable(landscapeModeButtons.get(viewMode).getDrawable());
                }
                break;

            // Marks finishing so onPause will not schedule its own close, then stops streaming. A
            // second later it records "ReturnFromStreaming" and finishes.
            case R.id.cancel_button:
                finishing = true;
                presenter.stopStreaming();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StorageUtils.setPrefBoolean(getApplicationContext(), "ReturnFromStreaming", true);
                        finish();
                        overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
                    }
                }, 1000);
                break;
            case R.id.l_cancel_button:
                finishing = true;
                presenter.stopStreaming();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StorageUtils.setPrefBoolean(getApplicationContext(), "ReturnFromStreaming", true);
                        finish();
                        overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
                    }
                }, 1000);
                break;
            // Asks for confirmation; on yes, it keeps the screen on for the download and starts
            // it. The flag is cleared again in finishStreaming, shutdown and onPause.
            case R.id.download_button:
                CustomAlertDialog alert = new CustomAlertDialog(StreamingActivity.this);
                alert.setTitleAndMessage(R.string.string_title_download, R.string.string_message_download);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StreamingActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        presenter.startDownload();
                    }
                };
                alert.setPositiveButton(listener);
                alert.setNegativeButton(null);
                alert.show();
                break;
            // Asks for confirmation before the presenter deletes the remote file.
            case R.id.delete_button:
                alert = new CustomAlertDialog(StreamingActivity.this);
                alert.setTitleAndMessage(R.string.string_title_delete, R.string.string_message_delete);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.deleteRemoteFile();
                    }
                };
                alert.setPositiveButton(listener);
                alert.setNegativeButton(null);
                alert.show();
                break;
            case R.id.info_button:
                // The capture position comes from the clip's GetFileInfo reply, once it is in.
                ClipMetadata fileInfo = presenter.getMediaInfo();
                // When the media info is null, the dialog shows the previous coordinates, which
                // are 0 before any reply.
                if (fileInfo != null) {
                    latitude = fileInfo.getCaptureLatitude();
                    longitude = fileInfo.getCaptureLongitude();
                }
                // The no-title feature is requested before any setContentView below, as Android
                // requires for requestFeature.
                Dialog dialog = new Dialog(StreamingActivity.this);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // 背景の暗さ (0～1f)
                dialog.getWindow().setDimAmount(0.75f);

                // Chooses the layout: a type-0 item in PARKING mode gets the parking layout, EVENT
                // gets the event layout and any other mode the plain movie layout. Every other
                // type gets the photo layout.
                if (currentItem.type == 0) {
                    if (!currentItem.recordMode.equals("PARKING")) {
                        if (currentItem.recordMode.equals("EVENT")) {
                            dialog.setContentView(R.layout.info_movie_file_event);
                            // Width in pixels, 40 less than the screen: a 1080-pixel-wide screen
                            // gives a 1040-pixel dialog.
                            int screen_width = getResources().getDisplayMetrics().widthPixels-40;
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = screen_width;
                            dialog.getWindow().setAttributes(lp);
                            // Full date including the year; the three formats differ only in the
                            // order of year, month and day.
                            if (dateFormat != null) {
                                switch (dateFormat) {
                                    case YYYYMMDD:
                                        ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"yyyy/MM/dd  HH:mm"));
                                        break;
                                    case MMDDYYYY:
                                        ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"MM/dd/yyyy  HH:mm"));
                                        break;
                                    case DDMMYYYY:
                                        ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"dd/MM/yyyy  HH:mm"));
                                        break;
                                }
                            }
                            ((TextFitTextView) dialog.findViewById(R.id.info_record_mode)).setText(getString(R.string.string_title_event));
                            ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString(R.string.string_resolution_fullhd));
                            ((TextFitTextView) dialog.findViewById(R.id.info_latitude)).setText(String.format(Locale.getDefault(), "%.6f", latitude));
                            ((TextFitTextView) dialog.findViewById(R.id.info_longitude)).setText(String.format(Locale.getDefault(), "%.6f", longitude));
                            ((TextFitTextView) dialog.findViewById(R.id.info_exposure)).setText(exposure + " " + getString(R.string.string_exposure_unit));
                            ((TextFitTextView) dialog.findViewById(R.id.info_frame_rate)).setText(frameRate + " " + getString(R.string.string_frame_rate_unit));

                            // Maps the stored sensitivity to its display label. Each entry of the
                            // values array is parsed and compared within 0.01, and the display
                            // entry at the same index is shown if it exists. Example: "0.5"
                            // matches an entry "0.50" at index 1, so display entry 1 is shown. A
                            // non-numeric string makes Float.valueOf throw.
                            if (sensitivity != null && !sensitivity.isEmpty()) {
                                String[] values = getResources().getStringArray(R.array.values_event_sensitivity);
                                for (int i = 0; i < values.length; i++) {
                                    float value = Float.valueOf(sensitivity);
                                    float value2 = Float.valueOf(values[i]);
                                    if (Math.abs(value - value2) < 0.01f) {
                                        String[] displays = getResources().getStringArray(R.array.displays_event_sensitivity);
                                        if (displays.length > i) {
                                            ((TextFitTextView) dialog.findViewById(R.id.info_trigger_sensitivity)).setText(displays[i]);
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Plain movie layout for VIDEO, MANUAL and any other non-EVENT mode;
                            // only VIDEO and MANUAL get a record-mode label.
                            dialog.setContentView(R.layout.info_movie_file);
                            int screen_width = getResources().getDisplayMetrics().widthPixels-40;
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = screen_width;
                            dialog.getWindow().setAttributes(lp);
                            if (dateFormat != null) {
                                switch (dateFormat) {
                                    case YYYYMMDD:
                                        ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"yyyy/MM/dd  HH:mm"));
                                        break;
                                    case MMDDYYYY:
                                        ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"MM/dd/yyyy  HH:mm"));
                                        break;
                                    case DDMMYYYY:
                                        ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"dd/MM/yyyy  HH:mm"));
                                        break;
                                }
                            }
                            if (currentItem.recordMode.equals("VIDEO")) {
                                ((TextFitTextView) dialog.findViewById(R.id.info_record_mode)).setText(getString(R.string.string_title_video));
                            } else if (currentItem.recordMode.equals("MANUAL")) {
                                ((TextFitTextView) dialog.findViewById(R.id.info_record_mode)).setText(getString(R.string.string_title_manual));
                            }

                            // Only full HD and 4K have labels; other resolutions keep the layout's
                            // text.
                            if (currentItem.resolution == MediaItem.RESOLUTION_FULL_HD)
                                ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString((R.string.string_resolution_fullhd)));
                            else if (currentItem.resolution == MediaItem.RESOLUTION_4K)
                                ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString((R.string.string_resolution_4k)));

                            ((TextFitTextView) dialog.findViewById(R.id.info_latitude)).setText(String.format(Locale.getDefault(), "%.6f", latitude));
                            ((TextFitTextView) dialog.findViewById(R.id.info_longitude)).setText(String.format(Locale.getDefault(), "%.6f", longitude));
                            ((TextFitTextView) dialog.findViewById(R.id.info_exposure)).setText(exposure + " " + getString(R.string.string_exposure_unit));
                            ((TextFitTextView) dialog.findViewById(R.id.info_frame_rate)).setText(frameRate + " " + getString(R.string.string_frame_rate_unit));
                        }
                    } else {
                        // The parking layout gets no coordinates; it shows the parking record mode
                        // and the parking sensitivity label instead.
                        dialog.setContentView(R.layout.info_movie_file_parking);
                        int screen_width = getResources().getDisplayMetrics().widthPixels-40;
                        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                        lp.width = screen_width;
                        dialog.getWindow().setAttributes(lp);
                        if (dateFormat != null) {
                            switch (dateFormat) {
                                case YYYYMMDD:
                                    ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"yyyy/MM/dd  HH:mm"));
                                    break;
                                case MMDDYYYY:
                                    ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"MM/dd/yyyy  HH:mm"));
                                    break;
                                case DDMMYYYY:
                                    ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"dd/MM/yyyy  HH:mm"));
                                    break;
                            }
                        }
                        ((TextFitTextView) dialog.findViewById(R.id.info_record_mode)).setText(getString(R.string.string_title_parking));

                        if (currentItem.resolution == MediaItem.RESOLUTION_FULL_HD)
                            ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString((R.string.string_resolution_fullhd)));
                        else if (currentItem.resolution == MediaItem.RESOLUTION_4K)
                            ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString((R.string.string_resolution_4k)));

                        ((TextFitTextView) dialog.findViewById(R.id.info_exposure)).setText(exposure + " " + getString(R.string.string_exposure_unit));
                        ((TextFitTextView) dialog.findViewById(R.id.info_parking_record_mode)).setText(parkingRecordMode);
                        ((TextFitTextView) dialog.findViewById(R.id.info_frame_rate)).setText(frameRate + " " + getString(R.string.string_frame_rate_unit));

                        // Uses the same matching as the event case, against the parking values and
                        // display arrays.
                        if (sensitivity != null && !sensitivity.isEmpty()) {
                            String[] values = getResources().getStringArray(R.array.values_parking_sensitivity);
                            for (int i = 0; i < values.length; i++) {
                                float value = Float.valueOf(sensitivity);
                                float value2 = Float.valueOf(values[i]);
                                if (Math.abs(value - value2) < 0.01f) {
                                    String[] displays = getResources().getStringArray(R.array.displays_parking_sensitivity);
                                    if (displays.length > i) {
                                        ((TextFitTextView) dialog.findViewById(R.id.info_trigger_sensitivity)).setText(displays[i]);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Photo layout: adds ISO sensitivity and shutter speed, and sets no record
                    // mode or frame rate.
                    dialog.setContentView(R.layout.info_photo_file);
                    int screen_width = getResources().getDisplayMetrics().widthPixels-40;
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.width = screen_width;
                    dialog.getWindow().setAttributes(lp);
                    if (dateFormat != null) {
                        switch (dateFormat) {
                            case YYYYMMDD:
                                ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"yyyy/MM/dd  HH:mm"));
                                break;
                            case MMDDYYYY:
                                ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"MM/dd/yyyy  HH:mm"));
                                break;
                            case DDMMYYYY:
                                ((TextFitTextView) dialog.findViewById(R.id.info_date_time)).setText(AppUtil.formatTimestamp(currentItem.captureTime,"dd/MM/yyyy  HH:mm"));
                                break;
                        }
                    }
                    if (currentItem.resolution == MediaItem.RESOLUTION_FULL_HD)
                        ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString((R.string.string_resolution_fullhd)));
                    else if (currentItem.resolution == MediaItem.RESOLUTION_4K)
                        ((TextFitTextView) dialog.findViewById(R.id.info_resolution)).setText(getString((R.string.string_resolution_4k)));

                    ((TextFitTextView) dialog.findViewById(R.id.info_latitude)).setText(String.format(Locale.getDefault(), "%.6f", latitude));
                    ((TextFitTextView) dialog.findViewById(R.id.info_longitude)).setText(String.format(Locale.getDefault(), "%.6f", longitude));
                    ((TextFitTextView) dialog.findViewById(R.id.info_exposure)).setText(exposure + " " + getString(R.string.string_exposure_unit));
                    ((TextFitTextView) dialog.findViewById(R.id.info_iso_sensitivity)).setText(isoSensitivity);
                    ((TextFitTextView) dialog.findViewById(R.id.info_shutter_speed)).setText(shutterSpeed);
                }

                // Fonts are resized across the dialog's whole view tree before it is shown, as
                // onCreate does for the activity.
                for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
                    AppUtil.resizeFont(App.getAppContext(), view);
                }
                dialog.show();
                break;
            // Reached from the hint layout, which carries the help_button id. The dialog is 20
            // pixels narrower than the screen and centred.
            case R.id.help_button:
                dialog = new Dialog(StreamingActivity.this);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_attention_streaming);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // 背景の暗さ (0～1f)
                dialog.getWindow().setDimAmount(0.75f);
                int screen_width = getResources().getDisplayMetrics().widthPixels-20;
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = screen_width;
                lp.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(lp);
                for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
                    AppUtil.resizeFont(App.getAppContext(), view);
                }
                dialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs in this order: reads preferences and extras, builds the presenter and asks it for file
     * info, then finds and wires every control. It then replays the saved mode, flip and
     * fullscreen state, starts the thumbnail load, and requests player mode 200 ms later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = DateFormat.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatDate"));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_streaming);
        finishing = false;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getExtras is used without a null check, so the activity must be started with an extras
        // bundle holding at least "item".
        currentItem = (StorageItem) bundle.getParcelable("item");
        itemList = bundle.getParcelableArrayList("itemList");
        fullscreen = bundle.getBoolean("fullscreen");
        bundle.getInt("gammaProgress", 0);
        // Saved mode index 0 to 3, used directly as a list index below.
        viewMode = bundle.getInt("viewmode", 0);
        flipState = bundle.getBoolean("flipState",false);

        if (itemList != null) {
            for (int i = 0; i < itemList.size(); i++) {
                AppLog.error(TAG, "itemList: " + itemList.get(i).filePath);
            }
        }

        //初期化
        presenter = new StreamingDownloader(this, currentItem);
        presenter.setActivity(this);
        presenter.requestFileInfo();
        fileName = currentItem.filePath;
        warpingView = new GLWarpingView(this);

        portraitBaseLayout = (FrameLayout) findViewById(R.id.portrait_base_layout);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.download_button).setOnClickListener(this);
        findViewById(R.id.delete_button).setOnClickListener(this);
        findViewById(R.id.info_button).setOnClickListener(this);

        hintLayout = (LinearLayout) findViewById(R.id.help_button);
        hintLayout.setOnClickListener(this);

        findViewById(R.id.fullscreen_button).setOnClickListener(this);

        // Short title date without the year: YYYYMMDD and MMDDYYYY both show the month first,
        // DDMMYYYY the day first. Nothing is set when dateFormat is null.
        String strDate = null;
        if(dateFormat != null) {
            switch (dateFormat) {
                case YYYYMMDD:
                    Date YYYYMMDDdate = new Date(currentItem.captureTime);
                    strDate = AppUtil.formatLocal(YYYYMMDDdate, "MM/dd HH:mm");
                    break;
                case MMDDYYYY:
                    Date MMDDYYYYdate = new Date(currentItem.captureTime);
                    strDate = AppUtil.formatLocal(MMDDYYYYdate, "MM/dd HH:mm");
                    break;
                case DDMMYYYY:
                    Date DDMMYYYYdate = new Date(currentItem.captureTime);
                    strDate = AppUtil.formatLocal(DDMMYYYYdate, "dd/MM HH:mm");
                    break;
            }
            ((TextFitTextView) findViewById(R.id.title_text)).setText(strDate);
        }
        // Title icon by record mode. PHOTO and PHOTOLOG share one icon, and unknown modes keep the
        // layout's image.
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

        portraitPlaybackLayout = (LinearLayout) findViewById(R.id.layout_playback);

        portraitModeButtons.add((ImageView) findViewById(R.id.btn_mode_original));
        portraitModeButtons.add((ImageView) findViewById(R.id.btn_mode_twincut));
        portraitModeButtons.add((ImageView) findViewById(R.id.btn_mode_panoramacut));
        portraitModeButtons.add((ImageView) findViewById(R.id.btn_mode_anglecut));
        for(ImageView button : portraitModeButtons){
            button.setOnClickListener(this);
        }
        // The button is selected before the click, so selectWarpingMode returns at once. This
        // matters because the landscape list is still empty here and its get(viewMode) would
        // throw. The saved mode is actually applied by the replay after applyMediaType.
        portraitModeButtons.get(viewMode).setSelected(true);
        portraitModeButtons.get(viewMode).performClick();

        portraitFlipButton = (ImageView) findViewById(R.id.btn_mode_180);
        portraitFlipButton.setOnClickListener(this);

        portraitSeekBar = (SeekBar) findViewById(R.id.seekbar_video);
        portraitSeekBar.setOnSeekBarChangeListener(this);

        portraitPlayButton = (ImageView) findViewById(R.id.play_button);
        portraitPlayButton.setOnClickListener(this);
        portraitPlayTime = (TextView) findViewById(R.id.play_time);
        portraitPlayIcon = (ImageView) findViewById(R.id.btn_play);

        landscapeBaseLayout = (FrameLayout) findViewById(R.id.landscape_base_layout);

        landscapeTopBar = (FrameLayout) findViewById(R.id.l_topbar_layout);
        findViewById(R.id.l_cancel_button).setOnClickListener(this);
        findViewById(R.id.l_fullscreen_button).setOnClickListener(this);

        landscapePlaybackLayout = (LinearLayout) findViewById(R.id.l_layout_playback);
        landscapeMenuLayout = (LinearLayout) findViewById(R.id.l_layout_mode_menu);

        landscapeModeButtons.add((ImageView) findViewById(R.id.l_btn_mode_original));
        landscapeModeButtons.add((ImageView) findViewById(R.id.l_btn_mode_twincut));
        landscapeModeButtons.add((ImageView) findViewById(R.id.l_btn_mode_panoramacut));
        landscapeModeButtons.add((ImageView) findViewById(R.id.l_btn_mode_anglecut));
        for(ImageView button : landscapeModeButtons){
            button.setOnClickListener(this);
        }
        // Selected first again, so this click also returns early; the cut is applied later.
        landscapeModeButtons.get(viewMode).setSelected(true);
        landscapeModeButtons.get(viewMode).performClick();

        landscapeMenuButton = (ImageView) findViewById(R.id.l_btn_mode_menu);
        // The closed menu button shows the current mode's icon.
        landscapeMenuButton.setImageDrawable(landscapeModeButtons.get(viewMode).getDrawable());
        landscapeMenuButton.setOnClickListener(this);

        landscapeFlipButton = (ImageView) findViewById(R.id.l_btn_mode_180);
        landscapeFlipButton.setOnClickListener(this);

        landscapeSeekBar = (SeekBar) findViewById(R.id.l_seekbar_video);
        landscapeSeekBar.setOnSeekBarChangeListener(this);

        landscapePlayButton = (ImageView) findViewById(R.id.l_play_button);
        landscapePlayButton.setOnClickListener(this);
        landscapePlayTime = (TextView) findViewById(R.id.l_play_time);
        landscapePlayIcon = (ImageView) findViewById(R.id.l_btn_play);

        portraitBaseLayout.setVisibility(View.VISIBLE);
        landscapeBaseLayout.setVisibility(View.INVISIBLE);

        warpingView.stopSensor();
        FrameLayout flayout = (FrameLayout) findViewById(R.id.portrait_player_layout);
        flayout.addView(warpingView);

        // Max is in milliseconds to match updateProgress positions: recordTime 30 gives 30000. The
        // cast applies to recordTime before the multiplication.
        portraitSeekBar.setMax((int) currentItem.recordTime * 1000);
        portraitSeekBar.setProgress(0);

        landscapeSeekBar.setMax((int) currentItem.recordTime * 1000);
        landscapeSeekBar.setProgress(0);

        final SeekBar gammaSeekBar = (SeekBar) findViewById(R.id.gamma_seekbar);
        final SeekBar landscapeGammaSeekBar = (SeekBar) findViewById(R.id.l_gamma_seekbar);
        // Shared by both gamma sliders. Progress p gives gamma (p + 10) / 10, so 0 is 1.0, 5 is
        // 1.5 and 20 is 3.0. When a drag ends, the other slider is set to the same value, which
        // calls this listener again with that value.
        SeekBar.OnSeekBarChangeListener gammaListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (warpingView != null) {
                    warpingView.setGamma((progress + 10) / 10.0f);
                }
                gammaProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == gammaSeekBar) {
                    landscapeGammaSeekBar.setProgress(seekBar.getProgress());
                }
                if (seekBar == landscapeGammaSeekBar) {
                    gammaSeekBar.setProgress(seekBar.getProgress());
                }
            }
        };
        gammaSeekBar.setOnSeekBarChangeListener(gammaListener);
        landscapeGammaSeekBar.setOnSeekBarChangeListener(gammaListener);
        // Both sliders start at 0, which is gamma 1.0.
        gammaSeekBar.setProgress(0);
        landscapeGammaSeekBar.setProgress(0);

        // Replays the fullscreen button's layout switch for an activity opened in landscape. No
        // position has arrived yet, so the seek bars are not refreshed.
        if (fullscreen) {
            //フルスクリーンに切り替える
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = getWindow().getDecorView();
            fullscreen = true;
            ViewGroup vg = (ViewGroup) warpingView.getParent();
            if (vg != null) {
                vg.removeView(warpingView);
            }
            // 全画面表示(ステータスバー消去)&ON
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            portraitBaseLayout.setVisibility(View.INVISIBLE);
            landscapeBaseLayout.setVisibility(View.VISIBLE);
            landscapeMenuLayout.setVisibility(View.INVISIBLE);
            landscapeMenuButton.setImageDrawable(landscapeModeButtons.get(viewMode).getDrawable());
            flayout = (FrameLayout) findViewById(R.id.landscape_player_layout);
            flayout.addView(warpingView);
        }
        // Shows or hides the playback controls after the layout is chosen, so playbackVisible is
        // set before any tap or position update.
        applyMediaType(currentItem.type);
        // Clearing the selection lets selectWarpingMode pass its guard, so this click applies the
        // saved cut to the view and selects it in both lists. The landscape click that follows
        // returns early because its button is now selected.
        portraitModeButtons.get(viewMode).setSelected(false);
        portraitModeButtons.get(viewMode).performClick();
        landscapeModeButtons.get(viewMode).performClick();

        // The selection is cleared first so toggleFlipMode turns it to true, enabling flip on both
        // buttons and the view.
        if (flipState) {
            portraitFlipButton.setSelected(false);
            toggleFlipMode(portraitFlipButton);
        }

        // Gestures on the warping view: a single tap toggles playback, and a double tap shows or
        // hides the landscape controls.
        warpingView.setGlWarpingViewListener(new GLWarpingView.WarpingViewListener() {
            @Override
            public void onSurfaceReady(Surface surface) {

            }

            @Override
            public void onSingleTapConfirmed(MotionEvent event) {
                // Acts only when playback controls exist. The icon fades in over 100 ms and then
                // out over 200 ms, in sequence, and the orientation is read from the configuration
                // rather than the fullscreen flag. The icon shows pause01 when the tap pauses and
                // play01 when it resumes.
                if (playbackVisible) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        portraitPlayIcon.setVisibility(View.VISIBLE);
                        portraitPlayIcon.setAlpha(0.0f);
                        List<Animator> animators = new ArrayList<Animator>();
                        ObjectAnimator animator = ObjectAnimator.ofFloat(portraitPlayIcon, "alpha", 0.0f, 1.0f);
                        animator.setDuration(100);
                        animators.add(animator);
                        animator = ObjectAnimator.ofFloat(portraitPlayIcon, "alpha", 1.0f, 0.0f);
                        animator.setDuration(200);
                        animators.add(animator);
                        AnimatorSet set = new AnimatorSet();
                        set.playSequentially(animators);
                        set.start();

                        if (presenter == null) {
                            return;
                        }
                        if (presenter.streaming) {
                            presenter.pauseStreaming();
                            portraitPlayIcon.setImageResource(R.drawable.pause01);
                        } else {
                            presenter.resumeStreaming();
                            portraitPlayIcon.setImageResource(R.drawable.play01);
                        }
                    }else{
                        landscapePlayIcon.setVisibility(View.VISIBLE);
                        landscapePlayIcon.setAlpha(0.0f);
                        List<Animator> animators = new ArrayList<Animator>();
                        ObjectAnimator animator = ObjectAnimator.ofFloat(landscapePlayIcon, "alpha", 0.0f, 1.0f);
                        animator.setDuration(100);
                        animators.add(animator);
                        animator = ObjectAnimator.ofFloat(landscapePlayIcon, "alpha", 1.0f, 0.0f);
                        animator.setDuration(200);
                        animators.add(animator);
                        AnimatorSet set = new AnimatorSet();
                        set.playSequentially(animators);
                        set.start();

                        if (presenter == null) {
                            return;
                        }
                        if (presenter.streaming) {
                            presenter.pauseStreaming();
                            landscapePlayIcon.setImageResource(R.drawable.pause01);
                        } else {
                            presenter.resumeStreaming();
                            landscapePlayIcon.setImageResource(R.drawable.play01);
                        }
                    }
                }
            }

            @Override
            public void onDoubleTap(MotionEvent event) {
                // Double taps are ignored in portrait. In landscape, the top bar's visibility
                // decides whether to hide or show.
                if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    if (landscapeTopBar.getVisibility() == View.VISIBLE) {
                        hideLandscapeControls();
                    } else {
                        showLandscapeControls();
                    }
                }
            }

            @Override
            public void onLongPress(MotionEvent event) {
            }
        });

        // Requests the thumbnail from the camera host, with the item's path as the data argument.
        String url = String.format("http://" + XcHttpClient.getCameraHost() + "/xaccma.cgi?data=%s&arg=Thumbnail", currentItem.filePath);
        BitmapTypeRequest<String> req = Glide.with(getContext())
                .load(url)
                .asBitmap();
        // Disk cache is off and the memory cache is skipped, so every visit fetches the thumbnail
        // anew; high priority puts it ahead of lower-priority Glide loads.
        req.diskCacheStrategy(DiskCacheStrategy.NONE);
        req.skipMemoryCache(true);
        req.priority(Priority.HIGH);
        req.listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                AppLog.error(TAG, "onResourceReady[" + model + "]: ");
                // Non-square images are centre-cropped to a square of the shorter side: 1920x1080
                // gives size 1080, x offset (1920 - 1080) / 2 = 420 and y offset 0.
                if(resource.getWidth() != resource.getHeight()){
                    int size = resource.getWidth() > resource.getHeight() ? resource.getHeight() : resource.getWidth();
                    resource = Bitmap.createBitmap(resource, (resource.getWidth() - size) / 2, (resource.getHeight() - size) / 2, size, size, null ,true);
                }
                // The square bitmap is stored on the item, and the item is handed to the presenter
                // again when there is one.
                currentItem.thumbnail = resource;
                if (presenter != null) {
                    //Updated thumbnail
                    presenter.setRecordingInfo(currentItem);
                }
                // Returning false lets Glide go on to deliver the bitmap to the target.
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                if (e != null) {
                    AppLog.error(TAG, "onException[" + model + "]: " + e.getLocalizedMessage());
                } else {
                    AppLog.error(TAG, "onException[" + model + "]: ");
                }
                // Failures are only logged; returning false leaves Glide's normal failure handling
                // on the target.
                return false;
            }
        });
        // Glide starts the load only when into is called. This target discards the bitmap because
        // the listener has already used it.
        req.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            }
        });
        // Player mode starts 200 ms after onCreate, on the main-thread handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.startPlayerMode();
            }
        }, 200);

        // Adjusts the text size across the activity's whole view tree once every control is set
        // up.
        for (View view : AppUtil.getAllViews(getWindow().getDecorView())) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }
    }

    /**
     * Stops and shuts down the presenter unless keepPresenter was set, then resets the flag for
     * the next destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            if (!keepPresenter) {
                presenter.stopStreaming();
                presenter.shutdown();
            }
        }
        keepPresenter = false;
    }

    /**
     * A running download survives the pause, because the presenter switches to progress tracking.
     * Otherwise leaving the screen ends the session: unless a close is already scheduled,
     * streaming stops and the activity finishes a second later. Audio is released whether or not a
     * close was already scheduled. Keep-screen-on is cleared in every case.
     */
    @Override
    protected void onPause() {
        super.onPause();
        warpingView.onPause();
        if (presenter != null) {
            if (presenter.isDownloading()) {
                presenter.startProgressTracking();
            } else {
                if (!finishing) {
                    presenter.stopStreaming();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
                        }
                    }, 1000);
                }
                presenter.releaseAudio();
            }
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Called for user drags and for the animated progress updates alike. Progress is not read; the
     * method only checks whether the presenter hit its limit while streaming, and if so pauses it.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
        if (presenter != null && presenter.limitReached && presenter.streaming) {
            presenter.pauseStreaming();
        }
    }

    /**
     * Resumes the GL view. It then either brings back the download overlay, ending progress
     * tracking, or tells the presenter it is ready.
     */
    @Override
    protected void onResume() {
        super.onResume();
        warpingView.onResume();
        if (presenter != null) {
            if (presenter.isDownloading()) {
                presenter.stopProgressTracking();
                showDownloadProgress();
            } else {
                presenter.onReady();
            }
        }
    }

    /**
     * Pauses first, then sets seeking so position updates stop moving the thumb during the drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        AppLog.error(TAG, "onStartTrackingTouch: " + String.valueOf(seekBar.getProgress()));
        if (presenter != null && presenter.streaming) {
            presenter.pauseStreaming();
        }
        seeking = true;
    }

    /**
     * Seeks to the thumb's position in milliseconds. seeking stays true, and updates stay ignored,
     * until the presenter calls endSeeking.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        AppLog.error(TAG, "onStopTrackingTouch: " + String.valueOf(progress));
        if (presenter != null) {
            presenter.seekTo(progress);
        }
    }

    /**
     * Called by the presenter after a seek; updateProgress accepts positions again from its next
     * call.
     */
    @Override
    public void endSeeking() {
        seeking = false;
    }
}
