package jp.co.galrotra.daction360.activity.videotrimmer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.util.device.AppLog;

/**
 * Video trimming view: reads the clip's length, lets the user pick a start and an end (at most
 * maxDuration apart) with two seek bars, and cuts that range into the destination file with
 * mp4parser. The clip shows in a preview; tapping it plays the picked range.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private static final String TAG = K4LVideoTrimmer.class.getSimpleName();

    /**
     * The shortest range the bars allow, in milliseconds (less for a shorter clip).
     */
    private static final int MIN_LENGTH = 1000;

    private final VideoView videoView;
    private final TextView infoText;
    private final SeekBar startBar;
    private final SeekBar endBar;

    private TrimVideoListener trimListener;
    private VideoEventListener videoListener;

    private Uri source;
    private String destinationPath;

    /**
     * All in milliseconds. A maxDuration of 0 or less puts no limit on the range.
     */
    private int maxDuration;
    private int duration;
    private int startPosition;
    private int endPosition;

    private Thread trimThread;
    private volatile boolean cancelled;

    /**
     * While the range plays, this stops playback at its end and rewinds to its start.
     */
    private final Runnable rangeWatcher = new Runnable() {
        @Override
        public void run() {
            if (!videoView.isPlaying()) {
                return;
            }
            if (videoView.getCurrentPosition() >= endPosition) {
                videoView.pause();
                videoView.seekTo(startPosition);
                return;
            }
            postDelayed(this, 100);
        }
    };

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        videoView = new VideoView(context);
        layout.addView(videoView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        infoText = new TextView(context);
        infoText.setTextColor(Color.WHITE);
        infoText.setGravity(Gravity.CENTER);
        layout.addView(infoText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        startBar = new SeekBar(context);
        layout.addView(startBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        endBar = new SeekBar(context);
        layout.addView(endBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        startBar.setEnabled(false);
        endBar.setEnabled(false);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Only the preview is lost; the length comes from the file and trimming still
                // works. Handled here, so VideoView shows no dialog of its own.
                AppLog.error(TAG, "cannot play " + source + ": " + what + "/" + extra);
                return true;
            }
        });
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    togglePlayback();
                }
                return true;
            }
        });

        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (bar == startBar) {
                        setRange(progress, endPosition, true);
                    } else {
                        setRange(startPosition, progress, false);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                videoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        startBar.setOnSeekBarChangeListener(barListener);
        endBar.setOnSeekBarChangeListener(barListener);

        updateInfo();
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        if (duration > 0) {
            setRange(startPosition, endPosition, true);
        }
    }

    public void setOnTrimVideoListener(TrimVideoListener listener) {
        this.trimListener = listener;
    }

    public void setOnK4LVideoListener(VideoEventListener listener) {
        this.videoListener = listener;
    }

    /**
     * The file that startTrim writes. Its folder must exist.
     */
    public void setDestinationPath(String path) {
        this.destinationPath = path;
    }

    /**
     * Loads the clip into the preview and reads its length from the file, which lets the user pick
     * the range. A file that cannot be read is reported through onTrimError.
     */
    public void setVideoURI(Uri uri) {
        this.source = uri;
        videoView.setVideoURI(uri);

        try {
            IsoFile isoFile = new IsoFile(uri.getPath());
            try {
                MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
                onVideoLoaded((int) (header.getDuration() * 1000 / header.getTimescale()));
            } finally {
                isoFile.close();
            }
        } catch (IOException | RuntimeException e) {
            AppLog.error(TAG, "cannot read " + uri + ": " + e);
            if (trimListener != null) {
                trimListener.onTrimError("Cannot read the video");
            }
        }
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onVideoLoaded(int videoDuration) {
        duration = videoDuration;
        startBar.setMax(duration);
        endBar.setMax(duration);
        startBar.setEnabled(true);
        endBar.setEnabled(true);
        setRange(0, duration, true);

        if (videoListener != null) {
            videoListener.onVideoPrepared();
        }
    }

    /**
     * Keeps 0 <= start < end <= duration, at least MIN_LENGTH and at most maxDuration apart. The
     * bar that moved keeps its value; the other one gives way.
     */
    private void setRange(int start, int end, boolean startMoved) {
        int minLength = Math.min(MIN_LENGTH, duration);
        int maxLength = maxDuration > 0 ? Math.min(maxDuration, duration) : duration;

        start = Math.max(0, Math.min(start, duration - minLength));
        end = Math.max(minLength, Math.min(end, duration));

        if (startMoved) {
            end = Math.max(end, start + minLength);
            end = Math.min(end, start + maxLength);
        } else {
            start = Math.min(start, end - minLength);
            start = Math.max(start, end - maxLength);
        }

        startPosition = start;
        endPosition = end;
        startBar.setProgress(start);
        endBar.setProgress(end);
        videoView.seekTo(startMoved ? start : end);
        updateInfo();
    }

    private void updateInfo() {
        infoText.setText(String.format(Locale.US, "%s - %s  (%d s)",
                formatTime(startPosition), formatTime(endPosition), (endPosition - startPosition) / 1000));
    }

    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void togglePlayback() {
        if (duration <= 0) {
            return;
        }
        if (videoView.isPlaying()) {
            videoView.pause();
            removeCallbacks(rangeWatcher);
        } else {
            int position = videoView.getCurrentPosition();
            if (position < startPosition || position >= endPosition) {
                videoView.seekTo(startPosition);
            }
            videoView.start();
            post(rangeWatcher);
        }
    }

    /**
     * Cuts the picked range into the destination on a new thread; withSound keeps the sound track.
     * The listener hears showTrimProgress at once, then onTrimSaved or onTrimError.
     */
    public void startTrim(final boolean withSound) {
        if (source == null || destinationPath == null || duration <= 0) {
            if (trimListener != null) {
                trimListener.onTrimError("The video is not loaded");
            }
            return;
        }

        videoView.pause();
        cancelled = false;

        if (trimListener != null) {
            trimListener.showTrimProgress();
        }

        final String sourcePath = source.getPath();
        final File destination = new File(destinationPath);
        final long start = startPosition;
        final long end = endPosition;

        trimThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    trim(sourcePath, destination, start, end, withSound);
                    if (cancelled) {
                        destination.delete();
                    } else if (trimListener != null) {
                        trimListener.onTrimSaved(Uri.fromFile(destination));
                    }
                } catch (IOException | RuntimeException e) {
                    AppLog.error(TAG, "trim failed: " + e);
                    destination.delete();
                    if (!cancelled && trimListener != null) {
                        trimListener.onTrimError("Cannot trim the video: " + e.getMessage());
                    }
                }
            }
        });
        trimThread.start();
    }

    /**
     * Stops playback and any running trim (whose file is then deleted), and tells the listener.
     */
    public void cancelTrim() {
        cancelled = true;
        videoView.stopPlayback();
        removeCallbacks(rangeWatcher);
        if (trimListener != null) {
            trimListener.onTrimCancelled();
        }
    }

    public void destroy() {
        cancelled = true;
        removeCallbacks(rangeWatcher);
        videoView.stopPlayback();
        if (trimThread != null) {
            trimThread.interrupt();
            trimThread = null;
        }
    }

    /**
     * Writes the samples of [startMs, endMs) of the video track, and of the sound track when
     * withSound is set, to destination. The cut starts at the last sync sample at or before
     * startMs, so the first frame can be decoded; the other tracks start at that same time.
     * Times are compared as exact fractions (ticks / timescale).
     */
    private static void trim(String sourcePath, File destination, long startMs, long endMs, boolean withSound) throws IOException {
        Movie movie = MovieCreator.build(sourcePath);
        List<Track> tracks = movie.getTracks();
        List<Track> kept = new ArrayList<>();

        for (Track track : tracks) {
            if ("vide".equals(track.getHandler()) || (withSound && "soun".equals(track.getHandler()))) {
                kept.add(track);
            }
        }
        if (kept.isEmpty()) {
            for (Track track : tracks) {
                track.close();
            }
            throw new IOException("no video track in " + sourcePath);
        }

        // start = startTicks / startScale seconds
        long startTicks = startMs;
        long startScale = 1000;
        for (Track track : kept) {
            long[] syncSamples = track.getSyncSamples();
            if (syncSamples != null && syncSamples.length > 0) {
                startScale = track.getTrackMetaData().getTimescale();
                startTicks = syncTicksAtOrBefore(track, startMs * startScale / 1000);
                break;
            }
        }

        Movie trimmed = new Movie();
        trimmed.setMatrix(movie.getMatrix());
        for (Track track : kept) {
            long[] durations = track.getSampleDurations();
            long timescale = track.getTrackMetaData().getTimescale();
            int from = durations.length;
            int to = durations.length;
            long ticks = 0;
            for (int i = 0; i < durations.length; i++) {
                if (from == durations.length && ticks * startScale >= startTicks * timescale) {
                    from = i;
                }
                if (ticks * 1000 >= endMs * timescale) {
                    to = i;
                    break;
                }
                ticks += durations[i];
            }
            if (from < to) {
                trimmed.addTrack(new CroppedTrack(track, from, to));
            }
        }

        FileOutputStream stream = null;
        try {
            Container out = new DefaultMp4Builder().build(trimmed);
            stream = new FileOutputStream(destination);
            out.writeContainer(stream.getChannel());
        } finally {
            if (stream != null) {
                stream.close();
            }
            for (Track track : tracks) {
                track.close();
            }
        }
    }

    /**
     * Start, in the track's ticks, of the last sync sample that starts at or before time (also in
     * ticks). Sync sample numbers count from 1.
     */
    private static long syncTicksAtOrBefore(Track track, long time) {
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();

        long result = 0;
        long sampleTime = 0;
        int next = 0;
        for (int i = 0; i < durations.length && next < syncSamples.length; i++) {
            if (syncSamples[next] == i + 1) {
                if (sampleTime > time) {
                    break;
                }
                result = sampleTime;
                next++;
            }
            sampleTime += durations[i];
        }
        return result;
    }
}
