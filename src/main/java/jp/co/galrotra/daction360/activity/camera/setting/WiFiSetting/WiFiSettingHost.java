/*
 * Declares no methods; the activity implements it to pass itself to CameraWiFiSettingController's
 * constructor.
 */
package jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting;

public interface WiFiSettingHost {
}
