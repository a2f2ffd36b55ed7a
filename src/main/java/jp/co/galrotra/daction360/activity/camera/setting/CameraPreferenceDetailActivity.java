/*
 * Lists the choices for one camera setting, sends the tapped one through a CameraSettingSender and
 * returns the outcome to the caller as an activity result. onCreate reads the setting type and a
 * CameraSettingData from the intent, fills the list, and wires the cancel button, help button,
 * title image and list taps. A tap routes the key to the sender method for that setting type. The
 * sender's listener shows a delayed notice and, on success, returns RESULT_OK with the index. The
 * cancelled flag, reset in onResume, tells onPause whether one of the screen's own actions caused
 * the pause.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.setting.data.CameraSettingData;
import jp.co.galrotra.daction360.activity.settings.PreferenceType;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.view.NotificationDialog;

public class CameraPreferenceDetailActivity extends AppCompatActivity {
    /**
     * Set true by the cancel button, the back key and any list tap, so the onPause that follows
     * skips its own cleanup; onResume clears it again.
     */
    private boolean cancelled = false;
    /**
     * Built in onCreate with a listener that closes the screen, and unregistered in onStop.
     */
    private CameraPreferenceReceiver homeKeyWatcher;
    /**
     * Receives each chosen key and reports back through the ResultListener set in onCreate;
     * onPause also calls its stopSettingMode.
     */
    private CameraSettingSender settingController;

    private void closeWithAnimation() {
        // overridePendingTransition must follow finish() so that the slide animation applies to
        // this exit instead of the default transition.
        finish();
        overridePendingTransition(R.anim.slide_in_right_animation,
                R.anim.slide_out_right_animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting_detail);
        cancelled = false;
        settingController = new CameraSettingSender();

        Intent intent = getIntent();
        // -1 is the fallback when the extra is absent; the value later goes to
        // PreferenceType.fromValue, whose IllegalArgumentException the tap handler catches.
        final int preference = intent.getIntExtra("preference", -1);
        // The caller must supply this extra: a missing one makes getSerializableExtra return null,
        // and the next line then throws.
        CameraSettingData settingData = (CameraSettingData)intent.getSerializableExtra("dataClass");
        final List<String> titles = settingData.getTitles();
        final List<String> descriptions = settingData.getDescriptions();
        // keys runs parallel to titles: list position i selects keys.get(i), which is cast to
        // String when tapped.
        final List<?> keys = settingData.getKeys();
        String selectedTitle = settingData.getSelectedTitle();
        final String headTitle = getString(settingData.getTitleResId());

        // view initialize
        // Cancel Button
        ImageView cancelButton = (ImageView) findViewById(R.id.cancel_button);
        // Returns RESULT_CANCELED with the intent as received, with no "selected" added; cancelled
        // keeps onPause from calling stopSettingMode.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                setResult(RESULT_CANCELED, intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right_animation,
                        R.anim.slide_out_right_animation);
            }
        });
        // Help Button
        CameraPreferenceHelpButtom helpButtom = (CameraPreferenceHelpButtom)findViewById(R.id.help_button);
        helpButtom.setupHelpFor(headTitle, this);

        // Title View
        final CameraSettingDetailTitleView titleView = (CameraSettingDetailTitleView) findViewById(R.id.title_camera_setting_detail);
        titleView.setTitleFor(headTitle, this);

        // List View
        ListView listView = (ListView) findViewById(R.id.list_view);
        List<Object> settingItems = new ArrayList<>();
        // descriptions must be at least as long as titles, since both are read at index i. With
        // titles [A, B] and selectedTitle B, only the second item is flagged.
        for (int i = 0; i < titles.size(); i++) {
            settingItems.add(new SettingItem(titles.get(i), titles.get(i), descriptions.get(i), titles.get(i).equals(selectedTitle)));
        }
        // Each callback posts its notice with a 500 ms delay on a Handler bound to the looper of
        // the thread that delivers the callback.
        settingController.setResultListener(new CameraSettingSender.ResultListener() {
            @Override
            public void onSettingChanged(int error, String errorMessage) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationDialog customAlertDialog = new NotificationDialog(CameraPreferenceDetailActivity.this,
                                getString(R.string.string_error_cannot_setting), 1000);
                        customAlertDialog.show();
                    }
                }, 500);
            }

            @Override
            public void onSettingChangedWithResult(int index, String identifier, String result) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationDialog customAlertDialog = new NotificationDialog(CameraPreferenceDetailActivity.this,
                                getString(R.string.string_finish_set), 1000);
                        customAlertDialog.show();
                    }
                }, 500);
                intent.putExtra("selected", index);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right_animation,
                        R.anim.slide_out_right_animation);
            }
        });
        SettingItemAdapter adapter = new SettingItemAdapter(CameraPreferenceDetailActivity.this, R.layout.camera_setting_list_view, settingItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("all")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before any check, so even a tap that is ignored below keeps onPause from
                // closing the screen.
                cancelled = true;
                String key = null;
                // A position outside keys, or a null entry, yields no key, and the tap then does
                // nothing more.
                if (position >= 0 && keys.size() > position) {
                    key = (String) keys.get(position);
                }
                if (key == null) {
                    return;
                }
                PreferenceType item;
                // An IllegalArgumentException from fromValue ends the tap with no setting sent.
                try {
                    item = PreferenceType.fromValue(preference);
                }
                catch (IllegalArgumentException e) {
                    return;
                }
                // A setting type with no case here falls out of the switch, and nothing is sent.
                switch (item) {
                    case MANUAL_RECORDING_RESOLUTION:
                        settingController.setManualRecordingResolution((String)key);
                        break;
                    case MANUAL_RECORDING_PATTERN:
                        settingController.setManualPreRecording((String)key);
                        break;
                    case PHOTO_RECORDING_RESOLUTION:
                        settingController.setPhotoResolution((String)key);
                        break;
                    case EVENT_RECORDING_SENSITIVITY:
                        settingController.setEventRecordingSensitivity((String)key);
                        break;
                    case EVENT_RECORDING_TIME_AFTER_RECORD:
                        settingController.setEventRecordingTime((String)key);
                        break;
                    case PARKING_RECORDING_RESOLUTION:
                        settingController.setParkingRecordingResolution((String)key);
                        break;
                    case PARKING_RECORDING_SENSITIVITY:
                        settingController.setParkingRecordingSensitivity((String)key);
                        break;
                    case PARKING_RECORDING_TIME_AFTER_RECORD:
                        settingController.setParkingRecordingTime((String)key);
                        break;
                    case PARKING_RECORDING_WAIT_TIME:
                        settingController.setParkingRecordingWaitTime((String)key);
                        break;
                    case PARKING_RECORDING_TIME_ENERGY_SAVING_MODE:
                        settingController.setParkingRecordingSwitchTime((String)key);
                        break;
                    case WIDE_DYNAMIC_RANGE:
                        settingController.setWideDynamicRange((String)key);
                        break;
                    case WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE:
                        settingController.setWideDynamicRangeForActionMode((String)key);
                        break;
                    case WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE:
                        settingController.setWideDynamicRangeForDriveMode((String)key);
                        break;
                    case WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE:
                        settingController.setWideDynamicRangeForParkingMode((String)key);
                        break;
                    // A partition change is not sent at once: a confirmation dialog opens, and
                    // only its positive button passes the key to setPartitionPattern.
                    case PARTITION_PATTERN:
                        final Dialog runningDialog = new Dialog(view.getContext());
                        // requestFeature has to come before setContentView, because Android
                        // rejects window features once content has been added.
                        runningDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        runningDialog.setContentView(R.layout.custom_alert_partition_pattern_dialog);
                        runningDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        runningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        runningDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        // The transparent background lets the layout supply the visible frame, and
                        // the area behind the dialog is darkened by 0.75.
                        runningDialog.getWindow().setDimAmount(0.75f);

                        // The dialog width is the screen width minus 20 pixels; for example, 1080
                        // px becomes 1060 px.
                        int dialogWidth = getResources().getDisplayMetrics().widthPixels - 20;
                        WindowManager.LayoutParams layoutParams = runningDialog.getWindow().getAttributes();
                        layoutParams.width = dialogWidth;
                        runningDialog.getWindow().setAttributes(layoutParams);

                        // A final copy of the key, so that the anonymous click listener can
                        // capture it.
                        final String host = (String)key;
                        runningDialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                runningDialog.dismiss();
                                settingController.setPartitionPattern(host);
                            }
                        });
                        runningDialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                runningDialog.dismiss();
                            }
                        });
                        // Font sizes in the dialog are adjusted after its content is set and
                        // before show().
                        for (View v : AppUtil.getAllViews(runningDialog.getWindow().getDecorView())) {
                            AppUtil.resizeFont(App.getAppContext(), v);
                        }
                        runningDialog.show();

                        break;
                    case REAL_TIME_VIEW_RESOLUTION:
                        settingController.setRealTimeViewResolution((String)key);
                        break;
                    case SOUND_LEVEL:
                        settingController.setSoundLevel((String)key);
                        break;
                    case SOUND_RECORDING:
                        settingController.setSoundRecording((String)key);
                        break;
                    case LANGUAGE:
                        settingController.setLanguage((String)key);
                        break;
                }
            }
        });

        // When the watcher's listener fires, the screen closes with the slide animation but sets
        // no result.
        homeKeyWatcher = new CameraPreferenceReceiver(
            this,
            new CameraPreferenceReceiver.Listener() {
                @Override
                public void onInvoked() {
                    closeWithAnimation();
                }
            }
        );

        // フォントサイズ調整
        for (View v : AppUtil.getAllViews(getWindow().getDecorView())) {
            AppUtil.resizeFont(App.getAppContext(), v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled: it sets cancelled and defers to the default handling,
        // which finishes the screen. Every other key returns false without reaching super.
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                cancelled = true;
                ret = super.onKeyDown(keyCode, event);
            }
        }
        return ret;
    }

    @Override
    protected void onPause() {
        // Reached with cancelled false when none of the screen's own actions caused the pause, for
        // example when another app comes forward.
        super.onPause();
        if (!cancelled) {
            // Stops setting mode first, then returns RESULT_CANCELED with -100 in "selected"
            // instead of a list index, and closes the screen.
            settingController.stopSettingMode();
            Intent intent = getIntent();
            intent.putExtra("selected", -100);
            setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_right_animation,
                    R.anim.slide_out_right_animation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag lets the next pause count as leaving the screen, unless an action sets
        // it again.
        cancelled = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (homeKeyWatcher != null) {
            homeKeyWatcher.unregister();
        }
    }
}
