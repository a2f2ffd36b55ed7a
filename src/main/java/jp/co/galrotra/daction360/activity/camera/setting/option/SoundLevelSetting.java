/*
 * Lists the camera sound levels as three keys: "On100", "On50" and "Off". Each has a localized
 * label: loud, quiet or mute.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

public class SoundLevelSetting extends SettingItem {

    public SoundLevelSetting(String selectedValue) {
        super(selectedValue);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_sound_level;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_sound_level;
    }

    @Override
    protected List<CameraSettingOption> createOptions() {
        // Keys stay the same across locales. Only the displayed words change, for example "On50"
        // is shown as "Quiet" in English.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            return Arrays.asList(
                    new CameraSettingOption("On100", "大", ""),
                    new CameraSettingOption("On50", "小", ""),
                    new CameraSettingOption("Off", "消音", "")
            );
        } else {
            return Arrays.asList(
                    new CameraSettingOption("On100", "Loud", ""),
                    new CameraSettingOption("On50", "Quiet", ""),
                    new CameraSettingOption("Off", "Mute", "")
            );
        }
    }
}
