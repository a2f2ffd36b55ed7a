package jp.co.galrotra.daction360.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import b.f.a.a.a0;
import b.f.a.a.b0.m;
import b.f.a.a.e0.c_2;
import b.f.a.a.e0.h;
import b.f.a.a.f;
import b.f.a.a.h0.o;
import b.f.a.a.k0.g;
import b.f.a.a.k0.k;
import b.f.a.a.l0.w;
import b.f.a.a.m0.e;
import b.f.a.a.t;
import b.f.a.a.u;
import jp.co.galrotra.daction360.util.device.AppLog;

/**
 * Wraps one player that the constructor builds. After release() the player field is null, so every
 * control method does nothing and the getters return -1 or false. An instance cannot be prepared
 * again after release.
 */
public class MoviePlayer {
	private final static String TAG = "a";

	//Playerインターフェース
	public interface PlayerListener {
		void onPlayerError(b.f.a.a.e error);
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);
		void onPositionDiscontinuity(int reason);
		void onLoadingChanged(boolean isLoading);
		void onTracksChanged(o trackGroups, b.f.a.a.j0.g trackSelections);
		void onPlaybackParametersChanged(t playbackParameters);
		void onSeekProcessed();
		void onTimelineChanged(
				a0 timeline, Object manifest);
	}

	private Context context = null;
	private String appName = null;

	public f player = null;
	private Handler handler = null;
	private String sourceUrl = null;
	private g.a_2 dataSourceFactory = null;
	private h extractorsFactory = null;
	private e videoRenderer = null;
	private m audioRenderer = null;
	private Surface surface = null;
	
	private PlayerListener listener = null;

	/**
	 * The listener is assigned after the player callback is registered. That callback reads this
	 * field on every event, so it picks up this value; events arriving with no listener are only
	 * logged.
	 */
	public MoviePlayer(Context context, PlayerListener listener) {
		this(context);
		this.listener = listener;
	}
	
	private MoviePlayer(Context context) {
		this.context = context;
		// A Handler built with no Looper argument binds to the constructing thread's Looper, so
		// the constructor must run on a thread that has one. This class only hands it out through
		// getHandler().
		handler = new Handler();
		
		appName = w.a(context, "d'Action 360");
		initPlayer(this.context);
	}

	private void initPlayer(Context context){
		// One meter instance feeds both the data source factory and the video track selection
		// factory.
		k bandwidthMeter = new k();
		dataSourceFactory = new b.f.a.a.k0.m(context, appName, bandwidthMeter);
		extractorsFactory = new c_2();
		b.f.a.a.j0.a_2.a_3 videoTrackSelectionFactory = new b.f.a.a.j0.a_2.a_3(bandwidthMeter);
		b.f.a.a.j0.c_2 trackSelector = new b.f.a.a.j0.c_2(videoTrackSelectionFactory);
		b.f.a.a.c_2 loadControl = new b.f.a.a.c_2();

		// Both renderers are kept in fields because prepare() sends the surface message to
		// videoRenderer directly.
		videoRenderer = new e(context, b.f.a.a.f0.c_2.a);
		audioRenderer = new m(context, b.f.a.a.f0.c_2.a);
		player = b.f.a.a.g.a(new b.f.a.a.w[]{videoRenderer, audioRenderer}, trackSelector, loadControl);

		player.a(new u.a_2() {

			@Override
			public void a(boolean playWhenReady, int playbackState) {
				AppLog.debug(TAG, "onPlayerStateChanged: " + playWhenReady + ", " + playbackState);
				if(listener != null) {
					listener.onPlayerStateChanged(playWhenReady, playbackState);
				}
			}

			@Override
			public void a(boolean isLoading) {
				AppLog.debug(TAG, "onLoadingChanged: " + isLoading);
				if(listener != null) {
					listener.onLoadingChanged(isLoading);
				}
			}

			@Override
			public void a(b.f.a.a.e error) {
				AppLog.debug(TAG, "onPlayerError: " + error);
				if(listener != null) {
					listener.onPlayerError(error);
				}
			}

			@Override
			public void a(t parameters) {
				AppLog.debug(TAG, "onPlaybackParametersChanged: " + parameters);
				if(listener != null) {
					listener.onPlaybackParametersChanged(parameters);
				}
			}

			@Override
			public void a(o trackGroups, b.f.a.a.j0.g trackSelections) {
				AppLog.debug(TAG, "onTracksChanged");
				if(listener != null) {
					listener.onTracksChanged(trackGroups, trackSelections);
				}
			}

			@Override
			public void a(int reason) {
				AppLog.debug(TAG, "onPositionDiscontinuity: " + reason);
				if(listener != null) {
					listener.onPositionDiscontinuity(reason);
				}
			}

			@Override
			public void a() {
				AppLog.debug(TAG, "onSeekProcessed");
				if(listener != null) {
					listener.onSeekProcessed();
				}
			}

			// The reason argument is dropped because PlayerListener.onTimelineChanged has no
			// parameter for it.
			@Override
			public void a(a0 timeline, Object manifest, int reason) {
				AppLog.debug(TAG, "onTimelineChanged");
				if(listener != null) {
					listener.onTimelineChanged(timeline, manifest);
				}
			}
		});
	}
	
	/**
	 * This only stores the URL. prepare() reads it, so it must be set before that call.
	 */
	public void setDataSource(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
	
	/**
	 * This only stores the surface; prepare() hands it to the video renderer. A surface set after
	 * prepare() is not used until prepare() runs again.
	 */
	public void setSurface(Surface surface) {
		this.surface = surface;
	}
	
	/**
	 * Each call builds a new media source from sourceUrl. The source reaches the player before the
	 * surface message, and with no surface set no surface message is sent at all.
	 */
	public void prepare() {
		if(player != null) {
			b.f.a.a.h0.e.b_2 mediaSourceFactory = new b.f.a.a.h0.e.b_2(dataSourceFactory);
			mediaSourceFactory.a(extractorsFactory);
			b.f.a.a.h0.e videoSource = mediaSourceFactory.a(Uri.parse(sourceUrl), null, null);

			player.a(videoSource);

			if(surface != null) {
				player.a(new f.a_2[]{new f.a_2(videoRenderer, 1, surface)});
			}
		}
	}
	
	/**
	 * stop() runs before b(). The field is cleared last, so a second call does nothing.
	 */
	public void release() {
		if(player != null) {
			player.stop();
			player.b();
			player = null;
		}
	}
	
	public void play() {
		if(player != null) {
			player.a(true);
		}
	}

	public void pause() {
		if(player != null) {
			player.a(false);
		}
	}

	public void seekTo(long position) {
		if(player != null) {
			player.a(position);
		}
	}

	public long getCurrentPosition() {
		if(player != null) {
			return player.d();
		}
		
		// -1 marks a released player and cannot be confused with a real position of 0.
		return -1L;
	}
	
	public long getDuration() {
		if(player != null) {
			return player.a();
		}
		
		return -1L;
	}
	
	public boolean isPlaying() {
		if(player != null) {
			return player.c();
		}
		
		return false;
	}

	public Handler getHandler(){
		return handler;
	}
	

}
