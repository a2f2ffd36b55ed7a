/*
 * Collects static helpers for screen measurements, font scaling, app and package info, file paths,
 * hex decoding and date text. The date helpers build on each other: formatUtc and parseUtcDate
 * read and write text in UTC, while formatLocal and parseLocalDate use the device time zone.
 * formatDate, parseDate and normalizeDate chain these to move a value between the two zones. No
 * state is kept between calls, and each SimpleDateFormat is created fresh inside the call that
 * uses it.
 */
package jp.co.galrotra.daction360.util.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.galrotra.daction360.activity.VersionUtil;

import static java.util.Locale.getDefault;

public class AppUtil {

    /**
     * Converts density-independent pixels to raw pixels using the display density, so 10 dp on a
     * 3.0 density screen gives 30 px.
     */
    public static float dpToPx(float dp, Context context){
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Below API 23 (M) this returns the display height minus the status bar height; on API 23 and
     * later it always returns -1, so callers must handle that value.
     */
    public static int getContentHeight(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point pointContent = new Point();
            display.getSize(pointContent);
            int statusH = AppUtil.getStatusBarHeight(activity);
            // ステータスバーの高さを減じる
            return pointContent.y - statusH;
        }
        return -1;
    }

    /**
     * Uses the directory saved in the "AppDataDirectory" preference, falling back to the documents
     * path, and creates any missing parents; mkdirs returns false when the folder already exists,
     * and the File is returned whether or not it was just created.
     */
    public static File getOrCreateFolder(Context context, String folderName) {
        // 保存先フォルダのパスを生成
        String dataFolder = StorageUtils.getPrefString(
            context,
            "AppDataDirectory",
            StorageUtils.getDocumentsPath(context));
        File folder = new File(dataFolder, folderName);
        if (folder.mkdirs()) {
            Log.e("", "Made directory: " + folder.getAbsolutePath());
        }
        AppLog.info("CMUtil", "getFolderStorageDir: " + folder.getAbsolutePath());
        return folder;
    }

    /**
     * Formats the instant in the device time zone through formatDate.
     */
    public static String formatTimestamp(long millis, String format) {
        Date date = new Date(millis);
        return formatDate(date, format);
    }

    /**
     * Looks up the "app_name" string resource by name in this package and returns an empty string
     * when no such resource exists (identifier 0).
     */
    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        String appName = "";
        int stringId = context.getResources().getIdentifier("app_name", "string", getPackageName(context));
        if (stringId != 0) {
            appName = context.getResources().getString(stringId);
        }
        return appName;
    }

    /**
     * Replaces every case-sensitive ".MOV" in the path, so "a.mov" is returned unchanged.
     */
    public static String toLogName(String filePath) {
        return filePath.replace(".MOV", ".LOG");
    }

    /**
     * Swaps only the text after the last dot, so "clip.txt" with "log" gives "clip.log" and "clip"
     * with no dot gives "clip.log". The last dot may sit in a directory name: "dir.v/clip" gives
     * "dir.log".
     */
    public static String replaceExtension(String path, String ext) {
        String from = getFileExtension(path);
        if (from == null) {
            return path + "." + ext;
        } else {
            return path.substring(0, path.length() - from.length()) + ext;
        }
    }

    /**
     * A view that is not a ViewGroup yields a list holding just that view; groups are walked
     * recursively, child by child.
     */
    public static ArrayList<View> getAllViews(View v) {
        ArrayList<View> views = new ArrayList<View>();
        if (!(v instanceof ViewGroup)) {
            views.add(v);
            return views;
        }
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            ArrayList<View> tmp = new ArrayList<View>();
            tmp.add(v);
            tmp.addAll(AppUtil.getAllViews(child));
            views.addAll(tmp);
        }
        return views;
    }

    /**
     * Formats the date in the device zone with the pattern and parses it back, so fields missing
     * from the pattern are dropped; with "HH:mm" the seconds and milliseconds are lost. Parsing
     * with a ParsePosition returns null instead of throwing.
     */
    public static Date normalizeDate(Date date, String format) {
        String strDate = AppUtil.formatDate(date, format);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.parse(strDate, new ParsePosition(0));
    }

    /**
     * Rescales the text of a Button or TextView relative to a reference density of 2.55; null and
     * other view types are left alone.
     */
    public static void resizeFont(Context context, View v) {
        if (v == null) {
            return;
        }
        float baseSize = 0, conv = 0;
        int final_size = 0;
        // Button is tested first because it extends TextView, and both branches do the same
        // computation.
        if (v instanceof Button) {
            Button b = (Button) v;
            baseSize = b.getTextSize();
            conv = context.getResources().getDisplayMetrics().scaledDensity;

            // 画面密度に合わせて文字サイズを補正する
            float zoomResBase = 2.55f;

            // Text size in px divided by scaledDensity gives sp, which is then multiplied by a
            // ratio of at most 1. At density 3.0 with scaledDensity 3.0, a 42 px size gives 14 ×
            // 2.55/3.0 = 11.9, which rounds to 12 dip.
            if (context.getResources().getDisplayMetrics().density >= zoomResBase) {
                final_size = Math.round((baseSize / conv) * (zoomResBase / context.getResources().getDisplayMetrics().density));
            } else {
                // Below the reference density the ratio flips: at density 2.0, 28 px gives 14 ×
                // 2.0/2.55 = 10.98, which rounds to 11 dip.
                final_size = Math.round((baseSize / conv) * (context.getResources().getDisplayMetrics().density / zoomResBase));
            }
            // The rounded int is applied in dip, not sp, so the user's font scale that was divided
            // out above is not applied again.
            b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, final_size);
            AppLog.error("resizeFont", "[" + b.getText() + "] baseSize=" + baseSize + ", scaledDensity=" + conv + ", result=" + final_size + ", " + context.getResources().getDisplayMetrics().toString());
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            baseSize = t.getTextSize();
            conv = context.getResources().getDisplayMetrics().scaledDensity;

            float zoomResBase = 2.55f;

            if (context.getResources().getDisplayMetrics().density >= zoomResBase) {
                final_size = Math.round((baseSize / conv) * (zoomResBase / context.getResources().getDisplayMetrics().density));
            } else {
                final_size = Math.round((baseSize / conv) * (context.getResources().getDisplayMetrics().density / zoomResBase));
            }
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, final_size);
            AppLog.error("resizeFont", "[" + t.getText() + "] baseSize=" + baseSize + ", scaledDensity=" + conv + ", result=" + final_size + ", " + context.getResources().getDisplayMetrics().toString());
        }
    }

    /**
     * Compares only the language code, so any Japanese locale matches whatever its country.
     */
    public static boolean isJapaneseLocale() {
        Locale defLocale = getDefault();
        return defLocale.getLanguage().equals(Locale.JAPAN.getLanguage());
    }

    /**
     * Reads the platform's "status_bar_height" dimension by name and returns 0 when the resource
     * is not found.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns the package name that PackageManager reports for this context's own package, or an
     * empty string if the lookup throws NameNotFoundException.
     */
    public static String getPackageName(Context context) {
        String packageName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    public static String formatNow(String format) {
        return AppUtil.formatTimestamp(System.currentTimeMillis(), format);
    }

    /**
     * Writes the date in UTC, reads that text back as UTC, then writes it again in the device time
     * zone. With "HH:mm" in a zone nine hours ahead of UTC, 00:30 UTC gives "00:30" and then
     * "09:30".
     */
    public static String formatDate(Date date, String format) {
        return convertDate(formatUtc(date, format), format);
    }

    /**
     * Reads the text as UTC, then normalizeDate drops the fields the pattern lacks; returns null
     * when the text does not parse.
     */
    public static Date parseDate(String date, String format) {
        Date utcDate = parseUtcDate(date, format);
        if (utcDate == null) {
            return null;
        }
        return normalizeDate(utcDate, format);
    }

    /**
     * Returns this package's versionName, held in a variable named packageName, or an empty string
     * when the lookup fails.
     */
    public static String getAppVersionName(Context context) {
        String packageName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Returns the text after the last dot, so "a.tar.gz" gives "gz" and a path ending in a dot
     * gives "". A null path, or one without any dot, gives null.
     */
    public static String getFileExtension(String filePath) {
        String extension = null;
        if (filePath == null) {
            return extension;
        }
        if (filePath.lastIndexOf(".") != -1) {
            extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        }
        return extension;
    }

    /**
     * Treats the input as a UTC time written with the pattern and rewrites it in the device time
     * zone.
     */
    public static String convertDate(String date, String format) {
        Date utcDate = parseUtcDate(date, format);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(utcDate);
    }

    public static String formatLocal(Date date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * Strips every slash from both parts before joining, so "a/b" and "c.txt" give "/ab/c.txt" and
     * nested directories cannot be expressed.
     */
    public static String buildPath(String dir, String fileName) {
        return "/" + dir.replace("/", "") + "/" + fileName.replace("/", "");
    }

    public static String formatUtc(Date date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    /**
     * Reports an update only when three checks hold: VersionUtil.isValidSerial accepts the
     * connected version, the stored newest version is strictly greater, and the connected version
     * is at least what parseVersion gives for "1.1.0". Both values come from stored long
     * preferences.
     */
    public static boolean isFirmwareUpdateAvailable(Context context) {
        long latestFirmwareVersion = StorageUtils.getPrefLong(context, "NewFirmwareVersion");
        long connectedFirmwareVersion = StorageUtils.getPrefLong(context, "ConnectedFirmwareVersion");
        return (VersionUtil.isValidSerial("GALROTRA", connectedFirmwareVersion) &&
            latestFirmwareVersion > connectedFirmwareVersion &&
            connectedFirmwareVersion >= VersionUtil.parseVersion("1.1.0"));
    }

    /**
     * Decodes two hex digits per byte and left-pads odd-length input with one zero, so "abc"
     * becomes "0abc" and gives bytes 0x0a and 0xbc (stored as -68). Any non-hex character makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        int b = hex.length() / 2;
        byte[] buff = new byte[b];
        for (int i = 0; i < buff.length; i++) {
            int j = i * 2;
            int k = Integer.parseInt(hex.substring(j, j + 2), 16);
            buff[i] = (byte) k;
        }
        return buff;
    }

    /**
     * Parsing with a ParsePosition returns null rather than throwing when the text does not match
     * the pattern.
     */
    public static Date parseLocalDate(String date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.parse(date, new ParsePosition(0));
    }

    /**
     * Works like parseLocalDate but in UTC; parseDate relies on the null result for unreadable
     * text.
     */
    public static Date parseUtcDate(String date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.parse(date, new ParsePosition(0));
    }

}
