/*
 * Follows the main screen through its jobs, starting from the manifest's launch intent. The first
 * start asks for storage, stores the data directory and hands off to the startup guide with the
 * region question. Once the guide was seen, the region dialog comes alone, and a later start shows
 * its notice and tab badges. Further jobs cover the help tab's rows and its camera connection, a
 * camera of another model, and an SD card mounted and removed while running. The last three tests
 * pin rules that these jobs rely on. Preferences stored before MainScreen.start decide which
 * branch a start takes.
 */
package jp.co.galrotra.daction360.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.RemovableVolume;
import jp.co.galrotra.daction360.activity.camera.CameraTabFragment;
import jp.co.galrotra.daction360.activity.help.HelpFragment;
import jp.co.galrotra.daction360.activity.help.detail.AppSettingActivity;
import jp.co.galrotra.daction360.activity.help.detail.ChangeAppDataDirectoryActivity;
import jp.co.galrotra.daction360.activity.help.detail.LicenseActivity;
import jp.co.galrotra.daction360.activity.help.detail.TutorialActivity;
import jp.co.galrotra.daction360.activity.help.detail.UsageGuideActivity;
import jp.co.galrotra.daction360.activity.help.detail.UserPolicyActivity;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.Region;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import standin.camera.StandInCamera;

import static jp.co.galrotra.daction360.activity.CameraConnectionTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the main screen from the app's start: the first start (permission, data directory,
 * startup guide, region), a later start, the help tab, another camera model, an SD card coming
 * and going; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class, RemovableVolume.class})
public class MainActivityTest {

    private final Application app = MainScreen.app();
    // Only the camera tests start one; tearDown stops it when it is set.
    private StandInCamera camera;
    // The JVM-wide default locale is saved here and restored in tearDown, because the Japan test
    // changes it.
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // No camera and no firmware server answer unless a test starts one.
        MainScreen.pointAt(MainScreen.closedAddress(), MainScreen.closedAddress());
    }

    @After
    public void tearDown() {
        if (camera != null) camera.stop();
        Locale.setDefault(locale);
        RemovableVolume.eject();
    }

    private void guideSeen() {
        // Written to the default SharedPreferences with commit, so the flag is stored
        // synchronously before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DidDisplayStartupGuide", true).commit();
    }

    private void chooseRegion(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // The region button only selects; layout_button confirms, and the dialog must close after
        // it.
        dialog.findViewById(R.id.layout_button).performClick();
        assertFalse(dialog.isShowing());
    }

    // Job 1
    @Test
    public void firstStartAsksForStorageSetsTheDataDirectoryAndRunsTheGuide() throws Exception {
        // No permission is granted and no guide flag or country is stored, so this is the
        // first-start branch.
        MainActivity activity = MainScreen.start();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 0 is also the code that the denied-permission test passes back to
        // onRequestPermissionsResult.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // With no permission answer delivered yet, the data directory is already set to the
        // internal documents path.
        assertEquals(StorageUtils.getDocumentsPath(app), StorageUtils.getPrefString(app, "AppDataDirectory", null));
        assertEquals(4, MainScreen.tabs(activity).getTabWidget().getTabCount());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartUpGuideActivity.class.getName(), next.getComponent().getClassName());
        // The guide is built from the intent that MainActivity started, so it runs as launched.
        StartUpGuideActivity guide = Robolectric.buildActivity(StartUpGuideActivity.class, next).setup().get();

        // The region is asked over the guide.
        chooseRegion(ShadowDialog.getLatestDialog(), R.id.layout_button_hkg);
        // Picking Hong Kong stores km/h and day-month-year along with the country.
        assertEquals(Region.HKG.getValue(), StorageUtils.getPrefInt(app, "SelectedCountry"));
        assertEquals(SpeedUnit.KMH.getValue(), StorageUtils.getPrefInt(app, "SelectedFormatSpeed"));
        assertEquals(DateFormat.DDMMYYYY.getValue(), StorageUtils.getPrefInt(app, "SelectedFormatDate"));

        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
        // Seven pages, so the last one has index 6.
        assertEquals(7, pager.getAdapter().getCount());
        guide.findViewById(R.id.skip_button).performClick();
        // show draws a frame every 16 ms of looper time, 63 frames or 1008 ms, so the pager
        // settles; the run that follows takes 70 steps of 50 ms looper time, each after a 10 ms
        // real sleep.
        MainScreen.show(guide, 1000);
        // The last page stays 3 s, then fades out in 0.5 s.
        MainScreen.run(3500);

        // After the hold and the fade, the pager is on the last page, the guide flag is stored and
        // the guide finishes.
        assertEquals(6, pager.getCurrentItem());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DidDisplayStartupGuide", false));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void onceTheGuideWasSeenTheRegionDialogStoresTheChoice() {
        // Unlike laterStart, no country or formats are stored, so the test expects the region
        // dialog on the main screen.
        MainScreen.grantStorage();
        guideSeen();
        MainActivity activity = MainScreen.start();
        // With the guide seen, no guide activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Japan is chosen when the dialog shows; the user picks the USA.
        assertTrue(dialog.findViewById(R.id.layout_button_jpn).isSelected());
        chooseRegion(dialog, R.id.layout_button_usa);

        // The USA choice stores mph and month-day-year alongside the country.
        assertEquals(Region.USA.getValue(), StorageUtils.getPrefInt(app, "SelectedCountry"));
        assertEquals(SpeedUnit.MPH.getValue(), StorageUtils.getPrefInt(app, "SelectedFormatSpeed"));
        assertEquals(DateFormat.MMDDYYYY.getValue(), StorageUtils.getPrefInt(app, "SelectedFormatDate"));
    }

    // Job 2
    @Test
    public void laterStartGoesToTheCameraTabWithTheNoticeAndBadges() throws Exception {
        // The test checks that this message is shown as a toast at start and then removed from the
        // settings.
        StorageUtils.setPrefString(app, "StartMessage", "Settings were saved");
        StorageUtils.setPrefInt(app, "AddedNewMediaData", 2);
        // Versions are stored as parsed numbers; a firmware newer than the connected one, with
        // firmware.bin present, is stored together with 2 new media items before the badge checks.
        StorageUtils.setPrefLong(app, "ConnectedFirmwareVersion", VersionUtil.parseVersion("1.1.0"));
        StorageUtils.setPrefLong(app, "NewFirmwareVersion", VersionUtil.parseVersion("1.2.0"));
        File firmware = new File(StorageUtils.getDocumentsPath(app), "FIRMWARE/firmware.bin");
        firmware.getParentFile().mkdirs();
        firmware.createNewFile();

        // laterStart grants storage and stores the guide flag and Japan, so neither the guide nor
        // the region dialog appears.
        MainActivity activity = MainScreen.laterStart();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        String cameraTag = activity.getString(R.string.title_camera);
        assertEquals(cameraTag, MainScreen.tabs(activity).getCurrentTabTag());
        // The camera tab must be both current and backed by a CameraTabFragment under the same
        // tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(cameraTag) instanceof CameraTabFragment);

        Toast notice = ShadowToast.getLatestToast();
        assertEquals("Settings were saved", ((TextView) notice.getView().findViewById(R.id.text_message)).getText().toString());
        // The stored message is removed once it has been shown.
        assertNull(StorageUtils.getPrefString(app, "StartMessage", null));

        TabWidget tabs = MainScreen.tabs(activity).getTabWidget();
        // With new media and a newer firmware stored, the tabs at index 1 and 2 both show their
        // badge layout.
        assertEquals(View.VISIBLE, tabs.getChildTabViewAt(1).findViewById(R.id.badge_layout).getVisibility());
        assertEquals(View.VISIBLE, tabs.getChildTabViewAt(2).findViewById(R.id.badge_layout).getVisibility());
    }

    /** A later start; then the camera comes up at cameraHost, if given, and the user opens the help tab. */
    private MainActivity startOnTheHelpTab(String cameraHost) {
        MainActivity activity = MainScreen.laterStart();
        // The host is stored after start but before the help tab opens, so the help tab's
        // connection goes to it; null keeps setUp's closed address.
        if (cameraHost != null) {
            StorageUtils.setPrefString(app, "CameraHost", cameraHost);
        }
        MainScreen.selectTab(activity, R.string.title_help);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.title_help)) instanceof HelpFragment);
        return activity;
    }

    /** Starts the screen that the intent names and returns its title. */
    private static String title(Intent intent, Class<? extends Activity> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the tapped intent, as the help tab would start it.
        Activity shown = Robolectric.buildActivity(screen, intent).setup().get();
        return ((TextView) shown.findViewById(R.id.title_text)).getText().toString();
    }

    // Job 3
    @Test
    public void theHelpTabOpensPagesAndScreensAndStartsTheConnection() throws Exception {
        // Version 1.1.0 and CameraConnection.CAMERA_MODEL make this the matching camera, with its
        // card folder in the app's files directory.
        camera = new StandInCamera(CameraConnection.CAMERA_MODEL, "1.1.0", new File(app.getFilesDir(), "card"));
        MainActivity activity = startOnTheHelpTab("127.0.0.1:" + camera.start(0));
        // The help tab connects to the camera.
        waitFor(camera::isSessionOpen);

        String home = activity.getString(R.string.url_daction_homepage);
        // Each web row opens a URL built from a format resource and the homepage, or from the
        // package name for the store review.
        assertEquals(activity.getString(R.string.url_quick_guide, home), MainScreen.tap(activity, R.id.help_quick_guide).getDataString());
        assertEquals(activity.getString(R.string.url_user_manual, home), MainScreen.tap(activity, R.id.help_user_manual).getDataString());
        assertEquals(activity.getString(R.string.url_app_question, home), MainScreen.tap(activity, R.id.help_app_question).getDataString());
        assertEquals(activity.getString(R.string.url_app_review, app.getPackageName()), MainScreen.tap(activity, R.id.help_app_review).getDataString());
        // These two rows are hidden under the default locale; the Japan test shows them.
        assertEquals(View.GONE, activity.findViewById(R.id.help_product_review).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.help_line_contact).getVisibility());

        assertEquals(ChangeAppDataDirectoryActivity.class.getName(), MainScreen.tap(activity, R.id.help_app_data_directory).getComponent().getClassName());
        assertEquals(UsageGuideActivity.class.getName(), MainScreen.tap(activity, R.id.help_usage_guide).getComponent().getClassName());
        int[] tutorials = {R.id.help_tutorial_1, R.id.help_tutorial_2, R.id.help_tutorial_3, R.id.help_tutorial_4, R.id.help_tutorial_5};
        for (int i = 0; i < tutorials.length; i++) {
            Intent tutorial = MainScreen.tap(activity, tutorials[i]);
            assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
            // The rows pass their position as num, starting at 1; getIntExtra returns 0 when the
            // extra is missing, which fails the check.
            assertEquals(i + 1, tutorial.getIntExtra("num", 0));
        }
        assertEquals(activity.getString(R.string.string_help_user_policy), title(MainScreen.tap(activity, R.id.help_user_policy), UserPolicyActivity.class));
        assertEquals(activity.getString(R.string.string_help_license), title(MainScreen.tap(activity, R.id.help_license), LicenseActivity.class));
        assertEquals(AppSettingActivity.class.getName(), MainScreen.tap(activity, R.id.help_settings).getComponent().getClassName());

        // The timeline download is switched off and back on.
        TextView state = (TextView) activity.findViewById(R.id.help_download_timeline_data_state);
        activity.findViewById(R.id.help_download_timeline_data).performClick();
        // The negative button turns the timeline download off and updates the row's state label;
        // the positive button turns it back on.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertTrue(StorageUtils.getPrefBoolean(app, "DisabledDownloadTimelineData"));
        assertEquals(activity.getString(R.string.string_download_timeline_data_off), state.getText().toString());
        activity.findViewById(R.id.help_download_timeline_data).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertFalse(StorageUtils.getPrefBoolean(app, "DisabledDownloadTimelineData"));

        assertEquals(AppUtil.getAppVersionName(app), ((TextView) activity.findViewById(R.id.value_app_version)).getText().toString());
        // The data directory row names internal storage, as no volume is inserted and the setting
        // holds the documents path.
        assertEquals(activity.getString(R.string.string_internal_storage),
                ((TextView) activity.findViewById(R.id.value_app_data_directory)).getText().toString());
    }

    // Job 8
    @Test
    public void aCameraOfAnotherModelGetsTheMismatchDialog() throws Exception {
        // Same version as the matching camera, but a model name that differs from
        // CameraConnection.CAMERA_MODEL.
        camera = new StandInCamera("Another camera", "1.1.0", new File(app.getFilesDir(), "card"));
        // Stored before the start, overriding setUp's closed address, so the connection is made
        // without opening the help tab.
        StorageUtils.setPrefString(app, "CameraHost", "127.0.0.1:" + camera.start(0));
        MainActivity activity = MainScreen.laterStart();

        // The test waits for the dialog rather than expecting it when start returns.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.string_error_connected_daction_360_dual),
                ((TextView) dialog.findViewById(R.id.message_only)).getText().toString());
        dialog.findViewById(R.id.button).performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog must also end the camera session, which is again awaited.
        waitFor(() -> !camera.isSessionOpen());
    }

    // Job 9
    @Test
    public void anSdCardMountedOrRemovedWhileRunningChangesTheStorageTabsMoveChoice() {
        MainActivity activity = MainScreen.laterStart();
        MainScreen.selectTab(activity, R.string.title_storage);
        // delete_button serves as the select toggle, and btn_download_media is the move choice
        // checked below.
        View select = activity.findViewById(R.id.delete_button);
        View move = activity.findViewById(R.id.btn_download_media);

        File volume = RemovableVolume.insert(app.getPackageName());
        // The mount broadcast carries the volume's file URI; idling the looper delivers it before
        // the click.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume)));
        shadowOf(Looper.getMainLooper()).idle();
        select.performClick();
        assertTrue(move.isEnabled());
        // A second click toggles back, so the click after removal starts from the same state as
        // the first.
        select.performClick();

        RemovableVolume.eject();
        // The volume is ejected before the removal broadcast, so the app finds no volume when it
        // reacts.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(volume)));
        shadowOf(Looper.getMainLooper()).idle();
        select.performClick();
        assertFalse(move.isEnabled());
    }

    // Rules: the guide's close button, a refused storage permission, the rows shown only in Japan.

    @Test
    public void theGuidesCloseButtonSkipsToItsEnd() {
        // A country is stored and the guide is built directly, so the close button is tested apart
        // from the first start.
        StorageUtils.setPrefInt(app, "SelectedCountry", Region.JPN.getValue());
        StartUpGuideActivity guide = Robolectric.buildActivity(StartUpGuideActivity.class).setup().get();

        guide.findViewById(R.id.cancel_button).performClick();
        // The close button lands on index 6, the same last page the skip button reaches, and
        // stores the guide flag too.
        MainScreen.show(guide, 1000);

        assertEquals(6, ((ViewPager) guide.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DidDisplayStartupGuide", false));
    }

    @Test
    public void aRefusedStoragePermissionShowsTheNoticeThatClosesTheApp() {
        // Storage is not granted, so start makes the request that is answered here.
        MainActivity activity = MainScreen.start();
        // The denial is delivered directly with the same request code 0, and idling runs whatever
        // it posted.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.string_error_storage_access),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.negative_button).performClick();
        // The dialog's negative button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inJapanTheHelpTabShowsTheJapaneseRows() {
        // Set before the start; tearDown restores the saved default.
        Locale.setDefault(Locale.JAPAN);
        // No camera host is stored, so the camera stays at setUp's closed address.
        MainActivity activity = startOnTheHelpTab(null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_product_review).getVisibility());
        // The product review and line contact rows open fixed URLs, while the app information URL
        // is built from the homepage.
        assertEquals(activity.getString(R.string.url_product_review), MainScreen.tap(activity, R.id.help_product_review).getDataString());
        assertEquals(activity.getString(R.string.url_app_information, activity.getString(R.string.url_daction_homepage)),
                MainScreen.tap(activity, R.id.help_app_information).getDataString());
        assertEquals(activity.getString(R.string.url_line_contact), MainScreen.tap(activity, R.id.help_line_contact).getDataString());
    }
}
