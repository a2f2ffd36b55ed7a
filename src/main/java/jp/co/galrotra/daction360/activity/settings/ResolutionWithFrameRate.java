/*
 * Resolution chosen from combined text: only "2880-27p" gives RESOLUTION_4K, so "2880" alone or
 * any other string gives full HD.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum ResolutionWithFrameRate {
    RESOLUTION_FULLHD(0),
    RESOLUTION_4K(1),
    ;

    ResolutionWithFrameRate(int value){ }

    public static ResolutionWithFrameRate fromString(final String string){
        return (string.equals("2880-27p") ? RESOLUTION_4K : RESOLUTION_FULLHD);
    }
}
