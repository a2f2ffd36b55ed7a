/*
 * Runs the camera tab. It shows the live preview in a GLWarpingView and lets the user record
 * video, take photos, and change resolution, exposure and WDR. It reports connection state through
 * popups, a reload button and a notification list. onCreate must run first: it takes the hosting
 * MainActivity, registers a CameraConnection.CameraListener, and creates the CameraPresenter, the
 * one-second RepeatingTask and the drive-mode warning; onCreateView then wires the widgets, and
 * onResume resets the controls and calls connect(). Many presenter callbacks check that the
 * activity is alive and then move to the UI thread with runOnUiThread. The fields recordState,
 * recordingPattern, videoResolutionMode, videoResolution and driveMode decide which shutter
 * buttons are visible and enabled, and setShutterMode re-runs setSettingValue and setStorageStatus
 * so both button rows follow each change.
 */
package jp.co.galrotra.daction360.activity.camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.CameraConnection;
import jp.co.galrotra.daction360.activity.MainActivity;
import jp.co.galrotra.daction360.activity.SelectionListener;
import jp.co.galrotra.daction360.activity.VersionUtil;
import jp.co.galrotra.daction360.activity.camera.ExposureView.ExposureView;
import jp.co.galrotra.daction360.activity.camera.RecButton.Photo4KButton;
import jp.co.galrotra.daction360.activity.camera.RecButton.PhotoFullHDButton;
import jp.co.galrotra.daction360.activity.camera.RecButton.RecordButtonBase;
import jp.co.galrotra.daction360.activity.camera.RecButton.Video4KButton;
import jp.co.galrotra.daction360.activity.camera.RecButton.VideoFullHDButton;
import jp.co.galrotra.daction360.activity.camera.RecButton.VideoZengoButton;
import jp.co.galrotra.daction360.activity.camera.setting.CameraPreferenceActivity;
import jp.co.galrotra.daction360.activity.settings.CameraMode;
import jp.co.galrotra.daction360.activity.settings.CutMode;
import jp.co.galrotra.daction360.activity.settings.ExposureCompensation;
import jp.co.galrotra.daction360.activity.settings.Language;
import jp.co.galrotra.daction360.activity.settings.RecordingPattern;
import jp.co.galrotra.daction360.activity.settings.RecordingState;
import jp.co.galrotra.daction360.activity.settings.ResolutionSimple;
import jp.co.galrotra.daction360.activity.settings.ResolutionWithFrameRate;
import jp.co.galrotra.daction360.activity.settings.SoundSensitivity;
import jp.co.galrotra.daction360.activity.settings.Switch2;
import jp.co.galrotra.daction360.dialog.AttentionDialog;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.ClipMetadata;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.view.CMImageView;
import jp.co.galrotra.daction360.view.GLWarpingView;
import jp.co.galrotra.daction360.view.NotificationItemView;
import jp.co.galrotra.daction360.view.NotificationLayout;

@SuppressWarnings("deprecation")
public class CameraTabFragment
	extends Fragment
	implements CameraView, CameraPresenter.ConnectionObserver, View.OnClickListener
{
	/**
	 * Log tag for the gesture-listener traces written through AppLog.
	 */
	static final String TAG = CameraTabFragment.class.getSimpleName();

	/**
	 * Set in onCreate from getActivity(); callbacks that can arrive late check it for null and
	 * isDestroyed() before posting work to the UI thread.
	 */
	private MainActivity mainActivity;
	/**
	 * Wall-clock milliseconds captured in toggleRecording when a recording starts;
	 * elapsedTimeUpdater subtracts it from the current time, so a tick 65000 ms later shows 65
	 * seconds.
	 */
	private long recordStartTime;

	/**
	 * Starts invisible in onCreateView and becomes visible once setPreview gets a frame or
	 * setMediaStatus reports a mode; onDisconnected hides it again.
	 */
	private GLWarpingView warpingView;

	/**
	 * Firmware-update badge; onResume and the connection callbacks show it only when AppUtil
	 * reports an update and firmware.bin exists under the app data directory.
	 */
	private FrameLayout badgeLayout;
	private ImageView reloadButton;
	private CMImageView openSettingButton;

	private TimelengthLabel timeLengthLabel;
	private TextView dateTimeLabel;

	/**
	 * Overlay that hosts both resolution menus; a tap on it outside the choices reaches onClick
	 * and closes whichever menu is open.
	 */
	private RelativeLayout changeResolutionLayout;
	private LinearLayout changePhotoResolutionLayout;
	private ImageView photoResolution4kButton;
	private ImageView photoResolutionFullHdButton;
	/**
	 * The alpha images mark the active choice in each menu; each show*ResolutionMenu method shows
	 * one image of its own pair and hides both images of the other pair.
	 */
	private ImageView photoResolution4kAlpha;
	private ImageView photoResolutionFullHdAlpha;
	private LinearLayout changeVideoResolutionLayout;
	private ImageView videoResolution4kButton;
	private ImageView videoResolutionFullHdButton;
	private ImageView videoResolution4kAlpha;
	private ImageView videoResolutionFullHdAlpha;
	/**
	 * Shown when the FullHD photo button is long-pressed in drive mode, together with disabling
	 * the 4K photo choice; the other menu paths hide it.
	 */
	private TextView errorPhotoResolutionLabel;

	/**
	 * Cut-mode buttons in fixed order: original, twincut, panoramacut, anglecut. Index 0 is
	 * selected at inflate time, setMediaStatus reselects the original button, and
	 * selectWarpingMode leaves only the tapped button selected.
	 */
	private ArrayList<ImageView> modeButtons = new ArrayList<>();
	/**
	 * Flip toggle kept outside modeButtons, so choosing a cut mode never clears its selected
	 * state.
	 */
	private ImageView mode180Button;

	/**
	 * Shutter buttons; setSettingValue shows one of the three video buttons and setStorageStatus
	 * shows one of the two photo buttons, hiding the others.
	 */
	private Video4KButton videoButton4k;
	private VideoFullHDButton videoButtonFullHd;
	private VideoZengoButton videoButtonZengo;
	private Photo4KButton photoButton4k;
	private PhotoFullHDButton photoButtonFullHd;

	private TextView videoStorageLabel;
	private TextView photoStorageLabel;
	private BatteryLevelImageView batteryLevelImage;

	private CMImageView exposureButton;
	private PopupWindow connectingPopup;
	private PopupWindow loadingPopup;
	private PopupWindow settingPopup;
	private ExposureView exposureView;
	/**
	 * Current exposure compensation; setExposure overwrites it with what the camera reports, and
	 * increaseExposure/decreaseExposure step it before sending it.
	 */
	private ExposureCompensation exposureLevel = ExposureCompensation.ZERO;

	private ImageView wdrButton;
	/**
	 * Last WDR switch state shown by setFirmwareInfo; a tap on the WDR button sends the opposite
	 * of this value.
	 */
	private Switch2 wdrState = Switch2.OFF;
	private ImageView wdrOperationModeButton;
	/**
	 * Last WDR strength shown by setCameraInfo; each tap on the strength button moves HIGH to LOW,
	 * LOW to OFF and any other value to HIGH.
	 */
	private SoundSensitivity wdrStrength = SoundSensitivity.OFF;
	private LinearLayout helpButton;
	/**
	 * Cleared in onCreateView and set by the first preview frame, so the help-button hide timer is
	 * scheduled once per inflated view.
	 */
	private boolean hideHelpTimerStarted;

	private ProgressBar downloadProgressBar;
	private ImageView downloadThumbnail;
	private Switch autoDownloadSwitch;

	private NotificationLayout notificationLayout;

	/**
	 * Created in onCreate with this fragment as its view and connection observer; onResume calls
	 * connect(), onPause cancels its callbacks and onDestroy releases it.
	 */
	private CameraPresenter cameraController;

	/**
	 * Created when the fragment object is constructed, so it posts to that thread's looper;
	 * hideLoading and elapsedTimeUpdater use it for delayed work.
	 */
	private Handler handler = new Handler();

	/**
	 * Recreated on every tap of the settings button; resetControls dismisses the latest one if it
	 * is still showing.
	 */
	private AttentionDialog settingsDialog;

	/**
	 * Set once camera settings arrive and cleared on each onResume().
	 */
	private boolean connectionErrorShown;

	/**
	 * Defaults used until the camera reports its settings. setSettingValue replaces
	 * recordingPattern and videoResolutionMode, which choose the video shutter button and the
	 * video resolution menu marker.
	 */
	private RecordingPattern recordingPattern = RecordingPattern.RECORDING_PATTERN_DEFAULT;
	private ResolutionWithFrameRate videoResolutionMode = ResolutionWithFrameRate.RESOLUTION_FULLHD;

	/**
	 * setShutterMode replaces recordState, setStorageStatus replaces videoResolution (which
	 * decides the photo button and the photo menu marker), and setMediaStatus replaces driveMode.
	 */
	private RecordingState recordState = RecordingState.UNRECORDING;
	private ResolutionSimple videoResolution = ResolutionSimple.RESOLUTION_FULLHD;
	private CameraMode driveMode = CameraMode.DRIVE_MODE;

	/**
	 * Seconds shown on the recording label by elapsedTimeUpdaterTick, which displays the value and
	 * then adds one; setElapsed overwrites it and resetRecordingTimer returns it to 0.
	 */
	private long elapsedSeconds = 0;
	/**
	 * Three-second message shown when the resolution becomes 4K in drive mode, where the 4K photo
	 * button stays disabled; built in onCreate.
	 */
	private OneShotDialog driveWarningToast;

	/**
	 * Calls elapsedTimeUpdaterTick every 1000 ms; hide() starts it through startRecordingTimer and
	 * resetRecordingTimer stops it.
	 */
	private RepeatingTask pollTimer;

	// manage the visiblility of the download thumbnail
	private Handler thumbnailHandler;
	/**
	 * Posted by showFileInfo 3000 ms after a thumbnail appears and removed by showLoading when the
	 * next download starts, so an older timer cannot hide a newer thumbnail. It checks the
	 * activity and hops to the UI thread before touching the view.
	 */
	private Runnable hideThumbnailRunnable = new Runnable() {
		@Override
		public void run() {
			if (mainActivity != null && !mainActivity.isDestroyed()) {
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (downloadThumbnail != null) {
							downloadThumbnail.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}
	};

	/**
	 * Reposts itself every 1000 ms through handler and shows whole seconds since recordStartTime;
	 * the integer division drops the remainder, so 65999 ms shows 65.
	 */
	private Runnable elapsedTimeUpdater = new Runnable() {
		@Override
		public void run() {
			Date now = new Date();
			long elapsed = (now.getTime() - recordStartTime) / 1000;

			if (timeLengthLabel != null) {
				timeLengthLabel.setSecond(elapsed);
			}

			if (handler != null) {
				handler.postDelayed(elapsedTimeUpdater, 1000);
			}
		}
	};

	/**
	 * True between onResume and onPause; showConnectingPopup, clearPreview, refresh,
	 * showVoiceLanguageDialog, showNotification and several connection callbacks do nothing while
	 * it is false.
	 */
	private boolean resumed;
	/**
	 * Language picked in the voice dialog; set back to English each time the dialog opens, and
	 * only the English choice sends a command to the camera.
	 */
	private boolean voiceLanguageEnglish = true;
	// flag describing whether the voice language selection dialog should not be shown again
	private boolean doNotShowVoiceDialogAgain = false;
	/**
	 * Cleared in onCreate; setPreview drops frames while it is true.
	 */
	private boolean stopped = false;

	/**
	 * Inflates the tab, looks up and wires each widget, and leaves the shutter buttons disabled
	 * and the preview, timer label, exposure, WDR and download widgets hidden until camera
	 * callbacks fill them in. It depends on onCreate having set mainActivity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_camera, container, false);

		openSettingButton = (CMImageView) view.findViewById(R.id.open_camera_setting);
		openSettingButton.setOnClickListener(this);
		reloadButton = (ImageView) view.findViewById(R.id.camera_reload_button);
		reloadButton.setOnClickListener(this);

		badgeLayout = (FrameLayout) view.findViewById(R.id.badge_layout);

		warpingView = (GLWarpingView) view.findViewById(R.id.glwarpview);
		warpingView.setVisibility(View.INVISIBLE);

		videoStorageLabel = (TextView) view.findViewById(R.id.text_video_storage);
		photoStorageLabel = (TextView) view.findViewById(R.id.text_photo_storage);
		batteryLevelImage = (BatteryLevelImageView) view.findViewById(R.id.icon_battery_level);
		dateTimeLabel = (TextView) view.findViewById(R.id.camera_date_time);

		// set up mode buttons
		modeButtons.clear();
		modeButtons.add((ImageView) view.findViewById(R.id.btn_mode_original));
		modeButtons.add((ImageView) view.findViewById(R.id.btn_mode_twincut));
		modeButtons.add((ImageView) view.findViewById(R.id.btn_mode_panoramacut));
		modeButtons.add((ImageView) view.findViewById(R.id.btn_mode_anglecut));

		for (ImageView button : modeButtons) {
			button.setOnClickListener(this);
		}

		// Because the first button is selected before performClick, the click reaches
		// selectWarpingMode and returns there, since that method ignores already-selected buttons;
		// the warping mode is left unchanged.
		modeButtons.get(0).setSelected(true);
		modeButtons.get(0).performClick();

		mode180Button = (ImageView) view.findViewById(R.id.btn_mode_180);
		mode180Button.setOnClickListener(this);

		videoButton4k = (Video4KButton) view.findViewById(R.id.button_video_4k);
		videoButton4k.setEnabled(false);
		// A single tap toggles recording and a long press opens the video resolution menu, both
		// only while the button is enabled; the other gesture callbacks only log and return false.
		videoButton4k.setGestureListener(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				AppLog.info(TAG, "onDown: " + e.toString());
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
								   float velocityY) {
				AppLog.info(TAG, "onFling: " + e1.toString());
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				AppLog.info(TAG, "onLongPress: " + e.toString());
				if(videoButton4k.isEnabled()) {
					showVideoResolutionMenu();
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
									float distanceY) {
				AppLog.info(TAG, "onScroll: " + e1.toString());
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				AppLog.info(TAG, "onShowPress: " + e.toString());
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				AppLog.info(TAG, "onSingleTapUp: " + e.toString());
				if(videoButton4k.isEnabled()) {
					toggleRecording();
				}
				return false;
			}

		});

		videoButtonFullHd = (VideoFullHDButton) view.findViewById(R.id.button_video_fullhd);
		videoButtonFullHd.setEnabled(false);
		videoButtonFullHd.setGestureListener(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				AppLog.info(TAG, "onDown: " + e.toString());
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				AppLog.info(TAG, "onFling: " + e1.toString());
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				AppLog.info(TAG, "onLongPress: " + e.toString());
				if(videoButtonFullHd.isEnabled()) {
					showVideoResolutionMenu();
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
				AppLog.info(TAG, "onScroll: " + e1.toString());
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				AppLog.info(TAG, "onShowPress: " + e.toString());
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				AppLog.info(TAG, "onSingleTapUp: " + e.toString());
				if(videoButtonFullHd.isEnabled()) {
					toggleRecording();
				}
				return false;
			}

		});

		videoButtonZengo = (VideoZengoButton) view.findViewById(R.id.button_video_zengo);
		videoButtonZengo.setEnabled(false);
		// Same pattern as the other video buttons, except that a long press only logs, so the
		// resolution menu cannot be opened from this button.
		videoButtonZengo.setGestureListener(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				AppLog.info(TAG, "onDown: " + e.toString());
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				AppLog.info(TAG, "onFling: " + e1.toString());
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				AppLog.info(TAG, "onLongPress: " + e.toString());
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
				AppLog.info(TAG, "onScroll: " + e1.toString());
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				AppLog.info(TAG, "onShowPress: " + e.toString());
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				AppLog.info(TAG, "onSingleTapUp: " + e.toString());
				if(videoButtonZengo.isEnabled()) {
					toggleRecording();
				}
				return false;
			}

		});
		// Starts hidden; setSettingValue shows it only in drive mode with a non-default recording
		// pattern.
		videoButtonZengo.setVisibility(View.INVISIBLE);

		photoButton4k = (Photo4KButton) view.findViewById(R.id.button_photo_4k);
		photoButton4k.setEnabled(false);
		// A single tap takes a picture and a long press hides the drive-mode error label and opens
		// the photo resolution menu, both only while enabled.
		photoButton4k.setGestureListener(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				AppLog.info(TAG, "onDown: " + e.toString());
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				AppLog.info(TAG, "onFling: " + e1.toString());
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				AppLog.info(TAG, "onLongPress: " + e.toString());
				if(photoButton4k.isEnabled()) {
					errorPhotoResolutionLabel.setVisibility(View.INVISIBLE);
					showPhotoResolutionMenu();
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
				AppLog.info(TAG, "onScroll: " + e1.toString());
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				AppLog.info(TAG, "onShowPress: " + e.toString());
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				AppLog.info(TAG, "onSingleTapUp: " + e.toString());
				if(photoButton4k.isEnabled()) {
					takePicture();
}
				return false;
			}

		});

		photoButtonFullHd = (PhotoFullHDButton) view.findViewById(R.id.button_photo_fullhd);
		photoButtonFullHd.setEnabled(false);
		photoButtonFullHd.setGestureListener(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				AppLog.info(TAG, "onDown: " + e.toString());
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				AppLog.info(TAG, "onFling: " + e1.toString());
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				AppLog.info(TAG, "onLongPress: " + e.toString());
				if(photoButtonFullHd.isEnabled()) {
					// In drive mode the 4K photo choice is disabled and the error label is shown;
					// in any other mode the 4K choice is enabled again, so an earlier drive-mode
					// long press does not leave it disabled.
					if(driveMode == CameraMode.DRIVE_MODE) {
						errorPhotoResolutionLabel.setVisibility(View.VISIBLE);
						photoResolution4kButton.setEnabled(false);
					} else {
						errorPhotoResolutionLabel.setVisibility(View.INVISIBLE);
						photoResolution4kButton.setEnabled(true);
					}
					showPhotoResolutionMenu();
}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
				AppLog.info(TAG, "onScroll: " + e1.toString());
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				AppLog.info(TAG, "onShowPress: " + e.toString());
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				AppLog.info(TAG, "onSingleTapUp: " + e.toString());
				if(photoButtonFullHd.isEnabled()) {
					takePicture();
				}
				return false;
			}

		});

		// Hidden until toggleRecording starts a recording.
		timeLengthLabel = (TimelengthLabel) view.findViewById(R.id.label_timelength);
		timeLengthLabel.setVisibility(View.INVISIBLE);

		changeResolutionLayout = (RelativeLayout) view.findViewById(R.id.change_resolution_layout);
		changeResolutionLayout.setOnClickListener(this);
		changePhotoResolutionLayout = (LinearLayout) view.findViewById(R.id.change_photo_resolution_layout);
		changeVideoResolutionLayout = (LinearLayout) view.findViewById(R.id.change_video_resolution_layout);
		// Each resolution choice routes to onClick, which closes the menu and sends a command only
		// when the choice differs from the current value.
		photoResolution4kButton = (ImageView) view.findViewById(R.id.change_photo_resolution_4k);
		photoResolution4kButton.setOnClickListener(this);
		photoResolutionFullHdButton = (ImageView) view.findViewById(R.id.change_photo_resolution_fullhd);
		photoResolutionFullHdButton.setOnClickListener(this);
		photoResolution4kAlpha = (ImageView) view.findViewById(R.id.alpha_photo_resolution_4k);
		photoResolutionFullHdAlpha = (ImageView) view.findViewById(R.id.alpha_photo_resolution_fullhd);
		videoResolution4kButton = (ImageView) view.findViewById(R.id.change_video_resolution_4k);
		videoResolution4kButton.setOnClickListener(this);
		videoResolutionFullHdButton = (ImageView) view.findViewById(R.id.change_video_resolution_fullhd);
		videoResolutionFullHdButton.setOnClickListener(this);
		videoResolution4kAlpha = (ImageView) view.findViewById(R.id.alpha_video_resolution_4k);
		videoResolutionFullHdAlpha = (ImageView) view.findViewById(R.id.alpha_video_resolution_fullhd);
		errorPhotoResolutionLabel = (TextView) view.findViewById(R.id.error_photo_resolution_layout);

		exposureButton = (CMImageView) view.findViewById(R.id.btn_exposure);
		exposureButton.setOnClickListener(this);
		exposureButton.setVisibility(View.INVISIBLE);

		exposureView = (ExposureView) view.findViewById(R.id.layout_exposure);
		exposureView.setVisibility(View.INVISIBLE);
		// The minus and plus buttons inside ExposureView step exposureLevel and push it to the
		// camera.
		exposureView.setMinusButtonListner(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				decreaseExposure(view);
			}
		});
		exposureView.setPlusButtonListner(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				increaseExposure(view);
			}
		});

		wdrButton = (ImageView) view.findViewById(R.id.wdr_button);
		wdrButton.setOnClickListener(this);
		wdrButton.setVisibility(View.INVISIBLE);

		// Hidden until setCameraInfo reports a strength; the plain WDR button likewise waits for
		// setFirmwareInfo.
		wdrOperationModeButton = (ImageView) view.findViewById(R.id.wdr_for_operation_mode_button);
		wdrOperationModeButton.setOnClickListener(this);
		wdrOperationModeButton.setVisibility(View.INVISIBLE);

		helpButton =  (LinearLayout) view.findViewById(R.id.help_button);
		helpButton.setOnClickListener(this);
		hideHelpTimerStarted = false;

		FrameLayout downloadThumbnailBase = (FrameLayout) view.findViewById(R.id.download_thumbnail_base);
		downloadThumbnail = (ImageView) view.findViewById(R.id.download_thumbnail);
		downloadThumbnail.setVisibility(View.INVISIBLE);

		downloadProgressBar = (ProgressBar) view.findViewById(R.id.download_progress_bar);
		downloadProgressBar.setVisibility(View.INVISIBLE);


		// first-visit notice popup
		if(!StorageUtils.getPrefBoolean(mainActivity, "didNoticeCamera")){
			// This reads mainActivity, so onCreate() must already have assigned it before this method
			// inflates the view.
			final PopupWindow noticePopup = new PopupWindow(mainActivity);
			// Inflated with a null root because the view becomes the popup's content, not a child
			// of the tab layout.
			final View popupView = mainActivity.getLayoutInflater().inflate(R.layout.popup_notice_camera, null);
			noticePopup.setContentView(popupView);


			// The popup covers the content area and sits just below the status bar, so its height
			// and y offset both come from AppUtil.
			noticePopup.setHeight(AppUtil.getContentHeight(mainActivity));
			noticePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			noticePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			noticePopup.showAtLocation(popupView, Gravity.TOP, 0, AppUtil.getStatusBarHeight(mainActivity));

			// Any touch dismisses the notice and stores didNoticeCamera so it does not appear on
			// later visits; returning false lets the touch carry on to the popup.
			noticePopup.setTouchInterceptor(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					noticePopup.dismiss();

					StorageUtils.setPrefBoolean(mainActivity, "didNoticeCamera", true);
					return false;
				}
			});
		}



		// set up the notification dialog
		notificationLayout = (NotificationLayout) view.findViewById(R.id.notification_layout);
		// Tapping an item's text button removes that item; when its title matches the
		// cannot-connect button title, a VIEW intent opens the URL built from url_cannot_connect
		// with the homepage URL as its argument.
		notificationLayout.setListener(new NotificationLayout.NotificationListener() {
			@Override
			public void onClick(View view) {}

			@Override
			public void onTextButtonClick(View view)
			{
				if (view == null) {
					return;
				}

				String buttonTitle = ((NotificationItemView)view).getTextButtonTitle();

				if (notificationLayout != null)
				{
					notificationLayout.removeNotification(view);
				}

				// The match is on the button title text, so any notification whose button carries
				// that title opens the page.
				if (buttonTitle.equals(mainActivity.getString(R.string.string_error_button_title_cannot_connect))) {
					Uri uri = Uri.parse(mainActivity.getString(R.string.url_cannot_connect, mainActivity.getString(R.string.url_daction_homepage)));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					CameraTabFragment.this.startActivity(intent);
				}
			}
		});

		// Applies AppUtil's font scaling to every view in the inflated tree; the dialogs do the
		// same with their decor views.
		for(View v1 : AppUtil.getAllViews(view)) {
			AppUtil.resizeFont(App.getAppContext(),v1);
		}

		return view;
	}

	/**
	 * Puts the controls back in their disconnected state; onResume calls it before connect(). The
	 * shutter buttons stay disabled until setRecordTime or setSettingValue enables them. The
	 * storage labels hold fixed placeholder text until setRecordTime and setRemainingTime replace
	 * it. The loading popup goes after hideLoading's one-second delay.
	 */
	public void resetControls() {
		videoButtonFullHd.setEnabled(false);
		videoButton4k.setEnabled(false);
		videoButtonZengo.setEnabled(false);
		photoButtonFullHd.setEnabled(false);
		photoButton4k.setEnabled(false);
		timeLengthLabel.setVisibility(View.INVISIBLE);
		timeLengthLabel.setText("00:00:00");
		resetRecordingTimer();
		openSettingButton.setDisabledAppearance();
		exposureButton.setDisabledAppearance();
		videoStorageLabel.setText("\u30fch\u30fcm");
		photoStorageLabel.setText("\u30fc\u30fc");
		if (settingsDialog != null) {
			settingsDialog.dismissIfShowing();
		}
		hideLoading();
	}

	/**
	 * Removes the first notification whose message equals the cannot-connect string; setPreview
	 * calls it for every frame, so the error disappears once frames flow.
	 */
	public void dismissConnectionError() {
		dismissNotification(mainActivity.getString(R.string.string_error_cannot_connect));
	}


	/**
	 * ConnectionObserver callback from the presenter: hides the preview, adds a cannot-connect
	 * notification (only while resumed) and shows the reload button.
	 */
	@Override
	public void onDisconnected() {
		if (mainActivity == null || mainActivity.isDestroyed())
		{
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				warpingView.setVisibility(View.INVISIBLE);
				showCannotConnectNotification();
				if (reloadButton != null && reloadButton.getVisibility() != View.VISIBLE) {
					reloadButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Does nothing until onCreate has created the presenter.
	 */
	public void takePicture() {
		if (cameraController != null) {
			cameraController.takePicture();
		}
	}

	/**
	 * Each call adds another item even when one with the same message is already listed;
	 * showNotification ignores the call while the fragment is paused.
	 */
	public void showCannotConnectNotification() {
		showNotification(mainActivity.getString(R.string.string_error_cannot_connect), mainActivity.getString(R.string.string_error_button_title_cannot_connect));
	}

	/**
	 * Shows the voice-language dialog with English preselected. OK dismisses it and stores the
	 * do-not-show flag under ConfirmChangeVoiceLanguage, which setFocusMode reads. It sends the
	 * English label to the camera only when English is still selected, so choosing Japanese sends
	 * nothing.
	 */
	public void showVoiceLanguageDialog() {
		if (!resumed)
			return;

		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(mainActivity);
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.popup_change_voice_language_dialog);
				dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
				dialog.getWindow().setDimAmount(0.5f);

				// Make sure the dialog extends to the sides of the screen
				int dialogWidth = getResources().getDisplayMetrics().widthPixels - 20;
				// With the width set to the screen width less 20 pixels, a 1080-pixel screen gives
				// a 1060-pixel dialog.
				LayoutParams params = dialog.getWindow().getAttributes();
				params.width = dialogWidth;
				dialog.getWindow().setAttributes(params);

				voiceLanguageEnglish = true;
				// The two language buttons restyle each other: the chosen one gets
				// btn_background_1, white bold text and the selected state, and the other gets
				// btn_background_2, dark gray normal text and no selection.
				dialog.findViewById(R.id.layout_button_change_language_english).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.findViewById(R.id.layout_button_change_language_english).setBackgroundResource(R.drawable.btn_background_1);
						dialog.findViewById(R.id.layout_button_change_language_english).setSelected(true);
						// Resources.getColor(int, Theme) exists from API 23 (M); older devices use
						// the single-argument form.
						if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
							((TextView) dialog.findViewById(R.id.text_change_language_english)).setTextColor(getResources().getColor(R.color.white));
						else
							((TextView) dialog.findViewById(R.id.text_change_language_english)).setTextColor(getResources().getColor(R.color.white, null));
						((TextView) dialog.findViewById(R.id.text_change_language_english)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
						dialog.findViewById(R.id.layout_button_change_language_japanese).setBackgroundResource(R.drawable.btn_background_2);
						dialog.findViewById(R.id.layout_button_change_language_japanese).setSelected(false);
						if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
							((TextView) dialog.findViewById(R.id.text_change_language_japanese)).setTextColor(getResources().getColor(R.color.darkGray));
						else
							((TextView) dialog.findViewById(R.id.text_change_language_japanese)).setTextColor(getResources().getColor(R.color.darkGray, null));
						((TextView) dialog.findViewById(R.id.text_change_language_japanese)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						voiceLanguageEnglish = true;
					}
				});
				dialog.findViewById(R.id.layout_button_change_language_japanese).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.findViewById(R.id.layout_button_change_language_english).setBackgroundResource(R.drawable.btn_background_2);
						dialog.findViewById(R.id.layout_button_change_language_english).setSelected(false);
						if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
							((TextView) dialog.findViewById(R.id.text_change_language_english)).setTextColor(getResources().getColor(R.color.darkGray));
						else
							((TextView) dialog.findViewById(R.id.text_change_language_english)).setTextColor(getResources().getColor(R.color.darkGray, null));
						((TextView) dialog.findViewById(R.id.text_change_language_english)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						dialog.findViewById(R.id.layout_button_change_language_japanese).setBackgroundResource(R.drawable.btn_background_1);
						dialog.findViewById(R.id.layout_button_change_language_japanese).setSelected(true);
						if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
							((TextView) dialog.findViewById(R.id.text_change_language_japanese)).setTextColor(getResources().getColor(R.color.white));
						else
							((TextView) dialog.findViewById(R.id.text_change_language_japanese)).setTextColor(getResources().getColor(R.color.white, null));
						((TextView) dialog.findViewById(R.id.text_change_language_japanese)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
						voiceLanguageEnglish = false;
					}
				});
				// The check mark starts hidden; each tap on check_layout flips
				// doNotShowVoiceDialogAgain and the mark together.
				dialog.findViewById(R.id.check_mark).setVisibility(View.INVISIBLE);
				dialog.findViewById(R.id.check_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (doNotShowVoiceDialogAgain) {
							doNotShowVoiceDialogAgain = false;
							dialog.findViewById(R.id.check_mark).setVisibility(View.INVISIBLE);
						} else {
							doNotShowVoiceDialogAgain = true;
							dialog.findViewById(R.id.check_mark).setVisibility(View.VISIBLE);
						}
					}
				});
				dialog.findViewById(R.id.layout_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						// The flag is stored whether or not the box is ticked, so pressing OK with
						// it unticked saves false and the dialog can appear again.
						StorageUtils.setPrefBoolean(dialog.getContext(), "ConfirmChangeVoiceLanguage", doNotShowVoiceDialogAgain);
						if (voiceLanguageEnglish && cameraController != null)
							cameraController.setLanguage(Language.ENG.getLabel());
					}
				});

				for(View v1 : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
					AppUtil.resizeFont(App.getAppContext(),v1);
				}

				dialog.show();
			}
		});
	}

	/**
	 * Shows the looping connecting animation full screen. At most one exists: an existing
	 * connectingPopup, a paused fragment or a finished activity makes the call do nothing.
	 */
	public void showConnectingPopup() {
		if (connectingPopup != null || !resumed) {
			return;
		}

		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		connectingPopup = new PopupWindow(mainActivity);
		final View popupView = mainActivity.getLayoutInflater().inflate(R.layout.popup_connecting_animation, null);
		connectingPopup.setContentView(popupView);
		connectingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		connectingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		connectingPopup.setBackgroundDrawable(null);

		connectingPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

		// The animation is the image's background drawable; it loops until the dismiss listener
		// stops it.
		final AnimationDrawable animation = (AnimationDrawable) popupView.findViewById(R.id.image_animation).getBackground();
		animation.setOneShot(false);
		animation.start();

		connectingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				animation.stop();
			}
		});
	}

	/**
	 * Dismisses the popup one second later and clears the field, which lets showConnectingPopup
	 * create a new one. The Handler is built inside runOnUiThread, so it posts to the UI thread's
	 * looper.
	 */
	public void dismissConnectingPopup() {
		if (connectingPopup != null){
			if (mainActivity == null || mainActivity.isDestroyed()) {
				return;
			}

			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Handler popupHandler = new Handler();
					popupHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (connectingPopup != null) {
								connectingPopup.dismiss();
								connectingPopup = null;
							}
						}
					}, 1000);
				}
			});
		}
	}


	/**
	 * Covers the tab with the loading layout while the preview is cleared. Like the other popups
	 * it is created at most once and not while paused, and hideLoading removes it.
	 */
	@Override
	public void clearPreview() {
		if (loadingPopup != null || !resumed) {
			return;
		}

		loadingPopup = new PopupWindow(mainActivity);
		final View popupView = getActivity().getLayoutInflater().inflate(R.layout.popup_loading_camera_control, null);
		loadingPopup.setContentView(popupView);
		loadingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		loadingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		loadingPopup.setBackgroundDrawable(null);

		loadingPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}

	@Override
	public void reset() {}

	/**
	 * Waits one second, then dismisses the loading popup if it is still showing and clears the
	 * field so clearPreview can show it again.
	 */
	@Override
	public void hideLoading() {
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (loadingPopup != null && loadingPopup.isShowing()) {
						loadingPopup.dismiss();
						loadingPopup = null;
					}
				}
			}, 1000);
		}
	}

	/**
	 * Opens the photo menu. The marker follows videoResolution, and both photo shutter buttons are
	 * hidden while the overlay is up. The two choices fade in over 200 ms: FullHD rises from 120
	 * px below, and 4K also slides in from 70 px to the right.
	 */
	private void showPhotoResolutionMenu() {
		videoResolution4kAlpha.setVisibility(View.INVISIBLE);
		videoResolutionFullHdAlpha.setVisibility(View.INVISIBLE);
		if(videoResolution == ResolutionSimple.RESOLUTION_4K) {
			photoResolution4kAlpha.setVisibility(View.VISIBLE);
			photoResolutionFullHdAlpha.setVisibility(View.INVISIBLE);
		} else {
			photoResolution4kAlpha.setVisibility(View.INVISIBLE);
			photoResolutionFullHdAlpha.setVisibility(View.VISIBLE);
		}

		photoButton4k.setVisibility(View.INVISIBLE);
		photoButtonFullHd.setVisibility(View.INVISIBLE);
		changeResolutionLayout.setVisibility(View.VISIBLE);
		changePhotoResolutionLayout.setVisibility(View.VISIBLE);
		changeVideoResolutionLayout.setVisibility(View.INVISIBLE);

		photoResolution4kButton.setAlpha(0.0f);
		photoResolutionFullHdButton.setAlpha(0.0f);

		PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("translationY", 120, 0);
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0, 1);
		ObjectAnimator animation1 = ObjectAnimator.ofPropertyValuesHolder(photoResolutionFullHdButton, translateY, alpha);
		animation1.setDuration(200);
		animation1.start();

		PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat("translationX", 70, 0);
		ObjectAnimator animation2 = ObjectAnimator.ofPropertyValuesHolder(photoResolution4kButton, translateX, translateY, alpha);
		animation2.setDuration(200);
		animation2.start();
	}

	/**
	 * Reverses the opening animation. When the 4K animation ends or is cancelled, the overlay is
	 * hidden and the photo button matching videoResolution is shown again, since both were hidden
	 * when the menu opened.
	 */
	private void hidePhotoResolutionMenu() {
		PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("translationY", 0, 120);
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1, 0);
		ObjectAnimator animation1 = ObjectAnimator.ofPropertyValuesHolder(photoResolutionFullHdButton, translateY, alpha);
		animation1.setDuration(200);
		animation1.start();

		PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat("translationX", 0, 70);
		ObjectAnimator animation2 = ObjectAnimator.ofPropertyValuesHolder(photoResolution4kButton, translateX, translateY, alpha);
		animation2.setDuration(200);
		// End and cancel run the same restore, so an interrupted animation cannot leave the
		// overlay covering the shutter row.
		animation2.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				changeResolutionLayout.setVisibility(View.INVISIBLE);
				if(videoResolution == ResolutionSimple.RESOLUTION_4K) {
					photoButton4k.setVisibility(View.VISIBLE);
				} else {
					photoButtonFullHd.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				changeResolutionLayout.setVisibility(View.INVISIBLE);
				if(videoResolution == ResolutionSimple.RESOLUTION_4K) {
					photoButton4k.setVisibility(View.VISIBLE);
				} else {
					photoButtonFullHd.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
		animation2.start();
	}

	/**
	 * Video counterpart of showPhotoResolutionMenu: the marker follows videoResolutionMode and the
	 * error label is hidden. 4K rises from 120 px below, and FullHD also slides in from 70 px on
	 * the left.
	 */
	private void showVideoResolutionMenu() {
		photoResolution4kAlpha.setVisibility(View.INVISIBLE);
		photoResolutionFullHdAlpha.setVisibility(View.INVISIBLE);
		if(videoResolutionMode == ResolutionWithFrameRate.RESOLUTION_4K) {
			videoResolution4kAlpha.setVisibility(View.VISIBLE);
			videoResolutionFullHdAlpha.setVisibility(View.INVISIBLE);
		} else {
			videoResolution4kAlpha.setVisibility(View.INVISIBLE);
			videoResolutionFullHdAlpha.setVisibility(View.VISIBLE);
		}

		videoButton4k.setVisibility(View.INVISIBLE);
		videoButtonFullHd.setVisibility(View.INVISIBLE);
		changeResolutionLayout.setVisibility(View.VISIBLE);
		changePhotoResolutionLayout.setVisibility(View.INVISIBLE);
		changeVideoResolutionLayout.setVisibility(View.VISIBLE);
		errorPhotoResolutionLabel.setVisibility(View.INVISIBLE);

		videoResolution4kButton.setAlpha(0.0f);
		videoResolutionFullHdButton.setAlpha(0.0f);

		PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("translationY", 120, 0);
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0, 1);
		ObjectAnimator animation1 = ObjectAnimator.ofPropertyValuesHolder(videoResolution4kButton, translateY, alpha);
		animation1.setDuration(200);
		animation1.start();

		PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat("translationX", -70, 0);
		ObjectAnimator animation2 = ObjectAnimator.ofPropertyValuesHolder(videoResolutionFullHdButton, translateX, translateY, alpha);
		animation2.setDuration(200);
		animation2.start();
	}

	/**
	 * Mirrors hidePhotoResolutionMenu and shows again only the video button matching
	 * videoResolutionMode.
	 */
	private void hideVideoResolutionMenu() {
		PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("translationY", 0, 120);
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1, 0);
		ObjectAnimator animation1 = ObjectAnimator.ofPropertyValuesHolder(videoResolution4kButton, translateY, alpha);
		animation1.setDuration(200);
		animation1.start();

		PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat("translationX", 0, -70);
		ObjectAnimator animation2 = ObjectAnimator.ofPropertyValuesHolder(videoResolutionFullHdButton, translateX, translateY, alpha);
		animation2.setDuration(200);
		animation2.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				changeResolutionLayout.setVisibility(View.INVISIBLE);
				if(videoResolutionMode == ResolutionWithFrameRate.RESOLUTION_4K) {
					videoButton4k.setVisibility(View.VISIBLE);
				} else {
					videoButtonFullHd.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				changeResolutionLayout.setVisibility(View.INVISIBLE);
				if(videoResolutionMode == ResolutionWithFrameRate.RESOLUTION_4K) {
					videoButton4k.setVisibility(View.VISIBLE);
				} else {
					videoButtonFullHd.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
		animation2.start();
	}

	/**
	 * Shows the looping settings animation until lock() removes it. As with the connecting popup,
	 * a call while one is showing, while paused or after the activity is gone does nothing.
	 */
	@Override
	public void refresh(){
		if (settingPopup != null || !resumed) {
			return;
		}
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		settingPopup = new PopupWindow(mainActivity);
		final View popupView = mainActivity.getLayoutInflater().inflate(R.layout.popup_setting_animation, null);
		settingPopup.setContentView(popupView);
		settingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		settingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		settingPopup.setBackgroundDrawable(null);

		settingPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

		final AnimationDrawable animation = (AnimationDrawable) popupView.findViewById(R.id.image_animation).getBackground();
		animation.setOneShot(false);
		animation.start();

		settingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				animation.stop();
			}
		});
	}

	/**
	 * Dismisses the settings popup on the UI thread and clears the field so refresh can show it
	 * again; the field is checked again inside the runnable because it may have been cleared
	 * before the runnable runs.
	 */
	@Override
	public void lock(){
		if (settingPopup == null) {
			return;
		}
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (settingPopup != null) {
					settingPopup.dismiss();
					settingPopup = null;
				}
			}
		});
	}

	/**
	 * Releases the presenter created in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cameraController.release();
	}

	/**
	 * Cancels the presenter's callbacks and pauses the GL view while the tab is not in the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Clearing resumed suppresses popups, notifications and dialogs until onResume() sets it again.
		resumed = false;
		cameraController.releaseAndCancelCallbacks();
		warpingView.onPause();
	}

	/**
	 * Locks the screen to portrait, marks the fragment resumed, clears connectionErrorShown and
	 * resets the controls before connect(), so camera replies arrive on freshly reset controls. It
	 * then refreshes the firmware badge and calls onCancel on the activity's camera connection
	 * when one exists.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		resumed = true;
		connectionErrorShown = false;
		resetControls();
		warpingView.onResume();
		cameraController.connect();
		// This relies on onCreate() having created driveWarningToast and cameraController.
		driveWarningToast.hide();

		// Builds <data dir>/FIRMWARE/firmware.bin, where the data dir is the AppDataDirectory
		// preference or the documents path when that preference is unset; a directory "/sdcard/x"
		// gives "/sdcard/x/FIRMWARE/firmware.bin". The connection callbacks rebuild the same path.
		String firmwarePath = String.format("%s/%s/%s",
				StorageUtils.getPrefString(mainActivity, "AppDataDirectory", StorageUtils.getDocumentsPath(mainActivity)),
				"FIRMWARE",
				"firmware.bin");
		File file = new File(firmwarePath);

		if (AppUtil.isFirmwareUpdateAvailable(mainActivity) && file.exists()) {
			badgeLayout.setVisibility(View.VISIBLE);
		} else {
			badgeLayout.setVisibility(View.INVISIBLE);
		}
		mainActivity.updateFirmwareBadge();

		SelectionListener client = mainActivity.getCameraConnection();
		if (client != null) {
			client.onCancel();
		}
	}

	/**
	 * Starts pollTimer on the UI thread; skipped when the activity is gone.
	 */
	private void startRecordingTimer() {
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pollTimer != null) {
					pollTimer.start();
				}
			}
		});
	}

	/**
	 * Stops pollTimer and zeroes elapsedSeconds first, then hides the timer label on the UI
	 * thread; the counter is zeroed even when the activity is gone.
	 */
	private void resetRecordingTimer() {
		if (pollTimer != null) {
			pollTimer.stop();
		}
		elapsedSeconds = 0;

		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (timeLengthLabel != null) {
					timeLengthLabel.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/**
	 * Dispatches the fragment's click listeners by view id, and each case returns.
	 */
	@Override
	public void onClick(View view) {
		CutMode mode = CutMode.ORIGINAL;
		switch (view.getId()) {
			// A tap on the overlay background closes whichever menu is visible.
			case R.id.change_resolution_layout:
				if(changeVideoResolutionLayout.getVisibility() == View.VISIBLE)
					hideVideoResolutionMenu();
				if(changePhotoResolutionLayout.getVisibility() == View.VISIBLE)
					hidePhotoResolutionMenu();
				return;
			// Resolution choices close their menu first and send a command only on a change;
			// tapping 4K while videoResolutionMode is already 4K just closes the menu.
			case R.id.change_video_resolution_4k:
				hideVideoResolutionMenu();
				if(videoResolutionMode != ResolutionWithFrameRate.RESOLUTION_4K)
					cameraController.setVideoResolution4K();
				return;
			case R.id.change_video_resolution_fullhd:
				hideVideoResolutionMenu();
				if(videoResolutionMode != ResolutionWithFrameRate.RESOLUTION_FULLHD)
					cameraController.setVideoResolutionFullHD();
				return;
			// Photo choices compare with videoResolution, the ResolutionSimple value set by
			// setStorageStatus.
			case R.id.change_photo_resolution_4k:
				hidePhotoResolutionMenu();
				if(videoResolution != ResolutionSimple.RESOLUTION_4K)
					cameraController.setPhotoResolution4K();
				return;
			case R.id.change_photo_resolution_fullhd:
				hidePhotoResolutionMenu();
				if(videoResolution != ResolutionSimple.RESOLUTION_FULLHD)
					cameraController.setPhotoResolutionFullHD();
				return;
			// Asks for confirmation first; the positive button opens CameraPreferenceActivity with
			// the camera name under the firmware_version extra and a left-slide transition.
			case R.id.open_camera_setting:
				settingsDialog = new AttentionDialog(mainActivity);
				settingsDialog.setMessage(R.string.string_message_camera_setting);
				settingsDialog.setPositiveButton(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// If the media controller is downloading with mode 0, startMediaTasks is
						// called before the settings screen is launched.
						if (mainActivity.mediaController.isDownloading() && mainActivity.mediaController.mode == 0) {
							mainActivity.startMediaTasks();
						}

						Intent intent = new Intent(mainActivity, CameraPreferenceActivity.class);
						intent.putExtra("firmware_version", mainActivity.getCameraConnection().getCameraName());
						CameraTabFragment.this.startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_left_animation, R.anim.slide_out_left_animation);
					}
				});
				settingsDialog.show();
				return;
			case R.id.btn_mode_180:
				toggleFlipMode(view);
				return;
			case R.id.btn_exposure:
				toggleExposureView(view);
				return;
			// The cut-mode buttons share selectWarpingMode; mode starts as ORIGINAL, but each case
			// assigns it before use.
			case R.id.btn_mode_original:
				mode = CutMode.ORIGINAL;
				selectWarpingMode(view, mode);
				return;
			case R.id.btn_mode_twincut:
				mode = CutMode.TWINCUT;
				selectWarpingMode(view, mode);
				return;
			case R.id.btn_mode_panoramacut:
				mode = CutMode.PANORAMACUT;
				selectWarpingMode(view, mode);
				return;
			case R.id.btn_mode_anglecut:
				mode = CutMode.ANGLECUT;
				selectWarpingMode(view, mode);
				return;
			// Reload shows the connecting popup and then calls onCancel on the activity's camera
			// connection, if one exists.
			case R.id.camera_reload_button:
				showConnectingPopup();
				SelectionListener client = mainActivity.getCameraConnection();
				if (client != null) {
					client.onCancel();
				}
				return;
			// Direct clicks on the shutter buttons lead to the same actions as their single-tap
			// gestures.
			case R.id.button_video_4k:
			case R.id.button_video_fullhd:
			case R.id.button_video_zengo:
				toggleRecording();
				return;
			case R.id.button_photo_4k:
			case R.id.button_photo_fullhd:
				takePicture();
				return;
			// Sends the opposite of wdrState and updates the icon at once, without waiting for the
			// camera to confirm; any state other than ON turns WDR on.
			case R.id.wdr_button:
				switch(wdrState) {
					case ON:
						cameraController.setWideDynamicRange(Switch2.OFF);
						setFirmwareInfo(Switch2.OFF);
						break;
					default:
						cameraController.setWideDynamicRange(Switch2.ON);
						setFirmwareInfo(Switch2.ON);
						break;
				}
				return;
			// Cycles the strength HIGH to LOW, LOW to OFF, and any other value to HIGH. The
			// command goes to the drive-mode or parking-mode setter by driveMode, and to the
			// action-mode setter for any other mode; the icon updates at once.
			case R.id.wdr_for_operation_mode_button:
				switch (wdrStrength) {
					case HIGH:
						if(driveMode == CameraMode.DRIVE_MODE) cameraController.setWideDynamicRangeForDriveMode(SoundSensitivity.LOW);
						else if(driveMode == CameraMode.PARKING_MODE) cameraController.setWideDynamicRangeForParkingMode(SoundSensitivity.LOW);
						else cameraController.setWideDynamicRangeForActionMode(SoundSensitivity.LOW);
						setCameraInfo(SoundSensitivity.LOW);
						break;
					case LOW:
						if(driveMode == CameraMode.DRIVE_MODE) cameraController.setWideDynamicRangeForDriveMode(SoundSensitivity.OFF);
						else if(driveMode == CameraMode.PARKING_MODE) cameraController.setWideDynamicRangeForParkingMode(SoundSensitivity.OFF);
						else cameraController.setWideDynamicRangeForActionMode(SoundSensitivity.OFF);
						setCameraInfo(SoundSensitivity.OFF);
						break;
					default:
						if(driveMode == CameraMode.DRIVE_MODE) cameraController.setWideDynamicRangeForDriveMode(SoundSensitivity.HIGH);
						else if(driveMode == CameraMode.PARKING_MODE) cameraController.setWideDynamicRangeForParkingMode(SoundSensitivity.HIGH);
						else cameraController.setWideDynamicRangeForActionMode(SoundSensitivity.HIGH);
						setCameraInfo(SoundSensitivity.HIGH);
						break;
				}
				return;
			// Help dialog sized like the voice dialog (screen width less 20 pixels), with a darker
			// 0.75 dim and centered gravity.
			case R.id.help_button:

				Dialog dialog = new Dialog(mainActivity);
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.popup_attention_liveview);
				dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.getWindow().setDimAmount(0.75f);

				int dialogWidth = getResources().getDisplayMetrics().widthPixels - 20;
				LayoutParams params = dialog.getWindow().getAttributes();
				params.width = dialogWidth;
				params.gravity = Gravity.CENTER;
				dialog.getWindow().setAttributes(params);

				for(View v1 : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
					AppUtil.resizeFont(App.getAppContext(),v1);

				}

				dialog.show();
				return;
		}
	}

	/**
	 * Acts only for mode180Button; the new flip state is the negation of the selected state read
	 * before it is flipped, so the view and the button stay in step.
	 */
	public void toggleFlipMode(View view) {
		if(view.getId() == mode180Button.getId()) {
			if(warpingView != null) {
				warpingView.setFlipMode(!view.isSelected());
			}
			view.setSelected(!view.isSelected());
		}
	}

	/**
	 * Tapping the already-selected mode does nothing; otherwise the warping view switches and each
	 * mode button is reselected by id, so only the tapped one stays selected.
	 */
	public void selectWarpingMode(View view, CutMode mode) {
		boolean isSelected = view.isSelected();
		if (isSelected) {
			return;
		}

		if (warpingView != null) {
			warpingView.setWarpingMode(mode);
		}

		for (ImageView button : modeButtons) {
			button.setSelected(view.getId() == button.getId());
		}
	}

	/**
	 * Shows or hides the exposure panel; its button becomes visible only after setExposure.
	 */
	public void toggleExposureView(View view) {
		exposureView.toggle();
	}

	/**
	 * Reads the connected firmware version from preferences. From 1.0.0 up to but not including
	 * 1.2.0, the level moves by 3 raw values through fromValue, so a value of 0 becomes 3; other
	 * versions use next(). The new level goes to the camera and, through setExposure, to the
	 * panel.
	 */
	public void increaseExposure(View v){
		long firmwareVersion = StorageUtils.getPrefLong(mainActivity, "ConnectedFirmwareVersion");
		if (firmwareVersion < VersionUtil.parseVersion("1.2.0") && firmwareVersion >= VersionUtil.parseVersion("1.0.0")) {
			exposureLevel = ExposureCompensation.fromValue(exposureLevel.getValue() + 3);
		} else {
			exposureLevel = exposureLevel.next();
		}
		cameraController.setExposure(exposureLevel);
		setExposure(exposureLevel);
	}

	/**
	 * Same as increaseExposure in the other direction: from 1.0.0 to below 1.2.0 a value of 0
	 * becomes -3, otherwise previous() is used.
	 */
	public void decreaseExposure(View v){
		long firmwareVersion = StorageUtils.getPrefLong(mainActivity, "ConnectedFirmwareVersion");
		if (firmwareVersion < VersionUtil.parseVersion("1.2.0") && firmwareVersion >= VersionUtil.parseVersion("1.0.0")) {
			exposureLevel = ExposureCompensation.fromValue(exposureLevel.getValue() - 3);
		} else {
			exposureLevel = exposureLevel.previous();
		}
		cameraController.setExposure(exposureLevel);
		setExposure(exposureLevel);
	}

	/**
	 * Must run before onCreateView and onResume. It sets mainActivity, registers this fragment
	 * with the activity and attaches the connection listener. It also creates the presenter, poll
	 * timer and warning message those methods use.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainActivity = (MainActivity)getActivity();
		mainActivity.setCameraFragment(this);
		SelectionListener client = mainActivity.getCameraConnection();
		if (client != null) {
			// The listener callbacks that touch views check the activity and post to the UI
			// thread; onSessionOpened, onConnectionChecked, onSessionClosed,
			// onSessionCloseRequested and onModeChanged ignore their events.
			client.onItemSelected(new CameraConnection.CameraListener() {
				@Override
				public void onSessionOpening() {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showConnectingPopup();
							}
						});
					}
				}

				@Override
				public void onSessionOpened(boolean didGetSettings) {}

				@Override
				public void onConnectionChecked(boolean didSucceed) {}

				// Dismisses the connecting popup. While resumed, it shows the cannot-connect error
				// unless camera settings already arrived since the last onResume, and refreshes
				// the firmware badge. If the reload button was hidden, it shows the button with a
				// cannot-connect notification and clears connectionErrorShown.
				@Override
				public void onDisconnected() {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissConnectingPopup();

								if (resumed) {
									if (!connectionErrorShown)
										showCannotConnectNotification();

									String firmwarePath = String.format("%s/%s/%s",
											StorageUtils.getPrefString(mainActivity, "AppDataDirectory", StorageUtils.getDocumentsPath(mainActivity)),
											"FIRMWARE",
											"firmware.bin");
									File file = new File(firmwarePath);

									if (badgeLayout != null) {

										if (AppUtil.isFirmwareUpdateAvailable(mainActivity) && file.exists()) {
											badgeLayout.setVisibility(View.VISIBLE);
										} else {
											badgeLayout.setVisibility(View.INVISIBLE);
										}
									}
									mainActivity.updateFirmwareBadge();

									if (reloadButton != null && reloadButton.getVisibility() != View.VISIBLE) {
										reloadButton.setVisibility(View.VISIBLE);
										showCannotConnectNotification();
										connectionErrorShown = false;
									}
								}
							}
						});
					}
				}

				// Errors and device mismatches only remove the connecting popup; no notification
				// is added.
				@Override
				public void onError(Exception e) {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissConnectingPopup();
							}
						});
					}
				}

				@Override
				public void onDeviceMismatch() {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissConnectingPopup();
							}
						});
					}
				}

				// Unlike onDisconnected, this adds the notification on every call while resumed,
				// without checking connectionErrorShown.
				@Override
				public void onReconnecting() {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissConnectingPopup();

								if (resumed) {
									showCannotConnectNotification();
									if (reloadButton != null && reloadButton.getVisibility() != View.VISIBLE)
										reloadButton.setVisibility(View.VISIBLE);
								}
							}
						});
					}
				}

				@Override
				public void onSessionClosed(boolean didClose) {}

				@Override
				public void onSessionCloseRequested() {}

				// Once settings arrive, and only while resumed, the presenter starts the camera,
				// the timeline is set up subject to the download check below, and the firmware
				// badge is refreshed.
				@Override
				public void onCameraSettings(boolean didPairWithCamera, String cameraName, String cameraModel) {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissConnectingPopup();

								if (resumed) {
									if (cameraController != null) {
										cameraController.startCamera();
									}

									// The timeline is set up unless the media controller is
									// downloading with mode 2.
									if (!mainActivity.mediaController.isDownloading() || mainActivity.mediaController.mode != 2) {
										mainActivity.setupTimelineFragment();
									}

									String firmwarePath = String.format("%s/%s/%s",
											StorageUtils.getPrefString(mainActivity, "AppDataDirectory", StorageUtils.getDocumentsPath(mainActivity)),
											"FIRMWARE",
											"firmware.bin");

									File file = new File(firmwarePath);

									if (badgeLayout != null) {
										if (AppUtil.isFirmwareUpdateAvailable(mainActivity) && file.exists()) {
											badgeLayout.setVisibility(View.VISIBLE);
										} else {
											badgeLayout.setVisibility(View.INVISIBLE);
										}
									}

									mainActivity.updateFirmwareBadge();
								}
							}
						});
					}

					// Set on the callback's own thread, outside the posted runnable, so it becomes
					// true even when the fragment is paused or the activity is gone; onResume
					// clears it.
					connectionErrorShown = true;
				}

				@Override
				public void onModeChanged(String mode) {

				}
			});
		}

		stopped = false;
		// The presenter gets this fragment as its view; addListener registers it as the
		// ConnectionObserver whose onDisconnected is overridden above. initialize() runs here and
		// connect() later in onResume.
		cameraController = new CameraPresenter(this);
		cameraController.addListener(this);
		cameraController.initialize();

		// The 1000 ms period makes the recording label count once a second.
		pollTimer = new RepeatingTask(new Runnable() {
			@Override
			public void run() {
				elapsedTimeUpdaterTick();
			}
		}, 1000);

		// initialize the one-shot message view
		driveWarningToast = new OneShotDialog(mainActivity, getString(R.string.string_error_take_picture_in_drive), 3000);
	}

	/**
	 * Switches between recording and not recording according to recordState. Called from a tap on
	 * the UI thread, setShutterMode's runOnUiThread runs at once, so recordState is updated before
	 * the start or stop command goes out. The final calls refresh both button rows from the stored
	 * fields.
	 */
	public void toggleRecording(){
		if(recordState == RecordingState.UNRECORDING) {
			setShutterMode(RecordingState.RECORDING);
			timeLengthLabel.setVisibility(View.VISIBLE);
			timeLengthLabel.setText("00:00:00");

			// Read only by elapsedTimeUpdater; the visible counter comes from pollTimer and
			// setElapsed.
			recordStartTime = new Date().getTime();
			cameraController.startRecording();
		} else {
			setShutterMode(RecordingState.UNRECORDING);
			cameraController.stopRecording();
		}
		setSettingValue(recordingPattern, videoResolutionMode);
		setStorageStatus(videoResolution);
	}

	/**
	 * Turns the download byte counts into a whole percentage and animates the bar to it over 200
	 * ms; 512000 of 2048000 bytes gives 25. ObjectAnimator.ofInt with one value animates from the
	 * bar's current progress.
	 */
	@Override
	public void setLocation (double bytesReceived, double fileSize) {
		int p = (int) (bytesReceived * 100 / fileSize);

		ObjectAnimator animation = ObjectAnimator.ofInt(downloadProgressBar, "progress", p);
		animation.setDuration(200);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.start();
	}

	@Override
	public void setAngles(float h, float y, float p) {}

	/**
	 * Formats remaining video time as hours and minutes: 7384 s gives 7384/3600 = 2 hours and
	 * 7384/60 % 60 = 3 minutes, shown as 2h03m. Zero disables the three video buttons and any
	 * other value enables them.
	 */
	@Override
	public void setRecordTime(final long seconds) {
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long clamped = Math.min(seconds, Long.MAX_VALUE);

				long min		= clamped / 60 % 60;
				long hour	= clamped / 3600;

				if (videoStorageLabel != null) {
					videoStorageLabel.setText(String.format(Locale.getDefault(), "%dh%02dm", hour, min));
				}
				if (videoButtonFullHd != null) {
					videoButtonFullHd.setEnabled(clamped != 0);
				}
				if (videoButton4k != null) {
					videoButton4k.setEnabled(clamped != 0);
				}
				if (videoButtonZengo != null) {
					videoButtonZengo.setEnabled(clamped != 0);
				}
			}
		});
	}

	/**
	 * Feeds each non-null frame to the warping view unless stopped is set. Every call, even with a
	 * null frame, removes the cannot-connect notification.
	 */
	@Override
	public void setPreview(final Bitmap bitmap)
	{
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!stopped && bitmap != null) {
					if (warpingView != null) {
						warpingView.setVisibility(View.VISIBLE);
						warpingView.setTextureBitmap(bitmap);
					}

					// Only the first frame after the view is inflated starts the 10 s timer that
					// hides the help button, because hideHelpTimerStarted is reset only in onCreateView().
					// The timer fires on a background thread, so the hide is posted back to the UI
					// thread.
					if (!hideHelpTimerStarted) {
						hideHelpTimerStarted = true;
						final Timer hideHelpTimer = new Timer();
						hideHelpTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								hideHelpTimer.cancel();
								if (mainActivity != null && !mainActivity.isDestroyed()) {
									mainActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (helpButton != null) {
												helpButton.setVisibility(View.GONE);
											}
										}
									});
								}
							}
						}, 10000);
					}

					// This code already runs on the UI thread, so the inner runOnUiThread executes
					// at once and hides the reload button on the first frame that finds it shown.
					if (reloadButton != null && reloadButton.getVisibility() != View.INVISIBLE) {
						if (mainActivity != null && !mainActivity.isDestroyed()) {
							mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (reloadButton != null) {
										reloadButton.setVisibility(View.INVISIBLE);
									}
								}
							});
						}
					}
				}

				dismissConnectionError();
			}
		});
	}

	/**
	 * Starts downloading the last photo only when the auto-download switch exists and is checked.
	 * It cancels the pending thumbnail hide (creating thumbnailHandler on first use), shows the
	 * progress bar and asks the presenter for the data.
	 */
	@Override
	public void showLoading() {
		// whether or not we display the loading bar
		if (autoDownloadSwitch != null && autoDownloadSwitch.isChecked()) {
			// remove the hide thumbnail runnable if we need to
			if (thumbnailHandler == null) {
				thumbnailHandler = new Handler();
			} else {
				thumbnailHandler.removeCallbacks(hideThumbnailRunnable);
			}

			if (mainActivity != null && !mainActivity.isDestroyed()) {
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (downloadProgressBar != null) {
							downloadProgressBar.setVisibility(View.VISIBLE);
						}
					}
				});
			}

			if (cameraController != null) {
				cameraController.downloadLastPhotoData();
			}
		}
	}

	/**
	 * Starts the one-second poll timer and switches the shutter to its recording state.
	 */
	@Override
	public void hide() {
		startRecordingTimer();
		// and indicate that we're recording
		setShutterMode(RecordingState.RECORDING);
	}

	/**
	 * Decodes the file at the data directory joined with url on the calling thread. Then, on the
	 * UI thread, it hides the progress bar, shows the image and schedules the hide 3000 ms later,
	 * but only if showLoading has created thumbnailHandler. The media badge is updated last.
	 */
	@Override
	public void showFileInfo(String remote, String local, ClipMetadata md, String url, final Bitmap thumbnail)
	{
		MainActivity activity = mainActivity;
		final String DOCUMENTS_PATH = StorageUtils.getPrefString(activity, "AppDataDirectory", StorageUtils.getDocumentsPath(activity));
		// load the downloaded photo from local storage
		final Bitmap savedThumbNail = BitmapFactory.decodeFile(DOCUMENTS_PATH + url);

		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (downloadProgressBar != null) {
					downloadProgressBar.setVisibility(View.INVISIBLE);
				}

				if (downloadThumbnail != null) {
					downloadThumbnail.setImageBitmap(savedThumbNail);
					downloadThumbnail.setVisibility(View.VISIBLE);
				}

				if (thumbnailHandler != null) {
					// autohide the downloaded image thumbnail after 3 seconds
					thumbnailHandler.postDelayed(hideThumbnailRunnable, 3000);
				}
			}
		});

		mainActivity.updateMediaBadge();
	}

	/**
	 * Stores the camera mode and resets the view to the original cut: the warping view gets the
	 * drive-mode flag and ORIGINAL, and only the original button stays selected. driveMode then
	 * steers the photo buttons, WDR commands, battery icon and photo long press.
	 */
	@Override
	public void setMediaStatus(final CameraMode mode) {
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				driveMode = mode;
				if(warpingView != null) {
					warpingView.setDriveMode(driveMode.equals(CameraMode.DRIVE_MODE));
					warpingView.setVisibility(View.VISIBLE);
					warpingView.setWarpingMode(CutMode.ORIGINAL);
				}
				for(ImageView button : modeButtons) {
					if(button.getId() == R.id.btn_mode_original) {
						button.setSelected(true);
					} else {
						button.setSelected(false);
					}
				}
			}
		});
	}

	/**
	 * Shows the WDR toggle with the on icon for ON and the off icon for any other value, and
	 * records the value in wdrState; both the presenter and the WDR tap handler call it.
	 */
	@Override
	public void setFirmwareInfo(Switch2 isOn) {
		if (wdrButton != null) {
			wdrButton.setVisibility(View.VISIBLE);
			switch (isOn) {
				case ON:
					wdrButton.setImageResource(R.drawable.button_wdr_on);
					break;
				default:
					wdrButton.setImageResource(R.drawable.button_wdr_off);
					break;
			}
		}
		this.wdrState = isOn;
	}

	/**
	 * Shows the WDR strength button with the strong, weak or off icon and records the value; OFF
	 * and any other value share the off icon.
	 */
	@Override
	public void setCameraInfo(SoundSensitivity sensitivity) {
		if (wdrOperationModeButton != null) {
			wdrOperationModeButton.setVisibility(View.VISIBLE);
			switch (sensitivity) {
				case HIGH:
					wdrOperationModeButton.setImageResource(R.drawable.icon_wdr_strong);
					break;
				case LOW:
					wdrOperationModeButton.setImageResource(R.drawable.icon_wdr_weak);
					break;
				default:
					wdrOperationModeButton.setImageResource(R.drawable.icon_wdr_off);
					break;
			}
		}
		this.wdrStrength = sensitivity;
	}

	/**
	 * Photo buttons in drive mode. FullHD shows the FullHD photo button, enabled only when
	 * UNRECORDING, and hides the warning. 4K shows the 4K photo button disabled and queues the
	 * warning. Any other resolution changes nothing.
	 */
	private void updateDriveModeButtons() {
		if(videoResolution == ResolutionSimple.RESOLUTION_FULLHD) {
			photoButtonFullHd.setVisibility(View.VISIBLE);
			photoButton4k.setVisibility(View.INVISIBLE);

			if(recordState == RecordingState.UNRECORDING) {
				photoButtonFullHd.setEnabled(true);
			} else {
				photoButtonFullHd.setEnabled(false);
			}

			driveWarningToast.hide();
		} else if (videoResolution == ResolutionSimple.RESOLUTION_4K) {
			photoButton4k.setVisibility(View.VISIBLE);
			photoButton4k.setEnabled(false);
			photoButtonFullHd.setVisibility(View.INVISIBLE);

			// The show is posted to the current thread's queue, so it runs after the current UI
			// task instead of inside it.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					driveWarningToast.show();
				}
			});
		}
	}

	/**
	 * Offers the voice-language dialog only when the device locale is not Japanese, the camera
	 * reports JPN and ConfirmChangeVoiceLanguage has not been stored as true.
	 */
	@Override
	public void setFocusMode(Language language) {
		if(!AppUtil.isJapaneseLocale() && language.equals(Language.JPN) && !StorageUtils.getPrefBoolean(mainActivity, "ConfirmChangeVoiceLanguage")) {
			showVoiceLanguageDialog();
		}
	}

	/**
	 * Gives the settings and exposure buttons their enabled look and picks the visible video
	 * shutter. In drive mode the default pattern shows FullHD or 4K by resolution, and any other
	 * pattern shows the zengo button. In other modes the pattern is ignored. Any resolution other
	 * than RESOLUTION_FULLHD shows the 4K button, and both values are stored last.
	 */
	@Override
	public void setSettingValue(final RecordingPattern pattern, final ResolutionWithFrameRate resolution) {
		if (this.mainActivity == null || this.mainActivity.isDestroyed()) {
			return;
		}

		this.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (openSettingButton != null) {
					openSettingButton.setEnabledAppearance();
				}
				if (exposureButton != null) {
					exposureButton.setEnabledAppearance();
				}
				if(driveMode == CameraMode.DRIVE_MODE) {
					if(pattern == RecordingPattern.RECORDING_PATTERN_DEFAULT) {
						if (resolution == ResolutionWithFrameRate.RESOLUTION_FULLHD) {
							List<RecordButtonBase> disabledButtons = new ArrayList<>();
							disabledButtons.add(videoButton4k);
							disabledButtons.add(videoButtonZengo);
							showSelectedModeButton(videoButtonFullHd, disabledButtons);
						} else {
							List<RecordButtonBase> disabledButtons = new ArrayList<>();
							disabledButtons.add(videoButtonFullHd);
							disabledButtons.add(videoButtonZengo);
							showSelectedModeButton(videoButton4k, disabledButtons);
						}
					} else {
						List<RecordButtonBase> disabledButtons = new ArrayList<>();
						disabledButtons.add(videoButtonFullHd);
						disabledButtons.add(videoButton4k);
						showSelectedModeButton(videoButtonZengo, disabledButtons);
					}
				} else {
					if(resolution == ResolutionWithFrameRate.RESOLUTION_FULLHD) {
						List<RecordButtonBase> disabledButtons = new ArrayList<>();
						disabledButtons.add(videoButton4k);
						disabledButtons.add(videoButtonZengo);
						showSelectedModeButton(videoButtonFullHd, disabledButtons);
					} else {
						List<RecordButtonBase> disabledButtons = new ArrayList<>();
						disabledButtons.add(videoButtonFullHd);
						disabledButtons.add(videoButtonZengo);
						showSelectedModeButton(videoButton4k, disabledButtons);
					}
				}
				CameraTabFragment.this.recordingPattern = pattern;
				CameraTabFragment.this.videoResolutionMode = resolution;
			}
		});
	}

	/**
	 * Shows and enables the chosen button and sets its icon from recordState; the others are only
	 * hidden, and their enabled state is left as it was.
	 */
	private void showSelectedModeButton(RecordButtonBase button, List<RecordButtonBase> others) {
		button.setVisibility(View.VISIBLE);
		button.setEnabled(true);
		button.updateIcon(recordState);
		for(RecordButtonBase btn : others) {
			btn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Stores the resolution and refreshes the photo buttons for drive or action mode; in parking
	 * mode the photo buttons stay as they are.
	 */
	@Override
	public void setStorageStatus(final ResolutionSimple resolution) {
		if (this.mainActivity == null || this.mainActivity.isDestroyed()) {
			return;
		}

		this.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				videoResolution = resolution;
				if(driveMode == CameraMode.DRIVE_MODE) {
					updateDriveModeButtons();
				} else if (driveMode == CameraMode.ACTION_MODE) {
					updateActionModeButtons();
				}
			}
		});
	}

	/**
	 * Stores the recording state and re-runs setSettingValue and setStorageStatus with the stored
	 * fields, so the video icon and the photo enable state follow it.
	 */
	@Override
	public void setShutterMode(final RecordingState mode) {
		if (this.mainActivity == null || this.mainActivity.isDestroyed()) {
			return;
		}

		this.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recordState = mode;
				CameraTabFragment.this.setSettingValue(recordingPattern, videoResolutionMode);
				CameraTabFragment.this.setStorageStatus(videoResolution);
			}
		});
	}

	/**
	 * Photo buttons in action mode: unlike drive mode, the 4K photo button is usable and disabled
	 * only when RECORDING, FullHD is enabled only when UNRECORDING, and no warning appears.
	 */
	private void updateActionModeButtons() {
		if(videoResolution == ResolutionSimple.RESOLUTION_FULLHD) {
			photoButtonFullHd.setVisibility(View.VISIBLE);
			photoButton4k.setVisibility(View.INVISIBLE);

			if(recordState == RecordingState.UNRECORDING) {
				photoButtonFullHd.setEnabled(true);
			} else {
				photoButtonFullHd.setEnabled(false);
			}
		} else if (videoResolution == ResolutionSimple.RESOLUTION_4K) {
			photoButton4k.setVisibility(View.VISIBLE);
			photoButtonFullHd.setVisibility(View.INVISIBLE);

			if(recordState == RecordingState.RECORDING) {
				photoButton4k.setEnabled(false);
			} else {
				photoButton4k.setEnabled(true);
			}
		}
	}

	/**
	 * Stops and clears the timer, then shows the shutter as idle.
	 */
	@Override
	public void resetView() {
		resetRecordingTimer();
		setShutterMode(RecordingState.UNRECORDING);
	}

	/**
	 * The next poll tick shows this value and counts up from it, e.g. 30 then 31.
	 */
	@Override
	public void setElapsed(long seconds) {
		elapsedSeconds = seconds;
	}

	/**
	 * In action mode the level is clamped to 0..100 and drawn, so 120 shows 100 and -5 shows 0; in
	 * other modes the charging icon is shown whatever the level or isCharging.
	 */
	@Override
	public void setBattery(final short level, final boolean isCharging) {
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (batteryLevelImage != null) {
					batteryLevelImage.setVisibility(View.VISIBLE);
					if (driveMode == CameraMode.ACTION_MODE) {
						short battery = (short) Math.min(100, level);
						battery = (short) Math.max(0, battery);
						batteryLevelImage.setBatteryLevel(battery);
					} else {
						batteryLevelImage.setImageResource(R.drawable.icon19_battery_charge);
					}
				}
			}
		});
	}

	/**
	 * On the UI thread, shows elapsedSeconds, asks the presenter for the manual recording state,
	 * then adds one; after setElapsed(30), successive ticks show 30, 31, 32.
	 */
	private void elapsedTimeUpdaterTick() {
		if (mainActivity != null && !mainActivity.isDestroyed()) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					long seconds = elapsedSeconds;
					if (timeLengthLabel != null) {
						timeLengthLabel.setSecond(seconds);
					}
					if (cameraController != null) {
						cameraController.getManualRecordingState();
					}
					elapsedSeconds++;
				}
			});
		}
	}

	/**
	 * Shows the remaining photo count capped at 9999, so 12345 shows 9999.
	 */
	@Override
	public void setRemainingTime(final long remaining) {
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long pictures = Math.min(remaining, 9999);
				if (photoStorageLabel != null) {
					photoStorageLabel.setText(String.format(Locale.getDefault(), "%d", pictures));
				}
			}
		});
	}

	/**
	 * Replaces every space with a line break, so "A B C" shows on three lines.
	 */
	@Override
	public void showText(final String text) {
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dateTimeLabel != null) {
					dateTimeLabel.setText(text.replace(" ", "\n"));
				}
			}
		});
	}

	/**
	 * Reveals the exposure button, updates the panel and stores the level; camera reports and the
	 * plus/minus buttons both go through here.
	 */
	@Override
	public void setExposure(ExposureCompensation exposure) {
		if (exposureButton != null) {
			exposureButton.setVisibility(View.VISIBLE);
		}

		if (exposureView != null) {
			exposureView.setExposure(exposure);
		}
		exposureLevel = exposure;
	}

	@Override
	public void onError(Exception ex) {}

	/**
	 * Removes the first notification whose message equals the argument; nothing happens when none
	 * matches.
	 */
	public void dismissNotification(final String message) {
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = null;
				for (View v : notificationLayout.getNotifications()) {
					String message2 = ((NotificationItemView)v).getMessage();
					if (message2 != null && message2.equals(message)) {
						view = v;
						break;
					}
				}
				if (view != null) {
					notificationLayout.removeNotification(view);
				}
			}
		});
	}

	/**
	 * Adds a notification with a text button; the call does nothing while paused, when the
	 * activity is gone or when the title is null.
	 */
	public void showNotification(final String message, final String textButtonTitle) {
		if (!resumed)
		{
			return;
		}
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(textButtonTitle != null) {
					NotificationItemView itemView = new NotificationItemView(App.getAppContext());
					itemView.setMessage(message);
					itemView.setTextButtonTitle(textButtonTitle);
					notificationLayout.addNotification(itemView);
				}
			}
		});
	}


	@Override
	public Context getContext() {
		return super.getContext();
	}
}
