/*
 * Gives each settings list item a fixed integer code, readable by getValue and turned back into a
 * constant by fromValue.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum PreferenceType {
    //設定画面のリスト項目
    MANUAL_RECORDING_RESOLUTION(0),
    PHOTO_RECORDING_RESOLUTION(1),
    EVENT_RECORDING_SENSITIVITY(2),
    PARKING_RECORDING_RESOLUTION(3),
    PARKING_RECORDING_SENSITIVITY(4),
    PARKING_RECORDING_WAIT_TIME(5),
    WIDE_DYNAMIC_RANGE(6),
    SOUND_LEVEL(7),
    SOUND_RECORDING(8),
    SSID_NAME(9),
    SSID_PASSWORD(10),
    FIRMWARE_VERSION(11),
    FORMAT_SDCARD(12),
    SYSTEM_RESET(13),
    EXPOSURE_COMPENSATION(14),
    MANUAL_RECORDING_PATTERN(15),
    EVENT_RECORDING_TIME_AFTER_RECORD(16),
    PARKING_RECORDING_TIME_AFTER_RECORD(17),
    PARKING_RECORDING_TIME_ENERGY_SAVING_MODE(18),
    CAMERA_DATETIME(19),
    WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE(20),
    WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE(21),
    WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE(22),
    PARTITION_PATTERN(23),
    REAL_TIME_VIEW_RESOLUTION(24),
    LANGUAGE(25),

    ;

    /**
     * Stored apart from ordinal(), so reordering the constants does not change any code.
     */
    private final int value;

    PreferenceType(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PreferenceType fromValue(int value){
        // Linear scan, so fromValue(24) returns REAL_TIME_VIEW_RESOLUTION.
        for (final PreferenceType item : values()) {
            if( item.getValue() == value){
                return item;
            }
        }

        // Any code with no constant, such as 26 or -1, ends here with no message.
        throw new IllegalArgumentException();
    }
}
