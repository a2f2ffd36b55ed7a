/*
 * Defines the parking recording sensitivity setting with three options, 0.05, 0.1 and 0.15,
 * ordered from high to low sensitivity. They are labelled in Japanese for an exact ja_JP default
 * locale and in English otherwise.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

/**
 * 駐車録画の感度
 */
public class ParkingSensitivitySetting extends SettingItem {

    public ParkingSensitivitySetting(String selectedKey) {
        super(selectedKey);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_parking_sensitivity;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_parking_sensitivity;
    }

    /**
     * No firmware version is consulted here, unlike EventSensitivitySetting. The list is three
     * entries in the same order on both paths.
     */
    @Override
    protected List<CameraSettingOption> createOptions() {
        // A plain ja locale with no country does not equal Locale.JAPAN, so it gets the English
        // labels.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            return Arrays.asList(
                    new CameraSettingOption("0.05", "高感度", ""),
                    new CameraSettingOption("0.1", "中感度", ""),
                    new CameraSettingOption("0.15", "低感度", "")
            );
        } else {
            return Arrays.asList(
                    new CameraSettingOption("0.05", "High sensitivity", ""),
                    new CameraSettingOption("0.1", "Medium sensitivity", ""),
                    new CameraSettingOption("0.15", "Low sensitivity", "")
            );
        }
    }
}
