package jp.co.galrotra.daction360.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkProperties;
import android.net.Network;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.Region;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.media.SampleMovie;
import jp.co.galrotra.daction360.util.device.ClipMetadata;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.view.GLWarpingView;
import standin.camera.MediaFolder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Puts media into the app's data folder as a download from the camera leaves it (the file, its
 * GPS log and its database row, through the app's own StorageDownloadPresenter), and opens it
 * from MainActivity's storage tab as a user would. GL draws nothing here: InlineGL runs the
 * viewer's GL work on the test thread (see surface), and the clips are H.263 SampleMovies, which
 * Robolectric's pass-through codec "decodes".
 */
final class ViewerFixture {
    /** Ends of the recording that the GPS logs describe: 2024-05-01 10:00:00 and :02 UTC. */
    static final long LOG_START = 1714557600000L;

    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity main;
    private final File card;

    ViewerFixture(File scratch) {
        // Robolectric's media store refuses the DATA column (as Android 10 did); the app sets it.
        ShadowContentResolver.registerProviderInternal("media", null);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // No camera or firmware server answers here.
        StorageUtils.setPrefString(app, "CameraHost", "127.0.0.1:9");
        StorageUtils.setPrefString(app, "FirmwareServer", "http://127.0.0.1:9");
        // As the region dialog leaves them for Japan.
        StorageUtils.setPrefInt(app, "SelectedCountry", Region.JPN.getValue());
        StorageUtils.setPrefInt(app, "SelectedFormatSpeed", SpeedUnit.KMH.getValue());
        StorageUtils.setPrefInt(app, "SelectedFormatDate", DateFormat.YYYYMMDD.getValue());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DidDisplayStartupGuide", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SampleMovie.addH263Decoder();
        online(true);
        // A phone has these.
        for (String type : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DCIM}) {
            Environment.getExternalStoragePublicDirectory(type).mkdirs();
        }
        card = scratch;
        for (String folder : MediaFolder.FOLDERS) {
            new File(card, folder).mkdirs();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A clip in folder (VIDEO, EVENT, ...) named as the camera names it, with the given GPS log
     * text beside it (null for none). Returns its path in the data folder, "/FOLDER/NAME.MOV".
     */
    String addClip(String folder, String log) throws IOException {
        return addClip(folder, log, new SampleMovie().frames(60));
    }

    /** A clip of the given movie: two seconds, one sample of sound a second when it has sound. */
    String addClip(String folder, String log, SampleMovie movie) throws IOException {
        String path = new MediaFolder(card).addClip(folder, LOG_START, 2);
        File clip = new File(card, path);
        movie.write(clip);
        clip.setLastModified(LOG_START);
        return download(path, log);
    }

    /** A photo from the camera's PHOTO folder; exif adds EXIF tags to it first. */
    String addPhoto(Map<String, String> exif) throws IOException {
        String path = new MediaFolder(card).addPhoto(LOG_START);
        if (exif != null) {
            android.media.ExifInterface tags = new android.media.ExifInterface(new File(card, path).getAbsolutePath());
            for (Map.Entry<String, String> tag : exif.entrySet()) {
                tags.setAttribute(tag.getKey(), tag.getValue());
            }
            tags.saveAttributes();
            new File(card, path).setLastModified(LOG_START);
        }
        return download(path, null);
    }

    /** A GPS log as the camera writes it: a header, then one RMC sentence a second from 35.6812 N, 139.7671 E, 10 knots faster each. */
    static String gpsLog(int points, double knots) {
        StringBuilder text = new StringBuilder("UTC=2024.05.01 10:00:02\nEXP=-5\nTRS=1.5\nPRT=2\n");
        for (int i = 0; i < points; i++) {
            String body = String.format(java.util.Locale.US, "GPRMC,10000%d.000,A,3540.8742,N,13946.%04d,E,%.1f,90.0,010524,,,A",
                    i, 270 + 60 * i, knots + 10 * i);
            int sum = 0;
            for (char c : body.toCharArray()) {
                sum ^= c;
            }
            text.append(String.format(java.util.Locale.US, "$%s*%02X\n", body, sum));
        }
        return text.toString();
    }

    /** The download's last steps, as StorageDownloadPresenter takes a received file. */
    private String download(String cardPath, String log) throws IOException {
        String[] parts = cardPath.split("/");
        String folder = parts[1];
        String name = parts[2];
        StorageDownloadPresenter presenter = main.mediaController;
        if (log != null) {
            File temp = new File(card, "log.tmp");
            Files.write(temp.toPath(), log.getBytes(StandardCharsets.US_ASCII));
            presenter.saveGpsLog(folder, name.replace(".MOV", ".LOG"), temp.getAbsolutePath());
        }
        HashMap<String, String> info = new HashMap<>(new MediaFolder(card).info(cardPath));
        File temp = new File(card, "media.tmp");
        Files.copy(new File(card, cardPath).toPath(), temp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        presenter.saveFileToStorage(folder, name, temp.getAbsolutePath());
        return presenter.insertVideoManagement(folder, name, new ClipMetadata(info), null);
    }

    /** The file in the app's data folder. */
    File dataFile(String path) {
        return new File(StorageUtils.getPrefString(app, "AppDataDirectory", null) + path);
    }

    /** Opens the storage tab's phone list and taps the item of path; returns the intent it starts. */
    Intent tapInStorageTab(String path) {
        FragmentTabHost tabHost = main.findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag(main.getString(R.string.title_storage));
        idle(300);
        RecyclerView list = main.findViewById(R.id.media_recycler_view);
        List<Object> items = ((jp.co.galrotra.daction360.activity.timeline.MediaListAdapter) list.getAdapter()).items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof jp.co.galrotra.daction360.activity.timeline.MediaItem
                    && ((jp.co.galrotra.daction360.activity.timeline.MediaItem) items.get(i)).path.equals(path)) {
                list.scrollToPosition(i);
                idle(100);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                holder.itemView.findViewById(R.id.thumbnail_button).performClick();
                Intent intent = shadowOf(main).getNextStartedActivity();
                assertNotNull(intent);
                return intent;
            }
        }
        fail(path + " is not in the phone list: " + items);
        return null;
    }

    /** The viewer, started with the storage tab's intent for path; its GL surface is ready. */
    ViewerActivity openViewer(String path) {
        return start(ViewerActivity.class, tapInStorageTab(path));
    }

    /** Builds and shows the activity an intent names, and gives its GL view a surface. */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        // The system hands the started activity a copy of the intent.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(type.getClassLoader());
        T activity = Robolectric.buildActivity(type, copy).setup().get();
        GLWarpingView view = findView(activity.getWindow().getDecorView(), GLWarpingView.class);
        if (view != null) {
            surface(view, 1080, 1080);
        }
        idle(100);
        return activity;
    }

    /** The one file saved under the public folder type's app folder (named as the camera model), waited for. */
    static File saved(String type, String extension) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(type), CameraConnection.CAMERA_MODEL);
        until("a file in " + folder, () -> {
            String[] names = folder.list();
            return names != null && names.length == 1 && names[0].endsWith(extension);
        });
        return folder.listFiles()[0];
    }

    /** The values of the last row registered with the media store. */
    static ContentValues registered(Activity activity) {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    /** Taps the viewer's menu button; returns the menu. */
    static Dialog menu(ViewerActivity viewer) {
        viewer.findViewById(R.id.menu_button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a view of the latest dialog, then lets the looper run. */
    static void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(50);
    }

    /** Every text that the view shows from now on. */
    static List<String> texts(TextView view) {
        final List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text of the latest one-button message dialog. */
    static String message() {
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.message_only));
    }

    /** The map stand-in that the viewer's map fragment hands out. */
    static GoogleMap map(Activity viewer) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) viewer.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle(10);
        return map[0];
    }

    /**
     * Waits for the viewer's loader thread (GPS log, metadata), then lets the map report ready,
     * as on a device, where the map takes longer to load than the log. Returns the map.
     */
    static GoogleMap mapAfterLoading(ViewerActivity viewer) {
        until("the viewer's loader", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().startsWith(ViewerActivity.class.getName() + "$")
                            && frame.getMethodName().equals("run")) {
                        return false;
                    }
                }
            }
            return true;
        });
        GoogleMap map = map(viewer);
        viewer.onMapReady(map);
        return map;
    }

    /** The window's surface arrives: the renderer makes its GL objects and draws once. */
    static void surface(GLSurfaceView view, int width, int height) {
        GLSurfaceView.Renderer renderer = ((InlineGL) Shadow.extract(view)).renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        renderer.onDrawFrame(null);
    }

    static void draw(GLSurfaceView view) {
        ((InlineGL) Shadow.extract(view)).renderer.onDrawFrame(null);
    }

    static <V> V findView(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Moves the main looper's clock on, in real time too, so the player's threads keep up. */
    static void idle(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(2);
        }
    }

    /** Drives the main looper until condition holds, at most about 20 s. */
    static void until(String what, BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(2);
        }
        if (!condition.getAsBoolean()) {
            fail("timed out waiting for " + what);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Robolectric's networks are connected, with no DNS server until one is given here. */
    void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            LinkProperties properties = new LinkProperties();
            if (online) {
                properties.setDnsServers(java.util.Collections.singletonList(InetAddresses.parseNumericAddress("8.8.8.8")));
            }
            shadowOf(manager).setLinkProperties(network, properties);
        }
    }

    /**
     * GLSurfaceView without its GL thread, which can't get an EGL display here: the renderer is
     * kept, and queued events run at once, as the GL thread runs them before it has a surface.
     */
    @Implements(GLSurfaceView.class)
    public static class InlineGL extends ShadowGLSurfaceView {
        GLSurfaceView.Renderer renderer;

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            this.renderer = renderer;
        }

        @Implementation
        protected void queueEvent(Runnable event) {
            event.run();
        }
    }

    /** A phone with an SD card: a second, removable volume for the app's files. */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCard extends ShadowContextImpl {
        static File volume;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            if (volume == null) {
                volume = ShadowEnvironment.addExternalDir("sdcard1");
                ShadowEnvironment.setExternalStorageRemovable(volume, true);
            }
            File dir = type == null ? volume : new File(volume, type);
            dir.mkdirs();
            return new File[]{getExternalFilesDir(type), dir};
        }
    }

    /** Records the size of each bitmap uploaded as a texture. */
    @Implements(GLUtils.class)
    public static class Uploads {
        static final List<String> sizes = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            sizes.add(bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }
}
