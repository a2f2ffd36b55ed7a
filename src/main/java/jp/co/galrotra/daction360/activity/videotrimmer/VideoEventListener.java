package jp.co.galrotra.daction360.activity.videotrimmer;

/**
 * Called once the trimmer's video is loaded and its length is known.
 */
public interface VideoEventListener {

    void onVideoPrepared();
}
