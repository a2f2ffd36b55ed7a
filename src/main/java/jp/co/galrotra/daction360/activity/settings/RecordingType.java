/*
 * Recording types with integer codes 0 to 4, read back through getValue.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum RecordingType{

    VIDEO(0),
    EVENT(1),
    PARKING(2),
    MANUAL(3),
    PHOTO(4),
    ;

    private final int value;

    RecordingType(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
