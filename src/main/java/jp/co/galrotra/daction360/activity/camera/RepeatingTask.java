package jp.co.galrotra.daction360.activity.camera;

import android.os.Handler;

/**
 * This object repeats specified task until stop() is called.
 * <p>
 * instaniation, configuration and execution starting can be run separately.
 * stopping repeat can be run morethan called.
 * <p>
 * <p>
 * 処理繰り返し実行オブジェクト
 * インスタンス化、設定、実行開始のタイミングを同時に行う必要はない
 */
public class RepeatingTask {
	private Runnable task;
	private Handler handler = null;

	/**
	 * instantiation
	 *
	 * @param task       repeating task == 繰り返し実行する処理
	 * @param sleepMilli milli second for sleep b/w task execution == 処理間のsleep時間
	 */
	public RepeatingTask(final Runnable task, final int sleepMilli) {
		// The first run happens at once, not after sleepMilli. The wrapper reposts itself only
		// while handler is set, so stop() ends the chain.
		this.task = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (null != handler) {
					handler.postDelayed(this, sleepMilli);
				}
			}
		};
	}

	/**
	 * 繰り返し処理の停止。Stop the repeat.
	 */
	public void stop() {
		if (null != handler && null != task) {
			handler.removeCallbacks(task);
			this.handler = null;
		}
	}

	/**
	 * 繰り返し処理の開始。Starting repeat.
	 */
	public boolean start() {
		if (null != handler) return false;
		// The Handler binds to the caller's Looper. A second start() before stop() returns false
		// and schedules nothing.
		handler = new Handler();
		handler.post(task);
		return true;
	}
}
