/*
 * Offers a low or normal quality for the live view stream, keyed "Low" and "Normal".
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

public class RealTimeViewResolutionSetting extends SettingItem {

    public RealTimeViewResolutionSetting(String selectedValue) {
        super(selectedValue);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_real_time_view_resolution;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_real_time_view_resolution;
    }

    @Override
    protected List<CameraSettingOption> createOptions() {
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            return Arrays.asList(
                    new CameraSettingOption("Low", "低画質", "低画質（推奨）", ""),
                    new CameraSettingOption("Normal", "標準画質", "標準画質（接続が切れる場合があります）", "")
            );
        } else {
            // The English texts are bare labels. The Japanese descriptions add that low quality is
            // recommended and that normal quality may drop the connection.
            return Arrays.asList(
                    new CameraSettingOption("Low", "Low", "Low", ""),
                    new CameraSettingOption("Normal", "Normal", "Normal", "")
            );
        }
    }
}
