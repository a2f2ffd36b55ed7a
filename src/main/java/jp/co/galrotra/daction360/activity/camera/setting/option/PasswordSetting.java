/*
 * Shows the camera password as free text instead of choosing it from a list of options.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

public class PasswordSetting extends SettingItem {

    public PasswordSetting(String selectedValue) {
        super(selectedValue);
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_password;
    }

    /**
     * The displayed title is the raw selected key itself, because createOptions supplies no
     * options to look a label up in.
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
