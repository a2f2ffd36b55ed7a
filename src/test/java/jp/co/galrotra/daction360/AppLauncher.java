package jp.co.galrotra.daction360;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import jp.co.galrotra.daction360.activity.CameraConnection;
import jp.co.galrotra.daction360.activity.settings.Region;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import standin.camera.FirmwareServer;
import standin.camera.StandInCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would, with Robolectric as the host: `mvn test -Dtest=AppLauncher`
 * (the default test run skips this class by its name).
 *
 * It starts the stand-in camera (stubs/camera, handed the model that CameraConnection checks) and
 * the stand-in of the maker's firmware server on this machine, points the CameraHost and
 * FirmwareServer settings at them, builds the launcher activity that the manifest names
 * (Robolectric creates App first), lets the app run for a few seconds, prints the texts that the
 * screen shows and writes
 * target/main-screen.png (and target/main-screen-dialog.png while a dialog is open).
 *
 * -Dlauncher.seconds=N runs the app N seconds (default 5). -Dlauncher.start=first (default) is a
 * first start, which opens the startup guide; guide-seen marks the guide as seen, so the region
 * dialog shows; later also stores a region, so only the tabs show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StandInCamera camera = new StandInCamera(CameraConnection.CAMERA_MODEL, "1.1.0", new File("target/standin-camera"));
        int cameraPort = camera.start(0);
        System.out.println("Stand-in camera at 127.0.0.1:" + cameraPort);

        FirmwareServer firmwareServer = new FirmwareServer("1.2.0");
        int firmwarePort = firmwareServer.start(0);
        System.out.println("Stand-in firmware server at 127.0.0.1:" + firmwarePort);

        try {
            Application app = RuntimeEnvironment.getApplication();
            StorageUtils.setPrefString(app, "CameraHost", "127.0.0.1:" + cameraPort);
            StorageUtils.setPrefString(app, "FirmwareServer", "http://127.0.0.1:" + firmwarePort);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String start = System.getProperty("launcher.start", "first");
            if (start.equals("guide-seen") || start.equals("later")) {
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putBoolean("DidDisplayStartupGuide", true).commit();
            }
            if (start.equals("later")) {
                StorageUtils.setPrefInt(app, "SelectedCountry", Region.JPN.getValue());
            }

            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Launcher activity: " + launcher.getName() + " (application " + app.getClass().getName() + ")");
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

            // Real time for the camera's replies, and the same time on the looper's clock.
            long seconds = Long.getLong("launcher.seconds", 5);
            for (long i = 0; i < seconds * 10; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }

            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("Started next: " + next.getComponent().getClassName());
            }

            System.out.println("---- Screen texts ----");
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            save(root, new File("target/main-screen.png"));

            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("---- Dialog texts ----");
                View dialogRoot = dialog.getWindow().getDecorView();
                printTexts(dialogRoot);
                save(dialogRoot, new File("target/main-screen-dialog.png"));
            }
        } finally {
            camera.stop();
            firmwareServer.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws IOException {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
