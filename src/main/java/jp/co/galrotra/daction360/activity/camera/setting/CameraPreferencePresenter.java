/*
 * Declares displayPreferences, marked @Keep so that code shrinking does not remove it.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

import android.support.annotation.Keep;

public interface CameraPreferencePresenter {
    @Keep
    void displayPreferences();
}
