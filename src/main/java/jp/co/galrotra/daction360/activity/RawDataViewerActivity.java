/*
 * Shows one MediaItem full-screen in portrait through a GLWarpingView in NOCUT mode. onCreate
 * builds the file path from item.path. A mediaType of 1 decodes the file to a bitmap and sets it
 * as the view's texture. A mediaType of 0 creates a MoviePlayer, which is prepared once the view
 * reports its surface. For video, a play/pause button, a seek bar measured in milliseconds and an
 * mm:ss label are kept in step by progressUpdater, which reposts itself every 200 ms on the
 * player's handler while isSeeking is false. The player is released when the user cancels, when
 * the error dialog is confirmed, or in onDestroy.
 */
package jp.co.galrotra.daction360.activity;

import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.CutMode;
import jp.co.galrotra.daction360.activity.timeline.MediaItem;
import jp.co.galrotra.daction360.dialog.SingleDialog;
import jp.co.galrotra.daction360.panorama.BitmapDecoder;
import jp.co.galrotra.daction360.player.MoviePlayer;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.view.GLWarpingView;

public class RawDataViewerActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = RawDataViewerActivity.class.getSimpleName();

    private MediaItem item;

    private LinearLayout playbackLayout;
    private ImageView playButton;

    private TextView playTimeText;
    private SeekBar seekBar;

    private GLWarpingView glView;
    /**
     * Stays null for images, for an empty path and after release. startProgressUpdates and
     * stopProgressUpdates dereference it without checking, so their callers must make sure it is
     * set.
     */
    private MoviePlayer player;
    /**
     * True while the user drags the seek bar; progressUpdater stops reposting itself while it is
     * set.
     */
    private boolean isSeeking = false;
    /**
     * Stays null when either path segment is empty, and then both showImage and showVideo do
     * nothing.
     */
    private String filePath;

    /**
     * Confirming the dialog releases the player, stopping the progress loop first, and leaves with
     * the same slide animation as the cancel button.
     */
    private void showPlaybackError() {
        SingleDialog dialog = new SingleDialog(this);
        dialog.setMessage(R.string.string_error_cannot_play_file);
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(player != null) {
                    stopProgressUpdates();
                    player.release();
                    player = null;
                }

                finish();
                overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
            }
        });
        dialog.show();
    }

    private void loadMedia(String filePath, int type) {
        // 0: 動画, 1: 静止画
        switch(type) {
            case 1:
                showImage(filePath);
                break;
            case 0:
                showVideo(filePath);
                break;
            // Any other media type goes to the debug message check with false, and nothing is
            // shown.
            default:
                common.debug.MessageDialog.check("正しいメディアタイプを設定してください", false);
        }
    }

    /**
     * The playback controls stay hidden; if decoding returns null, the view's texture is left as
     * it was.
     */
    private void showImage(String filePath) {
        playbackLayout.setVisibility(View.INVISIBLE);

        if(filePath != null && filePath.length() > 0) {
            Bitmap bmp = BitmapDecoder.decodeFile(filePath);
            if(bmp != null) {
                glView.setTextureBitmap(bmp);
            }
        }
    }

    private void showVideo(String filePath) {
        playbackLayout.setVisibility(View.INVISIBLE);

        // The label starts at "00:00" but stays hidden until a player has been created.
        playTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", 0, 0));
        playTimeText.setVisibility(View.INVISIBLE);

        if(filePath != null && filePath.length() > 0) {
            player = new MoviePlayer(this, new MoviePlayer.PlayerListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // プレイヤーの状態に応じてアニメーションを開始/終了
                    if(playWhenReady) {
                        startProgressUpdates();
                    } else {
                        stopProgressUpdates();
                    }

                    // On STATE_ENDED, pause() resets the button icon and stops updates, and
                    // seekTo(0) makes the next play start from the beginning. On STATE_READY, the
                    // seek bar maximum becomes the duration in milliseconds, cast to int.
                    switch(playbackState) {
                        case Player.STATE_ENDED:
                            pause();
                            player.seekTo(0L);
                            break;
                        case Player.STATE_READY:
                            // 再生開始時の処理
                            seekBar.setMax((int) player.getDuration());
                            break;
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // The error is posted to the main looper so that the dialog is built on the UI
                    // thread, whichever thread reports it.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPlaybackError();
                        }
                    });
                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });
            // Only the data source is set here; prepare waits until onSurfaceReady supplies a
            // surface.
            player.setDataSource(filePath);

            glView.release();
            playbackLayout.setVisibility(View.VISIBLE);
            playTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon switches even with no player; playback and the update loop start only when one
     * exists.
     */
    private void play() {
        playButton.setImageResource(R.drawable.selector_pause);
        if(player != null) {
            player.play();
            startProgressUpdates();
        }
    }

    private void pause() {
        playButton.setImageResource(R.drawable.selector_play);
        if(player != null) {
            player.pause();
            stopProgressUpdates();
        }
    }

    // プレイヤーの再生同期をとるRunnable
    private Runnable progressUpdater = new Runnable() {
        // Animates the seek bar only while playing, over 200 ms to match the repost interval. It
        // stops rescheduling once isSeeking is set or the player is gone, so the loop ends until
        // startProgressUpdates posts it again.
        public void run() {
            if(!isSeeking && player!=null) {
                if (player.isPlaying()) {
                    // シークバーのProgressのアニメーション
                    ObjectAnimator animation = ObjectAnimator.ofInt(seekBar, "progress", (int) player.getCurrentPosition());
                    animation.setDuration(200);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                }

                // 200ms間隔でアップデートを呼ぶ
                player.getHandler().postDelayed(this, 200);
            }
        }
    };

    private void startProgressUpdates() {
        // Posts one run immediately; that run keeps itself going from then on.
        player.getHandler().post(progressUpdater);
    }

    private void stopProgressUpdates() {
        // Removes every pending post of progressUpdater, which ends the loop.
        player.getHandler().removeCallbacks(progressUpdater);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.cancel_button:
                // The updater is removed before release because it reposts through the player's
                // handler.
                if(player != null) {
                    stopProgressUpdates();
                    player.release();
                    player = null;
                }

                finish();
                overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);

                break;

            case R.id.play_button:
                // Toggles on the player's own playing state rather than on the button icon.
                if(player != null) {
                    if(player.isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_raw_data_viewer);

        // Throws NullPointerException when the intent has no extras at all.
        Bundle extras = Objects.requireNonNull(getIntent().getExtras());
        item = extras.getParcelable("item");

        // Same "/type/file" split as in MediaEditorActivity: "/VIDEO/a.mp4" becomes the VIDEO
        // folder plus "/a.mp4".
        String[] arr = item.path.split("\\/");
        String type = arr[1];
        String file = arr[2];
        if(type.length() > 0 && file.length() > 0) {
            String folder = AppUtil.getOrCreateFolder(this, type).getPath();
            filePath = folder + "/" + file;
        }

        findViewById(R.id.cancel_button).setOnClickListener(this);

        seekBar = (SeekBar) findViewById(R.id.seekbar_video);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(0);

        playButton = (ImageView) findViewById(R.id.play_button);
        playButton.setOnClickListener(this);

        playTimeText = (TextView) findViewById(R.id.play_time);

        playbackLayout = (LinearLayout) findViewById(R.id.layout_playback);
        playbackLayout.setVisibility(View.INVISIBLE);

        glView = new GLWarpingView(this);
        // The media is loaded before the surface listener is attached, but for video the player
        // waits for onSurfaceReady before preparing.
        loadMedia(filePath, item.mediaType);

        glView.setGlWarpingViewListener(new GLWarpingView.WarpingViewListener() {
            @Override
            public void onDoubleTap(MotionEvent e) {}

            @Override
            public void onLongPress(MotionEvent e) {}

            @Override
            public void onSingleTapConfirmed(MotionEvent e) {}

            @Override
            public void onSurfaceReady(Surface surface) {
                // For images the player is null and the surface is ignored; for video this is
                // where playback becomes able to start.
                if(player != null) {
                    player.setSurface(surface);
                    player.prepare();
                }
            }
        });

        glView.setWarpingMode(CutMode.NOCUT);
        FrameLayout playerLayout = (FrameLayout) findViewById(R.id.portrait_player_layout);
        playerLayout.addView(glView);

        List<View> list = AppUtil.getAllViews(getWindow().getDecorView());
        for(View v2 : list){
            AppUtil.resizeFont(App.getAppContext(), v2);
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the update loop and releases the player if the cancel button or the error dialog
        // has not already done so.
        super.onDestroy();

        if(player != null) {
            stopProgressUpdates();
            player.release();
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The GL view is paused and playback is paused, which also resets the play icon.
        glView.onPause();
        pause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        AppLog.error(TAG, "onProgressChanged: " + String.valueOf(progress));
        // Only drags by the user seek the player; changes driven by the animator arrive with
        // fromUser false and only update the label.
        if(fromUser) {
            if(player != null) {
                player.seekTo(progress);
            }
        }

        // Turns milliseconds into mm:ss: 125400 → 125 s → "02:05". Minutes wrap at 60, so 3725000
        // ms also shows "02:05".
        long timeParcer = (long) (Math.floor(progress / 1000.0));
        long seconds = timeParcer % 60;
        long minutes = timeParcer / 60 % 60;
        playTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
    }

    @Override
    protected void onResume() {
        super.onResume();

        glView.onResume();
        // Images are decoded and set again on every resume; a video keeps its existing player.
        if(item.mediaType == 1) {
            loadMedia(filePath, item.mediaType);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        AppLog.error(TAG, "onStartTrackingTouch: " + String.valueOf(seekBar.getProgress()));
        // Stops the loop while dragging, and isSeeking makes any run already queued exit without
        // reposting.
        if(player != null && player.isPlaying()) {
            stopProgressUpdates();
        }
        isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Restarts the loop after a drag only if the video is still playing; a paused video is
        // restarted by play().
        isSeeking = false;
        if(player != null) {
            if(player.isPlaying()) {
                startProgressUpdates();
                AppLog.error(TAG, "onStopTrackingTouch: " + String.valueOf(seekBar.getProgress()));
            }
        }
    }
}
