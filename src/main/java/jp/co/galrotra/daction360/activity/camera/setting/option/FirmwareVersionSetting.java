/*
 * Holds the camera firmware version as a value-only SettingItem with no options. Its maps stay
 * empty, and its shown title is the stored string itself.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

/**
 * カメラのファームウェアバージョン
 */
public class FirmwareVersionSetting extends SettingItem {

    public FirmwareVersionSetting(String selectedKey) {
        super(selectedKey);
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_firmware_version;
    }

    /**
     * Overrides the map lookup, which would give null for this item, and returns the stored key
     * unchanged.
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
