/*
 * Turns wide dynamic range on or off with a fixed two-item list. The list is not localized.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

public class WideDynamicRangeSetting extends SettingItem {

    public WideDynamicRangeSetting(String selectedValue) {
        super(selectedValue);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_wide_dynamic_range;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_wide_dynamic_range;
    }

    @Override
    protected List<CameraSettingOption> createOptions() {
        // The keys "On" and "Off" are returned with the same uppercase labels, whatever the
        // default locale.
        return Arrays.asList(
                new CameraSettingOption("On", "ON", ""),
                new CameraSettingOption("Off", "OFF", "")
        );
    }
}
