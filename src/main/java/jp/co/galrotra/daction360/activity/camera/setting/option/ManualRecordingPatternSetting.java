/*
 * Defines the manual recording pattern setting with two options, Off and On. Japanese or English
 * labels and explanatory text are chosen by the default locale when the item is constructed.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

/**
 * 手動録画のパターン
 */
public class ManualRecordingPatternSetting extends SettingItem {

    public ManualRecordingPatternSetting(String selectedKey) {
        super(selectedKey);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_manual_pattern;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_manual_pattern;
    }

    /**
     * The On text describes keeping 10 seconds before and 30 seconds after the recording
     * operation. Every text string here ends with a newline.
     */
    @Override
    protected List<CameraSettingOption> createOptions() {
        // Only an exact ja_JP default locale selects the Japanese strings; every other locale gets
        // English.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            return Arrays.asList(
                    new CameraSettingOption("Off", "通常", "録画開始から停止まで記録し続けます。\n"),
                    new CameraSettingOption("On", "前後録画", "録画操作の前10秒＋後30秒を記録します。\n")
            );
        } else {
            return Arrays.asList(
                    new CameraSettingOption("Off", "Normal", "Recording will continue until manually stopped.\n"),
                    new CameraSettingOption("On", "Before & After", "Recording 10 seconds before + 30 seconds after recording operation.\n")
            );
        }
    }
}
