/*
 * Date display orders with integer codes 0 to 2. fromValue scans the constants for a matching code
 * and returns null for any other code, such as 5.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum DateFormat {
    YYYYMMDD(0),
    MMDDYYYY(1),
    DDMMYYYY(2),
    ;

    private final int value;

    DateFormat(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DateFormat fromValue(int value){
        for(final DateFormat e: DateFormat.values()){
            if(value == e.getValue()){
                return e;
            }
        }
        return null;
    }
}
