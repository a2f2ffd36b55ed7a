/*
 * Sound sensitivity from case-sensitive text: "High" gives HIGH, "Low" gives LOW, and anything
 * else gives OFF.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum SoundSensitivity {
    OFF(0),
    LOW(1),
    HIGH(2),
    ;

    SoundSensitivity(int value){ }

    public static SoundSensitivity fromString(final String string){
        return (string.equals("High") ? HIGH : (string.equals("Low") ? LOW: OFF));
    }
}
