/*
 * Declares what a camera screen offers to the code that drives it: preview images, battery state,
 * orientation angles, location, time counters, loading and text overlays, file details, and
 * indicators for several device settings. Only signatures are given, so threading and layout
 * behaviour depend on each implementation.
 */
package jp.co.galrotra.daction360.activity.camera;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.galrotra.daction360.activity.settings.CameraMode;
import jp.co.galrotra.daction360.activity.settings.ExposureCompensation;
import jp.co.galrotra.daction360.activity.settings.Language;
import jp.co.galrotra.daction360.activity.settings.RecordingPattern;
import jp.co.galrotra.daction360.activity.settings.RecordingState;
import jp.co.galrotra.daction360.activity.settings.ResolutionSimple;
import jp.co.galrotra.daction360.activity.settings.ResolutionWithFrameRate;
import jp.co.galrotra.daction360.activity.settings.SoundSensitivity;
import jp.co.galrotra.daction360.activity.settings.Switch2;
import jp.co.galrotra.daction360.util.device.ClipMetadata;

public interface CameraView {

	Context getContext();

	void setPreview(Bitmap image);

	void clearPreview();

	/**
	 * The level is a short, the same type that BatteryLevelImageView.setBatteryLevel accepts, so
	 * an implementation can pass it straight through. The low-battery flag is passed separately
	 * rather than derived from the percentage.
	 */
	void setBattery(short percentage, boolean isLowBattery);

	void setAngles(float pitch, float roll, float azimuth);

	void setLocation(double lat, double lon);

	/**
	 * Takes a count of whole seconds as a long, matching TimelengthLabel.setSecond, which formats
	 * such a count as hh:mm:ss.
	 */
	void setElapsed(long second);

	void setRemainingTime(long seconds);

	void setRecordTime(long seconds);

	void setSettingValue(RecordingPattern timeLapseInterval, ResolutionWithFrameRate videoQuality);

	void showLoading();

	void hideLoading();

	void refresh();

	void showText(String text);

	void showFileInfo(String label, String fullyQualifiedName, ClipMetadata metadata, String description, Bitmap bitmap);

	void hide();

	void resetView();

	void reset();

	void lock();

	/**
	 * Takes the same ExposureCompensation value that ExposureView.setExposure uses to set its
	 * label and step buttons.
	 */
	void setExposure(ExposureCompensation exposure);

	void setFocusMode(Language language);

	void setMediaStatus(CameraMode cameraMode);

	void setStorageStatus(ResolutionSimple resolution);

	void setShutterMode(RecordingState recordingState);

	void setFirmwareInfo(Switch2 value);

	void setCameraInfo(SoundSensitivity sensitivity);
}
