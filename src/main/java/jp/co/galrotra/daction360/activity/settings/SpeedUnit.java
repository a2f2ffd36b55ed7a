/*
 * Speed units with codes 0 and 1. fromValue returns the constant whose code matches, or null for
 * any other code, such as 2.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum SpeedUnit {
    KMH(0),
    MPH(1),
    ;

    private final int value;

    SpeedUnit(int value){ this.value = value; }

    public int getValue(){ return this.value; }

    public static SpeedUnit fromValue(int value){
        for(SpeedUnit e:SpeedUnit.values()){
            if(value == e.getValue()){
                return e;
            }
        }
        return null;
    }
}
