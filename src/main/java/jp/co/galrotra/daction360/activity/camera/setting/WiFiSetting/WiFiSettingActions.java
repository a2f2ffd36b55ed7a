/*
 * Declares no methods; CameraWiFiSettingController implements it.
 */
package jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting;

public interface WiFiSettingActions {
}
