/*
 * Defines the post-event recording time setting with three fixed options, 10, 30 and 50. Their
 * labels carry a Japanese seconds suffix whatever the default locale is.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

/**
 * イベント録画の録画後の記録時間
 */
public class EventTimeAfterRecordSetting extends SettingItem {

    public EventTimeAfterRecordSetting(String selectedKey) {
        super(selectedKey);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_event_time_after_record;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_event_time_after_record;
    }

    /**
     * No Locale check is made here, unlike the locale-aware settings. The order 10, 30, 50 becomes
     * the order of getKeys.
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
