/*
 * Power save modes with integer codes 1 and 2, read through getValue.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum PowerSaveMode {
    NORMAL(1),
    ECONOMY(2),
    ;

    private final int value;

    PowerSaveMode(int value){ this.value = value; }

    public int getValue(){ return this.value; }
}
