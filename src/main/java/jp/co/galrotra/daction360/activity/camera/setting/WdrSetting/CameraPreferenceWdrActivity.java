/*
 * Shows the wide dynamic range choices (High, Low or Off) for three groups, drive, parking and
 * action, and returns the chosen values to the caller. onCreate reads the current values from the
 * launching intent's extras and shows one arrow per group. Each row tap sends the value to the
 * device through WdrSettingController. Only the controller's success callback changes the stored
 * value and moves that group's arrow. The values go back in the same intent under the same keys
 * when the cancel button is pressed, when CameraPreferenceReceiver fires, or when the screen
 * pauses without having been cancelled.
 */
package jp.co.galrotra.daction360.activity.camera.setting.WdrSetting;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.CameraPreferenceHelpButtom;
import jp.co.galrotra.daction360.activity.camera.setting.CameraPreferenceReceiver;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.view.NotificationDialog;

public class CameraPreferenceWdrActivity extends AppCompatActivity implements WdrSettingListener {
    private final static String TAG = CameraPreferenceWdrActivity.class.getSimpleName();
    /**
     * Set true by the cancel button and the back key so that onPause skips its stop-and-return
     * path. It is reset to false in onCreate and in every onResume.
     */
    private boolean cancelled = false;
    /**
     * Current value for each group, one of "High", "Low" or "Off" as the switches handle them.
     * Each is seeded from an intent extra and changed only by a confirmed device response, never
     * by a tap alone.
     */
    String driveMode,parkingMode,actionMode;
    private WdrSettingController settingController;
    /**
     * Receiver whose onInvoked returns the result. It is created in onCreate and unregistered in
     * onStop.
     */
    private CameraPreferenceReceiver closeHandler;

    /**
     * Puts the three values back into the launching intent under the keys onCreate read them from,
     * sets RESULT_OK and finishes. Unlike the cancel and pause paths, it plays no slide
     * transition.
     */
    private void returnResult() {
        Intent intent = getIntent();
        intent.putExtra("wdr_drive_mode", driveMode);
        intent.putExtra("wdr_parking_mode", parkingMode);
        intent.putExtra("wdr_action_mode", actionMode);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_wdr_setting);
        // Starts each new instance in the non-cancelled state, so a pause before any cancel
        // returns results.
        cancelled = false;

        // The activity is passed both as the Context and as the WdrSettingListener.
        settingController = new WdrSettingController(this, this);
        settingController.setListener(new WdrSettingController.ResultListener() {
            @Override
            public void onSettingError(String cmd) {
                new NotificationDialog(CameraPreferenceWdrActivity.this, getString(R.string.string_error_cannot_setting), 1000).show();
            }

            @Override
            public void onSettingSuccess(final String cmd, final String value) {

                // new Handler() binds to the calling thread's Looper, so this callback must run on
                // a thread that has one. Each view change inside is still wrapped in
                // runOnUiThread, because findViewById and setVisibility must run on the UI thread.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "onSuccessSetting: " + cmd + " -> " + value);
                        // cmd is the operation name echoed by the device. SetWdrEnaDrv,
                        // SetWdrEnaPrk and SetWdrEnaAct update drive, parking and action. Any
                        // other operation is only logged.
                        if (cmd.equals("SetWdrEnaDrv")) {
                            // The field is assigned before the switch. A value outside High, Low
                            // and Off, such as "Auto", is still stored and later returned, but it
                            // leaves the arrows unchanged.
                            driveMode = value;
                            // Exactly one arrow in the group stays visible. For example, "Low"
                            // hides High and Off and shows Low.
                            switch (driveMode) {
                                case "Low":
                                    CameraPreferenceWdrActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            findViewById(R.id.list_arrow_wide_dynamic_range_high_for_drive_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_low_for_drive_mode).setVisibility(View.VISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_off_for_drive_mode).setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    break;

                                case "High":
                                    CameraPreferenceWdrActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            findViewById(R.id.list_arrow_wide_dynamic_range_high_for_drive_mode).setVisibility(View.VISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_low_for_drive_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_off_for_drive_mode).setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    break;

                                case "Off":
                                    CameraPreferenceWdrActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            findViewById(R.id.list_arrow_wide_dynamic_range_high_for_drive_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_low_for_drive_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_off_for_drive_mode).setVisibility(View.VISIBLE);
                                        }
                                    });
                                    break;
                            }
                        } else if (cmd.equals("SetWdrEnaPrk")) {
                            parkingMode = value;
                            // Same three-way arrow update as the drive group, applied to the
                            // parking rows.
                            switch (parkingMode) {
                                case "Low":
                                    CameraPreferenceWdrActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            findViewById(R.id.list_arrow_wide_dynamic_range_high_for_parking_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_low_for_parking_mode).setVisibility(View.VISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_off_for_parking_mode).setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    break;

                                case "High":
                                    CameraPreferenceWdrActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            findViewById(R.id.list_arrow_wide_dynamic_range_high_for_parking_mode).setVisibility(View.VISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_low_for_parking_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_off_for_parking_mode).setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    break;

                                case "Off":
                                    CameraPreferenceWdrActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            findViewById(R.id.list_arrow_wide_dynamic_range_high_for_parking_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_low_for_parking_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_off_for_parking_mode).setVisibility(View.VISIBLE);
                                        }
                                    });
                                    break;
                            }
                        } else if (cmd.equals("SetWdrEnaAct")) {
                            actionMode = value;
                            // Same three-way arrow update, applied to the action rows.
                            switch (actionMode) {
                                case "Low":
                                    CameraPreferenceWdrActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            findViewById(R.id.list_arrow_wide_dynamic_range_high_for_action_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_low_for_action_mode).setVisibility(View.VISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_off_for_action_mode).setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    break;

                                case "High":
                                    CameraPreferenceWdrActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            findViewById(R.id.list_arrow_wide_dynamic_range_high_for_action_mode).setVisibility(View.VISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_low_for_action_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_off_for_action_mode).setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    break;

                                case "Off":
                                    CameraPreferenceWdrActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            findViewById(R.id.list_arrow_wide_dynamic_range_high_for_action_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_low_for_action_mode).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.list_arrow_wide_dynamic_range_off_for_action_mode).setVisibility(View.VISIBLE);
                                        }
                                    });
                                    break;
                            }
                        }
                    }
                });
            }
        });

        // getStringExtra returns null when a key is absent, and a switch on a null String throws
        // NullPointerException. The caller must therefore supply all three extras.
        Intent intent = getIntent();
        driveMode = intent.getStringExtra("wdr_drive_mode");
        // An unknown value matches no case and leaves the arrows as the layout defines them.
        switch (driveMode) {
            case "Low":
                findViewById(R.id.list_arrow_wide_dynamic_range_high_for_drive_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_low_for_drive_mode).setVisibility(View.VISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_off_for_drive_mode).setVisibility(View.INVISIBLE);
                break;

            case "High":
                findViewById(R.id.list_arrow_wide_dynamic_range_high_for_drive_mode).setVisibility(View.VISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_low_for_drive_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_off_for_drive_mode).setVisibility(View.INVISIBLE);
                break;

            case "Off":
                findViewById(R.id.list_arrow_wide_dynamic_range_high_for_drive_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_low_for_drive_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_off_for_drive_mode).setVisibility(View.VISIBLE);
                break;
        }
        // Same rule as the drive value: the extra must be present, and only High, Low or Off moves
        // an arrow.
        parkingMode = intent.getStringExtra("wdr_parking_mode");
        switch (parkingMode) {
            case "Low":
                findViewById(R.id.list_arrow_wide_dynamic_range_high_for_parking_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_low_for_parking_mode).setVisibility(View.VISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_off_for_parking_mode).setVisibility(View.INVISIBLE);
                break;

            case "High":
                findViewById(R.id.list_arrow_wide_dynamic_range_high_for_parking_mode).setVisibility(View.VISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_low_for_parking_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_off_for_parking_mode).setVisibility(View.INVISIBLE);
                break;

            case "Off":
                findViewById(R.id.list_arrow_wide_dynamic_range_high_for_parking_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_low_for_parking_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_off_for_parking_mode).setVisibility(View.VISIBLE);
                break;
        }
        // Same rule for the action value.
        actionMode = intent.getStringExtra("wdr_action_mode");
        switch (actionMode) {
            case "Low":
                findViewById(R.id.list_arrow_wide_dynamic_range_high_for_action_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_low_for_action_mode).setVisibility(View.VISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_off_for_action_mode).setVisibility(View.INVISIBLE);
                break;

            case "High":
                findViewById(R.id.list_arrow_wide_dynamic_range_high_for_action_mode).setVisibility(View.VISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_low_for_action_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_off_for_action_mode).setVisibility(View.INVISIBLE);
                break;

            case "Off":
                findViewById(R.id.list_arrow_wide_dynamic_range_high_for_action_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_low_for_action_mode).setVisibility(View.INVISIBLE);
                findViewById(R.id.list_arrow_wide_dynamic_range_off_for_action_mode).setVisibility(View.VISIBLE);
                break;
        }

        // Returns the current values the same way returnResult does, but first sets cancelled. The
        // onPause that follows finish() then neither sends stop-setting-mode nor finishes a second
        // time.
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                // intent is the object read in onCreate, the same one getIntent() gives
                // returnResult and onPause, so every exit path fills one intent.
                intent.putExtra("wdr_drive_mode", driveMode);
                intent.putExtra("wdr_parking_mode", parkingMode);
                intent.putExtra("wdr_action_mode", actionMode);
                setResult(RESULT_OK, intent);
                finish();
                // Plays the same slide transition as the onPause exit.
                overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
            }
        });
        // The help button is set up with the wide dynamic range title string and this activity.
        CameraPreferenceHelpButtom help = (CameraPreferenceHelpButtom) findViewById(R.id.help_button);
        help.setupHelpFor(getString(R.string.string_wide_dynamic_range), this);

        // Taps only send the request. The arrow moves when the device confirms through
        // onSettingSuccess, so a rejected request leaves the earlier selection shown.
        findViewById(R.id.setting_wide_dynamic_range_high_for_drive_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingController.setDriveMode("High");
            }
        });
        findViewById(R.id.setting_wide_dynamic_range_low_for_drive_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingController.setDriveMode("Low");
            }
        });
        findViewById(R.id.setting_wide_dynamic_range_off_for_drive_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingController.setDriveMode("Off");
            }
        });

        // Parking rows send through setParkingMode. The confirmation arrives as SetWdrEnaPrk if
        // the device echoes that name.
        findViewById(R.id.setting_wide_dynamic_range_high_for_parking_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingController.setParkingMode("High");
            }
        });
        findViewById(R.id.setting_wide_dynamic_range_low_for_parking_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingController.setParkingMode("Low");
            }
        });
        findViewById(R.id.setting_wide_dynamic_range_off_for_parking_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingController.setParkingMode("Off");
            }
        });

        // Action rows send through setActionMode, and the action arrows update on confirmation.
        findViewById(R.id.setting_wide_dynamic_range_high_for_action_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingController.setActionMode("High");
            }
        });
        findViewById(R.id.setting_wide_dynamic_range_low_for_action_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingController.setActionMode("Low");
            }
        });
        findViewById(R.id.setting_wide_dynamic_range_off_for_action_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingController.setActionMode("Off");
            }
        });

        // When the receiver fires, the activity returns its values and finishes. cancelled stays
        // false, so the onPause that follows still sends stop-setting-mode and sets the result
        // again.
        closeHandler = new CameraPreferenceReceiver(this, new CameraPreferenceReceiver.Listener() {
            @Override
            public void onInvoked() {
                CameraPreferenceWdrActivity.this.returnResult();
            }
        });

        // init fonts
        for (android.view.View v : AppUtil.getAllViews(getWindow().getDecorView())) {
            // Runs after all listeners are set, over every view reachable from the decor view,
            // with the application context.
            AppUtil.resizeFont(App.getAppContext(), v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets cancelled, so onPause neither stops setting mode nor calls setResult. The
        // default back handling then closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelled = true;
            return super.onKeyDown(keyCode, event);
        }
        // Any other key is reported as not handled, and super is not called.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause not caused by cancel or back, for example the app going to the background, stops
        // setting mode on the device, returns the values and finishes. The screen does not outlive
        // such a pause.
        if (!cancelled) {
            settingController.stopSettingMode();
            Intent intent = getIntent();
            intent.putExtra("wdr_drive_mode", driveMode);
            intent.putExtra("wdr_parking_mode", parkingMode);
            intent.putExtra("wdr_action_mode", actionMode);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag on every resume makes a later ordinary pause return results again.
        cancelled = false;
        // The screen is held in portrait after each resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The receiver is unregistered on every stop. The shown code never registers it again in
        // onResume.
        if (closeHandler != null) closeHandler.unregister();
    }
}
