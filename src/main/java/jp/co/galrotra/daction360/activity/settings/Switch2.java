/*
 * On/off switch read from text, where only the exact string "On" is ON.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum Switch2 {
    OFF(0),
    ON(1),
    ;

    Switch2(int value){ }

    public static Switch2 fromString(final String string){
        return (string.equals("On") ? ON : OFF);
    }
}
