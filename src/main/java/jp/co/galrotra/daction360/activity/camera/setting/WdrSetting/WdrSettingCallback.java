/*
 * Declares no members; WdrSettingController implements it.
 */
package jp.co.galrotra.daction360.activity.camera.setting.WdrSetting;

public interface WdrSettingCallback {
}
