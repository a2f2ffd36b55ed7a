/*
 * Declares no members; CameraPreferenceWdrActivity implements it and passes itself to
 * WdrSettingController.
 */
package jp.co.galrotra.daction360.activity.camera.setting.WdrSetting;

public interface WdrSettingListener {
}
