/*
 * Runs a camera's settings screen. Requests to the camera go onto a PromiseQueue and are sent
 * through an HTTP client, and each response is handed to the activity before the next queued
 * request is started. A response becomes either a displayed setting value or a completion dialog.
 * A UDP receiver feeds status packets into a StatusTracker and restarts a five-second timer that
 * closes the screen when packets stop arriving. Connection-type errors empty the queue and close
 * the screen through the host callback, and release tears down the queue, receiver and pending
 * timer.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

import android.os.Handler;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.PreferenceType;
import jp.co.galrotra.daction360.activity.VersionUtil;
import jp.co.galrotra.daction360.activity.camera.StatusTracker;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.DeviceCommand;
import jp.co.galrotra.daction360.util.device.DeviceInfo;
import jp.co.galrotra.daction360.util.device.PromiseQueue;
import jp.co.galrotra.daction360.util.device.RemoteRequestBase;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.util.device.UdpReceiver;
import jp.co.galrotra.daction360.util.device.XcHttpClient;
import jp.co.galrotra.daction360.util.device.XmlResponseParser;
import jp.co.galrotra.daction360.view.NotificationDialog;

public class CameraPreferencePresenterImpl implements CameraPreferencePresenter, PromiseQueue.PromiseListener {

	/**
	 * Host notified through onClose whenever the screen should close; it also supplies the Context
	 * used to read the stored firmware version in requestCameraInfo.
	 */
	private final CameraSettingHost callback;

	/**
	 * Request queue shared by every command method; release sets it to null, which is why the
	 * response and error handlers check it before use.
	 */
	private PromiseQueue commander;
	/**
	 * Holds only the auto-return runnable, so clearing all its callbacks cancels exactly that
	 * pending close.
	 */
	private Handler handler = new Handler();
	private XcHttpClient httpClient;
	/**
	 * Stays null until setActivity is called; onReset, onFinished and onError check it, while
	 * response handling and applySetting use it directly.
	 */
	private CameraPreferenceActivity activity;
	/**
	 * Started in the constructor and stopped in release; each packet it delivers updates
	 * cameraState and restarts the auto-return timer.
	 */
	private UdpReceiver tcpSession;
	private StatusTracker cameraState;

	public CameraPreferencePresenterImpl(CameraSettingHost listener) {
		this.callback = listener;

		//----------
		// カメラへのリクエストを送るクライアント
		//----------
		httpClient = new XcHttpClient(App.getAppContext(), clientListener);
		// Logs every outgoing request before it is sent.
		httpClient.setSentListener(requestListener);

		//----------
		// カメラの状態を監視する
		//----------
		cameraState = new StatusTracker();
		// Only the reset transition acts, broadcasting to the activity and closing the screen;
		// arrival and departure are ignored here.
		cameraState.setListener(new StatusTracker.StateListener() {
			@Override
			public void onArrived() {
			}
			@Override
			public void onLeft() {
			}
			@Override
			public void onReset() {
				// Packets can arrive before setActivity, so the broadcast is skipped when there is
				// no activity yet, but the screen is still closed.
				if (activity != null) {
					CameraPreferenceReceiver.sendBroadcast(activity);
				}
				callback.onClose();
			}
		});
		//----------
		// パケットを受信する
		//----------
		tcpSession = new UdpReceiver(App.getAppContext(), connectionListener);
		// Receiving starts at construction, so the auto-return timer can be armed before an
		// activity is attached.
		tcpSession.start();

		//----------
		// リクエスト・キュー
		//----------
		commander = new PromiseQueue();
		// Registers this presenter for the queue's onFinished and onError callbacks.
		commander.setListener(this);

	}

	/**
	 * ハンドラーに予約された処理を取り消す
	 */
	private void clearHandler() {
		if (handler != null) {
			// Passing null removes every callback and message posted to this handler, not just one
			// runnable.
			handler.removeCallbacksAndMessages(null);
		}
	}

	private UdpReceiver.UdpEventListener connectionListener = new UdpReceiver.UdpEventListener() {

		@Override
		public void onType2Received(byte[] data) {
		}

		@Override
		public void onPacket(DeviceInfo packet) {
			// The packet's major version is what StatusTracker receives as the status; its own
			// logic decides when onReset fires.
			cameraState.setStatus(packet.getVersionMajor());
			// Every packet restarts the countdown, so the close happens only after five seconds
			// with no packet at all.
			scheduleAutoReturn();
		}

		@Override
		public void onType3Received(byte[] data) {
		}

		@Override
		public void onError(Exception err) {
		}
	};

	/**
	 * 5秒間カメラ側からパケットを受信しなければ、通知して閉じる
	 */
	private void scheduleAutoReturn() {
		// Clearing first keeps at most one pending close; without it, each packet would add
		// another runnable and the first one would close the screen five seconds after the first
		// packet, however many followed.
		clearHandler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Broadcasts to the activity and then asks the host to close, the same sequence
				// onReset uses.
				CameraPreferenceReceiver.sendBroadcast(activity);
				callback.onClose();
			}
		}, 5 * 1000);
	}

	private RemoteRequestBase.SentListener requestListener = new RemoteRequestBase.SentListener() {
		@Override
		public void onSent(String request) {
			AppLog.info("tcp req", ">>> " + request);
		}
	};
	private RemoteRequestBase.ResponseListener clientListener = new RemoteRequestBase.ResponseListener() {
		@Override
		public void onStart(String tag) {
		}

		@Override
		public void onProgress(String tag, double pct) {
			AppLog.info("tcp res", "onProgress: " + String.valueOf(pct));
		}

		@Override
		public void onData(String tag, String data) {
			AppLog.info("tcp res", "dataReceived: " + tag + " > " + data);
		}

		@Override
		public void onResponse(XmlResponseParser.Response response) {
			// A rejected request is logged and the queue still advances, so one failing command
			// does not stall the requests behind it.
			if (response.isOk() == false) {
				AppLog.info("tcp res", "<<< NG : " + response);
				if (commander != null) {
					commander.runNext();
				}
				return;
			}
			AppLog.info("tcp res", "<<< OK : " + response);

			// Only the first non-empty field in this chain is applied, so order matters; for
			// example, a response carrying both a video and a photo resolution updates only
			// MANUAL_RECORDING_RESOLUTION. A non-empty exposure value matches its own branch,
			// which applies nothing but still stops the later checks.
			if (response.getVideoRes().length() > 0) {
				//----------
				// 動画解像度
				//----------
				applySetting(PreferenceType.MANUAL_RECORDING_RESOLUTION, response.getVideoRes());
			} else if (response.getManualPreRec().length() > 0) {
				//----------
				// 撮影前録画(前後左右全周録画)
				//----------
				applySetting(PreferenceType.MANUAL_RECORDING_PATTERN, response.getManualPreRec());
			} else if (response.getJpegRes().length() > 0) {
				//----------
				// 静止画解像度
				//----------
				applySetting(PreferenceType.PHOTO_RECORDING_RESOLUTION, response.getJpegRes());
			} else if (response.getAccSensitivity().length() > 0) {
				//----------
				// 緊急録画感度
				//----------
				applySetting(PreferenceType.EVENT_RECORDING_SENSITIVITY, response.getAccSensitivity());
			} else if (response.getShockRecTime().length() > 0) {
				//----------
				// 緊急録画・時間
				//----------
				applySetting(PreferenceType.EVENT_RECORDING_TIME_AFTER_RECORD, response.getShockRecTime());
			} else if (response.getParkingVideoRes().length() > 0) {
				//----------
				// 駐車録画・解像度
				//----------
				applySetting(PreferenceType.PARKING_RECORDING_RESOLUTION, response.getParkingVideoRes());
			} else if (response.getParkingSensitivity().length() > 0) {
				//----------
				// 駐車録画・感度
				//----------
				applySetting(PreferenceType.PARKING_RECORDING_SENSITIVITY, response.getParkingSensitivity());
			} else if (response.getParkingRecTime().length() > 0) {
				//----------
				// 駐車録画・録画時間
				//----------
				applySetting(PreferenceType.PARKING_RECORDING_TIME_AFTER_RECORD, response.getParkingRecTime());
			} else if (response.getParkingWaitTime().length() > 0) {
				//----------
				// 駐車録画・待機時間
				//----------
				applySetting(PreferenceType.PARKING_RECORDING_WAIT_TIME, response.getParkingWaitTime());
			} else if (response.getParkingSwitchTime().length() > 0) {
				//----------
				// 駐車録画・切り替え時間
				//----------
				applySetting(PreferenceType.PARKING_RECORDING_TIME_ENERGY_SAVING_MODE, response.getParkingSwitchTime());
			} else if (response.getWdrEna().length() > 0) {
				//----------
				// 逆光補正
				//----------
				applySetting(PreferenceType.WIDE_DYNAMIC_RANGE, response.getWdrEna());
			} else if (response.getWdrEnaAct().length() > 0) {
				//----------
				// 逆光補正・アクションモード
				//----------
				applySetting(PreferenceType.WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE, response.getWdrEnaAct());
			} else if (response.getWdrEnaDrv().length() > 0) {
				//----------
				// 逆光補正・ドライブモード
				//----------
				applySetting(PreferenceType.WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE, response.getWdrEnaDrv());
			} else if (response.getWdrEnaPrk().length() > 0) {
				//----------
				// 逆光補正・駐車モード
				//----------
				applySetting(PreferenceType.WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE, response.getWdrEnaPrk());
			} else if (response.getPartitionPattern().length() > 0) {
				//----------
				// 分割録画
				//----------
				applySetting(PreferenceType.PARTITION_PATTERN, response.getPartitionPattern());
			} else if (response.getLiveViewImageQuality().length() > 0) {
				//----------
				// リアルタイム映像解像度
				//----------
				applySetting(PreferenceType.REAL_TIME_VIEW_RESOLUTION, response.getLiveViewImageQuality());
			} else if (response.getBuzzerLevel().length() > 0) {
				//----------
				// 音量・ブザー
				//----------
				applySetting(PreferenceType.SOUND_LEVEL, response.getBuzzerLevel());
			} else if (response.getAudioMode().length() > 0) {
				//----------
				// 録音
				//----------
				applySetting(PreferenceType.SOUND_RECORDING, response.getAudioMode());
			} else if (response.getExpoComp().length() > 0) {
				//----------
				// 露出調整
				//----------
			} else if (response.getNetworkInfo() != null) {
				//----------
				// ネットワーク設定
				//----------
				applySetting(PreferenceType.SSID_NAME, response.getNetworkInfo().first);
				// The network info pair is split into two settings, with the first element shown
				// as the SSID and the second as the password.
				applySetting(PreferenceType.SSID_PASSWORD, response.getNetworkInfo().second);
			} else if (response.getLang().length() > 0) {
				//----------
				// 言語設定
				//----------
				applySetting(PreferenceType.LANGUAGE, response.getLang());
			} else if (response.getCameraSerial().length() > 0) {
				//----------
				// カメラシリアル
				//----------
				applySetting(PreferenceType.FIRMWARE_VERSION, response.getCameraSerial());
			} else if (response.getOperation().equals("FormatMedia")) {
				//----------
				// フォーマット
				//----------
				NotificationDialog dialog = new NotificationDialog(activity, activity.getString(R.string.string_finish_format_sdcard), 3000);
				// The activity is dereferenced here, so a formatting response needs setActivity to
				// have been called.
				dialog.show();
			} else if (response.getOperation().equals("SetDefault")) {
				//----------
				// 初期化
				//----------
				NotificationDialog dialog = new NotificationDialog(activity, activity.getString(R.string.string_finish_system_reset), 3000);
				// SetDefault is tested before the general Set prefix check so a reset gets its own
				// message instead of the generic one.
				dialog.show();
			} else if (response.getOperation().startsWith("Set") && !response.getOperation().equals("SetCameraMode")) {
				//----------
				// 設定変更メッセージの表示
				//----------
				NotificationDialog dialog = new NotificationDialog(activity, activity.getString(R.string.string_finish_set), 3000);
				// Any other operation starting with Set gets the generic completion message,
				// except SetCameraMode, which shows nothing. Because this check comes before the
				// date-time branch, a Set response is never treated as a camera time.
				dialog.show();
			} else if (response.getDateTime().length() > 0) {
				//----------
				// カメラ時刻
				//----------
				applySetting(PreferenceType.CAMERA_DATETIME, response.getDateTime());
			}
			// Every OK response advances the queue, whether or not a branch matched, which is how
			// the queued requests are sent one after another.
			if (commander != null) {
				commander.runNext();
			}
		}

		@Override
		public void onFailure(String message) {
		}

		@Override
		public void onError(Exception err) {
			AppLog.error("tcp res", "errorOccurred: " + err.getLocalizedMessage());
			// Only errors whose message contains one of these connection or timeout phrases are
			// treated as a lost camera; other errors, and errors with a null message, are only
			// logged.
			if (err.getLocalizedMessage() != null
					&& (err.getLocalizedMessage().contains("failed to connect to /" + XcHttpClient.getCameraHost())
							|| err.getLocalizedMessage().contains("Failed to connect to /" + XcHttpClient.getCameraHost() + ":80")
							|| err.getLocalizedMessage().contains("No route to host")
							|| err.getLocalizedMessage().contains("HTTP Status Code = 520")
							|| err.getLocalizedMessage().contains("Network is unreachable")
							|| err.getLocalizedMessage().contains("connect timed out")
							|| err.getLocalizedMessage().contains("timeout")
					)) {
				//----------
				// カメラ側から直接切断された場合に通知
				//----------
				if (commander != null) {
					// Pending requests are dropped so nothing more is sent to a camera that is no
					// longer reachable.
					commander.removeAllPromises();
				}
				if (callback != null) {
					callback.onClose();
				}
			}
		}

		@Override
		public void onComplete(String tag) {
		}
	};

	@Override
	public void onFinished() {
		if (activity != null) {
			activity.dismissProgressPopup();
		}
	}

	@Override
	public void onError(Exception err) {
		// A queue-level error empties the queue and dismisses the progress popup, but unlike the
		// connection errors above it does not close the screen.
		if (commander != null) {
			commander.removeAllPromises();
		}
		if (activity != null) {
			activity.dismissProgressPopup();
		}
	}

	public void setActivity(CameraPreferenceActivity activity) {
		this.activity = activity;
	}

	public void applySetting(PreferenceType item, String value) {
		// Requires setActivity to have been called, since the activity is used without a null
		// check.
		activity.showSettingValue(item, value);
	}

	public void formatSdCard() {
		// Each command method follows the same pattern: it appends its request to the queue and
		// calls runNext.
		commander.addPromise(httpClient, DeviceCommand.FORMAT_SDCARD.getCommand());
		commander.runNext();
	}

	public void requestDateTime() {
		commander.addPromise(httpClient, DeviceCommand.GET_DATE_TIME.getCommand());
		commander.runNext();
	}

	public void requestCameraInfo() {
		//----------
		// 接続中のファームウェアのバージョンに応じて取得する項目を切り替える
		//----------
		long connectedFw = StorageUtils.getPrefLong(callback.getContext(), "ConnectedFirmwareVersion");
		// Each flag is a threshold test on the stored firmware version. For example, firmware
		// 1.2.1 gives v110 and v120 true and v122, v200 and v210 false. It therefore skips
		// pre-recording and the per-mode WDR requests, and requests the single WDR, the switch
		// time and the partition pattern, but not the language. Firmware below 1.0.0 (v100)
		// satisfies every condition below, so it receives every request.
		boolean v100 = connectedFw < VersionUtil.parseVersion("1.0.0");
		boolean v210 = connectedFw >= VersionUtil.parseVersion("2.1.0");
		boolean v200 = connectedFw >= VersionUtil.parseVersion("2.0.0");
		boolean v122 = connectedFw >= VersionUtil.parseVersion("1.2.2");
		boolean v120 = connectedFw >= VersionUtil.parseVersion("1.2.0");
		boolean v110 = connectedFw >= VersionUtil.parseVersion("1.1.0");
		// Requests are queued in display order and answered one at a time, because each response
		// calls runNext before the next request is started.
		commander.addPromise(httpClient, DeviceCommand.GET_CAMERA_INFO.getCommand());
		commander.addPromise(httpClient, DeviceCommand.GET_MANUAL_RECORDING_RESOLUTION.getCommand());
		if (v200 || v122 || v100) {
			commander.addPromise(httpClient, DeviceCommand.GET_MANUAL_PRE_RECORDING.getCommand());
		}
		commander.addPromise(httpClient, DeviceCommand.GET_PHOTO_RESOLUTION.getCommand());
		commander.addPromise(httpClient, DeviceCommand.GET_EVENT_RECORDING_SENSITIVITY.getCommand());
		// Event and parking recording times are requested only from firmware below 1.0.0.
		if (v100) {
			commander.addPromise(httpClient, DeviceCommand.GET_EVENT_RECORDING_TIME.getCommand());
		}
		commander.addPromise(httpClient, DeviceCommand.GET_PARKING_RECORDING_RESOLUTION.getCommand());
		commander.addPromise(httpClient, DeviceCommand.GET_PARKING_RECORDING_SENSITIVITY.getCommand());
		if (v100) {
			commander.addPromise(httpClient, DeviceCommand.GET_PARKING_RECORDING_TIME.getCommand());
		}
		commander.addPromise(httpClient, DeviceCommand.GET_PARKING_RECORDING_WAIT_TIME.getCommand());
		if (v110 || v100) {
			commander.addPromise(httpClient, DeviceCommand.GET_PARKING_RECORDING_SWITCH_TIME.getCommand());
		}
		// The single WDR setting is requested only when firmware is below 1.2.2; the per-mode WDR
		// settings follow for 1.2.2 and later, and for firmware below 1.0.0, which gets both
		// kinds.
		if (v200 == false && v122 == false) {
			commander.addPromise(httpClient, DeviceCommand.GET_WIDE_DYNAMIC_RANGE.getCommand());
		}
		if (v200 || v122 || v100) {
			commander.addPromise(httpClient, DeviceCommand.GET_WIDE_DYNAMIC_RANGE_FOR_ACTION_MODE.getCommand());
			commander.addPromise(httpClient, DeviceCommand.GET_WIDE_DYNAMIC_RANGE_FOR_DRIVE_MODE.getCommand());
			commander.addPromise(httpClient, DeviceCommand.GET_WIDE_DYNAMIC_RANGE_FOR_PARKING_MODE.getCommand());
		}
		if (v120 || v100) {
			commander.addPromise(httpClient, DeviceCommand.GET_PARTITION_PATTERN.getCommand());
		}
		commander.addPromise(httpClient, DeviceCommand.GET_SOUND_LEVEL.getCommand());
		commander.addPromise(httpClient, DeviceCommand.GET_SOUND_RECORDING.getCommand());
		commander.addPromise(httpClient, DeviceCommand.GET_NETWORK_INFO.getCommand());
		if (v210 || v100) {
			commander.addPromise(httpClient, DeviceCommand.GET_LANGUAGE.getCommand());
		}
		commander.addPromise(httpClient, DeviceCommand.GET_DATE_TIME.getCommand());
		// Ends the batch with an entry for this presenter named after displayPreferences, which
		// hides the setting popup once the GET responses have been applied.
		commander.addPromise(this, "displayPreferences");
		commander.runNext();
	}

	@Override
	public void displayPreferences() {
		activity.hideCameraSettingPopup();
		// There is no camera response for this step to advance the queue, so it calls runNext
		// itself.
		commander.runNext();
	}

	public void release() {
		if (commander != null) {
			// Called while commander is still set, because stopSettingMode queues its request
			// through it.
			stopSettingMode();
			commander.removeAllPromises();
			// Detaching the listener keeps late queue callbacks from reaching this presenter after
			// release.
			commander.setListener(null);
			commander = null;
		}
		if (httpClient != null) {
			httpClient = null;
		}
		if (tcpSession != null) {
			// Stopping the receiver first means no further packet can re-arm the timer that
			// clearHandler then cancels.
			tcpSession.stopReceiving();
			tcpSession = null;
		}
		clearHandler();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void startSettingMode() {
		// Queues the request that starts setting mode and sends it through runNext.
		commander.addPromise(httpClient, DeviceCommand.START_SETTING_MODE.getCommand());
		commander.runNext();
	}

	public void stopSettingMode() {
		commander.addPromise(httpClient, DeviceCommand.STOP_SETTING_MODE.getCommand());
		commander.runNext();
	}

	public void resetSystem() {
		commander.addPromise(httpClient, DeviceCommand.SYSTEM_RESET.getCommand());
		commander.runNext();
	}

}
