/*
 * Builds the choices for how storage is divided between recording types. Each description gives
 * approximate percentages for continuous, impact plus parked, and manual recording. Whether a
 * third "BtoB" choice is added depends on VersionUtil.isValidSerial, given the saved connected
 * firmware version. The default locale picks Japanese or English text. The keys "Default", "Drive"
 * and "BtoB" are the same in both languages.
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

public class PartitionPatternSetting extends SettingItem {

    public PartitionPatternSetting(String selectedValue) {
        super(selectedValue);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_partition_pattern;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_partition_pattern;
    }

    @Override
    protected List<CameraSettingOption> createOptions() {
        // isValidSerial receives null as its first argument and the stored firmware version as its
        // second. A true result adds "BtoB" as a third option. Its description is empty, so
        // nothing beyond the title is shown for it.
        if (VersionUtil.isValidSerial(null, StorageUtils.getPrefLong(App.getAppContext(), "ConnectedFirmwareVersion"))) {
            if (Locale.JAPAN.equals(Locale.getDefault())) {
                return Arrays.asList(
                        new CameraSettingOption("Default", "標準", "アクションカメラとしても使用する方におすすめの設定です。\n［ 保存容量の割合 ］\n　常時録画: 約25%　衝撃＋駐車録画: 約10%\n　手動録画: 約60%\n"),
                        new CameraSettingOption("Drive", "常時録画優先", "ドライブレコーダーとして使用する方におすすめの設定です。\n［ 保存容量の割合 ］\n　常時録画: 約70%　衝撃＋駐車録画: 約15%\n　手動録画: 約10%\n"),
                        new CameraSettingOption("BtoB", "BtoB向け", "")

                        );
            } else {
                return Arrays.asList(
                        new CameraSettingOption("Default", "Standard", "Recommended for Action Mode.\nRatio for saved space\nContinuous Recording: 25%\nImpact+Parked Recording: 10%\nManual Recording: 60%"),
                        new CameraSettingOption("Drive", "Continuous Recording Priority", "Recommended for Driving Mode.\nRatio for saved space\nContinuous Recording: 70%\nImpact+Parked Recording: 15%\n" + "Manual Recording: 10%\n"),
                        new CameraSettingOption("BtoB", "For BtoB", "")
                );
            }
        } else {
            // When the check fails, only "Default" and "Drive" are returned. A selected value of
            // "BtoB" would then have no matching option in this list.
            if (Locale.JAPAN.equals(Locale.getDefault())) {
                return Arrays.asList(
                        new CameraSettingOption("Default", "標準", "アクションカメラとしても使用する方におすすめの設定です。\n［ 保存容量の割合 ］\n　常時録画: 約25%　衝撃＋駐車録画: 約10%\n　手動録画: 約60%\n"),
                        new CameraSettingOption("Drive", "常時録画優先", "ドライブレコーダーとして使用する方におすすめの設定です。\n［ 保存容量の割合 ］\n　常時録画: 約70%　衝撃＋駐車録画: 約15%\n　手動録画: 約10%\n")
                );
            } else {
                return Arrays.asList(
                        new CameraSettingOption("Default", "Standard", "Recommended for Action Mode.\nRatio for saved space\nContinuous Recording: 25%\nImpact+Parked Recording: 10%\nManual Recording: 60%\n"),
                        new CameraSettingOption("Drive", "Continuous Recording Priority", "Recommended for Driving Mode.\nRatio for saved space\nContinuous Recording: 70%\nImpact+Parked Recording: 15%\nManual Recording: 10%\n")
                );
            }
        }

    }
}
