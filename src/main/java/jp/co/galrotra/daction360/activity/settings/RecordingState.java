/*
 * Only the exact, case-sensitive string "On" means RECORDING; anything else, including "on", means
 * UNRECORDING.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum RecordingState {
    UNRECORDING(0),
    RECORDING(1),
    ;

    RecordingState(int value){ }

    public static RecordingState fromString(final String string){
        return (string.equals("On") ? RECORDING : UNRECORDING);
    }
}
