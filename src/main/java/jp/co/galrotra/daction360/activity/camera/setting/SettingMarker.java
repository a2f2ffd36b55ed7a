/*
 * Empty marker interface with no methods; CameraSettingSender implements it.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

public interface SettingMarker {

}
