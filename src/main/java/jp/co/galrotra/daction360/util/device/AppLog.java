/*
 * All three methods have empty bodies; callers still build their message strings before each call.
 */
package jp.co.galrotra.daction360.util.device;

/**
 * ログ出力用クラス（出力処理は無効）
 */

public class AppLog {
    public static final void info(String tag, String message) {
    }

    public static final void error(String tag, String message) {
    }

    public static final void debug(String tag, String message) {
    }
}
