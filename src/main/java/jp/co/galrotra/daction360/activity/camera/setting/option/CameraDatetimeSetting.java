/*
 * Holds the camera date-time as a value-only SettingItem. createOptions returns null, so
 * SettingItem leaves its maps empty and the stored key itself is what gets shown.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

/**
 * カメラ日時
 */
public class CameraDatetimeSetting extends SettingItem {

    public CameraDatetimeSetting(String selectedKey) {
        super(selectedKey);
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_camera_datetime;
    }

    /**
     * With empty maps, the inherited lookup would return null, so the raw stored string is
     * returned instead.
     */
    @Override
    public String getSelectedTitle() {
        return getSelectedKey();
    }

    @Override
    protected List<CameraSettingOption> createOptions() {
        return null;
    }
}
