/*
 * Drives the camera settings screen and its sub-screens, each opened from the camera tab through
 * CameraRig, and checks every result by asking the camera over its HTTP commands. open builds the
 * rig and the settings screen and waits for the camera's values. sub opens a sub-screen as if
 * started for a result, with settings paused underneath. back hands the sub-screen's result code
 * and intent to settings and resumes it, the order that makes settings reload. tearDown destroys
 * the settings screen before the rig closes the tab and stops the camera.
 */
package jp.co.galrotra.daction360.activity.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import jp.co.galrotra.daction360.FrameworkTabHost;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.VersionUtil;
import jp.co.galrotra.daction360.activity.camera.setting.CameraPreferenceActivity;
import jp.co.galrotra.daction360.activity.camera.setting.CameraPreferenceDetailActivity;
import jp.co.galrotra.daction360.activity.camera.setting.WdrSetting.CameraPreferenceWdrActivity;
import jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting.CameraPreferenceSsidPasswordActivity;
import jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting.WiFiSettingEditText.PasswordSettingEditText;
import jp.co.galrotra.daction360.activity.camera.setting.data.CameraSettingData;
import jp.co.galrotra.daction360.util.device.StorageUtils;

import static jp.co.galrotra.daction360.activity.camera.CameraRig.step;
import static jp.co.galrotra.daction360.activity.camera.CameraRig.waitFor;
import static jp.co.galrotra.daction360.activity.camera.CameraRig.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera settings screens, opened from the camera tab against the stand-in camera: the values
 * it holds, the option lists, WDR per mode, Wi-Fi, format, reset, date, firmware, and leaving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class CameraSettingsTest {

    // Created anew in each test by open; tearDown closes it even when a test fails partway.
    private CameraRig rig;
    // Null until open has run, which is why tearDown checks it before use.
    private ActivityController<CameraPreferenceActivity> settings;

    @After
    public void tearDown() {
        // Settings are destroyed first, while the camera is still running, and only if no test
        // step has destroyed them already.
        if (settings != null && !settings.get().isDestroyed()) settings.pause().stop().destroy();
        if (rig != null) rig.close();
    }

    /** Opens the settings screen from the tab and waits until every value has arrived. */
    private void open(String firmware) throws Exception {
        rig = new CameraRig(firmware);
        settings = rig.openSettings(CameraPreferenceActivity.class);
        // The camera's date and time row is used as the sign that the values have arrived; settle
        // then gives the remaining replies time to land.
        waitFor("the camera's values", () -> value(R.id.value_camera_datetime).length() > 0);
        CameraRig.settle();
    }

    private String value(int id) {
        return ((TextView) settings.get().findViewById(id)).getText().toString();
    }

    /** The camera's clock, which is UTC, as the phone's time zone shows it. */
    private static String local(String cameraTime, String pattern) {
        // The camera's time is read as UTC and shown in the JVM's default zone: with a zone of
        // UTC+9, a camera time of 03:04 is shown as 12:04.
        return LocalDateTime.parse(cameraTime, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).atOffset(ZoneOffset.UTC)
                .atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern));
    }

    private int visibility(int id) {
        return settings.get().findViewById(id).getVisibility();
    }

    /** Taps a row and builds the sub-screen that it starts; the settings screen stays underneath. */
    private <T extends Activity> ActivityController<T> sub(int row, Class<T> screen) {
        settings.get().findViewById(row).performClick();
        // Sub-screens are started for a result, so the intent is taken from the started-for-result
        // record, not from getNextStartedActivity.
        Intent intent = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        settings.pause();
        // The settings screen must stay open underneath a sub-screen, since back resumes it to
        // receive the result.
        assertFalse(settings.get().isFinishing());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The sub-screen closes with its result, and the settings screen comes back and reloads. */
    private void back(ActivityController<? extends Activity> screen, int request) {
        // The shadow is taken before the screen is destroyed; its result code and result intent
        // are what settings receives.
        ShadowActivity finished = shadowOf(screen.get());
        screen.pause().stop().destroy();
        shadowOf(settings.get()).receiveResult(
                new Intent(settings.get(), screen.get().getClass()), finished.getResultCode(), finished.getResultIntent());
        // The settings screen reloads on resume, after the result has been delivered.
        settings.resume();
    }

    @Test
    public void everyRowShowsTheValueThatTheCameraHolds() throws Exception {
        open("2.1.0");
        // While the settings screen is open the camera is in "Set" mode; leaving switches it back
        // to "Rec".
        assertEquals("Set", rig.camera.getMode());
        assertEquals("2.1.0", value(R.id.value_firmware_version));
        assertEquals("4K", value(R.id.value_manual_resolution));
        assertEquals("Before & After", value(R.id.value_manual_pattern));
        assertEquals("4K", value(R.id.value_photo_resolution));
        assertEquals("Full HD", value(R.id.value_parking_resolution));
        assertEquals("1 minute", value(R.id.value_parking_wait_time));
        assertEquals("0 hours", value(R.id.value_parking_time_energy_saving_mode));
        assertEquals("High", value(R.id.value_drive_mode_wide_dynamic_range));
        assertEquals("Low", value(R.id.value_parking_mode_wide_dynamic_range));
        assertEquals("Off", value(R.id.value_action_mode_wide_dynamic_range));
        assertEquals("ON", value(R.id.value_sound_recording));
        assertEquals("English", value(R.id.value_language));
        // The SSID row must match the first value of the camera's NetworkInfo reply.
        assertEquals(rig.get("NetworkInfo"), value(R.id.value_ssid));
        // Only the date part is compared, because the camera's clock keeps running between the
        // reply and this check.
        assertTrue(value(R.id.value_camera_datetime).startsWith(local(rig.get("DateTime"), "yyyy/MM/dd")));
        // These rows only need some value; their labels are not checked.
        for (int row : new int[] {R.id.value_event_sensitivity, R.id.value_parking_sensitivity,
                R.id.value_partition_pattern, R.id.value_sound_level, R.id.value_password}) {
            assertFalse(value(row).isEmpty());
        }
        // On firmware 2.1.0 the single WDR row is GONE; the three per-mode rows above take its
        // place.
        assertEquals(View.GONE, visibility(R.id.setting_wide_dynamic_range));
    }

    @Test
    public void olderFirmwareShowsTheSingleWdrRowAndHidesTheNewerOnes() throws Exception {
        // Firmware 1.1.0 shows the older single WDR row, and hides the per-mode WDR selector,
        // manual pattern, partition pattern and language rows.
        open("1.1.0");
        assertEquals("ON", value(R.id.value_wide_dynamic_range));
        for (int row : new int[] {R.id.setting_wide_dynamic_range_selector, R.id.setting_manual_pattern,
                R.id.setting_partition_pattern, R.id.setting_language}) {
            assertEquals(View.GONE, visibility(row));
        }
    }

    @Test
    public void anOptionSendsItsSetAndTheSettingsScreenShowsTheNewValue() throws Exception {
        open("2.1.0");
        ActivityController<CameraPreferenceDetailActivity> detail = sub(R.id.setting_sound_level, CameraPreferenceDetailActivity.class);
        // The detail screen gets its option list as a CameraSettingData in the "dataClass" extra;
        // getKeys holds the values sent to the camera, and getTitles the labels shown at the same
        // index.
        CameraSettingData data = (CameraSettingData) detail.get().getIntent().getSerializableExtra("dataClass");
        int off = data.getKeys().indexOf("Off");
        choose(detail, off);
        // Picking an option sends the Set and finishes the list with RESULT_OK once the camera has
        // taken it.
        waitFor("the detail list closing", () -> detail.get().isFinishing());
        assertEquals("Off", rig.get("BuzzerLevel"));
        assertEquals(Activity.RESULT_OK, shadowOf(detail.get()).getResultCode());

        back(detail, R.id.setting_sound_level);
        String label = data.getTitles().get(off);
        // The settings row shows the title at the same index as the key, not the key itself.
        waitFor("the new value", () -> value(R.id.value_sound_level).equals(label));
        assertFalse(settings.get().isFinishing());
    }

    private static void choose(ActivityController<CameraPreferenceDetailActivity> detail, int position) {
        ListView list = (ListView) detail.get().findViewById(R.id.list_view);
        // performItemClick is given the adapter's view for that row, and its position doubles as
        // the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void aRefusedSetShowsItsErrorAndKeepsTheOptionList() throws Exception {
        open("2.1.0");
        ActivityController<CameraPreferenceDetailActivity> detail = sub(R.id.setting_sound_recording, CameraPreferenceDetailActivity.class);
        CameraSettingData data = (CameraSettingData) detail.get().getIntent().getSerializableExtra("dataClass");
        // The camera's own button starts a recording, and a recording camera takes no setting.
        assertEquals("", rig.ask("StartRec", null));
        choose(detail, data.getKeys().indexOf("Off"));
        waitForMessage(R.string.string_error_cannot_setting);
        // A refused Set shows the error, leaves the option list open and leaves the camera's
        // AudioMode unchanged.
        assertFalse(detail.get().isFinishing());
        assertEquals("On", rig.get("AudioMode"));
        // The recording is stopped before tearDown closes the rig.
        rig.ask("StopRec", null);
    }

    @Test
    public void theWdrScreenSetsEachModesStrength() throws Exception {
        open("2.1.0");
        ActivityController<CameraPreferenceWdrActivity> wdr = sub(R.id.setting_wide_dynamic_range_selector, CameraPreferenceWdrActivity.class);
        // The arrow beside an option marks the current choice; at the start High is marked for
        // drive mode and Low is not.
        View mark = wdr.get().findViewById(R.id.list_arrow_wide_dynamic_range_low_for_drive_mode);
        assertEquals(View.VISIBLE, wdr.get().findViewById(R.id.list_arrow_wide_dynamic_range_high_for_drive_mode).getVisibility());
        assertFalse(mark.getVisibility() == View.VISIBLE);

        wdr.get().findViewById(R.id.setting_wide_dynamic_range_low_for_drive_mode).performClick();
        waitFor("the mark on Low", () -> mark.getVisibility() == View.VISIBLE);
        // Each tap on the WDR screen is sent to the camera at once; the drive-mode WDR value is
        // now Low and only one option is marked.
        assertEquals("Low", rig.get("WdrEnaDrv"));
        assertFalse(wdr.get().findViewById(R.id.list_arrow_wide_dynamic_range_high_for_drive_mode).getVisibility() == View.VISIBLE);

        // Cancel only closes the WDR screen; the change already sent stays, and the settings row
        // shows Low after the reload.
        wdr.get().findViewById(R.id.cancel_button).performClick();
        back(wdr, R.id.setting_wide_dynamic_range_selector);
        waitFor("the new value", () -> value(R.id.value_drive_mode_wide_dynamic_range).equals("Low"));
    }

    @Test
    public void theWiFiScreenSendsTheNewSsidAndPassword() throws Exception {
        open("2.1.0");
        ActivityController<CameraPreferenceSsidPasswordActivity> wifi = sub(R.id.setting_ssid_password, CameraPreferenceSsidPasswordActivity.class);
        EditText ssid = (EditText) wifi.get().findViewById(R.id.edit_ssid);
        PasswordSettingEditText password = (PasswordSettingEditText) wifi.get().findViewById(R.id.edit_password);
        // The SSID field starts with the camera's current network name.
        assertEquals("CAMERA-0001", ssid.getText().toString());
        // Too short: the field tells.
        password.setText("short");
        // "short" has 5 characters and is flagged out of range, while "secret-99" has 9 and is
        // accepted.
        assertTrue(password.isOutOfRange());
        // A comma would split the camera's "SSID,password" argument: the field refuses it.
        ssid.setText("MY,CAMERA");
        // The field drops the whole text, so setting a comma leaves it empty rather than removing
        // only the comma.
        assertEquals("", ssid.getText().toString());
        ssid.setText("MY-CAMERA");
        password.setText("secret-99");
        assertFalse(password.isOutOfRange());

        wifi.get().findViewById(R.id.update_button).performClick();
        // The finish dialog shows only after the camera has replied, so its appearance means the
        // new SSID is already stored.
        waitFor("the finish dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("MY-CAMERA", rig.get("NetworkInfo"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        // Tapping the dialog's button sets RESULT_OK, which makes the settings screen reload the
        // SSID and password.
        assertEquals(Activity.RESULT_OK, shadowOf(wifi.get()).getResultCode());

        back(wifi, R.id.setting_ssid_password);
        waitFor("the new SSID", () -> value(R.id.value_ssid).equals("MY-CAMERA"));
        // The password row shows the password as typed.
        assertEquals("secret-99", value(R.id.value_password));
    }

    // Taps the positive button of the latest dialog, the confirmation that format, reset and
    // firmware upload each show first.
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void formatResetAndTheCameraDateAndTime() throws Exception {
        open("2.1.0");
        // The buzzer is set away from its default first, so the reset can be seen returning it to
        // "On50".
        rig.ask("SetBuzzerLevel", "Off");
        // The camera must hold photos before the format, or the empty folders afterwards would
        // prove nothing.
        assertFalse(rig.camera.getMedia().list("PHOTO").isEmpty());

        settings.get().findViewById(R.id.setting_format_sdcard).performClick();
        confirm();
        waitForMessage(R.string.string_finish_format_sdcard);
        for (String folder : new String[] {"VIDEO", "EVENT", "PHOTO"}) {
            assertTrue(rig.camera.getMedia().list(folder).isEmpty());
        }

        settings.get().findViewById(R.id.setting_system_reset).performClick();
        confirm();
        waitForMessage(R.string.string_finish_system_reset);
        assertEquals("On50", rig.get("BuzzerLevel"));

        // The camera's clock is read again.
        rig.ask("SetDateTime", "20200102T030405");
        settings.get().findViewById(R.id.update_camera_datetime).performClick();
        waitFor("the camera's date", () -> value(R.id.value_camera_datetime).startsWith(local("20200102T030405", "yyyy/MM/dd HH:mm")));
    }

    @Test
    public void theFirmwareRowUploadsANewerFirmware() throws Exception {
        open("2.1.0");
        // A newer version stored in NewFirmwareVersion, 2.2.0 against the camera's 2.1.0, makes
        // the firmware row offer an upload.
        StorageUtils.setPrefLong(settings.get(), "NewFirmwareVersion", VersionUtil.parseVersion("2.2.0"));
        // The file is read from FIRMWARE/firmware.bin under the AppDataDirectory setting, or under
        // the documents path when that setting is absent.
        File firmware = new File(StorageUtils.getPrefString(settings.get(), "AppDataDirectory",
                StorageUtils.getDocumentsPath(RuntimeEnvironment.getApplication())), "FIRMWARE/firmware.bin");
        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), new byte[4096]);

        settings.get().findViewById(R.id.setting_firmware_version).performClick();
        confirm();
        // The upload counts as done once the camera has received all 4096 bytes.
        waitFor("the upload", () -> rig.camera.getFirmwareReceived() == 4096);
    }

    @Test
    public void leavingPutsTheCameraBackInRecordMode() throws Exception {
        open("2.1.0");
        // Cancel finishes the settings screen at once, while the switch back to record mode
        // follows later over HTTP.
        settings.get().findViewById(R.id.cancel_button).performClick();
        assertTrue(settings.get().isFinishing());
        waitFor("record mode", () -> rig.camera.getMode().equals("Rec"));
    }

    @Test
    public void theScreenClosesWhenTheStatusRecordsStop() throws Exception {
        open("2.1.0");
        // Another phone takes the camera's session: no more status records come here.
        rig.ask("SessionClose", null);
        // 300 ms without records is not enough to close the screen.
        step(300);
        assertFalse(settings.get().isFinishing());
        // Within five more seconds of looper time without records, the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(settings.get().isFinishing());
    }
}
