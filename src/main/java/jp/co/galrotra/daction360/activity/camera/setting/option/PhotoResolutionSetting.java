/*
 * Lists the two photo resolutions, keyed by pixel width, "2880" and "1440". Their descriptions
 * give square sizes such as 2880×2880.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

public class PhotoResolutionSetting extends SettingItem{

    public PhotoResolutionSetting(String selectedValue) {
        super(selectedValue);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_photo_resolution;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_photo_resolution;
    }

    @Override
    protected List<CameraSettingOption> createOptions() {
        // Only the Full HD label is translated. The "4K" label and description are the same in
        // both branches.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            return Arrays.asList(
                    new CameraSettingOption("2880", "4K", "4K(2880×2880)", ""),
                    new CameraSettingOption("1440", "フルHD", "フルHD(1440×1440)", "")
            );
        } else {
            return Arrays.asList(
                    new CameraSettingOption("2880", "4K", "4K(2880×2880)", ""),
                    new CameraSettingOption("1440", "Full HD", "Full HD(1440×1440)", "")
            );
        }
    }
}
