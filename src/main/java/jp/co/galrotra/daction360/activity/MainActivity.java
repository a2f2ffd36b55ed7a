/*
 * Hosts the four-tab main screen and ties it to the camera connection, media downloads and
 * firmware updates. onCreate builds the tabs and bottom menu, migrates the database, and sends a
 * first launch to the startup guide or asks for a country. Fragments call back in to register with
 * the shared StorageDownloadPresenter, and to show or hide the storage selection menu, which locks
 * the tabs while it is open. Firmware moves through the camera listener: a disconnect starts a
 * server check and download in the background. A later connection compares versions, sets the
 * camera-tab badge and offers to send the stored image to the camera, with popups for sending,
 * success and failure.
 */
package jp.co.galrotra.daction360.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.camera.CameraTabFragment;
import jp.co.galrotra.daction360.activity.help.HelpFragment;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.Region;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.activity.storage.StorageAdapter;
import jp.co.galrotra.daction360.activity.storage.StorageFragment;
import jp.co.galrotra.daction360.activity.storage.StorageItem;
import jp.co.galrotra.daction360.activity.timeline.TimelineFragment;
import jp.co.galrotra.daction360.download.FirmwareDownloader;
import jp.co.galrotra.daction360.dialog.AttentionDialog;
import jp.co.galrotra.daction360.dialog.FwAlertDialog;
import jp.co.galrotra.daction360.dialog.SingleDialog;
import jp.co.galrotra.daction360.database.migration.RealmMigrator;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.view.CameraTabView;
import jp.co.galrotra.daction360.view.HelpTabView;
import jp.co.galrotra.daction360.view.NotificationDialog;
import jp.co.galrotra.daction360.view.StorageTabView;
import jp.co.galrotra.daction360.view.TimelineTabView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements StorageFragment.StorageHost {
    /**
     * Package-private so that FirmwareDownloadCallback logs under the same tag.
     */
    final static String TAG = MainActivity.class.getSimpleName();

    // Model
    private CameraConnection cameraConnection = null;
    /**
     * Shared presenter for timeline and storage downloads. It is created once in onCreate and set
     * to null in onDestroy, which is why most callers check it for null first.
     */
    public StorageDownloadPresenter mediaController = null;

    /**
     * Static, so it outlives a single activity instance. onCreate resets it, and either button of
     * the firmware update dialog sets it, after which later onCameraSettings calls skip the badge
     * and the dialog until the activity is created again.
     */
    private static boolean skipFirmwareCheck = false;

    /**
     * Null until setupTabs runs inside onCreate. showStorageTab checks this, while the select
     * methods assume the tabs exist.
     */
    private FragmentTabHost tabHost = null;
    /**
     * The four tab indicator views are kept so that badge updates can reach their badge_layout
     * children. Each stays null until setupTabs creates it.
     */
    private TimelineTabView timelineTabView = null;
    private StorageTabView storageTabView = null;
    private CameraTabView cameraTabView = null;
    private HelpTabView settingTabView = null;

    private RelativeLayout menuBottomLayout = null;
    /**
     * Registered by showBottomMenu. The download and delete buttons forward to it, and
     * hideBottomMenu tells it the menu closed.
     */
    private StorageFragment.SelectionListener bottomMenuListener = null;
    /**
     * True while the storage selection menu is visible. onTabChanged returns early while it is
     * set, and the tabs are disabled.
     */
    private boolean bottomMenuShown = false;

    /**
     * Created on first use and reused afterwards. Each showFirmwareAvailableDialog call replaces
     * its message and button listeners.
     */
    private FwAlertDialog firmwareDialog = null;
    /**
     * Non-null only while the confirm dialog is open, which keeps repeated onCameraSettings
     * callbacks from stacking a second dialog.
     */
    private Dialog firmwareUpdateDialog = null;
    /**
     * Non-null while the popup is shown. The show methods return early when it is set, and the
     * delayed dismiss methods clear it. updatePopup is shared by the success and failure popups,
     * so only one of them can be up at a time.
     */
    private PopupWindow sendingPopup = null;
    private PopupWindow updatePopup = null;

    //
    // 初期化
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.info(TAG, "onCreate");

        setContentView(R.layout.activity_main);

        // A static field survives activity recreation in the same process, so each new instance
        // starts with firmware checks enabled again.
        skipFirmwareCheck = false;
        if (null == mediaController) {
            mediaController = new StorageDownloadPresenter(this);
        }

        // On API 23 and later the permission request is asynchronous. Its answer arrives in
        // onRequestPermissionsResult under request code 0, after the rest of onCreate has already
        // run.
        this.checkStoragePermission();

        // Settles the AppDataDirectory preference, which the firmware paths read later through
        // updateFirmwareBadge, checkFirmwareUpdate and downloadFirmware.
        initAppDataDirectory();

        // マイグレーション
        RealmMigrator migrator = new RealmMigrator(this);
        migrator.migrate();

        // onCreate runs on the UI thread, so runOnUiThread executes this block at once, before the
        // guide check below. The null check keeps the tabs and bottom menu from being set up
        // twice.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == tabHost) {
                    tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
                    tabHost.setup(MainActivity.this, getSupportFragmentManager(), R.id.container);
                    setupTabs(tabHost);

                    initBottomMenu();
                }
            }
        });

        // 起動時ガイドの表示
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean didDisplayGuide = sharedPreferences.getBoolean("DidDisplayStartupGuide", false);
        // A first launch opens the startup guide with a fade transition instead of the country
        // dialog. On later launches the country picker appears only while SelectedCountry holds a
        // negative value. The picker's OK button stores a Region value there.
        if (!didDisplayGuide) {
            Intent intent = new Intent(this, StartUpGuideActivity.class);
            startActivity(intent);

            overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        } else {
            int selectedCountry = StorageUtils.getPrefInt(this, "SelectedCountry");
            if (selectedCountry < 0) {
                showCountryDialog();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.info(TAG, "onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLog.info(TAG, "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.info(TAG, "onResume");

        // Portrait orientation is requested again on every resume, not only once at creation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Shows or hides the storage tab badge from the AddedNewMediaData count, so the badge
        // reflects media that was added while the activity was paused.
        updateMediaBadge();

        {
            // A one-shot message left in preferences by other code. It is shown with 3000 passed
            // as the duration, and then cleared by storing null, so it appears on one resume only.
            String message = StorageUtils.getPrefString(this, "StartMessage", null);
            if (null != message) {
                NotificationDialog notificationDialog = new NotificationDialog(this, message, 3000);
                notificationDialog.show();

                StorageUtils.setPrefString(this, "StartMessage", null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.info(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.info(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.info(TAG, "onDestroy");

        // The two helpers together cancel the timeline download and then the storage download.
        // After that the presenter is finished and dropped. setupTimelineFragment and
        // updateStorageList use mediaController without a null check, so they rely on the activity
        // not being destroyed yet.
        startMediaTasks();
        stopMediaTasks();

        if (null != mediaController) {
            mediaController.onFinished();
            mediaController = null;
        }

        // The camera is stopped before onFinished releases it, and the field is cleared so
        // getCameraConnection would build a fresh one.
        if (null != cameraConnection) {
            cameraConnection.stop();
            cameraConnection.onFinished();
            cameraConnection = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AppLog.info(TAG, "onWindowFocusChanged");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLog.info(TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Below API 23, permissions are granted at install time, which matches
        // checkStoragePermission never requesting there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // The result arrays can be empty when the permission interaction is interrupted. That case
        // is treated as neither a grant nor a denial.
        if (grantResults.length <= 0) {
            return;
        }

        // Code 0 is the request made in checkStoragePermission. Only one permission is requested,
        // so only the first result is checked. A denial leads to the dialog that either opens
        // settings or closes the app.
        if (requestCode == 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showStoragePermissionError();
            }
        }
    }

    //
    // ストレージのパーミッションダイアログ
    //

    private void checkStoragePermission() {
        AppLog.info(TAG, "checkReadExternalStoragePermission");
        // Runtime permissions exist only from API 23 onward. On older devices the method returns
        // without checking anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // A rationale flag of true means the user has already refused once. Instead of asking
            // again, the error dialog is shown, which sends the user to settings or closes the
            // task.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {    // すでに拒否が行われた場合
                showStoragePermissionError();
            } else {
                String[] permissions = new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // Request code 0 must match the check in onRequestPermissionsResult.
                requestPermissions(permissions, 0);
            }
        }
    }

    private void showStoragePermissionError() {
        // Has two buttons, and both end the task. The first also opens this app's settings page
        // first, but only on API 23 and later; below that, it does nothing.
        AttentionDialog dialog = new AttentionDialog(this);
        dialog.setMessage(R.string.string_error_storage_access);
        dialog.setButtons(new View.OnClickListener() {
                              @Override
                              public void onClick(View view) {
                                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                      openAppSettings();
                                      finishAndRemoveTask();
                                  }
                              }
                          },
                        new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                              finishAndRemoveTask();
                          }
                        });
        dialog.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI points the settings screen at this app's details page. The flags open
        // it as its own task that keeps no history and stays out of recents. The caller then
        // finishes this task.
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    //
    // フラグメントの管理
    //

    private void selectTimelineTab() {
        // Tabs are tagged with their localized title strings in setupTabs. These lookups must use
        // the same resources or setCurrentTabByTag will find no tab.
        tabHost.setCurrentTabByTag(getString(R.string.title_timeline));
    }

    private void selectStorageTab() {
        tabHost.setCurrentTabByTag(getString(R.string.title_storage));
    }

    private void selectCameraTab() {
        tabHost.setCurrentTabByTag(getString(R.string.title_camera));
    }

    private void selectHelpTab() {
        tabHost.setCurrentTabByTag(getString(R.string.title_help));
    }

    //
    // 下部のメニュー
    //

    private void initBottomMenu() {
        // The menu starts hidden. Its two buttons forward to whatever listener showBottomMenu last
        // registered, and clicks before any registration do nothing.
        menuBottomLayout = (RelativeLayout) findViewById(R.id.layout_menu_bottom);
        menuBottomLayout.setVisibility(View.INVISIBLE);
        bottomMenuShown = false;

        View downloadMediaButton = findViewById(R.id.btn_download_media);
        downloadMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != bottomMenuListener) {
                    bottomMenuListener.onDownloadSelected();
                }
            }
        });

        View deleteMediaButton = findViewById(R.id.btn_delete);
        deleteMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != bottomMenuListener) {
                    bottomMenuListener.onDeleteSelected();
                }
            }
        });
    }

    //
    // フラグメントの初期化
    //

    private void setupTabs(FragmentTabHost tabHost) {
        // Each spec is keyed by its title string. The text-and-drawable indicator is replaced just
        // below by a custom tab view that carries a badge layout.
        TabHost.TabSpec tabTimeline = tabHost.newTabSpec(getString(R.string.title_timeline)).setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.tabselector_timeline, null));
        TabHost.TabSpec tabStorage = tabHost.newTabSpec(getString(R.string.title_storage)).setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.tabselector_storage, null));
        TabHost.TabSpec tabCamera = tabHost.newTabSpec(getString(R.string.title_camera)).setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.tabselector_camera, null));
        TabHost.TabSpec tabHelp = tabHost.newTabSpec(getString(R.string.title_help)).setIndicator("",  ResourcesCompat.getDrawable(getResources(), R.drawable.tabselector_help, null));

        timelineTabView = new TimelineTabView(this, null, 0);
        tabTimeline.setIndicator(timelineTabView);

        storageTabView = new StorageTabView(this, null, 0);
        tabStorage.setIndicator(storageTabView);

        cameraTabView = new CameraTabView(this, null, 0);
        tabCamera.setIndicator(cameraTabView);

        settingTabView = new HelpTabView(this, null, 0);
        tabHelp.setIndicator(settingTabView);

        // Adding the tabs in this order makes them tab widget children 0 to 3, the range that
        // setTabsEnabled walks.
        tabHost.addTab(tabTimeline, TimelineFragment.class, null);
        tabHost.addTab(tabStorage, StorageFragment.class, null);
        tabHost.addTab(tabCamera, CameraTabFragment.class, null);
        tabHost.addTab(tabHelp, HelpFragment.class, null);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabName) {
                // While the selection menu is open, tab changes are not handled here.
                // setTabsEnabled(false) also blocks taps on the tabs.
                if (bottomMenuShown) {
                    return;
                }

                if (tabName.equals(getString(R.string.title_timeline))) {
                    selectTimelineTab();
                } else if (tabName.equals(getString(R.string.title_storage))) {
                    selectStorageTab();
                } else if (tabName.equals(getString(R.string.title_camera))) {
                    selectCameraTab();
                } else if (tabName.equals(getString(R.string.title_help))) {
                    selectHelpTab();
                }
            }
        });
        // The camera tab is selected on startup, which creates CameraTabFragment first.
        tabHost.setCurrentTabByTag(getString(R.string.title_camera));
    }

    private void setTabsEnabled(boolean enabled) {
        // The bound of 4 matches the four tabs added in setupTabs. A missing child is skipped
        // rather than dereferenced.
        for (int i = 0; i < 4; i += 1) {
            View tabView = tabHost.getTabWidget().getChildTabViewAt(i);
            if (tabView != null) {
                tabView.setEnabled(enabled);
            }
        }
    }

    //
    // ファームウェア更新
    //

    public void updateMediaBadge() {
        // バッジ表示の更新
        final int addedCount = StorageUtils.getPrefInt(this, "AddedNewMediaData");
        // The count is read on the calling thread, while the visibility change is posted to the UI
        // thread, so background callers can use this too. For example, a count of 2 shows the
        // badge, and 0 or a negative count hides it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != timelineTabView) {

                }

                if (null != storageTabView) {
                    if (addedCount > 0) {
                        storageTabView.findViewById(R.id.badge_layout).setVisibility(View.VISIBLE);
                    } else {
                        storageTabView.findViewById(R.id.badge_layout).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    public void updateFirmwareBadge() {
        // ファームウェアの更新情報の取得
        final boolean firmwareUpdateAvailable = AppUtil.isFirmwareUpdateAvailable(this);
        final String appDataDir = StorageUtils.getPrefString(App.getAppContext(), "AppDataDirectory", StorageUtils.getDocumentsPath(App.getAppContext()));
        String wrkPath = null;
        long connectedVersion = StorageUtils.getPrefLong(this, "ConnectedFirmwareVersion");
        if (VersionUtil.isValidSerial("GALROTRA", connectedVersion)) {
            // For example, a directory "<dir>" gives "<dir>/FIRMWARE/firmware.bin".
            // checkFirmwareUpdate and onCameraSettings build the same path.
            wrkPath = String.format("%s/%s/%s", appDataDir, "FIRMWARE", "firmware.bin");
        }

        if (null != wrkPath) {
            final File firmwareFile = new File(wrkPath);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != cameraTabView) {
                        if (firmwareUpdateAvailable && firmwareFile.exists()) {
                            cameraTabView.findViewById(R.id.badge_layout).setVisibility(View.VISIBLE);
                        } else {
                            cameraTabView.findViewById(R.id.badge_layout).setVisibility(View.INVISIBLE);
                        }
                    }

                    if (null != settingTabView) {
                    }
                }
            });
        }
    }

    /**
     * Blocking network call, run only from the background thread that onDisconnected starts. The
     * endpoint is R.string.url_fw_update formatted with the FirmwareServer preference, which falls
     * back to the homepage string.
     */
    private void checkFirmwareUpdate() {
        try {
            String url = getString(R.string.url_fw_update, StorageUtils.getPrefString(this, "FirmwareServer", getString(R.string.url_daction_homepage)));
            URL urlAddress = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlAddress.openConnection();
            if (null != conn) {
                try {
                conn.connect();
                int response = conn.getResponseCode();
                // A response other than HTTP 200 ends the check without downloading. The outer
                // finally still disconnects.
                if (response == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder builder = new StringBuilder();
                    try {
                    // readLine drops line breaks, so the body is joined into one string. Line
                    // breaks in the detail text come only from the "<br>" replacement below.
                    while (true) {
                        String wrkBuf = bufferedReader.readLine();
                        if (wrkBuf == null) {
                            break;
                        }
                        builder.append(wrkBuf);
                    }
                    } finally {
                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();
                    }

                    // JSONデータの処理
                    String stringData = builder.toString();
                    try {
                        JSONObject jsonData = new JSONObject(stringData);

                        // getLong throws JSONException when "version" is missing or not numeric.
                        // That is caught below, and nothing is downloaded.
                        long version = jsonData.getLong("version");

                        // Once getLong has succeeded, has("version") is always true, so
                        // versionString is the same field read as text.
                        String versionString = jsonData.has("version") ? jsonData.getString("version") : null;
                        // The server marks line breaks in the detail with "<br>". They become
                        // newlines for the firmware dialog's scrollable message.
                        String detailString = jsonData.has("detail") ? jsonData.getString("detail").replace("<br>", "\n") : null;
                        String urlString = jsonData.has("url") ? jsonData.getString("url") : null;

                        // 最新ファームウェアのダウンロードを行う
                        String appDir = StorageUtils.getPrefString(this, "AppDataDirectory", StorageUtils.getDocumentsPath(App.getAppContext()));
                        String firmwarePath = String.format("%s/%s/%s", appDir, "FIRMWARE", "firmware.bin");
                        File firmwareFile = new File(firmwarePath);
                        long newFirmwareVer = StorageUtils.getPrefLong(this, "NewFirmwareVersion");
                        // A download starts when no firmware.bin exists yet, or when the server
                        // version exceeds the stored NewFirmwareVersion and is at least
                        // VersionUtil.parseVersion("1.1.0"). For example, an existing file plus a
                        // server version equal to the stored one means no download.
                        if (!firmwareFile.exists() || (version > newFirmwareVer && version >= VersionUtil.parseVersion("1.1.0"))) {
                            downloadFirmware(version, versionString, detailString, urlString);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                } finally {
                conn.disconnect();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            AppLog.error("", "MalformedURLException: " + e.getLocalizedMessage());
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.error("", "IOException: " + e.getLocalizedMessage());
        }
    }

    private void downloadFirmware(long version, String versionStr, String details, String url) {
        // フォルダの作成
        String appDir = StorageUtils.getPrefString(this, "AppDataDirectory", StorageUtils.getDocumentsPath(this));
        File firmwareFile = new File(String.format("%s/%s", appDir, "FIRMWARE"));
        if (!firmwareFile.exists()) {
            if (firmwareFile.mkdirs()) {
                AppLog.info(TAG, "' " + firmwareFile.getAbsolutePath() + " ' is created.");
            }
        }

        // 最新ファームウェアのダウンロードを行う
        File zipFile = new File(firmwareFile.getAbsolutePath(), "firmware.zip");
        // The archive is fetched from R.string.url_fw_download on the same server preference into
        // FIRMWARE/firmware.zip. The callback carries the server's version, detail and URL, so the
        // dialog can be shown once the download reports success.
        FirmwareDownloader downloader = new FirmwareDownloader(this,
                getString(R.string.url_fw_download, StorageUtils.getPrefString(this, "FirmwareServer", getString(R.string.url_daction_homepage))),
                zipFile, new FirmwareDownloadCallback(this, version, versionStr, details, url));
        // execute only starts the download. Its outcome arrives later in
        // FirmwareDownloadCallback.onSuccess or onFailure.
        downloader.execute();
    }

    //
    // 国選択ダイアログ
    //

    public void showCountryDialog() {
        final Dialog dialog = new Dialog(this);
        // requestFeature must come before setContentView, because Android rejects window features
        // requested after content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_country_dialog);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.2f);

        // The dialog is as wide as the screen minus 20 pixels. For example, a 1080-pixel display
        // gives 1060.
        int width = getResources().getDisplayMetrics().widthPixels - 20;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width;
        dialog.getWindow().setAttributes(params);

        // Not cancelable, so back and outside taps are ignored and only the OK button closes the
        // dialog.
        dialog.setCancelable(false);

        // 日本
        dialog.findViewById(R.id.layout_button_jpn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.findViewById(R.id.layout_button_jpn).setBackgroundResource(R.drawable.btn_background_1);
                dialog.findViewById(R.id.layout_button_jpn).setSelected(true);
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTextColor(getResources().getColor(R.color.white));
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                dialog.findViewById(R.id.layout_button_usa).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_usa).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_usa)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_usa)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                dialog.findViewById(R.id.layout_button_hkg).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_hkg).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
        });

        // USA
        dialog.findViewById(R.id.layout_button_usa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.findViewById(R.id.layout_button_jpn).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_jpn).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                dialog.findViewById(R.id.layout_button_usa).setBackgroundResource(R.drawable.btn_background_1);
                dialog.findViewById(R.id.layout_button_usa).setSelected(true);
                ((TextView) dialog.findViewById(R.id.text_usa)).setTextColor(getResources().getColor(R.color.white));
                ((TextView) dialog.findViewById(R.id.text_usa)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                dialog.findViewById(R.id.layout_button_hkg).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_hkg).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
        });

        // 香港
        dialog.findViewById(R.id.layout_button_hkg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.findViewById(R.id.layout_button_jpn).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_jpn).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                dialog.findViewById(R.id.layout_button_usa).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_usa).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_usa)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_usa)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                dialog.findViewById(R.id.layout_button_hkg).setBackgroundResource(R.drawable.btn_background_1);
                dialog.findViewById(R.id.layout_button_hkg).setSelected(true);
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTextColor(getResources().getColor(R.color.white));
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
        });

        // OK
        dialog.findViewById(R.id.layout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();

                // 選択された国の項目を保存する
                SpeedUnit speed;
                DateFormat date;
                Region region;

                // USA maps to mph and month-first dates, Hong Kong to km/h and day-first dates.
                // Any other state, including Japan, falls back to km/h and year-first dates.
                if (dialog.findViewById(R.id.layout_button_usa).isSelected()) {
                    speed = SpeedUnit.MPH;
                    date = DateFormat.MMDDYYYY;
                    region = Region.USA;
                } else if (dialog.findViewById(R.id.layout_button_hkg).isSelected()) {
                    speed = SpeedUnit.KMH;
                    date = DateFormat.DDMMYYYY;
                    region = Region.HKG;
                } else {
                    speed = SpeedUnit.KMH;
                    date = DateFormat.YYYYMMDD;
                    region = Region.JPN;
                }

                // The enum values are stored as ints. The stored SelectedCountry value decides
                // whether onCreate shows this dialog again on later launches.
                StorageUtils.setPrefInt(MainActivity.this, "SelectedFormatSpeed", speed.getValue());
                StorageUtils.setPrefInt(MainActivity.this, "SelectedFormatDate", date.getValue());
                StorageUtils.setPrefInt(MainActivity.this, "SelectedCountry", region.getValue());
            }
        });

        // Clicking the Japan button on show makes it the preselected choice, so OK works even if
        // the user never taps a country.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // 日本のボタンを有効にしておく
                dialog.findViewById(R.id.layout_button_jpn).performClick();
            }
        });

        // Fonts of every view in the dialog are resized before it is shown.
        for (View v : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
            AppUtil.resizeFont(App.getAppContext(), v);
        }
        dialog.show();
    }

    //
    // インターフェース
    //

    public void initAppDataDirectory() {
        // AppとDATAのパスの初期化
        String dirApp = StorageUtils.getPrefString(this, "AppDataDirectory", null);
        String dirInternal = StorageUtils.getDocumentsPath(this);
        List<String> dirsExternal = StorageUtils.getExternalDocumentDirs(this);
        // Three cases. With no stored path, the internal documents path is saved. A stored path
        // that differs from the internal one is reset to internal only when the external document
        // directory list is null or empty. Otherwise the stored path is kept.
        if (null == dirApp) {
            StorageUtils.setPrefString(this, "AppDataDirectory", StorageUtils.getDocumentsPath(this));
        } else if (!dirApp.equals(dirInternal)) {
            if (null == dirsExternal || dirsExternal.isEmpty()) {
                StorageUtils.setPrefString(this, "AppDataDirectory", dirInternal);
            }
        }
    }

    public void setupTimelineFragment() {
        // The fragment is found by the same title tag that setupTabs used and handed to the
        // presenter. A timeline download starts only when no download is already running.
        TimelineFragment fragment = (TimelineFragment)getSupportFragmentManager()
                .findFragmentByTag(getString(R.string.title_timeline));
        mediaController.setTimelineFragment(fragment);

        if (!mediaController.isDownloading()) {
            mediaController.startTimelineDownload();
        }
    }

    /**
     * Cancels only the storage download. startMediaTasks cancels the timeline download. Both
     * finish the presenter, and both do nothing after onDestroy has cleared it.
     */
    public void stopMediaTasks() {
        if (null != mediaController) {
            mediaController.cancelStorageDownload();
            mediaController.onFinished();
        }
    }

    public void startMediaTasks() {
        if (null != mediaController) {
            mediaController.cancelTimelineDownload();
            mediaController.onFinished();
        }
    }

    public void updateStorageList(final List<StorageItem> ignoreList) {
        // The request is dropped, not queued, when any download is already running. ignoreList is
        // passed to the presenter unchanged.
        if (!mediaController.isDownloading()) {
            mediaController.startStorageDownload(ignoreList);
        }
    }

    public void setCameraFragment(CameraTabFragment fragment) {
        if (null != mediaController) {
            mediaController.setCameraFragment(fragment);
        }
    }

    //
    // 画面イベント
    //

    @Override
    public void showBottomMenu(StorageFragment.SelectionListener listener) {
        // The listener is stored before the tabs are locked, so the download and delete buttons
        // forward to it as soon as they can be clicked.
        menuBottomLayout.setVisibility(View.VISIBLE);

        bottomMenuListener = listener;
        bottomMenuShown = true;
        setTabsEnabled(false);
    }

    @Override
    public void hideBottomMenu() {
        // Unhides the tabs and notifies the listener that the menu closed. The listener stays
        // registered, but the hidden buttons cannot be clicked.
        menuBottomLayout.setVisibility(View.INVISIBLE);

        bottomMenuShown = false;
        setTabsEnabled(true);
        if (null != bottomMenuListener) {
            bottomMenuListener.onMenuClosed();
        }
    }

    //
    // ファイル一覧イベント
    //

    public void showStorageFiles(StorageFragment fragment, final StorageAdapter.OnItemClickListener onItemClickListener) {
        if (null != mediaController) {
            mediaController.showStorageFiles(fragment, onItemClickListener);
        }
    }

    public void setTimelineFragment(TimelineFragment fragment) {
        if (null != mediaController) {
            mediaController.setTimelineFragment(fragment);
        }
    }

    public void showSendingPopup() {
        // Only one sending popup can exist at a time. A second call while it is shown does
        // nothing.
        if (null != sendingPopup) {
            return;
        }

        sendingPopup = new PopupWindow(this);
        View layout = getLayoutInflater().inflate(R.layout.popup_firmware_sending_animation, null);
        sendingPopup.setContentView(layout);
        // -1 is the value of MATCH_PARENT, so the popup covers the whole window. A null background
        // leaves the layout's own drawing visible.
        sendingPopup.setHeight(-1);
        sendingPopup.setWidth(-1);
        sendingPopup.setBackgroundDrawable(null);
        sendingPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);

        // The frame animation is the image view's background drawable. It starts with the popup
        // and is stopped by the dismiss listener.
        final AnimationDrawable animation = (AnimationDrawable)layout.findViewById(R.id.image_animation).getBackground();
        animation.start();

        sendingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                animation.stop();
            }
        });
    }

    public void showUpdatePopup() {
        if (null != updatePopup) {
            return;
        }

        updatePopup = new PopupWindow(this);
        View layout = getLayoutInflater().inflate(R.layout.popup_firmware_update_animation, null);
        updatePopup.setContentView(layout);
        updatePopup.setHeight(-1);
        updatePopup.setWidth(-1);
        updatePopup.setBackgroundDrawable(null);
        updatePopup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        // A touch anywhere dismisses the popup. Returning false lets the touch continue to normal
        // handling.
        updatePopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismissUpdatePopup();
                return false;
            }
        });

        // Auto-dismisses after 20000 ms if no touch came first. The delayed dismiss checks for
        // null, so a touch followed by the timeout dismisses once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissUpdatePopup();
            }
        }, 20000);
    }

    public void dismissUpdatePopup() {
        // new Handler() binds to the calling thread's looper, so this must run on a thread with a
        // looper, such as the UI thread. The 100 ms delay and the null check make repeated calls
        // harmless.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (null != updatePopup) {
                    updatePopup.dismiss();
                    updatePopup = null;
                }
            }
        }, 100);
    }

    public void showFailedUpdatePopup() {
        // Shares updatePopup with showUpdatePopup, so a failure popup is not shown while a success
        // popup is still up. It has no timeout and closes only on touch.
        if (null != updatePopup) {
            return;
        }

        updatePopup = new PopupWindow(this);
        View layout = getLayoutInflater().inflate(R.layout.popup_failed_firmware_update_animation, null);
        updatePopup.setContentView(layout);
        updatePopup.setHeight(-1);
        updatePopup.setWidth(-1);
        updatePopup.setBackgroundDrawable(null);
        updatePopup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        updatePopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismissFailedPopup();
                return false;
            }
        });
    }

    public void dismissFailedPopup() {
        // Clears the same updatePopup field as dismissUpdatePopup, so either method closes
        // whichever of the two popups is showing.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (null != updatePopup) {
                    updatePopup.dismiss();
                    updatePopup = null;
                }
            }
        }, 100);
    }

    public void dismissSendingPopup() {
        // Both firmware callbacks call this and then immediately show the result popup. The
        // sending popup is closed 100 ms later, through its own field.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != sendingPopup) {
                    sendingPopup.dismiss();
                    sendingPopup = null;
                }
            }
        }, 100);
    }

    //
    // ファームウェアの更新
    //

    public void showFirmwareAvailableDialog(String version, final long intVersion, String detail, final String url) {
        // ダイアログ表示の確認
        if (firmwareDialog == null) {
            firmwareDialog = new FwAlertDialog(this);
        }

        // Both buttons store intVersion as CheckedFirmwareVersion, which is how
        // FirmwareDownloadCallback avoids offering the same version again. The negative button
        // also opens url in a viewer, posted to run after the dialog has closed.
        firmwareDialog.setScrollableMessage(detail);
        firmwareDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firmwareDialog.dismissIfShowing();

                StorageUtils.setPrefLong(MainActivity.this, "CheckedFirmwareVersion", intVersion);
            }
        });
        firmwareDialog.setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firmwareDialog.dismissIfShowing();

                StorageUtils.setPrefLong(MainActivity.this, "CheckedFirmwareVersion", intVersion);

                // ダイアログを閉じたらURLを開く
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
            }
        });
        firmwareDialog.show();
    }

    //
    // カメラの接続
    //

    public CameraConnection getCameraConnection() {
        // Built once: later calls return the same instance with the same listener. The UDP port is
        // allocated only when the connection is first created.
        if (null == cameraConnection) {
            cameraConnection = new CameraConnection(this, this);
            cameraConnection.setCameraListener(new CameraConnection.CameraListener() {
                @Override
                public void onError(Exception error) {
                    // Ignore
                }

                @Override
                public void onSessionOpening() {
                    // Ignore
                }

                @Override
                public void onSessionOpened(boolean completed) {
                    // Ignore
                }

                @Override
                public void onCameraSettings(boolean bootUpSucceeded, String firmwareString, String deviceName) {
                    // The raw string and its parsed value are both stored. A null firmware string
                    // keeps whatever was stored before, so the checks below can compare against an
                    // older version.
                    if (null != firmwareString) {
                        long connectedVersion = VersionUtil.parseVersion(firmwareString);
                        AppLog.info(TAG, "ConnectedFirmwareVersion: " + firmwareString + " → " + connectedVersion);
                        StorageUtils.setPrefLong(MainActivity.this, "ConnectedFirmwareVersion", connectedVersion);
                        StorageUtils.setPrefString(MainActivity.this, "FirmwareVersion", firmwareString);
                    }

                    // バージョン解析
                    if (!skipFirmwareCheck) {
                        updateFirmwareBadge();

                        if (AppUtil.isFirmwareUpdateAvailable(MainActivity.this)) {
                            // バッジ表示の確認
                            String appDir = StorageUtils.getPrefString(MainActivity.this, "AppDataDirectory", StorageUtils.getDocumentsPath(MainActivity.this));
                            long connectedVersion = VersionUtil.parseVersion(firmwareString);
                            String wrkPath = null;
                            if (VersionUtil.isValidSerial("GALROTRA", connectedVersion)) {
                                wrkPath = String.format("%s/%s/%s", appDir, "FIRMWARE", "firmware.bin");
                            }

                            if (null != wrkPath) {
                                File firmwareFile = new File(wrkPath);
                                // The confirm dialog needs the image on disk. The null check stops
                                // repeated settings callbacks from opening a second copy.
                                if (firmwareFile.exists() && firmwareUpdateDialog == null) {
                                    // ダイアログを表示
                                    firmwareUpdateDialog = new Dialog(MainActivity.this);
                                    // As in showCountryDialog, the window feature must be
                                    // requested before setContentView.
                                    firmwareUpdateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                    firmwareUpdateDialog.setContentView(R.layout.custom_alert_confirm_firmware_update_dialog);
                                    firmwareUpdateDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                    firmwareUpdateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    firmwareUpdateDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    firmwareUpdateDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                    firmwareUpdateDialog.getWindow().setDimAmount(0.75f);

                                    // The dialog is as wide as the screen minus 20 pixels, which
                                    // replaces the MATCH_PARENT width set by setLayout just above.
                                    int width = getResources().getDisplayMetrics().widthPixels - 20;
                                    WindowManager.LayoutParams params = firmwareUpdateDialog.getWindow().getAttributes();
                                    params.width = width;
                                    firmwareUpdateDialog.getWindow().setAttributes(params);

                                    final String filePath = wrkPath;
                                    firmwareUpdateDialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The flag is set first so that settings arriving
                                            // during the transfer do not reopen the dialog. The
                                            // dialog field is cleared so that a later check could
                                            // build a new one.
                                            skipFirmwareCheck = true;
                                            firmwareUpdateDialog.dismiss();
                                            firmwareUpdateDialog = null;

                                            // When the presenter reports a download in progress
                                            // and its mode field is 0, startMediaTasks cancels the
                                            // timeline download before the firmware is sent.
                                            if (mediaController.isDownloading() && mediaController.mode == 0) {
                                                startMediaTasks();
                                            }

                                            showSendingPopup();

                                            // The updater's callbacks may come off the UI thread,
                                            // so both post their popup changes through
                                            // runOnUiThread. In each case the sending popup is
                                            // closed and the success or failure popup replaces it.
                                            final FirmwareUpdater updator = new FirmwareUpdater(MainActivity.this, new FirmwareUpdater.UpdateCallback() {
                                                @Override
                                                public void onFailure() {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dismissSendingPopup();
                                                            showFailedUpdatePopup();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dismissSendingPopup();
                                                            showUpdatePopup();
                                                        }
                                                    });
                                                }
                                            });
                                            // Sends the firmware.bin path checked above.
                                            updator.sendFirmware(filePath);
                                        }
                                    });

                                    firmwareUpdateDialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Declining also sets skipFirmwareCheck, so the offer
                                            // does not return until the activity is created again.
                                            skipFirmwareCheck = true;
                                            firmwareUpdateDialog.dismiss();
                                            firmwareUpdateDialog = null;
                                        }
                                    });

                                    for (View view : AppUtil.getAllViews(firmwareUpdateDialog.getWindow().getDecorView())) {
                                        AppUtil.resizeFont(App.getAppContext(), view);
                                    }
                                    firmwareUpdateDialog.show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onSessionClosed(boolean completed) {
                    // Ignore
                }

                @Override
                public void onSessionCloseRequested() {
                    // Ignore
                }

                @Override
                public void onDeviceMismatch() {
                    // Posted to the UI thread because the dialog touches views. It is a
                    // single-button error dialog with no click action.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SingleDialog dialog = new SingleDialog(MainActivity.this);
                            dialog.setMessage(R.string.string_error_connected_daction_360_dual);
                            dialog.setPositiveButton(null);
                            dialog.show();
                        }
                    });
                }

                @Override
                public void onConnectionChecked(boolean connected) {
                    // Ignore
                }

                @Override
                public void onModeChanged(String mode) {
                    // Ignore
                }

                @Override
                public void onDisconnected() {
                    AppLog.error(TAG, "onCameraNotFound");
                    // Off the main thread: the check and its download talk to the web server.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkFirmwareUpdate();
                        }
                    }).start();
                }

                @Override
                public void onReconnecting() {
                    AppLog.error(TAG, "onCameraDisconnected");
                    // Cancels the timeline download and then the storage download, the same pair
                    // onDestroy uses.
                    startMediaTasks();
                    stopMediaTasks();
                }
            });
            cameraConnection.allocateUdpPort();
        }
        return cameraConnection;
    }

    public void showStorageTab() {
        // Does nothing before onCreate has built the tabs, unlike the private select methods,
        // which assume tabHost is set.
        if (null != tabHost) {
            tabHost.setCurrentTabByTag(getString(R.string.title_storage));
        }
    }
}
