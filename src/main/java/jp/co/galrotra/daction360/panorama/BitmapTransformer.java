package jp.co.galrotra.daction360.panorama;

import android.graphics.Bitmap;

/** サムネイル用にBitmapを加工する */
public class BitmapTransformer {
    /**
     * Crops the centre square, where the round image sits. A null source gives null.
     */
    public static Bitmap transform(Bitmap src) {
        if (src == null) {
            return null;
        }
        int size = Math.min(src.getWidth(), src.getHeight());
        return Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size, null, true);
    }
}
