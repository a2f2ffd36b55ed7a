/*
 * Callback contract through which a settings view asks its owner to close and gets a Context.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

import android.content.Context;

public interface CameraSettingHost {

    void onClose();

    Context getContext();

}
