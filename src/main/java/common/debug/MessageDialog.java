package common.debug;

import jp.co.galrotra.daction360.util.device.AppLog;

/**
 * Debug assertion helper. A failed check is only logged; nothing is thrown, so callers that must
 * not go on throw by themselves after fail().
 */
public class MessageDialog {
    private static final String TAG = "MessageDialog";

    public static void fail(String message) {
        AppLog.error(TAG, message);
    }

    public static void check(String message, boolean condition) {
        if (!condition) {
            fail(message);
        }
    }

    public static void show(String message, boolean condition) {
        check(message, condition);
    }

    public static void checkNotEqual(String message, int unexpected, int actual) {
        check(message + " (" + actual + ")", unexpected != actual);
    }

    /**
     * Reports a null object, such as a dialog or view that has not been built yet.
     */
    public static void checkDialog(Object target) {
        check("null object", target != null);
    }
}
