/*
 * Defines the drive-mode wide dynamic range setting with three fixed options that do not change
 * with locale. SettingItem turns them into its ordered maps during construction.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

/**
 * ドライブモード時のWDR
 */
public class DriveModeWideDynamicRangeSetting extends SettingItem {

    public DriveModeWideDynamicRangeSetting(String selectedKey) {
        super(selectedKey);
    }

    /**
     * 0 is not a valid Android resource id, so this item offers no title string resource.
     */
    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_drive_mode_wide_dynamic_range;
    }

    /**
     * High, Low, Off is the order that getKeys and getTitles will return.
     */
    @Override
    protected List<CameraSettingOption> createOptions() {
        return Arrays.asList(
                new CameraSettingOption("High", "High", ""),
                new CameraSettingOption("Low", "Low", ""),
                new CameraSettingOption("Off", "Off", "")
        );
    }
}
