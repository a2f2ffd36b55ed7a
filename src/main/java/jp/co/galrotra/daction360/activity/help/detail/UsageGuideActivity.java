/*
 * Shows a fixed six-page usage guide in a ViewPager, with a cancel button that closes the screen
 * with a slide-out animation. On creation the views in the window get their font sizes adjusted,
 * and portrait is requested on each resume.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class UsageGuideActivity extends Activity implements View.OnClickListener{

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.cancel_button: {
				finish();
				overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
				break;
			}
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usage_guide);
		
		findViewById(R.id.cancel_button).setOnClickListener(this);
		
		// The pager shows the pages in the order they are added to this list.
		ArrayList<Integer> resIdList = new ArrayList<Integer>();
		resIdList.add(R.layout.guide_page_rec);
		resIdList.add(R.layout.guide_page_rec_2);
		resIdList.add(R.layout.guide_page_streaming);
		resIdList.add(R.layout.guide_page_dl);
		resIdList.add(R.layout.guide_page_view);
		resIdList.add(R.layout.guide_page_memory);
		
		// Unlike the tutorial screen, no jump callbacks are supplied to the adapter.
		GuidePagerAdapter adapter = new GuidePagerAdapter(this, resIdList, null);
		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(adapter);

		// 文字サイズ設定
		List<View> viewList = AppUtil.getAllViews(getWindow().getDecorView());
		for (View view : viewList) {
			AppUtil.resizeFont(App.getAppContext(), view);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
