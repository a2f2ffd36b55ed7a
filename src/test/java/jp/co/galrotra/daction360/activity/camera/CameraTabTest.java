/*
 * Drives the camera tab through a CameraRig and checks that the live picture, the status line,
 * recording, photos, the resolution menus, exposure and WDR respond. Each test builds its own rig
 * from a firmware version string, optionally followed by setting names and starting values. The
 * test then acts on views by id and polls with waitFor or waitForMessage, because the tab updates
 * from the camera asynchronously. Renderer state is read through reflection on private field
 * names, so renaming those fields fails these tests at run time, not at compile time. tearDown
 * closes whichever rig the test created.
 */
package jp.co.galrotra.daction360.activity.camera;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.CutMode;
import jp.co.galrotra.daction360.view.GLWarpingView;

import static jp.co.galrotra.daction360.activity.camera.CameraRig.longPress;
import static jp.co.galrotra.daction360.activity.camera.CameraRig.tap;
import static jp.co.galrotra.daction360.activity.camera.CameraRig.waitFor;
import static jp.co.galrotra.daction360.activity.camera.CameraRig.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera tab's jobs, from MainActivity against the stand-in camera: the live picture, the
 * status, recording, photos, the resolution menus, exposure and WDR.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class CameraTabTest {

    // Set by each test; it stays null if the CameraRig constructor throws, which is why tearDown
    // checks it before closing.
    private CameraRig rig;

    @After
    public void tearDown() {
        if (rig != null) rig.close();
    }

    // Returns the resource id the ImageView's drawable was created from, via Robolectric's shadow.
    // A view that is not an ImageView throws ClassCastException.
    private static int drawable(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void livePreviewFramesReachTheGlViewAndTheButtonsChangeItsMode() throws Exception {
        rig = new CameraRig("2.1.0");
        GLWarpingView glView = (GLWarpingView) rig.view(R.id.glwarpview);
        // The renderer is a private field of the GL view, so the test reaches it and its
        // pendingBitmap, displayMode and flipped fields by name.
        Object renderer = ReflectionHelpers.getField(glView, "renderer");
        waitFor("a frame", () -> ReflectionHelpers.getField(renderer, "pendingBitmap") != null);
        // A non-null pendingBitmap proves that a frame arrived; the width check ties it to the
        // 320-pixel-wide frames the rig's camera sends.
        assertEquals(320, ((Bitmap) ReflectionHelpers.getField(renderer, "pendingBitmap")).getWidth());
        assertEquals(View.VISIBLE, glView.getVisibility());

        // The buttons and modes arrays are parallel: index i of buttons must select modes[i], so
        // reordering one array means reordering the other.
        int[] buttons = {R.id.btn_mode_twincut, R.id.btn_mode_panoramacut, R.id.btn_mode_anglecut, R.id.btn_mode_original};
        CutMode[] modes = {CutMode.TWINCUT, CutMode.PANORAMACUT, CutMode.ANGLECUT, CutMode.ORIGINAL};
        for (int i = 0; i < buttons.length; i++) {
            rig.view(buttons[i]).performClick();
            // Copied into a local so the waitFor lambda can capture an effectively final value.
            CutMode mode = modes[i];
            waitFor("mode " + mode, () -> ReflectionHelpers.getField(renderer, "displayMode") == mode);
            assertTrue(rig.view(buttons[i]).isSelected());
        }
        // The 180 button toggles: the first click must set flipped and the second must clear it.
        rig.view(R.id.btn_mode_180).performClick();
        waitFor("the flip", () -> (Boolean) ReflectionHelpers.getField(renderer, "flipped"));
        rig.view(R.id.btn_mode_180).performClick();
        waitFor("no flip", () -> !(Boolean) ReflectionHelpers.getField(renderer, "flipped"));
    }

    @Test
    public void statusShowsBatteryPhotosAndVideoTimeLeftAndAFullCardDisablesTheVideoButtons() throws Exception {
        rig = new CameraRig("2.1.0");
        long free = Long.parseLong(rig.get("FolderRemaining"));
        // Divides the free bytes by 30 MiB and formats the quotient as hours and minutes. For
        // example, 3725 × 31,457,280 free bytes gives 3725, shown as "1h02m" (3725/3600 = 1,
        // 3725/60 % 60 = 2).
        long seconds = free / (30 * 1024 * 1024);
        assertEquals(String.format("%dh%02dm", seconds / 3600, seconds / 60 % 60), rig.text(R.id.text_video_storage));
        assertEquals("9999", rig.text(R.id.text_photo_storage));
        // Drive mode shows the charging icon.
        assertEquals(R.drawable.icon19_battery_charge, drawable(rig.view(R.id.icon_battery_level)));
        assertTrue(rig.view(R.id.button_video_zengo).isEnabled());

        // The waits that follow expect "0h00m" and "0" photos, so this capacity makes the card
        // count as full, and the video button must then turn disabled.
        rig.camera.setCapacity(Long.parseLong(rig.get("FolderCapacity")) - free);
        waitFor("a full card", () -> rig.text(R.id.text_video_storage).equals("0h00m"));
        waitFor("no photos left", () -> rig.text(R.id.text_photo_storage).equals("0"));
        assertFalse(rig.view(R.id.button_video_zengo).isEnabled());
    }

    @Test
    public void theVideoButtonStartsAndStopsRecordingAndAFullCardRefusesIt() throws Exception {
        // ManualPreRec is set to Off so that this button records directly.
        rig = new CameraRig("2.1.0", "ManualPreRec", "Off");
        View button = rig.view(R.id.button_video_4k);
        assertEquals(View.VISIBLE, button.getVisibility());
        tap(button);
        // Goes through ask because rig.get throws a checked exception, which a waitFor lambda
        // cannot.
        waitFor("recording", () -> ask(rig, "ManualRecStat").equals("On"));
        // Waiting for "00:00:02" shows that the on-screen counter advances while recording.
        waitFor("the counter", () -> rig.text(R.id.label_timelength).equals("00:00:02"));
        assertEquals(View.VISIBLE, rig.view(R.id.label_timelength).getVisibility());

        tap(button);
        waitForMessage(R.string.string_finish_save);
        assertEquals("Off", rig.get("ManualRecStat"));
        waitFor("the counter hidden", () -> rig.view(R.id.label_timelength).getVisibility() != View.VISIBLE);

        // The card fills before the tab hears of it.
        long free = Long.parseLong(rig.get("FolderRemaining"));
        // The tab is not given time to refresh its status, so refusing the tap relies on a check
        // made when the button is pressed, shown by the storage-empty message and the unchanged
        // Off.
        rig.camera.setCapacity(Long.parseLong(rig.get("FolderCapacity")) - free);
        tap(button);
        waitForMessage(R.string.string_error_manual_storage_empty);
        assertEquals("Off", rig.get("ManualRecStat"));
    }

    // Wraps any exception from rig.get in a RuntimeException so the lookup can run inside polling
    // lambdas.
    private static String ask(CameraRig rig, String setting) {
        try {
            return rig.get(setting);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void thePhotoButtonTakesAPhotoAndAFullCardRefusesIt() throws Exception {
        rig = new CameraRig("2.1.0", "JpegRes", "1440");
        // The photo count is taken first, so the later assertions compare against it rather than
        // against a fixed number.
        int photos = rig.camera.getMedia().list("PHOTO").size();
        View button = rig.view(R.id.button_photo_fullhd);
        // The photo button may still be disabled right after the rig starts, so the tap waits
        // until it is enabled.
        waitFor("the photo button", button::isEnabled);
        tap(button);
        waitForMessage(R.string.string_finish_save);
        assertEquals(photos + 1, rig.camera.getMedia().list("PHOTO").size());

        long free = Long.parseLong(rig.get("FolderRemaining"));
        rig.camera.setCapacity(Long.parseLong(rig.get("FolderCapacity")) - free);
        tap(button);
        waitForMessage(R.string.string_error_photo_storage_empty);
        // The count is still photos + 1, so the refused tap stored nothing.
        assertEquals(photos + 1, rig.camera.getMedia().list("PHOTO").size());
    }

    @Test
    public void inDriveModeA4kPhotoIsRefusedWithItsNotice() throws Exception {
        rig = new CameraRig("2.1.0");
        assertEquals(View.VISIBLE, rig.view(R.id.button_photo_4k).getVisibility());
        assertFalse(rig.view(R.id.button_photo_4k).isEnabled());
        // With the default operation mode, the 4K photo button is shown but disabled, and the
        // refusal notice appears without any tap.
        waitForMessage(R.string.string_error_take_picture_in_drive);
    }

    @Test
    public void theLongPressMenusChangeTheVideoAndPhotoResolution() throws Exception {
        // Action mode with manual pre-recording off is needed for the long-press menus, and
        // JpegRes 1440 starts photos at the Full HD button.
        rig = new CameraRig("2.1.0", "ManualPreRec", "Off", "OperationMode", "AcctionRec", "JpegRes", "1440");
        longPress(rig.view(R.id.button_video_4k));
        assertEquals(View.VISIBLE, rig.view(R.id.change_video_resolution_layout).getVisibility());
        rig.view(R.id.change_video_resolution_fullhd).performClick();
        waitFor("Full HD video", () -> rig.view(R.id.button_video_fullhd).getVisibility() == View.VISIBLE);
        // Choosing Full HD in the menu writes the setting "1440-27p" to the camera and swaps which
        // video button is visible.
        assertEquals("1440-27p", rig.get("VideoRes"));
        assertEquals(View.INVISIBLE, rig.view(R.id.button_video_4k).getVisibility());

        longPress(rig.view(R.id.button_photo_fullhd));
        assertEquals(View.VISIBLE, rig.view(R.id.change_photo_resolution_layout).getVisibility());
        rig.view(R.id.change_photo_resolution_4k).performClick();
        waitFor("4K photos", () -> rig.view(R.id.button_photo_4k).getVisibility() == View.VISIBLE);
        assertEquals("2880", rig.get("JpegRes"));
        // Changing the photo resolution must leave the camera back in Rec mode.
        assertEquals("Rec", rig.camera.getMode());
        // Back in Rec mode, the live picture comes again.
        Object renderer = ReflectionHelpers.getField(rig.view(R.id.glwarpview), "renderer");
        // Clearing pendingBitmap first means that only a frame arriving after the mode change can
        // satisfy the wait.
        ReflectionHelpers.setField(renderer, "pendingBitmap", null);
        waitFor("a frame", () -> ReflectionHelpers.getField(renderer, "pendingBitmap") != null);
    }

    @Test
    public void exposureStepsUpAndDownAndWdrStrengthCyclesForTheCurrentMode() throws Exception {
        rig = new CameraRig("2.1.0");
        rig.view(R.id.btn_exposure).performClick();
        rig.view(R.id.btn_exposure_plus).performClick();
        // On firmware 2.1.0, one plus step moves ExpoComp by 0.3, which the label shows with an
        // explicit sign.
        waitFor("+0.3", () -> ask(rig, "ExpoComp").equals("0.3"));
        assertEquals("+0.3", rig.text(R.id.text_exposure));
        rig.view(R.id.btn_exposure_minus).performClick();
        waitFor("0", () -> ask(rig, "ExpoComp").equals("0"));
        rig.view(R.id.btn_exposure_minus).performClick();
        waitFor("-0.3", () -> ask(rig, "ExpoComp").equals("-0.3"));

        // Drive mode: High, then Low.
        View wdr = rig.view(R.id.wdr_for_operation_mode_button);
        // In drive mode, WdrEnaDrv starts at High (strong icon), and one click moves it to Low
        // (weak icon).
        assertEquals(R.drawable.icon_wdr_strong, drawable(wdr));
        wdr.performClick();
        waitFor("Low", () -> ask(rig, "WdrEnaDrv").equals("Low"));
        assertEquals(R.drawable.icon_wdr_weak, drawable(wdr));
    }

    @Test
    public void olderFirmwareStepsExposureByWholeStopsAndSwitchesWdrOnAndOff() throws Exception {
        // Firmware 1.1.0 changes behaviour: exposure moves by a whole 1, and the plain wdr_button
        // toggles WdrEna on and off instead of cycling strengths.
        rig = new CameraRig("1.1.0");
        rig.view(R.id.btn_exposure).performClick();
        rig.view(R.id.btn_exposure_plus).performClick();
        waitFor("+1", () -> ask(rig, "ExpoComp").equals("1"));

        View wdr = rig.view(R.id.wdr_button);
        assertEquals(View.VISIBLE, wdr.getVisibility());
        assertEquals(R.drawable.button_wdr_on, drawable(wdr));
        wdr.performClick();
        waitFor("WDR off", () -> ask(rig, "WdrEna").equals("Off"));
        assertEquals(R.drawable.button_wdr_off, drawable(wdr));
    }

    @Test
    public void inActionModeTheBatteryShowsItsLevelAndTheWdrStrengthChangesOnlyTheActionModeValue() throws Exception {
        rig = new CameraRig("2.1.0", "OperationMode", "AcctionRec");
        waitFor("the level", () -> drawable(rig.view(R.id.icon_battery_level)) == R.drawable.icon19_battery100_50);
        // Dropping the battery to 15 must switch the level icon from the 100–50 image to the 19–6
        // image.
        rig.camera.setBattery(15);
        waitFor("a low level", () -> drawable(rig.view(R.id.icon_battery_level)) == R.drawable.icon19_battery19_6);
        View wdr = rig.view(R.id.wdr_for_operation_mode_button);
        // Off, High, Low, Off.
        for (String value : new String[] {"High", "Low", "Off"}) {
            wdr.performClick();
            waitFor(value, () -> ask(rig, "WdrEnaAct").equals(value));
        }
        // Cycling in action mode writes only WdrEnaAct; the drive-mode value keeps its High.
        assertEquals("High", rig.get("WdrEnaDrv"));
    }
}
