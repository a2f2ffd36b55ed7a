/*
 * Defines the language setting with two options, JPN and ENG. They are labelled in Japanese when
 * the default locale is exactly ja_JP and in English otherwise.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

/**
 * 言語設定
 */
public class LanguageSetting extends SettingItem {

    public LanguageSetting(String selectedKey) {
        super(selectedKey);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_language;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_language;
    }

    /**
     * This uses the four-argument CameraSettingOption form. Only the label strings differ between
     * the branches; the first arguments, JPN and ENG, are identical in both.
     */
    @Override
    protected List<CameraSettingOption> createOptions() {
        // Locale.JAPAN is ja_JP, so a plain ja locale with no country takes the English branch.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            return Arrays.asList(
                    new CameraSettingOption("JPN", "日本語", "日本語", ""),
                    new CameraSettingOption("ENG", "英語", "英語", "")
            );
        } else {
            return Arrays.asList(
                    new CameraSettingOption("JPN", "Japanese", "Japanese", ""),
                    new CameraSettingOption("ENG", "English", "English", "")
            );
        }
    }
}
