/*
 * Recording pattern chosen from text: only the exact string "On" selects RECORDING_PATTERN_ZENGO,
 * and anything else selects the default.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum RecordingPattern {
    //常時前後2チャンネル設定
    RECORDING_PATTERN_DEFAULT(0),
    RECORDING_PATTERN_ZENGO(1),
    ;

    RecordingPattern(int value){ }

    public static RecordingPattern fromString(final String string){
        return (string.equals("On") ? RECORDING_PATTERN_ZENGO : RECORDING_PATTERN_DEFAULT);
    }
}
