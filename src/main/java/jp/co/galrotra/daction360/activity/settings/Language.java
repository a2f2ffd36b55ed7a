/*
 * Interface languages keyed by label. fromLabel ignores case, so "eng" gives ENG. It returns null
 * for an unknown label and throws on a null label.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum Language {
    JPN("JPN"),
    ENG("ENG"),
    ;

    private final String value;

    Language(String value){ this.value = value; }

    public String getLabel(){ return this.value; }

    public static Language fromLabel(String value){
        for (final Language e : values()) {
            if (value.toUpperCase().equals(e.getLabel().toUpperCase())) {
                return e;
            }
        }
        return null;
    }
}
