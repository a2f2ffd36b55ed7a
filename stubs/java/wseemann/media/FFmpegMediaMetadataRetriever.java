package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Stand-in for FFmpegMediaMetadataRetriever, whose FFmpeg libraries are native and cannot load
 * here. It reads the file through the platform's MediaMetadataRetriever: the frame when one can be
 * decoded, else a plain grey bitmap of the video's size, else null.
 */
public class FFmpegMediaMetadataRetriever {
    public static final int OPTION_CLOSEST_SYNC = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) throws IllegalArgumentException {
        if (path == null || !new File(path).isFile()) {
            throw new IllegalArgumentException("No such file: " + path);
        }
        retriever.setDataSource(path);
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = retriever.getFrameAtTime(timeUs, option);
        if (frame != null) {
            return frame;
        }
        int width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap placeholder = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        placeholder.eraseColor(Color.GRAY);
        return placeholder;
    }

    public void release() {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // nothing to free
        }
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
