/*
 * Defines the parking-mode wide dynamic range setting with three fixed, locale-independent
 * options. SettingItem maps them while the object is being constructed.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

/**
 * 駐車モード録画時のWDR
 */
public class ParkingModeWideDynamicRangeSetting extends SettingItem {

    public ParkingModeWideDynamicRangeSetting(String selectedKey) {
        super(selectedKey);
    }

    /**
     * Returns 0, which is not a valid Android resource id, so this item has no title string
     * resource.
     */
    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_parking_mode_wide_dynamic_range;
    }

    /**
     * High, Low, Off is the order in which getKeys and getTitles list these options.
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
