/*
 * Adds calibration, scale and quaternion rotation setters to the viewport callback.
 */
package app.render;

import app.camera.Calibration;
import app.camera.Quaternion;

public interface RenderSettings extends RenderCallback {
    void setCalibration(Calibration calibration);

    void setScale(float scale);

    void setRotation(Quaternion rotation);
}
