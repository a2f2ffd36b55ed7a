package jp.co.galrotra.daction360.activity.camera.setting.items;

/**
 * What the settings screen shows for one setting: the id of the TextView that holds its value and
 * the label of the current value.
 */
public interface SettingDisplayItem {

    int getValueViewId();

    String getSelectedTitle();
}
