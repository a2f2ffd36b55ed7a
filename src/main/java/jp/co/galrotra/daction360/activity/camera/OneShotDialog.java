package jp.co.galrotra.daction360.activity.camera;

import android.content.Context;

import jp.co.galrotra.daction360.view.NotificationDialog;

/**
 * Special Dialog : can show once after initToast()
 */
public class OneShotDialog extends NotificationDialog {

	private boolean shouldShow = false;

	public OneShotDialog(Context context, String message, int duration) {
		super(context, message, duration);
		initToast();
	}

	@Override
	public void show() {
		if (shouldShow) {
			super.show();
			shouldShow = false;
		}
	}

	public void initToast() {
		shouldShow = true;
	}

	/**
	 * Takes down a message still on screen and allows the next show() again.
	 */
	public void hide() {
		if (isVisible()) {
			cancelNotification();
		}
		initToast();
	}
}
