/*
 * Checks the storage tab's error paths and side rules with the same StorageRig, built for each
 * test on a temporary card and stopped afterwards. Most tests start downloading a whole camera
 * folder, then break in on the download: with a data folder on no volume, a cancel, or a pause of
 * the activity. They then check dialogs, Realm counts, notifications and files. setTransferRate
 * slows the camera so the download is still running when the test acts, and it is set back to 0
 * before a run that must complete.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.RecordingType;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.StorageUtils;

import static jp.co.galrotra.daction360.activity.storage.StorageRig.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules and error paths the storage jobs rest on: free space, cancelling a download, the
 * notification of a download in the background, and moving without a card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class StorageRulesTest {
    // Recreated for every test, so each card folder is separate and deleted afterwards.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StorageRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new StorageRig(folder.newFolder("card"));
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    // The steps of downloadAll without waiting for the end, for tests that act while the download
    // runs; openCamera must run first.
    private void startDownloadOfAll() {
        rig.click(R.id.file_select_mode);
        rig.click(R.id.all_file_select);
        rig.activity.findViewById(R.id.btn_download_media).performClick();
        rig.pressInDialog(R.id.positive_button);
    }

    @Test
    public void aDownloadNeedsTwiceItsSizeFreeOnTheDataFolder() throws Exception {
        // Opens the activity on the camera list and waits for both clips.
        rig.openCamera(RecordingType.VIDEO.getValue(), 2);
        // A data folder on no volume has no free space.
        StorageUtils.setPrefString(rig.app, "AppDataDirectory", folder.getRoot() + "/gone/Documents");
        rig.click(R.id.file_select_mode);
        rig.click(R.id.all_file_select);
        // No confirmation is pressed: the free-space check refuses before any dialog asks.
        rig.activity.findViewById(R.id.btn_download_media).performClick();

        assertEquals(rig.app.getString(R.string.string_error_file_download_free_space), rig.dialogMessage());
        assertFalse(rig.activity.mediaController.isDownloading());
        // No video row was written.
        assertEquals(0, count(tVideoManagement.class, null, null));
    }

    @Test
    public void aCancelledDownloadIsAbortedAndOffersToFetchTheRest() throws Exception {
        rig.openCamera(RecordingType.VIDEO.getValue(), 2);
        // At 100 KiB/s the clips take long enough to arrive that the cancel lands mid-transfer.
        rig.camera.setTransferRate(100 * 1024);
        startDownloadOfAll();
        // Cancelled while the second clip comes in.
        TextView current = rig.fragment.getView().findViewById(R.id.filename);
        // Waits until the label shows this clip's path, so the cancel hits its transfer.
        rig.waitFor(() -> current.getText().toString().equals("/VIDEO/00000001.MOV"));

        rig.click(R.id.cancel_download_iv);
        // Confirms the cancel.
        rig.pressInDialog(R.id.positive_button);
        // Waits both for the download to stop and for the follow-up dialog to appear.
        rig.waitFor(() -> !rig.activity.mediaController.isDownloading() && rig.dialogMessage() != null);
        // The message must mention the one file that is left.
        assertTrue(rig.dialogMessage().contains("1"));
        // The clip that finished before the cancel keeps its row.
        assertEquals(1, count(tVideoManagement.class, null, null));

        // The retry fetches the file that was left.
        rig.camera.setTransferRate(0);
        // The follow-up dialog's positive button starts the retry.
        rig.pressInDialog(R.id.positive_button);
        rig.waitFor(() -> count(tVideoManagement.class, null, null) == 2);
        // The row can appear before the transfer finishes, so the test waits for the end before
        // counting files.
        rig.downloadAndWait();
        assertEquals(2, rig.dataFolder("VIDEO").list().length);
    }

    @Test
    public void whileTheScreenIsPausedTheDownloadShowsInANotification() throws Exception {
        rig.openCamera(RecordingType.VIDEO.getValue(), 2);
        rig.camera.setTransferRate(100 * 1024);
        startDownloadOfAll();
        // A paused activity puts the download in the background, where its notification appears.
        rig.controller.pause();

        NotificationManager manager = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's id is the layout's resource id, and the "download" channel must exist
        // as well.
        rig.waitFor(() -> shadowOf(manager).getNotification(R.layout.download_notification) != null
                && manager.getNotificationChannel("download") != null);
        Notification notification = shadowOf(manager).getNotification(R.layout.download_notification);
        assertEquals("download", notification.getChannelId());

        rig.downloadAndWait();
        // Once the download is over, the notification is cancelled.
        assertNull(shadowOf(manager).getNotification(R.layout.download_notification));
        assertEquals(2, rig.dataFolder("VIDEO").list().length);
    }

    @Test
    public void withoutACardNothingMovesAndTheFailureIsShown() throws Exception {
        rig.downloadAll(RecordingType.VIDEO.getValue(), 2);
        rig.openPhoneList();
        rig.click(R.id.delete_button);
        // No card: the move button is greyed out until one is mounted.
        assertFalse(rig.activity.findViewById(R.id.btn_download_media).isEnabled());
        // Selects the first item.
        rig.tap(R.id.media_recycler_view, 1);
        // The click is made although the button is disabled, to check the failure path.
        rig.activity.findViewById(R.id.btn_download_media).performClick();
        rig.pressInDialog(R.id.positive_button);
        // Real time for the move attempt and its notice.
        rig.pump(1500);

        assertEquals(rig.app.getString(R.string.string_result_app_data_moving_failed), rig.lastNotice());
        // Both files stay in the data folder.
        assertEquals(2, rig.dataFolder("VIDEO").list().length);
    }

    @Test
    public void aMountedCardEnablesTheMove() throws Exception {
        rig.open();
        // The broadcast reaches the app's receiver when the main looper next runs.
        rig.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard")));
        rig.idle();
        // Enters selection mode; the button's state is checked there.
        rig.click(R.id.delete_button);
        assertTrue(rig.activity.findViewById(R.id.btn_download_media).isEnabled());

        // Leaves selection mode, so the check after the eject is made on entering it again.
        rig.click(R.id.delete_button);
        rig.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/sdcard")));
        rig.idle();
        rig.click(R.id.delete_button);
        assertFalse(rig.activity.findViewById(R.id.btn_download_media).isEnabled());
    }
}
