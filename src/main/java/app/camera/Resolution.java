/*
 * Video frame-size presets. fromWidth matches on width alone, so height is never compared, and an
 * unknown width returns null.
 */
package app.camera;

import android.util.Size;

public enum Resolution {
    DUAL_FHD(2880, 1440),
    DUAL_4K(3840, 1920),
    CENTER(1920, 1080);

    private final Size size;

    Resolution(int width, int height) {
        this.size = new Size(width, height);
    }

    public static Resolution fromWidth(int width) {
        for(Resolution r : values()) {
            if(r.size.getWidth()==width) {
                return r;
            }
        }
        return null;
    }
}
