/*
 * Offers the parking wait time as three fixed choices, keyed by their length in seconds: "60",
 * "300" and "600". The labels are Japanese or English depending on the default locale.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

public class ParkingWaitTimeSetting extends SettingItem {

    public ParkingWaitTimeSetting(String selectedValue) {
        super(selectedValue);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_parking_wait_time;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_parking_wait_time;
    }

    @Override
    protected List<CameraSettingOption> createOptions() {
        // Locale.equals matches language, country and variant exactly, so a plain "ja" locale
        // without the JP country falls through to the English labels.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            return Arrays.asList(
                    new CameraSettingOption("60", "1分", ""),
                    new CameraSettingOption("300", "5分", ""),
                    new CameraSettingOption("600", "10分", "")
            );
        } else {
            return Arrays.asList(
                    new CameraSettingOption("60", "1 minute", ""),
                    new CameraSettingOption("300", "5 minutes", ""),
                    new CameraSettingOption("600", "10 minutes", "")
            );
        }
    }
}
