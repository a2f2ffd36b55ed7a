/*
 * Defines the action-mode wide dynamic range setting as a SettingItem with fixed options that are
 * the same in every locale. SettingItem builds its lookup maps from createOptions once, while the
 * object is being constructed.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

/**
 * アクションモード時のWDR
 */
public class ActionModeWideDynamicRangeSetting extends SettingItem {

    public ActionModeWideDynamicRangeSetting(String selectedKey) {
        super(selectedKey);
    }

    /**
     * Returns 0, which is not a valid Android resource id, so this item supplies no title string
     * resource.
     */
    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_action_mode_wide_dynamic_range;
    }

    /**
     * The order High, Low, Off becomes the order that getKeys and getTitles report.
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
