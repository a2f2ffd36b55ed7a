package android.net.rtp;

/**
 * Stand-in for the framework's RTP audio group, which the Robolectric android-all jar lacks.
 * Only the member that StreamingDownloader calls. No streams are ever joined here, so clearing
 * has nothing to stop.
 */
public class AudioGroup {
    public void clear() {
    }
}
