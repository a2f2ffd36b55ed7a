/*
 * Drives the screens behind the help tab. Each one is opened through MainScreen.laterStart, the
 * help tab and a row tap, then built from the very intent that the tap produced. One test changes
 * the display formats and checks what closing the settings screen does, both when they changed and
 * when they were set back. Another moves app data to a RemovableVolume and back to internal
 * storage. The last counts the pages of each tutorial and of the usage guide. Setup aims the
 * camera and firmware-server settings at closed local ports.
 */
package jp.co.galrotra.daction360.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.RemovableVolume;
import jp.co.galrotra.daction360.activity.help.detail.AppSettingActivity;
import jp.co.galrotra.daction360.activity.help.detail.ChangeAppDataDirectoryActivity;
import jp.co.galrotra.daction360.activity.help.detail.TutorialActivity;
import jp.co.galrotra.daction360.activity.help.detail.UsageGuideActivity;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.util.device.StorageUtils;

import static jp.co.galrotra.daction360.activity.CameraConnectionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens that the help tab opens: app settings, the app data directory, the tutorials and the
 * usage guide, each reached from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class, RemovableVolume.class})
public class HelpScreensTest {

    private final Application app = MainScreen.app();

    @Before
    public void setUp() throws Exception {
        // closedAddress binds a free port and closes it at once, so both addresses refuse
        // connections.
        MainScreen.pointAt(MainScreen.closedAddress(), MainScreen.closedAddress());
    }

    @After
    public void tearDown() {
        // Ejecting here keeps an inserted volume from carrying into the next test.
        RemovableVolume.eject();
    }

    /** Starts the app, opens the help tab, taps the row and starts the screen it asks for. */
    private <T extends Activity> T open(int row, Class<T> screen) {
        // laterStart stores km/h, year-month-day and Japan, so every screen opens with those
        // settings.
        MainActivity main = MainScreen.laterStart();
        MainScreen.selectTab(main, R.string.title_help);
        Intent intent = MainScreen.tap(main, row);
        // Fails early if the row starts some other screen; the intent is reused so that its
        // extras, such as the tutorial number, reach the screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Job 4
    @Test
    public void appSettingsStoreTheFormatsAndRestartTheMainScreen() {
        AppSettingActivity settings = open(R.id.help_settings, AppSettingActivity.class);
        // Japan's formats are the chosen rows.
        assertFalse(settings.findViewById(R.id.layout_app_display_format_speed_km_h).isEnabled());
        assertFalse(settings.findViewById(R.id.layout_app_display_format_date_year_month_day).isEnabled());

        // Each click stores its choice at once, so the prefs are checked before the screen is
        // closed.
        settings.findViewById(R.id.layout_app_display_format_speed_mph).performClick();
        settings.findViewById(R.id.layout_app_display_format_date_day_month_year).performClick();
        assertEquals(SpeedUnit.MPH.getValue(), StorageUtils.getPrefInt(app, "SelectedFormatSpeed"));
        assertEquals(DateFormat.DDMMYYYY.getValue(), StorageUtils.getPrefInt(app, "SelectedFormatDate"));
        // The newly chosen speed row becomes disabled like the starting ones, and the new date row
        // shows its arrow.
        assertFalse(settings.findViewById(R.id.layout_app_display_format_speed_mph).isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.list_arrow_date_day_month_year).getVisibility());

        settings.findViewById(R.id.cancel_button).performClick();
        // Runs what the click posted to the main looper, so that the restart, the finish and the
        // toast are recorded before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must carry FLAG_ACTIVITY_CLEAR_TOP, checked by masking that bit out of the
        // flags.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
        assertEquals(settings.getString(R.string.string_finish_set),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_message)).getText().toString());
    }

    @Test
    public void settingsChangedBackOnlyCloseTheScreen() {
        AppSettingActivity settings = open(R.id.help_settings, AppSettingActivity.class);
        settings.findViewById(R.id.layout_app_display_format_speed_mph).performClick();
        // Switching to mph and back to km/h leaves the stored format as it started, so closing
        // should start nothing.
        settings.findViewById(R.id.layout_app_display_format_speed_km_h).performClick();

        settings.findViewById(R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(settings.isFinishing());
    }

    // Job 5
    @Test
    public void theAppDataMovesToTheSdCardAndBack() throws Exception {
        // insert returns the volume's files directory for this package; the app's SD location is
        // its Documents subfolder.
        File sdFiles = RemovableVolume.insert(app.getPackageName());
        String internal = StorageUtils.getDocumentsPath(app);
        String sd = new File(sdFiles, Environment.DIRECTORY_DOCUMENTS).getPath();
        new File(internal, "VIDEO").mkdirs();
        // A three-byte file gives a size that File.length can check at the destination, where a
        // missing file would read 0.
        try (FileOutputStream out = new FileOutputStream(new File(internal, "VIDEO/A.MOV"))) {
            out.write(new byte[] {1, 2, 3});
        }

        ChangeAppDataDirectoryActivity screen = open(R.id.help_app_data_directory, ChangeAppDataDirectoryActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.check_internal_storage).getVisibility());
        View sdChosen = screen.findViewById(R.id.check_external_storage);
        screen.findViewById(R.id.layout_external_storage).performClick();
        // The move does not finish inside the click, so the test waits for the SD check mark
        // before it reads the setting.
        waitFor(() -> sdChosen.getVisibility() == View.VISIBLE);
        assertEquals(sd, StorageUtils.getPrefString(app, "AppDataDirectory", null));
        assertEquals(3, new File(sd, "VIDEO/A.MOV").length());
        // The file is moved, not copied: it exists on the SD side and is gone from internal
        // storage.
        assertFalse(new File(internal, "VIDEO/A.MOV").exists());

        screen.findViewById(R.id.layout_internal_storage).performClick();
        // Moving back is detected by the SD check mark hiding; after that, the setting and the
        // file must be internal again.
        waitFor(() -> sdChosen.getVisibility() != View.VISIBLE);
        assertEquals(internal, StorageUtils.getPrefString(app, "AppDataDirectory", null));
        assertEquals(3, new File(internal, "VIDEO/A.MOV").length());
    }

    @Test
    public void withoutARemovableVolumeTheSdCardIsNotOffered() {
        ChangeAppDataDirectoryActivity screen = open(R.id.help_app_data_directory, ChangeAppDataDirectoryActivity.class);
        // No volume was inserted here, so the SD row is hidden outright rather than disabled.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_external_storage).getVisibility());
    }

    // Job 6
    @Test
    public void theTutorialsAndTheUsageGuideShowTheirPages() {
        TutorialActivity tutorial = open(R.id.help_tutorial_2, TutorialActivity.class);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.view_pager);
        assertEquals(tutorial.getString(R.string.string_tutorial_2), text(tutorial, R.id.title_text));
        // Tutorial 2 has eleven pages; its jump buttons land on page index 5 for download and 1
        // for streaming.
        assertEquals(11, pager.getAdapter().getCount());
        tutorial.findViewById(R.id.jump_download).performClick();
        assertEquals(5, pager.getCurrentItem());
        // Returns to page 0 without scrolling, so the second jump starts from a known page.
        pager.setCurrentItem(0, false);
        tutorial.findViewById(R.id.jump_streaming).performClick();
        assertEquals(1, pager.getCurrentItem());
        tutorial.findViewById(R.id.cancel_button).performClick();
        assertTrue(tutorial.isFinishing());

        // Expected page counts for tutorials 1 to 5, indexed by num - 1: tutorial 1 has 4 pages
        // and tutorial 2 has 11.
        int[] pages = {4, 11, 5, 5, 1};
        for (int num = 1; num <= 5; num++) {
            // Each tutorial is built directly with its num extra, skipping the help tab.
            Intent intent = new Intent(app, TutorialActivity.class).putExtra("num", num);
            TutorialActivity set = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
            assertEquals(pages[num - 1], ((ViewPager) set.findViewById(R.id.view_pager)).getAdapter().getCount());
        }

        // The usage guide is built with no extras and shows six pages.
        UsageGuideActivity guide = Robolectric.buildActivity(UsageGuideActivity.class).setup().get();
        assertEquals(6, ((ViewPager) guide.findViewById(R.id.view_pager)).getAdapter().getCount());
        guide.findViewById(R.id.cancel_button).performClick();
        assertTrue(guide.isFinishing());
    }
}
