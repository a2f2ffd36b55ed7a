package jp.co.galrotra.daction360.activity.storage;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import io.realm.RealmModel;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.CameraConnection;
import jp.co.galrotra.daction360.activity.MainActivity;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.Region;
import jp.co.galrotra.daction360.activity.timeline.MediaListAdapter;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import standin.camera.StandInCamera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The storage tests' setup: the stand-in camera on a card in a temporary folder, the app pointed
 * at it as after its first start (guide seen, region chosen), MainActivity on the storage tab, and
 * bounded waits that run the main looper while the camera answers on its own threads.
 */
class StorageRig {
    final Application app = RuntimeEnvironment.getApplication();
    final StandInCamera camera;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    StorageFragment fragment;

    StorageRig(File card) throws IOException {
        camera = new StandInCamera(CameraConnection.CAMERA_MODEL, "1.1.0", card);
        StorageUtils.setPrefString(app, "CameraHost", "127.0.0.1:" + camera.start(0));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DidDisplayStartupGuide", true).commit();
        StorageUtils.setPrefBoolean(app, "didNoticeStorage", true);
        // The timeline's import, which runs on connecting, is the timeline tests' business.
        StorageUtils.setPrefBoolean(app, "DisabledDownloadTimelineData", true);
        StorageUtils.setPrefInt(app, "SelectedCountry", Region.JPN.getValue());
        StorageUtils.setPrefInt(app, "SelectedFormatDate", DateFormat.YYYYMMDD.getValue());
    }

    /** Starts the app and opens the storage tab, which shows the phone list first. */
    StorageFragment open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The camera tab, shown first, connects to the camera; the user goes on once it has.
        waitFor(() -> StorageUtils.getPrefString(app, "FirmwareVersion", null) != null);
        pump(500);
        activity.showStorageTab();
        idle();
        fragment = (StorageFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.title_storage));
        return fragment;
    }

    /** Opens the camera list on the given folder (RecordingType value) and waits for its files. */
    List<StorageItem> openCamera(int folder, int files) {
        StorageUtils.setPrefInt(app, "selectedFolderPosition", folder);
        if (fragment == null) open();
        click(R.id.camera_button_layout);
        return waitForCameraList(files);
    }

    List<StorageItem> waitForCameraList(final int files) {
        waitFor(() -> cameraItems().size() == files && !thumbnailMissing());
        return cameraItems();
    }

    /** The camera list's entries: date headers as Strings, then StorageItems. */
    List<Object> cameraEntries() {
        RecyclerView list = fragment.getView().findViewById(R.id.thumbnail_recycler_view);
        return list.getAdapter() == null ? new ArrayList<>() : ((StorageAdapter) list.getAdapter()).items;
    }

    List<StorageItem> cameraItems() {
        List<StorageItem> items = new ArrayList<>();
        for (Object entry : new ArrayList<>(cameraEntries())) if (entry instanceof StorageItem) items.add((StorageItem) entry);
        return items;
    }

    private boolean thumbnailMissing() {
        for (StorageItem item : cameraItems()) if (item.thumbnail == null) return true;
        return false;
    }

    /** Taps the camera list's thumbnail at the list position (headers count). */
    void tapCameraItem(int position) {
        tap(R.id.thumbnail_recycler_view, position);
    }

    void click(int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /** Presses a button of the dialog that opened last. */
    void pressInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) fail("no dialog");
        dialog.findViewById(id).performClick();
        idle();
    }

    String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(R.id.message);
        return (message.getVisibility() == View.VISIBLE ? message : (TextView) dialog.findViewById(R.id.message_only)).getText().toString();
    }

    /** The text of the last notice (a NotificationDialog shows as a toast). */
    String lastNotice() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text_message)).getText().toString();
    }

    /** Downloads every file of a camera folder, as the user does: select mode, select all, download. */
    void downloadAll(int folder, int files) {
        openCamera(folder, files);
        click(R.id.file_select_mode);
        click(R.id.all_file_select);
        activity.findViewById(R.id.btn_download_media).performClick();
        pressInDialog(R.id.positive_button);
        downloadAndWait();
    }

    /** Switches to the phone list and returns its entries: day headers and MediaItems. */
    List<Object> openPhoneList() {
        click(R.id.media_button_layout);
        return phoneEntries();
    }

    List<Object> phoneEntries() {
        RecyclerView list = fragment.getView().findViewById(R.id.media_recycler_view);
        return ((MediaListAdapter) list.getAdapter()).items;
    }

    /** Taps the thumbnail at the list position of a RecyclerView. */
    void tap(int listId, int position) {
        RecyclerView list = fragment.getView().findViewById(listId);
        tap(list, position);
    }

    void tap(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        ((ThumbnailViewHolder) list.findViewHolderForAdapterPosition(position)).thumbnailButton.performClick();
        idle();
    }

    /** Asks the camera a command over its HTTP interface and returns the reply. */
    String ask(String command) throws IOException {
        String host = StorageUtils.getPrefString(app, "CameraHost", null);
        try (InputStream in = new URL("http://" + host + "/xaccma.cgi?cmd=" + command).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    void downloadAndWait() {
        waitFor(() -> !activity.mediaController.isDownloading());
    }

    File dataFolder(String folder) {
        return new File(StorageUtils.getDocumentsPath(app), folder);
    }

    static long count(Class<? extends RealmModel> table, String field, String value) {
        Realm realm = Realm.getDefaultInstance();
        long count = field == null ? realm.where(table).count() : realm.where(table).equalTo(field, value).count();
        realm.close();
        return count;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in real time until the condition holds, for at most 15 seconds. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper in real time for the given milliseconds. */
    void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    void stop() {
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
    }
}
