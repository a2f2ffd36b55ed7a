package jp.co.galrotra.daction360.activity;

import com.drew.lang.annotations.NotNull;

public class VersionUtil {

    /**
     * Only model "GALROTRA" with a serial from 1 to 999999, or a null model with serial 0, is
     * valid.
     */
    public static boolean isValidSerial(String model, long serial) {
        if (model != null) {
            switch(model) {
                case "GALROTRA":
                    return (serial > 0 && serial < 1000000);
            }
        }
        return (model == null && serial == 0);
    }

    /**
     * Convert version string to uint.
     * @param version string format as "0.0.0"
     * @return parsed version integer.
     */
    public static long parseVersion(@NotNull String version) {
        if (version == null) return 0;

        String[] ss = version.split("\\.");
        if (ss.length != 3) return 0;

        // Two decimal digits per part. For example, "1.2.3" gives 10203. A non-numeric part counts
        // as 0.
        return parseIntOrZero(ss[0]) * 10000 +  parseIntOrZero(ss[1]) * 100 + parseIntOrZero(ss[2]);
    }


    private static int parseIntOrZero(@NotNull String s) {
        if (s == null) return 0;

        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
