/*
 * Regions with integer codes 0 to 2, read through getValue.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum Region {
    JPN(0),
    USA(1),
    HKG(2),
    ;

    private final int value;

    Region(int value){ this.value = value; }

    public int getValue(){ return this.value; }
}
