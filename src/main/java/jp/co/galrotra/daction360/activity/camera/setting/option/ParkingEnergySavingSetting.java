/*
 * Builds the option list for how long the camera stays in parking mode before switching to energy
 * saving. The choices depend on two inputs read on each call: the firmware version saved under the
 * "ConnectedFirmwareVersion" preference, and whether the default locale is exactly Japan. Both
 * locales return the same keys ("0", "16", and "4" where offered). Only the labels differ.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.VersionUtil;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;
import jp.co.galrotra.daction360.util.device.StorageUtils;

public class ParkingEnergySavingSetting extends SettingItem {

    public ParkingEnergySavingSetting(String selectedValue) {
        super(selectedValue);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_parking_time_energy_saving_mode;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_parking_time_energy_saving_mode;
    }

    @Override
    protected List<CameraSettingOption> createOptions() {
        // The version is read again on every createOptions call, so the list follows whichever
        // firmware version was last saved. The comparison is only as meaningful as the longs that
        // VersionUtil.parseVersion produces for the two bounds.
        long version = StorageUtils.getPrefLong(App.getAppContext(), "ConnectedFirmwareVersion");
        if (version < VersionUtil.parseVersion("1.2.0") &&
                version >= VersionUtil.parseVersion("1.0.0")) {
            // firmware from 1.0.0 up to before 1.2.0 offers no 4-hour option
            if (Locale.JAPAN.equals(Locale.getDefault())) {
                return Arrays.asList(
                        new CameraSettingOption("0", "0時間", "0時間（すぐに省エネモードに切替え）", ""),
                        new CameraSettingOption("16", "16時間", "16時間（最長時間）", "")
                );
            } else {
                return Arrays.asList(
                        new CameraSettingOption("0", "0 hours", "0 hours（switch to energy saving mode immediately）", ""),
                        new CameraSettingOption("16", "16 hours", "16 hours（maximum time）", "")
                );
            }
        } else {
            // This branch covers every version outside the half-open range from 1.0.0 up to 1.2.0.
            // That includes versions below 1.0.0 and versions at or above 1.2.0, and all of them
            // get the middle "4" option between "0" and "16".
            if (Locale.JAPAN.equals(Locale.getDefault())) {
                return Arrays.asList(
                        new CameraSettingOption("0", "0時間", "0時間（すぐに省エネモードに切替え）", ""),
                        new CameraSettingOption("4", "4時間", "4時間", ""),
                        new CameraSettingOption("16", "16時間", "16時間（最長時間）", "")
                );
            } else {
                return Arrays.asList(
                        new CameraSettingOption("0", "0 hours", "0 hours（switch to energy saving mode immediately）", ""),
                        new CameraSettingOption("4", "4 hours", "4 hours", ""),
                        new CameraSettingOption("16", "16 hours", "16 hours（maximum time）", "")
                );
            }
        }
    }
}
