/*
 * Shows one of four battery icons, picked from a percentage by fixed thresholds. The constructors
 * only pass through to ImageView, so the view can be created in code or inflated from XML.
 */
package jp.co.galrotra.daction360.activity.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.co.galrotra.daction360.R;

/**
 * ImageView that indicate battery level.
 * <p>
 * 充電残容量を表すImageView
 */
public class BatteryLevelImageView extends ImageView {
	public BatteryLevelImageView(Context context) {
		super(context);
	}

	public BatteryLevelImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public BatteryLevelImageView(Context context, AttributeSet attr, int x) {
		super(context, attr, x);
	}

	public BatteryLevelImageView(Context context, AttributeSet attr, int x, int y) {
		super(context, attr, x, y);
	}

	/**
	 * Set battery level to this view.
	 *
	 * @param percent remaining capacity of secondary battery
	 *                充電残容量
	 */
	public void setBatteryLevel(short percent) {
		int drawableId;
		// Each band includes its upper bound. 5 or less (negatives included) picks the first icon;
		// 6–20 the second; 21–50 the third; anything above 50, including values over 100, the
		// last. For example, 20 gives the second icon and 21 the third.
		if (percent <= 5) {
			drawableId = R.drawable.icon19_battery0;
		} else if (percent <= 20) {
			drawableId = R.drawable.icon19_battery19_6;
		} else if (percent <= 50) {
			drawableId = R.drawable.icon19_battery49_20;
		} else {
			drawableId = R.drawable.icon19_battery100_50;
		}
		this.setImageResource(drawableId);
	}
}
