/*
 * Resolution chosen from text: only the exact string "2880" gives RESOLUTION_4K, and every other
 * string gives full HD.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum ResolutionSimple {
    RESOLUTION_FULLHD(0),
    RESOLUTION_4K(1),
    ;

    ResolutionSimple(int value){ }

    public static ResolutionSimple fromString(final String string){
        return (string.equals("2880") ? RESOLUTION_4K : RESOLUTION_FULLHD);
    }
}
