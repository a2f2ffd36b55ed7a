/*
 * Defines a fixed set of constants, each bound to the command string that getCommand returns.
 * Section comments group the constants into session, camera control, settings, capture, file
 * control, playback and firmware update. Most setting families share one shape: a base SET_
 * constant, preset SET_ constants whose value appears in both the name and the string, and a GET_
 * constant. No lookup from a string back to a constant is defined here, so resolving one means
 * scanning values().
 */
package jp.co.galrotra.daction360.util.device;

/**
 * Declaration order sets ordinal() and the order of values(), so inserting a constant in the
 * middle shifts the ordinal of every later one, which matters to any code that stores or compares
 * ordinals.
 */
public enum DeviceCommand {
    //セッション管理コマンド
    SESSION_OPEN("sessionOpen"),
    SESSION_CLOSE("sessionClose"),
    //カメラコントロールコマンド
    CHECK_CONNECTION("checkConnection"),
    GET_OPERATION_MODE("getOperationMode"),

    GET_CAMERA_INFO("getCameraInfo"),

    /**
     * START_RECORD_MODE has no STOP_ partner in this enum, whereas setting mode and live view
     * below come as START_/STOP_ pairs.
     */
    START_RECORD_MODE("startRecordMode"),

    START_SETTING_MODE("startSettingMode"),
    STOP_SETTING_MODE("stopSettingMode"),

    START_LIVE_VIEW("startLiveView"),
    STOP_LIVE_VIEW("stopLiveView"),

    /**
     * From here most families follow the base/preset/getter shape, e.g. SET_SOUND_RECORDING_ON
     * gives "setSoundRecordingOn" beside the plain SET_SOUND_RECORDING and GET_SOUND_RECORDING.
     */
    SET_SOUND_RECORDING("setSoundRecording"),
    SET_SOUND_RECORDING_ON("setSoundRecordingOn"),
    SET_SOUND_RECORDING_OFF("setSoundRecordingOff"),
    GET_SOUND_RECORDING("getSoundRecording"),

    SET_SOUND_LEVEL("setSoundLevel"),
    /**
     * Numeric presets attach directly to the word before them, so SET_SOUND_LEVEL_ON_100 gives
     * "setSoundLevelOn100" with no separator.
     */
    SET_SOUND_LEVEL_ON_100("setSoundLevelOn100"),
    SET_SOUND_LEVEL_ON_50("setSoundLevelOn50"),
    SET_SOUND_LEVEL_OFF("setSoundLevelOff"),
    GET_SOUND_LEVEL("getSoundLevel"),

    SET_WIDE_DYNAMIC_RANGE("setWideDynamicRange"),
    SET_WIDE_DYNAMIC_RANGE_ON("setWideDynamicRangeOn"),
    SET_WIDE_DYNAMIC_RANGE_OFF("setWideDynamicRangeOff"),
    GET_WIDE_DYNAMIC_RANGE("getWideDynamicRange"),

    /**
     * The general wide dynamic range family has only ON and OFF presets, while the action, drive
     * and parking families each offer HIGH, LOW and OFF.
     */
    SET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE("setWideDynamicRangeForActionMode"),
    SET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE_HIGH("setWideDynamicRangeForActionModeHigh"),
    SET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE_LOW("setWideDynamicRangeForActionModeLow"),
    SET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE_OFF("setWideDynamicRangeForActionModeOff"),
    GET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE("getWideDynamicRangeForActionMode"),

    SET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE("setWideDynamicRangeForDriveMode"),
    SET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE_HIGH("setWideDynamicRangeForDriveModeHigh"),
    SET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE_LOW("setWideDynamicRangeForDriveModeLow"),
    SET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE_OFF("setWideDynamicRangeForDriveModeOff"),
    GET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE("getWideDynamicRangeForDriveMode"),

    SET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE("setWideDynamicRangeForParkingMode"),
    SET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE_HIGH("setWideDynamicRangeForParkingModeHigh"),
    SET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE_LOW("setWideDynamicRangeForParkingModeLow"),
    SET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE_OFF("setWideDynamicRangeForParkingModeOff"),
    GET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE("getWideDynamicRangeForParkingMode"),

    SET_PARTITION_PATTERN("setPartitionPattern"),
    SET_PARTITION_PATTERN_DEFAULT("setPartitionPatternDefault"),
    SET_PARTITION_PATTERN_DRIVE("setPartitionPatternDrive"),
    /**
     * BTOB becomes "BtoB", with a lowercase middle letter that plain camel-casing of the name
     * would not produce.
     */
    SET_PARTITION_PATTERN_BTOB("setPartitionPatternBtoB"),
    GET_PARTITION_PATTERN("getPartitionPattern"),

    /**
     * Thirteen exposure presets run symmetrically from MINUS_2 through ZERO to PLUS_2; the sign
     * words become "Minus" and "Plus" and the underscore inside a digit pair is kept, so
     * SET_EXPOSURE_MINUS_1_7 gives "setExposureMinus1_7".
     */
    SET_EXPOSURE("setExposure"),
    SET_EXPOSURE_MINUS_2("setExposureMinus2"),
    SET_EXPOSURE_MINUS_1_7("setExposureMinus1_7"),
    SET_EXPOSURE_MINUS_1_3("setExposureMinus1_3"),
    SET_EXPOSURE_MINUS_1("setExposureMinus1"),
    SET_EXPOSURE_MINUS_0_7("setExposureMinus0_7"),
    SET_EXPOSURE_MINUS_0_3("setExposureMinus0_3"),
    SET_EXPOSURE_ZERO("setExposureZero"),
    SET_EXPOSURE_PLUS_0_3("setExposurePlus0_3"),
    SET_EXPOSURE_PLUS_0_7("setExposurePlus0_7"),
    SET_EXPOSURE_PLUS_1("setExposurePlus1"),
    SET_EXPOSURE_PLUS_1_3("setExposurePlus1_3"),
    SET_EXPOSURE_PLUS_1_7("setExposurePlus1_7"),
    SET_EXPOSURE_PLUS_2("setExposurePlus2"),
    GET_EXPOSURE("getExposure"),

    /**
     * Network info, date-time, real-time view resolution and language each have only a base SET_
     * and a GET_ constant, with no preset variants.
     */
    SET_NETWORK_INFO("setNetworkInfo"),
    GET_NETWORK_INFO("getNetworkInfo"),

    SET_DATE_TIME("setDateTime"),
    GET_DATE_TIME("getDateTime"),

    /**
     * FORMAT_SDCARD gives "formatSdCard", splitting SDCARD into two capitalised words although the
     * name has no underscore there.
     */
    FORMAT_SDCARD("formatSdCard"),

    SYSTEM_RESET("systemReset"),

    SET_REAL_TIME_VIEW_RESOLUTION("setRealTimeViewResolution"),
    GET_REAL_TIME_VIEW_RESOLUTION("getRealTimeViewResolution"),

    /**
     * The language pair uses the short form "setLang" and "getLang", not the full word in the
     * constant name.
     */
    SET_LANGUAGE("setLang"),
    GET_LANGUAGE("getLang"),
    //設定コマンド
    GET_FULL_TIME_RECORDING_STATE("getFullTimeRecordingState"),
    /**
     * Full-time recording has a state getter plus start and stop; the event, manual and parking
     * families below each begin with their own GET_..._STATE constant as well.
     */
    START_FULL_TIME_RECORDING("startFullTimeRecording"),
    STOP_FULL_TIME_RECORDING("stopFullTimeRecording"),

    GET_EVENT_RECORDING_STATE("getEventRecordingState"),
    SET_EVENT_RECORDING_TIME("setEventRecordingTime"),
    /**
     * The event recording time presets 10, 30 and 50 match the parking recording time presets, and
     * the digits attach directly, as in "setEventRecordingTime10".
     */
    SET_EVENT_RECORDING_TIME_10("setEventRecordingTime10"),
    SET_EVENT_RECORDING_TIME_30("setEventRecordingTime30"),
    SET_EVENT_RECORDING_TIME_50("setEventRecordingTime50"),
    GET_EVENT_RECORDING_TIME("getEventRecordingTime"),

    SET_EVENT_RECORDING_SENSITIVITY("setEventRecordingSensitivity"),
    /**
     * Sensitivity strings, unlike exposure strings, also keep an underscore before the first
     * digit, so SET_EVENT_RECORDING_SENSITIVITY_0_1 gives "setEventRecordingSensitivity_0_1"; this
     * family has ten presets.
     */
    SET_EVENT_RECORDING_SENSITIVITY_0_1("setEventRecordingSensitivity_0_1"),
    SET_EVENT_RECORDING_SENSITIVITY_0_2("setEventRecordingSensitivity_0_2"),
    SET_EVENT_RECORDING_SENSITIVITY_0_3("setEventRecordingSensitivity_0_3"),
    SET_EVENT_RECORDING_SENSITIVITY_0_4("setEventRecordingSensitivity_0_4"),
    SET_EVENT_RECORDING_SENSITIVITY_0_5("setEventRecordingSensitivity_0_5"),
    SET_EVENT_RECORDING_SENSITIVITY_0_7("setEventRecordingSensitivity_0_7"),
    SET_EVENT_RECORDING_SENSITIVITY_0_9("setEventRecordingSensitivity_0_9"),
    SET_EVENT_RECORDING_SENSITIVITY_1_2("setEventRecordingSensitivity_1_2"),
    SET_EVENT_RECORDING_SENSITIVITY_1_5("setEventRecordingSensitivity_1_5"),
    SET_EVENT_RECORDING_SENSITIVITY_2_0("setEventRecordingSensitivity_2_0"),
    GET_EVENT_RECORDING_SENSITIVITY("getEventRecordingSensitivity"),

    GET_MANUAL_RECORDING_STATE("getManualRecordingState"),
    SET_MANUAL_RECORDING_RESOLUTION("setManualRecordingResolution"),
    /**
     * Resolution strings end in a lowercase "p", so SET_MANUAL_RECORDING_RESOLUTION_2880_27P gives
     * "setManualRecordingResolution2880_27p"; the parking resolution family uses the same two
     * presets.
     */
    SET_MANUAL_RECORDING_RESOLUTION_2880_27P("setManualRecordingResolution2880_27p"),
    SET_MANUAL_RECORDING_RESOLUTION_1440_27P("setManualRecordingResolution1440_27p"),
    GET_MANUAL_RECORDING_RESOLUTION("getManualRecordingResolution"),
    /**
     * Among the recording families, only manual recording has an elapsed-time getter and a
     * pre-recording ON/OFF family.
     */
    GET_MANUAL_RECORDING_ELAPSED_TIME("getManualRecordingElapsedTime"),
    START_MANUAL_RECORDING("startManualRecording"),
    STOP_MANUAL_RECORDING("stopManualRecording"),
    SET_MANUAL_PRE_RECORDING("setManualPreRecording"),
    SET_MANUAL_PRE_RECORDING_ON("setManualPreRecordingOn"),
    SET_MANUAL_PRE_RECORDING_OFF("setManualPreRecordingOff"),
    GET_MANUAL_PRE_RECORDING("getManualPreRecording"),

    GET_PARKING_RECORDING_STATE("getParkingRecordingState"),
    SET_PARKING_RECORDING_TIME("setParkingRecordingTime"),
    SET_PARKING_RECORDING_TIME_10("setParkingRecordingTime10"),
    SET_PARKING_RECORDING_TIME_30("setParkingRecordingTime30"),
    SET_PARKING_RECORDING_TIME_50("setParkingRecordingTime50"),
    GET_PARKING_RECORDING_TIME("getParkingRecordingTime"),

    SET_PARKING_RECORDING_RESOLUTION("setParkingRecordingResolution"),
    SET_PARKING_RECORDING_RESOLUTION_2880_27P("setParkingRecordingResolution2880_27p"),
    SET_PARKING_RECORDING_RESOLUTION_1440_27P("setParkingRecordingResolution1440_27p"),
    GET_PARKING_RECORDING_RESOLUTION("getParkingRecordingResolution"),

    SET_PARKING_RECORDING_SENSITIVITY("setParkingRecordingSensitivity"),
    /**
     * Parking sensitivity has its own ten presets, from 0_01 up to 1_0, written in the same
     * underscore style as event sensitivity but with a different list of values.
     */
    SET_PARKING_RECORDING_SENSITIVITY_0_01("setParkingRecordingSensitivity_0_01"),
    SET_PARKING_RECORDING_SENSITIVITY_0_02("setParkingRecordingSensitivity_0_02"),
    SET_PARKING_RECORDING_SENSITIVITY_0_05("setParkingRecordingSensitivity_0_05"),
    SET_PARKING_RECORDING_SENSITIVITY_0_1("setParkingRecordingSensitivity_0_1"),
    SET_PARKING_RECORDING_SENSITIVITY_0_15("setParkingRecordingSensitivity_0_15"),
    SET_PARKING_RECORDING_SENSITIVITY_0_25("setParkingRecordingSensitivity_0_25"),
    SET_PARKING_RECORDING_SENSITIVITY_0_35("setParkingRecordingSensitivity_0_35"),
    SET_PARKING_RECORDING_SENSITIVITY_0_5("setParkingRecordingSensitivity_0_5"),
    SET_PARKING_RECORDING_SENSITIVITY_0_7("setParkingRecordingSensitivity_0_7"),
    SET_PARKING_RECORDING_SENSITIVITY_1_0("setParkingRecordingSensitivity_1_0"),
    GET_PARKING_RECORDING_SENSITIVITY("getParkingRecordingSensitivity"),

    SET_PARKING_RECORDING_SWITCH_TIME("setParkingRecordingSwitchTime"),
    /**
     * Switch time presets run from 0 to 16 in steps of one, seventeen constants in all, with the
     * digits attached directly as in "setParkingRecordingSwitchTime16".
     */
    SET_PARKING_RECORDING_SWITCH_TIME_0("setParkingRecordingSwitchTime0"),
    SET_PARKING_RECORDING_SWITCH_TIME_1("setParkingRecordingSwitchTime1"),
    SET_PARKING_RECORDING_SWITCH_TIME_2("setParkingRecordingSwitchTime2"),
    SET_PARKING_RECORDING_SWITCH_TIME_3("setParkingRecordingSwitchTime3"),
    SET_PARKING_RECORDING_SWITCH_TIME_4("setParkingRecordingSwitchTime4"),
    SET_PARKING_RECORDING_SWITCH_TIME_5("setParkingRecordingSwitchTime5"),
    SET_PARKING_RECORDING_SWITCH_TIME_6("setParkingRecordingSwitchTime6"),
    SET_PARKING_RECORDING_SWITCH_TIME_7("setParkingRecordingSwitchTime7"),
    SET_PARKING_RECORDING_SWITCH_TIME_8("setParkingRecordingSwitchTime8"),
    SET_PARKING_RECORDING_SWITCH_TIME_9("setParkingRecordingSwitchTime9"),
    SET_PARKING_RECORDING_SWITCH_TIME_10("setParkingRecordingSwitchTime10"),
    SET_PARKING_RECORDING_SWITCH_TIME_11("setParkingRecordingSwitchTime11"),
    SET_PARKING_RECORDING_SWITCH_TIME_12("setParkingRecordingSwitchTime12"),
    SET_PARKING_RECORDING_SWITCH_TIME_13("setParkingRecordingSwitchTime13"),
    SET_PARKING_RECORDING_SWITCH_TIME_14("setParkingRecordingSwitchTime14"),
    SET_PARKING_RECORDING_SWITCH_TIME_15("setParkingRecordingSwitchTime15"),
    SET_PARKING_RECORDING_SWITCH_TIME_16("setParkingRecordingSwitchTime16"),
    GET_PARKING_RECORDING_SWITCH_TIME("getParkingRecordingSwitchTime"),

    SET_PARKING_RECORDING_WAIT_TIME("setParkingRecordingWaitTime"),
    /**
     * The wait time presets are 10, 30, 60, 300 and 600.
     */
    SET_PARKING_RECORDING_WAIT_TIME_10("setParkingRecordingWaitTime10"),
    SET_PARKING_RECORDING_WAIT_TIME_30("setParkingRecordingWaitTime30"),
    SET_PARKING_RECORDING_WAIT_TIME_60("setParkingRecordingWaitTime60"),
    SET_PARKING_RECORDING_WAIT_TIME_300("setParkingRecordingWaitTime300"),
    SET_PARKING_RECORDING_WAIT_TIME_600("setParkingRecordingWaitTime600"),
    GET_PARKING_RECORDING_WAIT_TIME("getParkingRecordingWaitTime"),

    SET_PHOTO_RESOLUTION("setPhotoResolution"),
    /**
     * Photo resolution presets carry only the width digits, without the "_27p" part that the
     * recording resolutions have.
     */
    SET_PHOTO_RESOLUTION_2880("setPhotoResolution2880"),
    SET_PHOTO_RESOLUTION_1440("setPhotoResolution1440"),
    GET_PHOTO_RESOLUTION("getPhotoResolution"),
    //撮影コマンド
    TAKE_PICTURE("takePicture"),
    //ファイルコントロールコマンド
    GET_FOLDER_CAPACITY("getFolderCapacity"),
    /**
     * The capacity, remaining, file-number and file-list families each have one generic constant
     * followed by one constant per folder: video, event, parking, manual, photo and log data.
     */
    GET_VIDEO_FOLDER_CAPACITY("getVideoFolderCapacity"),
    GET_EVENT_FOLDER_CAPACITY("getEventFolderCapacity"),
    GET_PARKING_FOLDER_CAPACITY("getParkingFolderCapacity"),
    GET_MANUAL_FOLDER_CAPACITY("getManualFolderCapacity"),
    GET_PHOTO_FOLDER_CAPACITY("getPhotoFolderCapacity"),
    GET_LOG_DATA_FOLDER_CAPACITY("getLogDataFolderCapacity"),

    GET_FOLDER_REMAINING("getFolderRemaining"),
    GET_VIDEO_FOLDER_REMAINING("getVideoFolderRemaining"),
    GET_EVENT_FOLDER_REMAINING("getEventFolderRemaining"),
    GET_PARKING_FOLDER_REMAINING("getParkingFolderRemaining"),
    GET_MANUAL_FOLDER_REMAINING("getManualFolderRemaining"),
    GET_PHOTO_FOLDER_REMAINING("getPhotoFolderRemaining"),
    GET_LOG_DATA_FOLDER_REMAINING("getLogDataFolderRemaining"),

    GET_FILE_NUMBER("getFileNumber"),
    GET_VIDEO_FILE_NUMBER("getVideoFileNumber"),
    GET_EVENT_FILE_NUMBER("getEventFileNumber"),
    GET_PARKING_FILE_NUMBER("getParkingFileNumber"),
    GET_MANUAL_FILE_NUMBER("getManualFileNumber"),
    GET_PHOTO_FILE_NUMBER("getPhotoFileNumber"),
    GET_LOG_DATA_FILE_NUMBER("getLogDataFileNumber"),

    GET_FILE_LIST("getFileList"),
    /**
     * Each folder's file list comes in two forms: an _ALL constant whose string ends in "All", and
     * a plain one.
     */
    GET_VIDEO_FILE_LIST_ALL("getVideoFileListAll"),
    GET_VIDEO_FILE_LIST("getVideoFileList"),
    GET_EVENT_FILE_LIST_ALL("getEventFileListAll"),
    GET_EVENT_FILE_LIST("getEventFileList"),
    GET_PARKING_FILE_LIST_ALL("getParkingFileListAll"),
    GET_PARKING_FILE_LIST("getParkingFileList"),
    GET_MANUAL_FILE_LIST_ALL("getManualFileListAll"),
    GET_MANUAL_FILE_LIST("getManualFileList"),
    GET_PHOTO_FILE_LIST_ALL("getPhotoFileListAll"),
    GET_PHOTO_FILE_LIST("getPhotoFileList"),
    GET_LOG_DATA_FILE_LIST_ALL("getLogDataFileListAll"),
    GET_LOG_DATA_FILE_LIST("getLogDataFileList"),

    GET_FILE_INFO("getFileInfo"),
    GET_FILE("getFile"),
    GET_ORIGINAL_FILE("getOriginalFile"),
    GET_THUMBNAIL_FILE("getThumbnailFile"),
    GET_ORIGINAL_FILE_RANGE("getOriginalFileRange"),

    DELETE_FILE("deleteFile"),

    GET_DOWNLOAD_STATE("getDownloadState"),
    ABORT_DOWNLOAD("abortDownload"),
    //再生コマンド
    START_PLAYER_MODE("startPlayerMode"),
    /**
     * Player mode and movie streaming each have start and stop; pause and resume are separate
     * constants beside the generic CONTROL_MOVIE_STREAMING, following the base-plus-preset shape.
     */
    STOP_PLAYER_MODE("stopPlayerMode"),
    SET_STREAMING_PATH("setStreamingPath"),
    START_MOVIE_STREAMING("startMovieStreaming"),
    STOP_MOVIE_STREAMING("stopMovieStreaming"),
    CONTROL_MOVIE_STREAMING("controlMovieStreaming"),
    CONTROL_PAUSE_MOVIE_STREAMING("controlPauseMovieStreaming"),
    CONTROL_RESUME_MOVIE_STREAMING("controlResumeMovieStreaming"),
    SEEK_MOVIE_STREAMING("seekMovieStreaming"),
    //ファームウェア更新コマンド
    SEND_FIRMWARE_FILE("sendFirmwareFile"),;

    /**
     * This is the only per-constant state: the constructor assigns it once and getCommand reads
     * it, and nothing else in the enum changes it.
     */
    private String command;

    /**
     * Enum constructors are implicitly private and run once per constant when the enum class
     * initialises, so a new string can only come from a new constant.
     */
    DeviceCommand(String command) {
        this.command = command;
    }

    /**
     * Returns the command string; name() and toString() give the identifier instead, e.g.
     * "CHECK_CONNECTION" rather than "checkConnection", so use this method wherever the command
     * string is meant.
     */
    public String getCommand() {
        return command;
    }
}
