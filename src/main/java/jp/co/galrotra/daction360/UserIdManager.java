/*
 * Returns a persistent user ID, creating one on first use and storing it through StorageUtils
 * under the preference key UserID. Later calls read back the stored value.
 */
package jp.co.galrotra.daction360;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.StorageUtils;

public class UserIdManager {

    private static final String TAG = "a";

    // User id: UTC timestamp followed by six random digits, stored in preferences
    private static String generateUserId () {
        StringBuilder idBuilder = new StringBuilder();

        // Each pass appends one digit from 0 to 9, giving six digits; after the 14-character
        // timestamp the ID is 20 characters long.
        for (int i=0;i<6;i++) {
            idBuilder.append(String.valueOf(new Random().nextInt(10) % 10));
        }

        String timeStamp = formatTimestamp(new Date(System.currentTimeMillis()));
        String userId = timeStamp + idBuilder.toString();
        StorageUtils.setPrefString(App.getAppContext(), "UserID", userId);

        return userId;
    }

    private static String formatTimestamp(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // Fixing UTC makes the timestamp independent of the device's time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(date);
    }

    public static String getUserId () {
        String userId = StorageUtils.getPrefString(App.getAppContext(), "UserID", null);
        // The null default passed to getPrefString signals that no ID is stored, which triggers
        // generation and storage.
        if(userId == null){
            userId = generateUserId();
            AppLog.info(TAG, "createUserID: " + userId);
        } else {
            AppLog.info(TAG, "getUserID: " + userId);
        }
        return userId;
    }
}
