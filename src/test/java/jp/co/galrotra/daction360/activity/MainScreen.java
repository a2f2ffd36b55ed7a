package jp.co.galrotra.daction360.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.Region;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.util.device.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the main-screen job tests: the settings that point the app at this machine, the
 * app's start from the manifest, the tabs, and a bounded run of the main looper (waits for a
 * condition: CameraConnectionTest.waitFor).
 */
final class MainScreen {

    private MainScreen() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A local address where nothing listens. */
    static String closedAddress() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return "127.0.0.1:" + probe.getLocalPort();
        }
    }

    /** Points the camera and the firmware server at the given local addresses. */
    static void pointAt(String cameraHost, String firmwareServer) {
        StorageUtils.setPrefString(app(), "CameraHost", cameraHost);
        StorageUtils.setPrefString(app(), "FirmwareServer", "http://" + firmwareServer);
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The launcher activity that the manifest names, started as the host starts it. */
    static MainActivity start() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A later start: the permission granted, the guide seen and Japan chosen. */
    static MainActivity laterStart() {
        grantStorage();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("DidDisplayStartupGuide", true).commit();
        StorageUtils.setPrefInt(app(), "SelectedFormatSpeed", SpeedUnit.KMH.getValue());
        StorageUtils.setPrefInt(app(), "SelectedFormatDate", DateFormat.YYYYMMDD.getValue());
        StorageUtils.setPrefInt(app(), "SelectedCountry", Region.JPN.getValue());
        return start();
    }

    /** Taps a row of the help tab and returns what it started. */
    static Intent tap(MainActivity activity, int row) {
        activity.findViewById(row).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static FragmentTabHost tabs(MainActivity activity) {
        return (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
    }

    static void selectTab(MainActivity activity, int tag) {
        tabs(activity).setCurrentTabByTag(activity.getString(tag));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run for the given time, on the looper's clock and in real time. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Like run, and draws the activity's window each step as the display would, so that scrolling
     * views (a ViewPager settling on a page) move on.
     */
    static void show(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}
