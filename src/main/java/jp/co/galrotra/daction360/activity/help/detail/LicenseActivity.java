/*
 * Shows one text page from string resources: onCreate sets the layout, title and body, wires the
 * close button and scales every view's font. onResume locks the screen to portrait.
 * UserPolicyActivity reuses this by replacing both texts after super.onCreate.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

/**
 * Shows the licenses of the open source software that the app uses, from the string resources.
 */
public class LicenseActivity extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.cancel_button: {
				finish();
				// Slides the closing screen out to the right.
				overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
				break;
			}
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_text);

		findViewById(R.id.cancel_button).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text)).setText(R.string.string_help_license);
		((TextView) findViewById(R.id.text_body)).setText(R.string.string_license_text);

		// 文字サイズ設定
		for (View view : AppUtil.getAllViews(getWindow().getDecorView())) {
			AppUtil.resizeFont(App.getAppContext(), view);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// Set on each resume, not only at creation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
