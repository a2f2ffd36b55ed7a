/*
 * Lets the user edit the camera's Wi-Fi SSID and password, prefilled from the launching intent's
 * "ssid" and "password" extras. The update button hands both values to
 * CameraWiFiSettingController; when the camera confirms a Set command, a finish dialog appears,
 * and its button returns RESULT_OK with the edited values. The resultSent flag separates
 * deliberate exits from the activity merely being paused: update, cancel, back and the dialog
 * button set it, onResume and showFinishDialog clear it, and onPause while it is clear stops the
 * camera's setting mode and finishes with RESULT_CANCELED.
 */
package jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraPreferenceReceiver;
import jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting.WiFiSettingEditText.LengthLimitedEditText;
import jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting.WiFiSettingEditText.PasswordSettingEditText;
import jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting.WiFiSettingEditText.SSIDSettingEditText;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.view.NotificationDialog;

public class CameraPreferenceSsidPasswordActivity extends AppCompatActivity implements WiFiSettingHost {
    private SSIDSettingEditText ssidEdit;
    private PasswordSettingEditText passwordEdit;
    private CameraWiFiSettingController wifiSettingSender;
    private CameraPreferenceReceiver autoExit;

    /**
     * True once the user has chosen how to leave; while false, onPause treats the pause as
     * abandonment and cancels.
     */
    private boolean resultSent = false;

    /**
     * Finishes without calling setResult and leaves resultSent as it is, so an onPause that runs
     * while it is false still sends the stop-setting-mode command.
     */
    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
    }

    private void checkInputValidity() {
        if (!ssidEdit.isOutOfRange()) {
            passwordEdit.isOutOfRange();
        }
    }

    /**
     * Clears resultSent so that leaving the app while this dialog is up makes onPause stop setting
     * mode and cancel; only the dialog's button sets it back to true and returns RESULT_OK.
     */
    public void showFinishDialog() {
        resultSent = false;
        final Dialog dialog = new Dialog(CameraPreferenceSsidPasswordActivity.this);

        // requestFeature has to run before setContentView, since the window throws once content is
        // set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_single_dialog);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.75f);

        // For example a 1080-pixel-wide display gives a 1060-pixel dialog.
        int width = getResources().getDisplayMetrics().widthPixels - 20; // dialog lebar dengan padding 10px
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width;
        dialog.getWindow().setAttributes(params);
        // Back and outside taps cannot dismiss it, so the button is the only way out.
        dialog.setCancelable(false);

        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.string_finish_set);
        ((TextView) dialog.findViewById(R.id.message)).setText(R.string.string_message_attention_ssid_password);
        View button = dialog.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                resultSent = true;
                // Reuses the launching intent, overwriting its ssid and password extras with the
                // field contents.
                Intent intent = getIntent();
                intent.putExtra("ssid", ssidEdit.getString());
                intent.putExtra("password", passwordEdit.getString());
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
            }
        });

        List<View> views = AppUtil.getAllViews(dialog.getWindow().getDecorView());
        for (View view : views) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_ssid_password_setting);

        resultSent = false;
        wifiSettingSender = new CameraWiFiSettingController(this, this);
        wifiSettingSender.setListener(new CameraWiFiSettingController.WiFiSettingCallback() {
            @Override
            public void onSettingSaved(String enteredSSID, String enteredPassword) {
                // Showing the dialog is posted to the calling thread's looper instead of running
                // inside the response callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        showFinishDialog();
                    }
                });
            }

            @Override
            public void onSettingFailed(String errorMessage) {
                // The screen stays open after a failure, so the user can edit and press update
                // again.
                new NotificationDialog(CameraPreferenceSsidPasswordActivity.this, getString(R.string.string_error_cannot_setting), 1000).show();
            }
        });

        final Intent intent = getIntent();
        // A missing extra yields null, which setText shows as an empty field.
        String ssid = intent.getStringExtra("ssid");
        String password = intent.getStringExtra("password");

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the launching intent unchanged; setting resultSent first keeps onPause
                // from also sending the stop command.
                resultSent = true;
                setResult(RESULT_CANCELED, intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
            }
        });

        ssidEdit = (SSIDSettingEditText) findViewById(R.id.edit_ssid);
        // setText fires the watcher before the callback is attached, so outOfRange is computed for
        // the initial value without any notification.
        ssidEdit.setText(ssid);
        ssidEdit.setCallback(new LengthLimitedEditText.ValidityListener() {
            @Override
            public void onValidityChanged(boolean outOfRange) {
                checkInputValidity();
            }
        });
        passwordEdit = (PasswordSettingEditText) findViewById(R.id.edit_password);
        passwordEdit.setText(password);
        passwordEdit.setCallback(new LengthLimitedEditText.ValidityListener() {
            @Override
            public void onValidityChanged(boolean outOfRange) {
                checkInputValidity();
            }
        });
        findViewById(R.id.update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before sending so a pause during the exchange is not treated as abandonment;
                // success continues at onSettingSaved, failure at onSettingFailed.
                resultSent = true;
                wifiSettingSender.sendNetworkInfo(ssidEdit.getString(), passwordEdit.getString());
            }
        });

        autoExit = new CameraPreferenceReceiver(this, new CameraPreferenceReceiver.Listener() {
            @Override
            public void onInvoked() {
                closeWithAnimation();
            }
        });

        List<View> views = AppUtil.getAllViews(this.getWindow().getDecorView()); // dimulai dari root view
        for (View view : views) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks a deliberate exit and then falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            resultSent = true;
        } else {
            // Every other key returns false before the superclass sees it.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reached when the activity loses the foreground without a deliberate exit, including
        // while the finish dialog is open: the camera leaves setting mode and the caller gets
        // RESULT_CANCELED with a selected extra of -100.
        if (!resultSent) {
            wifiSettingSender.stopSettingMode();
            Intent intent = getIntent();
            intent.putExtra("selected", -100);
            setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each return to the foreground, so a flag set before an earlier pause does not
        // carry over.
        resultSent = false;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver is unregistered whenever the activity stops, not only when it is destroyed.
        if (autoExit != null) {
            autoExit.unregister();
        }
    }
}
