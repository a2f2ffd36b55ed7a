/*
 * Lets the user pick a speed unit (km/h or mph) and one of three date orders, and writes each
 * choice to the int preferences "SelectedFormatSpeed" and "SelectedFormatDate" as soon as its row
 * is tapped. onCreate records the values held on entry. refreshFormatViews reads the preferences
 * back and marks the chosen row by disabling it and showing its arrow. On the cancel button or the
 * back key the current preferences are compared with those recorded on entry. If nothing changed
 * the screen just finishes; if anything changed MainActivity is restarted so the new formats take
 * effect there.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.MainActivity;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.view.NotificationDialog;

public class AppSettingActivity extends Activity implements View.OnClickListener {

	/**
	 * Date order and speed unit read from preferences in onCreate; both exit paths compare the
	 * current preferences against these to decide whether anything changed. Each is null when the
	 * stored value matches no constant.
	 */
	private DateFormat dateFormat = null;
	private SpeedUnit speedFormat = null;

	/**
	 * Brings MainActivity forward with FLAG_ACTIVITY_CLEAR_TOP, so if it is already in the task
	 * the activities above it, this one included, are removed. It then shows a completion notice
	 * and finishes this screen. The intent is always built from App.getAppContext().
	 */
	private void restartMainActivity(Context inAppContext, int inFlag) {
		Context context = App.getAppContext();
		final Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		new NotificationDialog(this, getString(R.string.string_finish_set), 1000).show();
        finish();
	}

	/**
	 * The selected row is disabled, so it delivers no further clicks, and its arrow is shown; the
	 * other rows in the group are enabled with their arrows hidden. A stored value that fromValue
	 * maps to null leaves that group's views as they were.
	 */
	public void refreshFormatViews() {
		SpeedUnit speedUnit = SpeedUnit.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatSpeed"));
		if (speedUnit != null) {
			switch (speedUnit) {
				case KMH:
					findViewById(R.id.layout_app_display_format_speed_km_h).setEnabled(false);
					findViewById(R.id.list_arrow_speed_km_h).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_app_display_format_speed_mph).setEnabled(true);
					findViewById(R.id.list_arrow_speed_mph).setVisibility(View.INVISIBLE);
					break;
				case MPH:
					findViewById(R.id.layout_app_display_format_speed_km_h).setEnabled(true);
					findViewById(R.id.list_arrow_speed_km_h).setVisibility(View.INVISIBLE);
					findViewById(R.id.layout_app_display_format_speed_mph).setEnabled(false);
					findViewById(R.id.list_arrow_speed_mph).setVisibility(View.VISIBLE);
					break;
			}
		}

		// This local shadows the field of the same name; the field still holds the value captured
		// in onCreate.
		DateFormat dateFormat = DateFormat.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatDate"));
		if (dateFormat != null) {
            switch (dateFormat) {
                case YYYYMMDD:
                    findViewById(R.id.layout_app_display_format_date_year_month_day).setEnabled(false);
                    findViewById(R.id.list_arrow_date_year_month_day).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_app_display_format_date_month_day_year).setEnabled(true);
                    findViewById(R.id.list_arrow_date_month_day_year).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layout_app_display_format_date_day_month_year).setEnabled(true);
                    findViewById(R.id.list_arrow_date_day_month_year).setVisibility(View.INVISIBLE);
                    break;
                case MMDDYYYY:
                    findViewById(R.id.layout_app_display_format_date_year_month_day).setEnabled(true);
                    findViewById(R.id.list_arrow_date_year_month_day).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layout_app_display_format_date_month_day_year).setEnabled(false);
                    findViewById(R.id.list_arrow_date_month_day_year).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_app_display_format_date_day_month_year).setEnabled(true);
                    findViewById(R.id.list_arrow_date_day_month_year).setVisibility(View.INVISIBLE);
                    break;
                case DDMMYYYY:
                    findViewById(R.id.layout_app_display_format_date_year_month_day).setEnabled(true);
                    findViewById(R.id.list_arrow_date_year_month_day).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layout_app_display_format_date_month_day_year).setEnabled(true);
                    findViewById(R.id.list_arrow_date_month_day_year).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layout_app_display_format_date_day_month_year).setEnabled(false);
                    findViewById(R.id.list_arrow_date_day_month_year).setVisibility(View.VISIBLE);
                    break;
            }
		}
	}

	/**
	 * An option row only writes its preference here; the view refresh at the end of the method
	 * runs after every click, the cancel button included.
	 */
	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel_button: {
				SpeedUnit speedUnit = SpeedUnit.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatSpeed"));
				DateFormat dateFormat = DateFormat.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatDate"));
				// Both sides come from fromValue, so == compares enum constants or null. For
				// example, entering with KMH, tapping mph and then km/h again makes the two equal
				// again, so the screen simply finishes without a restart.
				if((this.speedFormat == speedUnit) && (this.dateFormat == dateFormat)) {
					this.finish();
				}
				else {
					// The restart is posted with zero delay to the queue of the current (UI)
					// thread. It therefore runs only after this handler, including the transition
					// override below, has returned.
					new Handler().postDelayed(new Runnable() {
						@Override public void run() {
							restartMainActivity(App.getAppContext(), 0);
						}
					}, 0);
				}
				overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
				break;
			}
			case R.id.layout_app_display_format_speed_km_h:
				StorageUtils.setPrefInt(this, "SelectedFormatSpeed", SpeedUnit.KMH.getValue());
				break;
			case R.id.layout_app_display_format_speed_mph:
				StorageUtils.setPrefInt(this, "SelectedFormatSpeed", SpeedUnit.MPH.getValue());
				break;
			case R.id.layout_app_display_format_date_year_month_day:
				StorageUtils.setPrefInt(this, "SelectedFormatDate", DateFormat.YYYYMMDD.getValue());
				break;
			case R.id.layout_app_display_format_date_month_day_year:
				StorageUtils.setPrefInt(this, "SelectedFormatDate", DateFormat.MMDDYYYY.getValue());
				break;
			case R.id.layout_app_display_format_date_day_month_year:
				StorageUtils.setPrefInt(this, "SelectedFormatDate", DateFormat.DDMMYYYY.getValue());
				break;
		}

		refreshFormatViews();
	}

	/**
	 * The cancel button and the five option rows all share this activity as their click listener.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_setting);

		findViewById(R.id.cancel_button).setOnClickListener(this);

		// 文字サイズ設定
		List<View> viewList = AppUtil.getAllViews(getWindow().getDecorView());
		// Runs after setContentView, so every view of the layout under the decor view gets its
		// font size adjusted.
		for (View view : viewList) {
			AppUtil.resizeFont(App.getAppContext(), view);
		}

		findViewById(R.id.layout_app_display_format_speed_km_h).setOnClickListener(this);
		findViewById(R.id.layout_app_display_format_speed_mph).setOnClickListener(this);

		findViewById(R.id.layout_app_display_format_date_year_month_day).setOnClickListener(this);
		findViewById(R.id.layout_app_display_format_date_month_day_year).setOnClickListener(this);
		findViewById(R.id.layout_app_display_format_date_day_month_year).setOnClickListener(this);

		// 現在の日付で表示
		((TextView) findViewById(R.id.value_app_display_format_date_year_month_day)).setText(AppUtil.formatNow(getString(R.string.string_setting_date_japan)));
		((TextView) findViewById(R.id.value_app_display_format_date_month_day_year)).setText(AppUtil.formatNow(getString(R.string.string_setting_date_usa)));
		((TextView) findViewById(R.id.value_app_display_format_date_day_month_year)).setText(AppUtil.formatNow(getString(R.string.string_setting_date_hong_kong)));

		// These are the baseline values for the cancel and back paths. They are captured before
		// any row can be tapped, since taps write the preferences immediately.
		this.speedFormat = SpeedUnit.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatSpeed"));
		this.dateFormat = DateFormat.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatDate"));
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The back key runs the same compare-then-finish-or-restart logic as the cancel button and
	 * then passes the event to the default handling. Every other key returns false, which leaves
	 * it unhandled.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				SpeedUnit speedUnit = SpeedUnit.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatSpeed"));
				DateFormat dateFormat = DateFormat.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatDate"));
				if((this.speedFormat == speedUnit) && (this.dateFormat == dateFormat)) {
					this.finish();
				} else {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							restartMainActivity(App.getAppContext(), 0);
						}
					}, 0);
				}
				overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
				return super.onKeyDown(keyCode, event);
		}

		return false;
	}

	@Override protected void onPause() {
		super.onPause();
	}

	/**
	 * Portrait is requested on each resume. The rows are refreshed so they match the stored
	 * preferences, which also covers the first display after onCreate.
	 */
	@Override protected void onResume() {
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		refreshFormatViews();
	}
}
