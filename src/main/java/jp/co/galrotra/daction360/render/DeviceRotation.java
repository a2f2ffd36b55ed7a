/*
 * Keeps a 4x4 rotation about the z axis, chosen from the screen orientation, and applies it to the
 * first three values of a sensor event. The matrix starts as identity, so transformVector returns
 * the raw values until setScreenOrientation picks another orientation.
 */
package jp.co.galrotra.daction360.render;

import android.hardware.SensorEvent;
import android.opengl.Matrix;

import common.debug.MessageDialog;
import jp.co.galrotra.daction360.util.device.OrientationUtil;

public class DeviceRotation
{
    /**
     * Column-major 4x4 matrix in android.opengl.Matrix layout, owned by this object and
     * overwritten in place on each orientation change.
     */
    private float[] RM;

    public DeviceRotation()
    {
        RM = new float[16];
        Matrix.setIdentityM(RM, 0);
    }

    public void setScreenOrientation(OrientationUtil.ScreenOrientation orientation)
    {
        switch (orientation)
        {
            case SCREEN_ORIENTATION_PORTRAIT:
                // Portrait resets to identity, and the other cases set RM to an absolute rotation,
                // so calls do not compose.
                Matrix.setIdentityM(RM, 0);
                break;
            case SCREEN_ORIENTATION_LANDSCAPE:
                // Example: 90 degrees about z maps a reading of (1, 0, 0) to (0, 1, 0).
                Matrix.setRotateM(RM, 0, 90, 0, 0, 1);
                break;
            case SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                Matrix.setRotateM(RM, 0, 180, 0, 0, 1);
                break;
            case SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                Matrix.setRotateM(RM, 0, 270, 0, 0, 1);
                break;
            default:
                MessageDialog.fail("正しい向きを設定してください");
                throw null;
        }
    }

    public float[] transformVector(SensorEvent sensorEvent)
    {
        float[] result = new float[4];
        result[0] = sensorEvent.values[0];
        result[1] = sensorEvent.values[1];
        result[2] = sensorEvent.values[2];
        result[3] = 1;

        // The input is cloned because multiplyMV does not allow the result and input vectors to
        // overlap in one array.
        Matrix.multiplyMV(result, 0, RM, 0, result.clone(), 0);

        return result;
    }
}
