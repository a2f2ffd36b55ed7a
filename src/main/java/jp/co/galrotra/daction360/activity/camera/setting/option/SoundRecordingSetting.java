/*
 * Offers sound recording as an on or off choice. The labels are the same for all locales.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

public class SoundRecordingSetting extends SettingItem {

    public SoundRecordingSetting(String selectedValue) {
        super(selectedValue);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_sound_recording;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_sound_recording;
    }

    @Override
    protected List<CameraSettingOption> createOptions() {
        // There is no locale branch here. Every locale sees the keys "On" and "Off" with the
        // labels "ON" and "OFF".
        return Arrays.asList(
                new CameraSettingOption("On", "ON", ""),
                new CameraSettingOption("Off", "OFF", "")
        );
    }
}
