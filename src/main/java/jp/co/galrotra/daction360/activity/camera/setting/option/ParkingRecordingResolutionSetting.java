/*
 * Defines the parking recording resolution setting with the keys 2880-27p and 1440-27p. The labels
 * are Japanese for an exact ja_JP default locale and English otherwise.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;

/**
 * 駐車録画の解像度
 */
public class ParkingRecordingResolutionSetting extends SettingItem {
    public ParkingRecordingResolutionSetting(String selectedKey) {
        super(selectedKey);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_parking_resolution;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_parking_resolution;
    }

    /**
     * Each call builds a new list. SettingItem calls this only once, from its constructor, so the
     * locale is sampled at that moment.
     */
    @Override
    protected List<CameraSettingOption> createOptions() {
        // Only the Full HD label and its detail text change between the branches; the 4K strings
        // and both keys are identical.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            return Arrays.asList(
                    new CameraSettingOption("2880-27p", "4K", "4K(2880×2880)", ""),
                    new CameraSettingOption("1440-27p", "フルHD", "フルHD(1440×1440)","")
            );
        } else {
            return Arrays.asList(
                    new CameraSettingOption("2880-27p", "4K", "4K(2880×2880)", ""),
                    new CameraSettingOption("1440-27p", "Full HD", "Full HD(1440×1440)", "")
            );
        }
    }
}
