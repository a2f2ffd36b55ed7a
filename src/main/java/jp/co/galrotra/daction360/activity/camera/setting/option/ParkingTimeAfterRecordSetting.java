/*
 * Defines the post-parking recording time setting with three fixed options, 10, 30 and 50. Their
 * labels use a Japanese seconds suffix in every locale.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

/**
 * 駐車録画の録画後の記録時間
 */
public class ParkingTimeAfterRecordSetting extends SettingItem {
    public ParkingTimeAfterRecordSetting(String selectedKey) {
        super(selectedKey);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_parking_time_after_record;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_parking_time_after_record;
    }

    /**
     * There is no Locale branch here. The order 10, 30, 50 fixes the order of getKeys, getTitles
     * and the other list getters.
     */
    @Override
    protected List<CameraSettingOption> createOptions() {
        return Arrays.asList(
                new CameraSettingOption("10", "10秒", ""),
                new CameraSettingOption("30", "30秒", ""),
                new CameraSettingOption("50", "50秒", "")
        );
    }
}
