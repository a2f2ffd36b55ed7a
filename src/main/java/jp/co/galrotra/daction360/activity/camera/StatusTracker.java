/*
 * Tracks an integer status and tells an optional listener when status 8 is entered or left and
 * when status 13 is left. Setting the same value again fires nothing.
 */
package jp.co.galrotra.daction360.activity.camera;

import android.util.Log;

public class StatusTracker {
	private static final String TAG = "b";
	/**
	 * Starts at -1, so the first setStatus(8) fires onArrived and nothing reports a status being
	 * left.
	 */
	int status = -1;

	private StateListener listener = null;

	public void setStatus(int newStatus) {
		Log.d(TAG, "status: " + status + ", " + newStatus);
		if (status != newStatus) {
			// Leave events use the old value before it is overwritten below. For example, going
			// from 8 to 13 fires only onLeft, and going from 13 to 8 fires onReset and then
			// onArrived.
			switch (status) {
				case 8:
					notifyLeft();
					break;
				case 13:
					notifyReset();
					break;
			}
			if (8 == newStatus) {
				notifyArrived();
			}
		}
		status = newStatus;
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	private void notifyLeft() {
		if (null != listener) listener.onLeft();
	}

	private void notifyArrived() {
		if (null != listener) listener.onArrived();
	}

	private void notifyReset() {
		if (null != listener) listener.onReset();
	}

	public interface StateListener {
		void onLeft();

		void onArrived();

		void onReset();
	}
}
