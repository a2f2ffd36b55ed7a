/*
 * Builds the event-recording sensitivity setting, whose option list depends on the firmware
 * version stored in preferences and on the default locale. createOptions runs inside the
 * SettingItem constructor, so both values are read only once and the list stays fixed for the
 * object's lifetime.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.VersionUtil;
import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;
import jp.co.galrotra.daction360.util.device.StorageUtils;

/**
 * イベント録画の感度
 */
public class EventSensitivitySetting extends SettingItem {

    public EventSensitivitySetting(String selectedKey) {
        super(selectedKey);
    }

    @Override
    public int getTitleResId() {
        return R.string.string_event_sensitivity;
    }

    @Override
    public int getValueViewId() {
        return R.id.value_event_sensitivity;
    }

    @Override
    protected List<CameraSettingOption> createOptions() {

        // Read before any option is built, then compared against what VersionUtil.parseVersion
        // returns for "2.1.0".
        long firmwareVersion = StorageUtils.getPrefLong(getContext(), "ConnectedFirmwareVersion");

        // These five options are added first on every path; the branch below decides what, if
        // anything, is appended.
        List<CameraSettingOption> options = new ArrayList<>();
        options.add(new CameraSettingOption("0.2", App.getAppContext().getString(R.string.string_highest_sensitivity), ""));
        options.add(new CameraSettingOption("0.3", App.getAppContext().getString(R.string.string_high_sensitivity), ""));
        options.add(new CameraSettingOption("0.4", App.getAppContext().getString(R.string.string_medium_sensitivity), ""));
        options.add(new CameraSettingOption("0.5", App.getAppContext().getString(R.string.string_low_sensitivity), ""));
        options.add(new CameraSettingOption("0.7", App.getAppContext().getString(R.string.string_lowest_sensitivity), ""));
        // 接続中カメラのファームウェアバージョンによって選択肢を切り替える
        if (Locale.JAPAN.equals(Locale.getDefault()) && firmwareVersion < VersionUtil.parseVersion("2.1.0")) {
            // This path is taken only for an exact ja_JP default locale with firmware below 2.1.0.
            // It appends one more "0.7" option, for six in all. A plain ja locale with no country
            // does not match here.
            options.add(new CameraSettingOption("0.7", App.getAppContext().getString(R.string.string_lower_sensitivity), ""));
        } else if (firmwareVersion < VersionUtil.parseVersion("2.1.0")) {
            // Any other locale with firmware below 2.1.0 gets only the five base options.
            return options;
        } else {
            // Firmware at or above 2.1.0, in any locale, appends "0.7" and "1.5", for seven in
            // all.
            options.add(new CameraSettingOption("0.7", App.getAppContext().getString(R.string.string_lower_sensitivity), ""));
            options.add(new CameraSettingOption("1.5", App.getAppContext().getString(R.string.string_lowest_sensitivity), ""));
        }
        return options;
    }

    /**
     * Supplies the application context used for the preference read above.
     */
    public Context getContext() {
        return App.getAppContext();
    }
}
