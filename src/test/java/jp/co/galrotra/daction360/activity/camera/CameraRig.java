package jp.co.galrotra.daction360.activity.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.CameraConnection;
import jp.co.galrotra.daction360.activity.MainActivity;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.Region;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import standin.camera.StandInCamera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in camera and MainActivity on its camera tab, as a user opens the app near the camera;
 * the camera's values are read back over its own HTTP commands.
 */
final class CameraRig {
    final StandInCamera camera;
    final ActivityController<MainActivity> main;
    private final int port;

    /** Starts a camera with this firmware; each pair of settings ("JpegRes", "1440") is put first. */
    CameraRig(String firmware, String... settings) throws Exception {
        camera = new StandInCamera(CameraConnection.CAMERA_MODEL, firmware, new File("target/camera-tab-test"));
        port = camera.start(0);
        for (int i = 0; i + 1 < settings.length; i += 2) ask("Set" + settings[i], settings[i + 1]);
        Application app = RuntimeEnvironment.getApplication();
        StorageUtils.setPrefString(app, "CameraHost", "127.0.0.1:" + port);
        // No firmware server answers here.
        StorageUtils.setPrefString(app, "FirmwareServer", "http://127.0.0.1:9");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("DidDisplayStartupGuide", true).putBoolean("didNoticeCamera", true).commit();
        StorageUtils.setPrefInt(app, "SelectedCountry", Region.JPN.getValue());
        StorageUtils.setPrefInt(app, "SelectedFormatDate", DateFormat.YYYYMMDD.getValue());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Ready once the status records and the settings' replies have reached the tab.
        waitFor("the tab's settings", () -> view(R.id.btn_exposure).getVisibility() == View.VISIBLE
                && text(R.id.text_photo_storage).matches("\\d+") && !camera.getMode().equals("Set")
                && (view(R.id.button_photo_4k).getVisibility() == View.VISIBLE
                    || view(R.id.button_photo_fullhd).getVisibility() == View.VISIBLE));
        settle();
    }

    void close() {
        if (!main.get().isDestroyed()) main.pause().stop().destroy();
        camera.stop();
    }

    /** Runs the main looper in step with real time until the condition holds (10 s at most). */
    static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            step(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets replies that are under way arrive. */
    static void settle() {
        for (int i = 0; i < 15; i++) step(20);
    }

    static void step(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    View view(int id) {
        return main.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** One of the camera's commands, straight to it; returns the first value of the reply, or "NG". */
    String ask(String cmd, String arg) throws Exception {
        String url = "http://127.0.0.1:" + port + "/xaccma.cgi?cmd=" + cmd + (arg == null ? "" : "&arg=" + arg);
        try (InputStream in = new URL(url).openStream()) {
            String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            if (!xml.contains("<result>OK</result>")) return "NG";
            Matcher value = Pattern.compile("<value>([^<]*)</value>").matcher(xml);
            return value.find() ? value.group(1) : "";
        }
    }

    String get(String setting) throws Exception {
        return ask("Get" + setting, null);
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // The menu slides in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The text of the last message (a NotificationDialog shows it as a toast), or "". */
    static String lastMessage() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.text_message)).getText().toString();
    }

    static void waitForMessage(int stringId) {
        String message = RuntimeEnvironment.getApplication().getString(stringId);
        waitFor("the message \"" + message + "\"", () -> lastMessage().equals(message));
    }

    /** Taps the settings button, confirms, and builds the settings screen that the tab starts. */
    <T extends Activity> ActivityController<T> openSettings(Class<T> screen) {
        view(R.id.open_camera_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.positive_button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The tab leaves the screen as the settings come up.
        main.pause();
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
