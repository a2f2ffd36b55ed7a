/*
 * Text view that shows a count of elapsed seconds as zero-padded hours:minutes:seconds and makes
 * itself visible whenever a value is set. The constructors only forward to TextView.
 */
package jp.co.galrotra.daction360.activity.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * for displaying time length of video.
 * <p>
 * カメラ画面に動画の経過時刻を表示する為のText Viewclass
 */
public class TimelengthLabel extends TextView {
	public TimelengthLabel(Context context) {
		super(context);
	}

	public TimelengthLabel(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public TimelengthLabel(Context context, AttributeSet attr, int x) {
		super(context, attr, x);
	}

	public TimelengthLabel(Context context, AttributeSet attr, int x, int y) {
		super(context, attr, x, y);
	}

	public void setSecond(long elapsedSecond) {
		// Example: 3725 gives 3725 % 60 = 5 seconds, 3725 / 60 = 62 and 62 % 60 = 2 minutes, and
		// 3725 / 3600 = 1 hour, shown as 01:02:05.
		final long secondsPart = elapsedSecond % 60;
		final long minutesPart = elapsedSecond / 60 % 60;
		// Hours are not wrapped, so 100 hours or more widens the first field past two digits.
		// Negative input gives negative parts.
		final long hoursPart = elapsedSecond / (60 * 60);
		// The parts are computed on the caller's thread and the text change is posted to the UI
		// thread, so setSecond can be called from a timer thread.
		post(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.VISIBLE);
				setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", new Object[]{
						Long.valueOf(hoursPart),
						Long.valueOf(minutesPart),
						Long.valueOf(secondsPart),
				}));
			}
		});
	}
}
