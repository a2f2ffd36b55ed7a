/*
 * An immutable rectangle, its origin and size in whole pixels, from which the aspect ratios and
 * the centre point are worked out.
 */
package jp.co.galrotra.daction360.render;

/**
 * 描画領域
 */
public class Viewport {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Viewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** width / height */
    public float getAspect() {
        return (float) width / height;
    }

    /** Long side over short side, so it is never below 1. */
    public float getAspectRatio() {
        // Example: 1920x1080 and 1080x1920 both give about 1.78; a zero side gives Infinity, or
        // NaN when both are zero.
        return (float) Math.max(width, height) / Math.min(width, height);
    }

    public float getCenterX() {
        // Example: x=10 and width=101 give 60.5, since the float divisor keeps the half pixel.
        return x + width / 2f;
    }

    public float getCenterY() {
        return y + height / 2f;
    }
}
