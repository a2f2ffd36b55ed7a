/*
 * Maps the default display's rotation to one of four ScreenOrientation constants.
 * getScreenOrientation gets the WindowManager from the given Context, reads getRotation() from its
 * default display and switches on it; a value outside the four Surface rotations shows a message
 * dialog and falls back to portrait.
 */
package jp.co.galrotra.daction360.util.device;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import common.debug.MessageDialog;

public class OrientationUtil {
    public enum ScreenOrientation {
        SCREEN_ORIENTATION_PORTRAIT(0x00000001),
        SCREEN_ORIENTATION_LANDSCAPE(0x00000002),
        SCREEN_ORIENTATION_REVERSE_PORTRAIT(0x00000003),
        SCREEN_ORIENTATION_REVERSE_LANDSCAPE(0x00000004);

        /**
         * The hex argument is accepted but not stored, so the constants carry no readable number;
         * compare them directly instead.
         */
        ScreenOrientation(int value) {
        };
    }

    public static ScreenOrientation getScreenOrientation(Context context) {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Preset so that the default branch still returns portrait.
        ScreenOrientation screenOrientation = ScreenOrientation.SCREEN_ORIENTATION_PORTRAIT;

        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                screenOrientation = ScreenOrientation.SCREEN_ORIENTATION_PORTRAIT;
                break;

            case Surface.ROTATION_90:
                screenOrientation = ScreenOrientation.SCREEN_ORIENTATION_LANDSCAPE;
                break;

            case Surface.ROTATION_270:
                screenOrientation = ScreenOrientation.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;

            case Surface.ROTATION_180:
                screenOrientation = ScreenOrientation.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;

            default:
                MessageDialog.show("正しい画面向きが取得できませんでした",false);
                break;
        }

        return screenOrientation;
    }
}
