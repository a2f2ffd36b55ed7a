/*
 * Maps a mode string to a camera mode: only "AcctionRec" gives ACTION_MODE, and any other string
 * gives DRIVE_MODE.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum CameraMode {

    DRIVE_MODE(0),
    ACTION_MODE(1),
    PARKING_MODE(2),
    PC_CONNECT_MODE(3),
    STREAMING_MODE(4),
    ;

    CameraMode(int value){ }

    public static CameraMode fromString(final String string){
        return (string.equals("AcctionRec") ? ACTION_MODE : DRIVE_MODE);
    }
}
