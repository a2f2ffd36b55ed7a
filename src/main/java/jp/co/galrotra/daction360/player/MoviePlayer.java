/*
 * Wraps an ExoPlayer that plays one progressive media file onto a Surface and forwards its events
 * to a PlayerListener in an older callback shape. The constructor builds the player, its two
 * renderers and an event bridge right away on the calling thread. A caller then sets the source
 * URL and surface, calls prepare, and drives playback with play, pause and seekTo. release stops,
 * frees and nulls the player, after which every other method does nothing and the getters return
 * -1 or false.
 */
package jp.co.galrotra.daction360.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import jp.co.galrotra.daction360.util.device.AppLog;

public class MoviePlayer {
	private final static String TAG = "a";

	//Playerインターフェース
	public interface PlayerListener {
		/**
		 * Each callback is logged first and passed on only when a listener is set; otherwise it is
		 * dropped silently.
		 */
		void onPlayerError(ExoPlaybackException error);
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);
		void onPositionDiscontinuity(int reason);
		void onLoadingChanged(boolean isLoading);
		void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);
		void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
		void onSeekProcessed();
		void onTimelineChanged(
				Timeline timeline, Object manifest);
	}

	private Context context = null;
	private String appName = null;

	/**
	 * Public, and set to null by release, so outside code that uses it directly must check for
	 * null first.
	 */
	public ExoPlayer player = null;
	private Handler handler = null;
	private String sourceUrl = null;
	private DataSource.Factory dataSourceFactory = null;
	private ExtractorsFactory extractorsFactory = null;
	private MediaCodecVideoRenderer videoRenderer = null;
	private MediaCodecAudioRenderer audioRenderer = null;
	private Surface surface = null;
	
	private PlayerListener listener = null;

	/**
	 * initPlayer runs inside this(context), before listener is assigned; this works because each
	 * bridge callback reads the listener field when an event arrives, not when the bridge is
	 * registered.
	 */
	public MoviePlayer(Context context, PlayerListener listener) {
		this(context);
		this.listener = listener;
	}
	
	private MoviePlayer(Context context) {
		this.context = context;
		// new Handler() binds to the Looper of the constructing thread and needs one there, such
		// as the main thread; prepare and callers of getHandler reach the player's thread through
		// it.
		handler = new Handler();
		
		appName = Util.getUserAgent(context, "d'Action 360");
		initPlayer(this.context);
	}

	private void initPlayer(Context context){
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
		dataSourceFactory = new DefaultDataSourceFactory(context, appName, bandwidthMeter);
		extractorsFactory = new DefaultExtractorsFactory();
		AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, videoTrackSelectionFactory);
		DefaultLoadControl loadControl = new DefaultLoadControl();

		videoRenderer = new MediaCodecVideoRenderer(context, MediaCodecSelector.DEFAULT);
		audioRenderer = new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT);
		// The renderers factory ignores its arguments and returns the two renderers built just
		// above, so the player uses exactly these two and videoRenderer can later receive the
		// surface message in prepare.
		player = new ExoPlayer.Builder(context, (h, v, a, t, m) -> new Renderer[]{videoRenderer, audioRenderer})
				.setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();

		player.addListener(new Player.Listener() {

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				AppLog.debug(TAG, "onPlayerStateChanged: " + playWhenReady + ", " + playbackState);
				if(listener != null) {
					listener.onPlayerStateChanged(playWhenReady, playbackState);
				}
			}

			@Override
			public void onLoadingChanged(boolean isLoading) {
				AppLog.debug(TAG, "onLoadingChanged: " + isLoading);
				if(listener != null) {
					listener.onLoadingChanged(isLoading);
				}
			}

			@Override
			public void onPlayerError(PlaybackException error) {
				AppLog.debug(TAG, "onPlayerError: " + error);
				if(listener != null) {
					listener.onPlayerError((ExoPlaybackException) error);
				}
			}

			@Override
			public void onPlaybackParametersChanged(PlaybackParameters parameters) {
				AppLog.debug(TAG, "onPlaybackParametersChanged: " + parameters);
				if(listener != null) {
					listener.onPlaybackParametersChanged(parameters);
				}
			}

			@Override
			public void onTracksChanged(Tracks tracks) {
				AppLog.debug(TAG, "onTracksChanged");
				if(listener != null) {
					// The Tracks argument is ignored; groups and selections are read back from the
					// player to fill the older two-argument callback.
					listener.onTracksChanged(player.getCurrentTrackGroups(), player.getCurrentTrackSelections());
				}
			}

			@Override
			public void onPositionDiscontinuity(int reason) {
				AppLog.debug(TAG, "onPositionDiscontinuity: " + reason);
				if(listener != null) {
					listener.onPositionDiscontinuity(reason);
				}
			}

			@Override
			public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
				// 2.19 has no seek-processed callback: a seek shows as a discontinuity of this reason.
				if (reason != Player.DISCONTINUITY_REASON_SEEK) return;
				AppLog.debug(TAG, "onSeekProcessed");
				if(listener != null) {
					listener.onSeekProcessed();
				}
			}

			@Override
			public void onTimelineChanged(Timeline timeline, int reason) {
				AppLog.debug(TAG, "onTimelineChanged");
				if(listener != null) {
					// The timeline's change reason is dropped, and the player's current manifest
					// is passed in its place.
					listener.onTimelineChanged(timeline, player.getCurrentManifest());
				}
			}
		});
	}
	
	/**
	 * Only stored; it is read when prepare builds the media source, so a new URL takes effect only
	 * at the next prepare.
	 */
	public void setDataSource(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
	
	/**
	 * Also only stored, so a surface set after prepare reaches the player only at the next
	 * prepare.
	 */
	public void setSurface(Surface surface) {
		this.surface = surface;
	}
	
	public void prepare() {
		// The player may only be used on the thread that built it, and the surface is handed over
		// on the GL thread, so the work is moved onto the player's own thread.
		if(Looper.myLooper() != handler.getLooper()) {
			handler.post(this::prepare);
			return;
		}
		// Checked after the thread hop because release may have nulled the player before the
		// posted call ran.
		if(player != null) {
			ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
			// A new media source is built from sourceUrl on every call, so setDataSource must be
			// called first.
			ProgressiveMediaSource videoSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(sourceUrl)));

			player.setMediaSource(videoSource);
			player.prepare();

			if(surface != null) {
				// Sent as a message to the video renderer after prepare; with no surface set, the
				// renderer is given no video output.
				player.createMessage(videoRenderer).setType(Renderer.MSG_SET_VIDEO_OUTPUT).setPayload(surface).send();
			}
		}
	}
	
	public void release() {
		if(player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
	
	public void play() {
		if(player != null) {
			player.setPlayWhenReady(true);
		}
	}

	public void pause() {
		if(player != null) {
			player.setPlayWhenReady(false);
		}
	}

	public void seekTo(long position) {
		if(player != null) {
			player.seekTo(position);
		}
	}

	public long getCurrentPosition() {
		if(player != null) {
			return player.getCurrentPosition();
		}
		
		return -1L;
	}
	
	public long getDuration() {
		if(player != null) {
			// Passes through the player's own value, which may be its unset marker before the
			// length is known; -1 comes back only after release.
			return player.getDuration();
		}
		
		return -1L;
	}
	
	public boolean isPlaying() {
		if(player != null) {
			// Reports the play request, not actual playback: it is true right after play() even
			// while the media is still buffering or not yet prepared.
			return player.getPlayWhenReady();
		}
		
		return false;
	}

	public Handler getHandler(){
		return handler;
	}
	

}
