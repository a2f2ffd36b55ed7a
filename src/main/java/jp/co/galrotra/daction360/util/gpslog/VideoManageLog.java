/*
 * Parses header lines of the form KEY=value into the matching public String fields by reflection,
 * so a key must equal a field name exactly.
 */
package jp.co.galrotra.daction360.util.gpslog;

import android.support.annotation.Keep;

import java.lang.reflect.Field;

public class VideoManageLog {
    @Keep public String PRT;
    @Keep public String TRS;
    @Keep public String RNO;
    @Keep public String FCT;
    @Keep public String PCF;
    @Keep public String UTC;
    @Keep public String EXP;

    public VideoManageLog(String content) {
        super();
        parseEntries(content);
    }

    private void parseEntries(String content) {
        String[] entries = content.split("\\n");

        for (String entry : entries) {
            String[] parts = entry.split("=");
            // Lines with no '=' or with more than one are skipped, as is KEY= with an empty value,
            // which splits into one part; unknown keys print a stack trace and are skipped.
            if (parts.length != 2) {
                continue;
            }
            try {
                Field field = this.getClass().getDeclaredField(parts[0]);
                if (field.getGenericType().equals(String.class)) {
                    field.set(this, parts[1]);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
