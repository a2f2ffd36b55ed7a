package jp.co.galrotra.daction360.panorama;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jp.co.galrotra.daction360.util.device.AppLog;

/** 画像ファイルをBitmapに読み込む */
public class BitmapDecoder {
    private static final String TAG = "BitmapDecoder";

    /**
     * Returns null when the file cannot be read or decoded, or when memory runs out.
     */
    public static Bitmap decodeFile(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            AppLog.error(TAG, "decodeFile: " + e);
            return null;
        }
    }
}
