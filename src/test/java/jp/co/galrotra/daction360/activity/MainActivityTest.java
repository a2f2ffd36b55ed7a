package jp.co.galrotra.daction360.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.CameraTabFragment;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.Region;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.util.device.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: MainActivity from the manifest with its four tabs, the startup guide on a first
 * start, and the region dialog once the guide was seen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // No camera answers here.
        StorageUtils.setPrefString(app, "CameraHost", "127.0.0.1:9");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void firstStartShowsTheTabsAndOpensTheStartupGuide() {
        MainActivity activity = launch();

        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals(4, tabHost.getTabWidget().getTabCount());
        String cameraTag = activity.getString(R.string.title_camera);
        assertEquals(cameraTag, tabHost.getCurrentTabTag());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(cameraTag) instanceof CameraTabFragment);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartUpGuideActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void onceTheGuideWasSeenTheRegionDialogStoresTheChoice() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DidDisplayStartupGuide", true).commit();
        MainActivity activity = launch();
        assertNull(shadowOf(activity).getNextStartedActivity());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Japan is chosen when the dialog shows; the user picks the USA.
        assertTrue(dialog.findViewById(R.id.layout_button_jpn).isSelected());
        dialog.findViewById(R.id.layout_button_usa).performClick();
        dialog.findViewById(R.id.layout_button).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(Region.USA.getValue(), StorageUtils.getPrefInt(app, "SelectedCountry"));
        assertEquals(SpeedUnit.MPH.getValue(), StorageUtils.getPrefInt(app, "SelectedFormatSpeed"));
        assertEquals(DateFormat.MMDDYYYY.getValue(), StorageUtils.getPrefInt(app, "SelectedFormatDate"));
    }
}
