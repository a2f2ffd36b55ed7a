/*
 * Keeps the current SettingItem for each PreferenceType. setSetting builds a new item of the
 * matching class from a raw value string and stores it in that type's field, and getSetting
 * returns the stored item. Fields start null, so a type needs a setSetting call with a non-null
 * value before getSetting returns anything for it. Each new item reads the default locale, and for
 * event sensitivity the firmware-version preference, at the moment it is built; items handed out
 * earlier are not updated.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import jp.co.galrotra.daction360.activity.settings.PreferenceType;

/**
 * Both switches cover the same 23 types, and each type maps to exactly one of the 23 fields below.
 */
public class SettingsRegistry {

    /**
     * Each field holds the last item that setSetting built for its type and is null until then.
     * Passing a null value leaves the field unchanged.
     */
    private ManualRecordingResolutionSetting manualRecordingResolution;
    private ManualRecordingPatternSetting manualRecordingPattern;
    private PhotoResolutionSetting photoRecordingResolution;
    /**
     * Its options were fixed at build time, from the firmware version stored in preferences then.
     */
    private EventSensitivitySetting eventRecordingSensitivity;
    private EventTimeAfterRecordSetting eventRecordingTimeAfterRecord;
    private ParkingRecordingResolutionSetting parkingRecordingResolution;
    private ParkingSensitivitySetting parkingRecordingSensitivity;
    private ParkingTimeAfterRecordSetting parkingRecordingTimeAfterRecord;
    private ParkingWaitTimeSetting parkingRecordingWaitTime;
    private ParkingEnergySavingSetting parkingRecordingEnergySavingMode;
    /**
     * A general WDR item plus one per mode. The three mode-specific items share the options High,
     * Low, Off and differ only in the view id they report.
     */
    private WideDynamicRangeSetting wideDynamicRange;
    private ActionModeWideDynamicRangeSetting wideDynamicRangeForActionMode;
    private DriveModeWideDynamicRangeSetting wideDynamicRangeForDriveMode;
    private ParkingModeWideDynamicRangeSetting wideDynamicRangeForParkingMode;
    private PartitionPatternSetting partitionPattern;
    private RealTimeViewResolutionSetting realTimeViewResolution;
    private SoundLevelSetting soundLevel;
    private SoundRecordingSetting soundRecording;
    /**
     * A value-only item with no options, like cameraDatetime below. Its getSelectedTitle returns
     * the stored string as is.
     */
    private FirmwareVersionSetting firmwareVersion;
    private SsidSetting ssidName;
    private PasswordSetting ssidPassword;
    /**
     * Its labels depend on the default locale at the time setSetting built it.
     */
    private LanguageSetting language;
    private CameraDatetimeSetting cameraDatetime;

    /**
     * A pure lookup that creates nothing. A null type throws NullPointerException at the switch,
     * and a type that no case matches returns null.
     */
    public SettingItem getSetting(PreferenceType type) {

        // Stays null for a type that no case matches or whose field was never set.
        SettingItem setting = null;
        switch (type) {
            case MANUAL_RECORDING_RESOLUTION:
                setting = manualRecordingResolution;
                break;
            case MANUAL_RECORDING_PATTERN:
                setting = manualRecordingPattern;
                break;
            case PHOTO_RECORDING_RESOLUTION:
                setting = photoRecordingResolution;
                break;
            // Returns the stored instance as is; its option list is not rebuilt if the
            // firmware-version preference has changed since it was built.
            case EVENT_RECORDING_SENSITIVITY:
                setting = eventRecordingSensitivity;
                break;
            case EVENT_RECORDING_TIME_AFTER_RECORD:
                setting = eventRecordingTimeAfterRecord;
                break;
            case PARKING_RECORDING_RESOLUTION:
                setting = parkingRecordingResolution;
                break;
            case PARKING_RECORDING_SENSITIVITY:
                setting = parkingRecordingSensitivity;
                break;
            case PARKING_RECORDING_TIME_AFTER_RECORD:
                setting = parkingRecordingTimeAfterRecord;
                break;
            case PARKING_RECORDING_WAIT_TIME:
                setting = parkingRecordingWaitTime;
                break;
            case PARKING_RECORDING_TIME_ENERGY_SAVING_MODE:
                setting = parkingRecordingEnergySavingMode;
                break;
            case WIDE_DYNAMIC_RANGE:
                setting = wideDynamicRange;
                break;
            case WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE:
                setting = wideDynamicRangeForActionMode;
                break;
            case WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE:
                setting = wideDynamicRangeForDriveMode;
                break;
            case WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE:
                setting = wideDynamicRangeForParkingMode;
                break;
            case PARTITION_PATTERN:
                setting = partitionPattern;
                break;
            case REAL_TIME_VIEW_RESOLUTION:
                setting = realTimeViewResolution;
                break;
            case SOUND_LEVEL:
                setting = soundLevel;
                break;
            case SOUND_RECORDING:
                setting = soundRecording;
                break;
            // Value-only items come back with empty option lists; only their selected key carries
            // data.
            case FIRMWARE_VERSION:
                setting = firmwareVersion;
                break;
            case SSID_NAME:
                setting = ssidName;
                break;
            case SSID_PASSWORD:
                setting = ssidPassword;
                break;
            case LANGUAGE:
                setting = language;
                break;
            case CAMERA_DATETIME:
                setting = cameraDatetime;
                break;
        }
        // Called with the result even when it is null, on every lookup, including the one at the
        // end of setSetting.
        common.debug.MessageDialog.checkDialog(setting);
        return setting;
    }

    /**
     * Builds the item for the type from the value and stores it, replacing any previous one, then
     * returns it by reading back through getSetting.
     */
    public SettingItem setSetting(PreferenceType type, String value) {

        // A null value returns null and keeps whatever item was stored before, so getSetting still
        // returns the old item.
        if (value == null) {
            return null;
        }
        // Each case calls a constructor, which immediately runs that class's createOptions through
        // SettingItem's constructor.
        switch (type) {
            case MANUAL_RECORDING_RESOLUTION:
                // The value becomes the selected key without being checked against the options.
                // For example, an unknown resolution key makes getSelectedTitle return null.
                manualRecordingResolution = new ManualRecordingResolutionSetting(value);
                break;
            case MANUAL_RECORDING_PATTERN:
                manualRecordingPattern = new ManualRecordingPatternSetting(value);
                break;
            case PHOTO_RECORDING_RESOLUTION:
                photoRecordingResolution = new PhotoResolutionSetting(value);
                break;
            case EVENT_RECORDING_SENSITIVITY:
                // Reads the firmware-version preference and the default locale now. For example,
                // createOptions returns seven options for firmware at or above 2.1.0, five below
                // it, or six for ja_JP below it.
                eventRecordingSensitivity = new EventSensitivitySetting(value);
                break;
            case EVENT_RECORDING_TIME_AFTER_RECORD:
                eventRecordingTimeAfterRecord = new EventTimeAfterRecordSetting(value);
                break;
            case PARKING_RECORDING_RESOLUTION:
                parkingRecordingResolution = new ParkingRecordingResolutionSetting(value);
                break;
            case PARKING_RECORDING_SENSITIVITY:
                parkingRecordingSensitivity = new ParkingSensitivitySetting(value);
                break;
            case PARKING_RECORDING_TIME_AFTER_RECORD:
                parkingRecordingTimeAfterRecord = new ParkingTimeAfterRecordSetting(value);
                break;
            case PARKING_RECORDING_WAIT_TIME:
                parkingRecordingWaitTime = new ParkingWaitTimeSetting(value);
                break;
            case PARKING_RECORDING_TIME_ENERGY_SAVING_MODE:
                parkingRecordingEnergySavingMode = new ParkingEnergySavingSetting(value);
                break;
            case WIDE_DYNAMIC_RANGE:
                wideDynamicRange = new WideDynamicRangeSetting(value);
                break;
            case WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE:
                // The old instance is dropped, so any reference obtained earlier keeps its former
                // key and options.
                wideDynamicRangeForActionMode = new ActionModeWideDynamicRangeSetting(value);
                break;
            case WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE:
                wideDynamicRangeForDriveMode = new DriveModeWideDynamicRangeSetting(value);
                break;
            case WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE:
                wideDynamicRangeForParkingMode = new ParkingModeWideDynamicRangeSetting(value);
                break;
            case PARTITION_PATTERN:
                partitionPattern = new PartitionPatternSetting(value);
                break;
            case REAL_TIME_VIEW_RESOLUTION:
                realTimeViewResolution = new RealTimeViewResolutionSetting(value);
                break;
            case SOUND_LEVEL:
                soundLevel = new SoundLevelSetting(value);
                break;
            case SOUND_RECORDING:
                soundRecording = new SoundRecordingSetting(value);
                break;
            case FIRMWARE_VERSION:
                // Any string is accepted for the firmware version and the date-time, because these
                // items have no options to match it against.
                firmwareVersion = new FirmwareVersionSetting(value);
                break;
            case SSID_NAME:
                ssidName = new SsidSetting(value);
                break;
            case SSID_PASSWORD:
                ssidPassword = new PasswordSetting(value);
                break;
            case LANGUAGE:
                // The Japanese or English labels are chosen by the default locale at this call.
                language = new LanguageSetting(value);
                break;
            case CAMERA_DATETIME:
                cameraDatetime = new CameraDatetimeSetting(value);
                break;
        }
        // Reading back through getSetting returns the item just stored and runs the same
        // checkDialog call. A type that no case matches returns null here, with no field changed.
        return getSetting(type);
    }
}
