package android.net.rtp;

/**
 * Stand-in for the framework's RTP audio stream, which the Robolectric android-all jar lacks.
 * Only the member that StreamingDownloader calls. It holds no socket, so releasing has nothing to
 * free.
 */
public class AudioStream {
    public void release() {
    }
}
