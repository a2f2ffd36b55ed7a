/*
 * Plays a 60-frame clip written by SampleMovie through MoviePlayer under Robolectric, checking
 * duration, position, seeking, the end state and release. The Recorder listener appends short
 * strings to events, and runUntil polls those events or the player's position while moving the
 * main looper's clock forward. The decoder registration has to come before prepare so that the
 * player can find an H.263 decoder.
 */
package jp.co.galrotra.daction360.player;

import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.galrotra.daction360.media.SampleMovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written by Recorder callbacks and read by runUntil conditions and its timeout message; each
     * test instance starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void playsSampleMovieToTheEnd() throws Exception {
        SampleMovie.addH263Decoder();

        // 60 frames at SampleMovie.FPS = 30 give the 2000 ms duration checked below.
        File movie = new SampleMovie().frames(60).write(folder.newFile("sample.mp4"));

        MoviePlayer player = new MoviePlayer(RuntimeEnvironment.getApplication(), new Recorder());
        player.setDataSource(movie.getAbsolutePath());
        player.prepare();
        player.play();

        runUntil(() -> events.contains("state " + Player.STATE_READY));
        assertEquals(2000, player.getDuration());

        runUntil(() -> player.getCurrentPosition() > 500);
        assertTrue(player.isPlaying());

        player.seekTo(1500);
        runUntil(() -> events.contains("seek"));
        assertTrue(player.getCurrentPosition() >= 1500);

        runUntil(() -> events.contains("state " + Player.STATE_ENDED));
        assertTrue(player.getCurrentPosition() >= 2000);
        assertTrue(events.contains("timeline"));

        player.release();
        assertEquals(-1, player.getDuration());
    }

    /** Lets the player's threads work while the clock moves on in small steps. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of 10 ms of looper time each, about 20 s of clock in all. The 2 ms
        // real sleep lets the player's own threads run between rounds.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        // The condition is checked once more because the loop may end on its count. A failure
        // lists every recorded event to show how far playback got.
        if (!condition.getAsBoolean()) {
            fail("timed out; events: " + events);
        }
    }

    /**
     * Records only errors, state changes (as "state" plus the numeric Player state), processed
     * seeks and timeline changes; the other callbacks are left empty.
     */
    private class Recorder implements MoviePlayer.PlayerListener {
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            events.add("error " + error);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            events.add("state " + playbackState);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onSeekProcessed() {
            events.add("seek");
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            events.add("timeline");
        }
    }
}
