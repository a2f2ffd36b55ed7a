/*
 * Exposure compensation steps from -2.0 to +2.0, each stored as an integer step count from -6 to
 * 6. fromString turns text into a step count and passes it to fromValue, which clamps the count
 * into range and returns the matching constant. previous and next move one step through the same
 * clamp, so they stop at the ends instead of failing.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum ExposureCompensation {

    MINUS2(-6),
    MINUS1_7(-5),
    MINUS1_3(-4),
    MINUS1(-3),
    MINUS0_7(-2),
    MINUS0_3(-1),
    ZERO(0),
    PLUS0_3(1),
    PLUS0_7(2),
    PLUS1(3),
    PLUS1_3(4),
    PLUS1_7(5),
    PLUS2(6),
    ;

    private final int value;

    ExposureCompensation(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ExposureCompensation fromValue(int value){
        // Clamps to [-6, 6] before the lookup, so 9 becomes 6 (PLUS2) and -10 becomes -6 (MINUS2).
        final int _value = Math.min(Math.max(value, MINUS2.getValue()), PLUS2.getValue());
        for (final ExposureCompensation item : values()) {
            if( item.getValue() == _value){
                return item;
            }
        }

        throw new IllegalArgumentException();
    }

    /**
     * Whole steps accept both forms, such as "-1.0" and "-1". Unlisted text, including "0.0",
     * falls to the default and gives ZERO. A null string throws from the switch.
     */
    public static ExposureCompensation fromString(final String string){
        int value = 0;
        switch (string) {
            case "-2.0":
            case "-2":
                value = MINUS2.getValue();
                break;
            case "-1.7":
                value = MINUS1_7.getValue();
                break;
            case "-1.3":
                value = MINUS1_3.getValue();
                break;
            case "-1.0":
            case "-1":
                value = MINUS1.getValue();
                break;
            case "-0.7":
                value = MINUS0_7.getValue();
                break;
            case "-0.3":
                value = MINUS0_3.getValue();
                break;
            case "0":
                value = ZERO.getValue();
                break;
            case "0.3":
                value = PLUS0_3.getValue();
                break;
            case "0.7":
                value = PLUS0_7.getValue();
                break;
            case "1.0":
            case "1":
                value = PLUS1.getValue();
                break;
            case "1.3":
                value = PLUS1_3.getValue();
                break;
            case "1.7":
                value = PLUS1_7.getValue();
                break;
            case "2.0":
            case "2":
                value = PLUS2.getValue();
                break;
            default:
                value = 0;
                break;
        }

        return ExposureCompensation.fromValue(value);
    }

    /**
     * At the lower end, MINUS2.previous() computes -7, which is clamped to -6, so it returns
     * MINUS2 again. PLUS2.next() likewise returns PLUS2.
     */
    public ExposureCompensation previous(){
        return ExposureCompensation.fromValue(this.getValue() - 1);
    }
    public ExposureCompensation next(){
        return ExposureCompensation.fromValue(this.getValue() + 1);
    }
}
