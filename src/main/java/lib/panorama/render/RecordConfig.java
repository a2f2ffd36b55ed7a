/*
 * An immutable pair of pixel width and height; GlVideoRenderer sizes the encoder's output format
 * and bit rate from it.
 */
package lib.panorama.render;

/**
 * Output size of a converted equirectangular video.
 */
public class RecordConfig {
    private final int width;
    private final int height;

    public RecordConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
