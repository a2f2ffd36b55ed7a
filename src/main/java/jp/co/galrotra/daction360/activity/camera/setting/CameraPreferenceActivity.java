/*
 * Runs the camera settings screen: onCreate uses the "firmware_version" intent extra to choose
 * which rows get click listeners and which are hidden, then after 200 ms shows a loading popup and
 * asks the presenter to enter setting mode and fetch the camera's settings. Values arrive through
 * showSettingValue, which stores them in the SettingsRegistry and writes the selected title into
 * the matching row. Tapping a row opens a detail or sub screen for result, or a confirm dialog for
 * firmware update, system reset or SD card format. A RESULT_OK from any sub screen triggers a full
 * reload. The launchingSubScreen flag, set before leaving on purpose and cleared in onResume,
 * decides whether onPause ends setting mode and closes the screen.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.PreferenceType;
import jp.co.galrotra.daction360.activity.FirmwareUpdater;
import jp.co.galrotra.daction360.activity.VersionUtil;
import jp.co.galrotra.daction360.activity.camera.setting.WdrSetting.CameraPreferenceWdrActivity;
import jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting.CameraPreferenceSsidPasswordActivity;
import jp.co.galrotra.daction360.activity.camera.setting.items.SettingDisplayItem;
import jp.co.galrotra.daction360.activity.camera.setting.option.SettingsRegistry;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.dialog.SingleDialog;

public class CameraPreferenceActivity extends android.support.v7.app.AppCompatActivity implements CameraSettingHost, View.OnClickListener {

    // サブ画面へ遷移中はonPauseで画面を閉じない
    private boolean launchingSubScreen = false;

    // リスト選択に遷移する
    private void startDetailActivity(PreferenceType item) {
        // The request code is the enum's own int value, and the detail screen receives that value
        // plus whatever the registry currently stores for the item, which is the last value passed
        // in through showSettingValue.
        Intent intent;
        intent = new Intent(getApplication(), CameraPreferenceDetailActivity.class);
        intent.putExtra("preference", item.getValue());
        intent.putExtra("dataClass", settingViewCache.getSetting(item));
        startActivityForResult(intent, item.getValue());
        overridePendingTransition(R.anim.slide_in_left_animation, R.anim.slide_out_left_animation);
    }

    /**
     * Created with the activity, so it posts to the main thread; used for the delayed start in
     * onCreate and by dismissProgressPopup, while the other dismiss methods each create a new
     * Handler.
     */
    private Handler handler = new Handler();
    /**
     * Created in onCreate before any listener or posted task that uses it, so the dialog buttons
     * call it without a null check.
     */
    private CameraPreferencePresenterImpl presenter;

    /**
     * Each popup field is null whenever its popup is not on screen: the show methods return early
     * when the field is set, and the delayed dismiss tasks clear it, so at most one popup of each
     * kind exists at a time.
     */
    private PopupWindow cameraSettingPopup; // カメラ情報取得時に表示するアニメーション
    private PopupWindow progressPopup; // 処理中に表示するアニメーション
    private PopupWindow firmwareUpdatePopup; // ファームアップ時のアニメーション
    private PopupWindow firmwareSendingPopup; // ファームアップ時のデータ転送アニメーション


    // アニメーションのポップアップを100ms遅らせて閉じる
    public void dismissFirmwareSendingPopup() {
        // The null check inside run matters because two dismiss calls can both be queued; the
        // first closes the popup and clears the field, and the second finds null and does nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (firmwareSendingPopup != null) {
                    firmwareSendingPopup.dismiss();
                    firmwareSendingPopup = null;
                }
            }
        }, 100);
    }

    // アニメーションのポップアップを100ms遅らせて閉じる
    public void dismissFirmwareUpdatePopup() {
        // Reached from both the touch interceptor and the 20 s timer in showFirmwareUpdatePopup;
        // whichever task runs second sees a null field and skips.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (firmwareUpdatePopup != null) {
                    firmwareUpdatePopup.dismiss();
                    firmwareUpdatePopup = null;
                }
            }
        }, 100);
    }

    // アニメーションのポップアップを100ms遅らせて閉じる
    public void dismissCameraSettingPopup() {
        // Also reached through hideCameraSettingPopup, so hiding the loading popup is delayed by
        // the same 100 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cameraSettingPopup != null) {
                    cameraSettingPopup.dismiss();
                    cameraSettingPopup = null;
                }
            }
        }, 100);
    }

    // アニメーションのポップアップを100ms遅らせて閉じる
    public void dismissProgressPopup() {
        // Uses the shared handler field rather than a fresh Handler, so the task is posted to the
        // main thread regardless of which thread calls this method.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressPopup != null) {
                        progressPopup.dismiss();
                        progressPopup = null;
                    }
                }
            }, 100);
        }
    }

    public void hideCameraSettingPopup() {
        // Pure delegation, kept under a second name; the popup closes 100 ms later, not
        // immediately.
        dismissCameraSettingPopup();
    }

    public void showFirmwareSendingPopup() {
        if (firmwareSendingPopup != null) {
            return;
        }
        // A full-screen window with no background; the inflated layout supplies everything that is
        // visible.
        firmwareSendingPopup = new PopupWindow(this);
        final View inflate = getLayoutInflater().inflate(R.layout.popup_firmware_sending_animation, null);
        firmwareSendingPopup.setContentView(inflate);
        firmwareSendingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        firmwareSendingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        firmwareSendingPopup.setBackgroundDrawable(null);
        firmwareSendingPopup.showAtLocation(inflate, Gravity.CENTER, 0, 0);

        View animationView = inflate.findViewById(R.id.image_animation);
        // The frame animation is the background drawable of image_animation; it is started only
        // after the popup is shown and stopped in the dismiss listener, so it does not keep
        // running once the popup is closed.
        final AnimationDrawable animation = (AnimationDrawable)animationView.getBackground();
        animation.start();
        firmwareSendingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                animation.stop();
            }
        });
    }

    public void showFirmwareUpdatePopup() {
        if (firmwareUpdatePopup != null) {
            return;
        }
        firmwareUpdatePopup = new PopupWindow(this);
        final View inflate = getLayoutInflater().inflate(R.layout.popup_firmware_update_animation, null);
        firmwareUpdatePopup.setContentView(inflate);
        firmwareUpdatePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        firmwareUpdatePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        firmwareUpdatePopup.setBackgroundDrawable(null);
        firmwareUpdatePopup.showAtLocation(inflate, Gravity.CENTER, 0, 0);

        // タッチで消せるようにする
        firmwareUpdatePopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissFirmwareUpdatePopup();
                return false;
            }
        });

        // 20秒後に自動で閉じる
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissFirmwareUpdatePopup();
            }
        }, 20 * 1000);
    }

    public void showCameraSettingPopup() {
        if (cameraSettingPopup != null) {
            return;
        }
        // Has no touch handler or timer, so it stays on screen until dismissCameraSettingPopup
        // runs.
        cameraSettingPopup = new PopupWindow(this);
        final View inflate = getLayoutInflater().inflate(R.layout.popup_get_camera_setting, null);
        cameraSettingPopup.setContentView(inflate);
        cameraSettingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        cameraSettingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        cameraSettingPopup.setBackgroundDrawable(null);
        cameraSettingPopup.showAtLocation(inflate, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClose() {
        // Uses the same slide-right exit transition as the cancel button, the back path and the
        // finish in onPause.
        finish();
        overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
    }

    public void showSettingValue(PreferenceType key, String value) {
        // The registry returns the display item for the key, or null when it has none; the row's
        // value view is then looked up by the item's id and given the item's selected title rather
        // than the raw value string.
        SettingDisplayItem settingItem = settingViewCache.setSetting(key, value);
        if (settingItem != null) {
            TextView viewById = (TextView)findViewById(settingItem.getValueViewId());
            if (viewById != null) {
                viewById.setText(settingItem.getSelectedTitle());
            }
        }
    }

    @Override
    public Context getContext() {
        // The activity itself is returned, so callers get an Activity context that is tied to this
        // screen's lifetime.
        return this;
    }

    // リスト選択後の処理を行う
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not examined, so a RESULT_OK from any sub screen, including the two that
        // use 10000, reloads every setting from the camera behind the loading popup.
        if (resultCode == RESULT_OK) { // 全てのリスト選択後は、カメラから情報を取得する
            showCameraSettingPopup();
            if (presenter != null) {
                presenter.requestCameraInfo();
            }
        }
        else {
            if (data != null) {
                // Any non-OK result whose "selected" extra equals -100 closes the whole settings
                // screen and ends setting mode; the -1 default prevents a missing extra from
                // matching. A cancel without data leaves the screen as it is.
                if (data.hasExtra("selected") && data.getIntExtra("selected", -1) == -100) {
                    if (presenter != null) {
                        presenter.stopSettingMode();
                    }
                    finish();
                    overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);

                }
            }
        }
    }


    @Override
    public void onClick(View v) {

        Intent intent;
        // Each branch that starts another activity sets launchingSubScreen first, so that the
        // onPause caused by the new activity does not finish this one. The dialog and date-time
        // branches stay inside this activity and leave the flag untouched.
        switch (v.getId()) {
            case R.id.setting_wide_dynamic_range_selector:
                launchingSubScreen = true;
                intent = new Intent(this, CameraPreferenceWdrActivity.class);
                // The three WDR values are sent as the texts currently displayed in their rows,
                // not read from the registry; they therefore match what the last showSettingValue
                // calls wrote there.
                intent.putExtra("wdr_drive_mode", ((TextView)findViewById(R.id.value_drive_mode_wide_dynamic_range)).getText());
                intent.putExtra("wdr_parking_mode", ((TextView)findViewById(R.id.value_parking_mode_wide_dynamic_range)).getText());
                intent.putExtra("wdr_action_mode", ((TextView)findViewById(R.id.value_action_mode_wide_dynamic_range)).getText());
                // The fixed code 10000 is passed, and onActivityResult treats it the same as every
                // other request code.
                startActivityForResult(intent, 10000);
                overridePendingTransition(R.anim.slide_in_left_animation, R.anim.slide_out_left_animation);
                break;
            case R.id.setting_wide_dynamic_range:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.WIDE_DYNAMIC_RANGE);
                break;
            case R.id.setting_ssid_password:
                launchingSubScreen = true;
                intent = new Intent(this, CameraPreferenceSsidPasswordActivity.class);
                // SSID and password are likewise taken from the visible row texts.
                intent.putExtra("ssid", ((TextView)findViewById(R.id.value_ssid)).getText());
                intent.putExtra("password", ((TextView)findViewById(R.id.value_password)).getText());
                startActivityForResult(intent, 10000);
                overridePendingTransition(R.anim.slide_in_left_animation, R.anim.slide_out_left_animation);
                break;
            case R.id.setting_manual_resolution:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.MANUAL_RECORDING_RESOLUTION);
                break;
            case R.id.setting_manual_pattern:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.MANUAL_RECORDING_PATTERN);
                break;
            case R.id.setting_partition_pattern:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.PARTITION_PATTERN);
                break;
            case R.id.setting_photo_resolution:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.PHOTO_RECORDING_RESOLUTION);
                break;
            case R.id.setting_real_time_view_resolution:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.REAL_TIME_VIEW_RESOLUTION);
                break;
            case R.id.setting_language:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.LANGUAGE);
                break;
            case R.id.setting_firmware_version: { // ファームアップ
                // The path is <AppDataDirectory>/FIRMWARE/firmware.bin (the documents path when unset). The
                // confirm dialog opens only when a newer firmware is flagged and this file exists;
                // otherwise the tap does nothing and shows no message.
                final String firmwarePath = String.format("%s/%s/%s", StorageUtils.getPrefString(this, "AppDataDirectory", StorageUtils.getDocumentsPath(App.getAppContext())), "FIRMWARE", "firmware.bin");
                File firmwareFile = new File(firmwarePath);
                if (AppUtil.isFirmwareUpdateAvailable(this) && firmwareFile.exists()) {
                    final Dialog dialog = new Dialog(this);
                    // requestFeature must be called before setContentView; otherwise the framework
                    // throws.
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_alert_confirm_firmware_update_dialog);
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.getWindow().setDimAmount(0.75f);
                    // The width is the screen width minus 20 px, for example 1080 becomes 1060.
                    // Because it is applied after the MATCH_PARENT layout on the line above, it
                    // overrides that layout's width.
                    int width = getResources().getDisplayMetrics().widthPixels - 20;
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.width = width;
                    dialog.getWindow().setAttributes(lp);

                    dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The confirm dialog is closed before the sending popup appears, and
                            // the transfer starts only after both callbacks are set up.
                            dialog.dismiss();
                            showFirmwareSendingPopup(); // ファームアップ実行中を表示する
                            FirmwareUpdater firmwareUpdater = new FirmwareUpdater(CameraPreferenceActivity.this, new FirmwareUpdater.UpdateCallback() {
                                @Override
                                public void onFailure() {
                                    // Both callbacks go through runOnUiThread, so popup and dialog
                                    // work runs on the UI thread whichever thread the updater
                                    // calls back on.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The sending popup closes 100 ms later, while the
                                            // error dialog is shown at once.
                                            dismissFirmwareSendingPopup();
                                            SingleDialog singleDialog = new SingleDialog(CameraPreferenceActivity.this);
                                            singleDialog.setMessage(R.string.string_error_firmware_send);
                                            singleDialog.setPositiveButton(null);
                                            singleDialog.show();
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The sending popup is closed with a 100 ms delay
                                            // while the update popup opens immediately, so the two
                                            // overlap briefly; the update popup then closes itself
                                            // on a touch or after 20 s.
                                            dismissFirmwareSendingPopup();
                                            showFirmwareUpdatePopup(); // 送信完了後、ファームアップ中のアニメーションを表示する
                                        }
                                    });
                                }
                            });
                            firmwareUpdater.sendFirmware(firmwarePath); // カメラへファームデータを転送する
                        }
                    });
                    dialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // Font resizing is applied to every view in the dialog's decor before show, as
                    // onCreate does for the activity's own views.
                    for (View child: AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
                        AppUtil.resizeFont(App.getAppContext(), child);
                    }
                    dialog.show();
                }
                break;
            }
            case R.id.setting_system_reset: { // 本体初期設定
                // Same dialog setup as the firmware case except for the layout, which here is the
                // generic custom_alert_dialog whose title and message are filled in below.
                final Dialog dialog = new Dialog(this);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_alert_dialog);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setDimAmount(0.75f);
                int width = getResources().getDisplayMetrics().widthPixels - 20;
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = width;
                dialog.getWindow().setAttributes(lp);
                // The generic layout supplies only the frame and buttons; the reset title and
                // message text are set here.
                TextView view = (TextView) dialog.findViewById(R.id.title);
                view.setText(R.string.string_system_reset);
                TextView view1 = (TextView) dialog.findViewById(R.id.message);
                view1.setText(R.string.string_message_system_reset);

                dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The presenter is called only after the user confirms; the negative
                        // button just closes the dialog and sends nothing to the camera.
                        dialog.dismiss();
                        presenter.resetSystem();
                    }
                });
                dialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                for (View child: AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
                    AppUtil.resizeFont(App.getAppContext(), child);
                }
                dialog.show();
                break;
            }
            case R.id.setting_format_sdcard: { // SDカードフォーマット
                // Identical dialog flow to system reset; only the two strings and the presenter
                // call differ.
                final Dialog dialog = new Dialog(this);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_alert_dialog);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setDimAmount(0.75f);
                int width = getResources().getDisplayMetrics().widthPixels - 20;
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = width;
                dialog.getWindow().setAttributes(lp);
                TextView view = (TextView) dialog.findViewById(R.id.title);
                view.setText(R.string.string_format_sdcard);
                TextView view1 = (TextView) dialog.findViewById(R.id.message);
                view1.setText(R.string.string_message_format_sdcard);

                dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Called on the presenter field directly; it was assigned in onCreate
                        // before any listener was attached.
                        presenter.formatSdCard();
                    }
                });
                dialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                for (View child: AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
                    AppUtil.resizeFont(App.getAppContext(), child);
                }

                dialog.show();
                break;
            }
            case R.id.update_camera_datetime: // 日時更新
                // Runs without a dialog or popup; any feedback depends on the presenter.
                if (presenter != null) {
                    presenter.requestDateTime();
                }
                break;
            case R.id.setting_sound_recording:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.SOUND_RECORDING);
                break;
            case R.id.setting_sound_level:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.SOUND_LEVEL);
                break;
            case R.id.setting_event_sensitivity:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.EVENT_RECORDING_SENSITIVITY);
                break;
            case R.id.setting_event_time_after_record:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.EVENT_RECORDING_TIME_AFTER_RECORD);
                break;
            case R.id.setting_parking_resolution:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.PARKING_RECORDING_RESOLUTION);
                break;
            case R.id.setting_parking_sensitivity:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.PARKING_RECORDING_SENSITIVITY);
                break;
            case R.id.setting_parking_time_after_record:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.PARKING_RECORDING_TIME_AFTER_RECORD);
                break;
            case R.id.setting_parking_wait_time:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.PARKING_RECORDING_WAIT_TIME);
                break;
            case R.id.setting_parking_time_energy_saving_mode:
                launchingSubScreen = true;
                startDetailActivity(PreferenceType.PARKING_RECORDING_TIME_ENERGY_SAVING_MODE);
                break;
        }
    }

    private SettingsRegistry settingViewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is created before the cancel listener and the delayed start task, both of
        // which use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting);

        // Reset here as well as in onResume, so a recreated activity starts with the flag cleared.
        launchingSubScreen = false;

        String firmware_version = getIntent().getStringExtra("firmware_version");

        presenter = new CameraPreferencePresenterImpl(this);
        presenter.setActivity(this);

        ((ImageView) findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchingSubScreen = true;
                presenter.stopSettingMode();
                finish();
                overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
            }
        });

        // ファームウェアのバージョンによって表示する設定項目を切り替える
        if (VersionUtil.parseVersion(firmware_version) < VersionUtil.parseVersion("2.1.0") && VersionUtil.parseVersion(firmware_version) >= VersionUtil.parseVersion("1.0.0")) {
            // 2.0.0以上2.1.0未満: WDRセレクタ・マニュアル撮影パターン・分割パターンを表示する
            if (VersionUtil.parseVersion(firmware_version) >= VersionUtil.parseVersion("2.0.0")) {
                // 2.0.x shows the same rows as the outer else, except that language is hidden by
                // the lines shared after the inner branches.
                findViewById(R.id.setting_firmware_version).setOnClickListener(this);
                findViewById(R.id.setting_manual_resolution).setOnClickListener(this);
                findViewById(R.id.setting_manual_pattern).setOnClickListener(this);
                findViewById(R.id.setting_photo_resolution).setOnClickListener(this);
                findViewById(R.id.setting_event_sensitivity).setOnClickListener(this);
                findViewById(R.id.setting_event_time_after_record).setVisibility(View.GONE);
                findViewById(R.id.setting_parking_resolution).setOnClickListener(this);
                findViewById(R.id.setting_parking_sensitivity).setOnClickListener(this);
                findViewById(R.id.setting_parking_time_after_record).setVisibility(View.GONE);
                findViewById(R.id.setting_parking_wait_time).setOnClickListener(this);
                findViewById(R.id.setting_parking_time_energy_saving_mode).setOnClickListener(this);
                findViewById(R.id.setting_wide_dynamic_range).setVisibility(View.GONE);
                findViewById(R.id.separator_wide_dynamic_range).setVisibility(View.GONE);
                findViewById(R.id.setting_wide_dynamic_range_selector).setOnClickListener(this);
                findViewById(R.id.setting_partition_pattern).setOnClickListener(this);
            }
            // 1.2.0未満: マニュアル撮影パターン・分割パターンを除く（1.1.0未満は省電力モードも除く）
            else if (VersionUtil.parseVersion(firmware_version) < VersionUtil.parseVersion("1.2.0")) {
                // The below-1.1.0 and 1.1.x branches differ only in the energy saving row, which
                // is hidden below 1.1.0 and clickable in 1.1.x.
                if (VersionUtil.parseVersion(firmware_version) < VersionUtil.parseVersion("1.1.0")) {
                    findViewById(R.id.setting_firmware_version).setOnClickListener(this);
                    findViewById(R.id.setting_manual_resolution).setOnClickListener(this);
                    findViewById(R.id.setting_manual_pattern).setVisibility(View.GONE);
                    findViewById(R.id.setting_photo_resolution).setOnClickListener(this);
                    findViewById(R.id.setting_event_sensitivity).setOnClickListener(this);
                    findViewById(R.id.setting_event_time_after_record).setVisibility(View.GONE);
                    findViewById(R.id.setting_parking_resolution).setOnClickListener(this);
                    findViewById(R.id.setting_parking_sensitivity).setOnClickListener(this);
                    findViewById(R.id.setting_parking_time_after_record).setVisibility(View.GONE);
                    findViewById(R.id.setting_parking_wait_time).setOnClickListener(this);
                    findViewById(R.id.setting_parking_time_energy_saving_mode).setVisibility(View.GONE);
                    findViewById(R.id.setting_wide_dynamic_range).setOnClickListener(this);
                    findViewById(R.id.setting_wide_dynamic_range_selector).setVisibility(View.GONE);
                    findViewById(R.id.separator_wide_dynamic_range_selector).setVisibility(View.GONE);
                    findViewById(R.id.setting_partition_pattern).setVisibility(View.GONE);
                    findViewById(R.id.separator_partition_pattern).setVisibility(View.GONE);
                }
                else {
                    findViewById(R.id.setting_firmware_version).setOnClickListener(this);
                    findViewById(R.id.setting_manual_resolution).setOnClickListener(this);
                    findViewById(R.id.setting_manual_pattern).setVisibility(View.GONE);
                    findViewById(R.id.setting_photo_resolution).setOnClickListener(this);
                    findViewById(R.id.setting_event_sensitivity).setOnClickListener(this);
                    findViewById(R.id.setting_event_time_after_record).setVisibility(View.GONE);
                    findViewById(R.id.setting_parking_resolution).setOnClickListener(this);
                    findViewById(R.id.setting_parking_sensitivity).setOnClickListener(this);
                    findViewById(R.id.setting_parking_time_after_record).setVisibility(View.GONE);
                    findViewById(R.id.setting_parking_wait_time).setOnClickListener(this);
                    findViewById(R.id.setting_parking_time_energy_saving_mode).setOnClickListener(this);
                    findViewById(R.id.setting_wide_dynamic_range).setOnClickListener(this);
                    findViewById(R.id.setting_wide_dynamic_range_selector).setVisibility(View.GONE);
                    findViewById(R.id.separator_wide_dynamic_range_selector).setVisibility(View.GONE);
                    findViewById(R.id.setting_partition_pattern).setVisibility(View.GONE);
                    findViewById(R.id.separator_partition_pattern).setVisibility(View.GONE);
                }
            }
            // 1.2.0以上2.0.0未満: マニュアル撮影パターン・WDRセレクタを除く
            else {
                // 1.2.x keeps the partition pattern row but hides the manual pattern and the WDR
                // selector, using the single WDR row instead.
                findViewById(R.id.setting_firmware_version).setOnClickListener(this);
                findViewById(R.id.setting_manual_resolution).setOnClickListener(this);
                findViewById(R.id.setting_manual_pattern).setVisibility(View.GONE);
                findViewById(R.id.setting_photo_resolution).setOnClickListener(this);
                findViewById(R.id.setting_event_sensitivity).setOnClickListener(this);
                findViewById(R.id.setting_event_time_after_record).setVisibility(View.GONE);
                findViewById(R.id.setting_parking_resolution).setOnClickListener(this);
                findViewById(R.id.setting_parking_sensitivity).setOnClickListener(this);
                findViewById(R.id.setting_parking_time_after_record).setVisibility(View.GONE);
                findViewById(R.id.setting_parking_wait_time).setOnClickListener(this);
                findViewById(R.id.setting_parking_time_energy_saving_mode).setOnClickListener(this);
                findViewById(R.id.setting_wide_dynamic_range).setOnClickListener(this);
                findViewById(R.id.setting_wide_dynamic_range_selector).setVisibility(View.GONE);
                findViewById(R.id.separator_wide_dynamic_range_selector).setVisibility(View.GONE);
                findViewById(R.id.setting_partition_pattern).setOnClickListener(this);
            }
            // Applied to every version from 1.0.0 up to 2.1.0, on top of whichever inner branch
            // ran: real-time view and language are hidden, and sound and Wi-Fi rows become
            // clickable.
            findViewById(R.id.setting_real_time_view_resolution).setVisibility(View.GONE);
            findViewById(R.id.separator_real_time_view_resolution).setVisibility(View.GONE);
            findViewById(R.id.setting_sound_level).setOnClickListener(this);
            findViewById(R.id.setting_sound_recording).setOnClickListener(this);
            findViewById(R.id.setting_ssid_password).setOnClickListener(this);
            findViewById(R.id.setting_language).setVisibility(View.GONE);
            findViewById(R.id.separator_language).setVisibility(View.GONE);
        }
        // 1.0.0未満または2.1.0以上
        else {
            // Every branch hides both "time after record" rows and the real-time view row; only
            // this branch leaves the language row clickable.
            findViewById(R.id.setting_firmware_version).setOnClickListener(this);
            findViewById(R.id.setting_manual_resolution).setOnClickListener(this);
            findViewById(R.id.setting_manual_pattern).setOnClickListener(this);
            findViewById(R.id.setting_photo_resolution).setOnClickListener(this);
            findViewById(R.id.setting_event_sensitivity).setOnClickListener(this);
            findViewById(R.id.setting_event_time_after_record).setVisibility(View.GONE);
            findViewById(R.id.setting_parking_resolution).setOnClickListener(this);
            findViewById(R.id.setting_parking_sensitivity).setOnClickListener(this);
            findViewById(R.id.setting_parking_time_after_record).setVisibility(View.GONE);
            findViewById(R.id.setting_parking_wait_time).setOnClickListener(this);
            findViewById(R.id.setting_parking_time_energy_saving_mode).setOnClickListener(this);
            findViewById(R.id.setting_wide_dynamic_range).setVisibility(View.GONE);
            findViewById(R.id.separator_wide_dynamic_range).setVisibility(View.GONE);
            findViewById(R.id.setting_wide_dynamic_range_selector).setOnClickListener(this);
            findViewById(R.id.setting_partition_pattern).setOnClickListener(this);
            findViewById(R.id.setting_real_time_view_resolution).setVisibility(View.GONE);
            findViewById(R.id.separator_real_time_view_resolution).setVisibility(View.GONE);
            findViewById(R.id.setting_sound_level).setOnClickListener(this);
            findViewById(R.id.setting_sound_recording).setOnClickListener(this);
            findViewById(R.id.setting_ssid_password).setOnClickListener(this);
            findViewById(R.id.setting_language).setOnClickListener(this);
        }
        // These three rows get listeners whatever the firmware version.
        findViewById(R.id.update_camera_datetime).setOnClickListener(this);
        findViewById(R.id.setting_format_sdcard).setOnClickListener(this);
        findViewById(R.id.setting_system_reset).setOnClickListener(this);

        // Only the badge depends on this check here; the firmware row is clickable in every
        // branch, and its click handler repeats the check and also requires the firmware file.
        if (AppUtil.isFirmwareUpdateAvailable(this)) {
            (findViewById(R.id.new_firmware_version_released)).setVisibility(View.VISIBLE);
        }

        // Showing a PopupWindow needs the activity's window to be attached, which is not the case
        // during onCreate. Setting mode is started before the info request is sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCameraSettingPopup();
                presenter.startSettingMode();
                presenter.requestCameraInfo();
            }
        }, 200);

        // The registry is created after the task is posted, but the task runs only after onCreate
        // returns, so the registry exists before requestCameraInfo is called.
        settingViewCache = new SettingsRegistry();


        for (View v: AppUtil.getAllViews(getWindow().getDecorView())) {
            AppUtil.resizeFont(App.getAppContext(), v);
        }
    }

    @Override
    public void onDestroy() {
        // Setting mode is stopped here regardless of whether a finish path already stopped it, and
        // then the presenter is released; the field itself is not cleared.
        super.onDestroy();
        if (presenter != null) {
            presenter.stopSettingMode();
            presenter.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the flag so that onPause does not run its own stop-and-finish. setting mode is
        // still stopped in onDestroy. Any other key returns false without reaching super, so the
        // activity's default key handling does not run for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            launchingSubScreen = true;
            return super.onKeyDown(keyCode, event);
        }
        else {
            return false;
        }
    }

    @Override
    public void onPause() {
        // presenter.onPause is called on every pause, including pauses caused by opening a sub
        // screen.
        super.onPause();

        if (presenter != null) {
            presenter.onPause();
        }

        // Any pause that was not announced through the flag, for example leaving the app, closes
        // the screen and ends setting mode; returning then requires opening the screen again.
        if (!launchingSubScreen) {
            if (presenter != null) {
                presenter.stopSettingMode();
            }
            finish();
            overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
        }

    }

    @Override
    protected void onRestart() {
        // Adds nothing beyond the framework call.
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared here because returning from a sub screen ends the intended
        // transition; onActivityResult runs before onResume, so it still sees the flag as it was
        // set.
        launchingSubScreen = false;
        // Portrait is requested again on every resume rather than once in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (presenter != null) {
            presenter.onResume();
        }
    }
}
