/*
 * Shows one of five tutorials as swipeable pages. The int extra "num" selects the title and the
 * list of page layouts handed to GuidePagerAdapter, whose jump callbacks move the pager to fixed
 * pages. The cancel button closes the screen with a slide-out animation.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class TutorialActivity extends Activity implements View.OnClickListener {

	/**
	 * Kept as a field because the jump callbacks are created before it is assigned and read it
	 * only when a jump is clicked.
	 */
	private ViewPager viewPager;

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
		setContentView(R.layout.activity_tutorial);

		findViewById(R.id.cancel_button).setOnClickListener(this);

		ArrayList<Integer> resIdList = new ArrayList<Integer>();
		
		// The launching Intent must carry extras. getInt yields 0 for a missing "num", which
		// matches no case, so the title stays unchanged and the page list stays empty.
		int tutorialNum = this.getIntent().getExtras().getInt("num");
		
		switch (tutorialNum) {
		case 1:
			((TextView) findViewById(R.id.title_text)).setText(getString(R.string.string_tutorial_1));
			resIdList.add(R.layout.tutorial_1_1);
			resIdList.add(R.layout.tutorial_1_2);
			resIdList.add(R.layout.tutorial_1_3);
			resIdList.add(R.layout.tutorial_1_4);
			break;
		case 2:
			((TextView) findViewById(R.id.title_text)).setText(getString(R.string.string_tutorial_2));
			resIdList.add(R.layout.tutorial_2_1);
			resIdList.add(R.layout.tutorial_2_2);
			resIdList.add(R.layout.tutorial_2_3);
			resIdList.add(R.layout.tutorial_2_4);
			resIdList.add(R.layout.tutorial_2_5);
			resIdList.add(R.layout.tutorial_2_6);
			resIdList.add(R.layout.tutorial_2_7);
			resIdList.add(R.layout.tutorial_2_8);
			resIdList.add(R.layout.tutorial_2_9);
			resIdList.add(R.layout.tutorial_2_10);
			resIdList.add(R.layout.tutorial_2_11);
			break;
		case 3:
			((TextView) findViewById(R.id.title_text)).setText(getString(R.string.string_tutorial_3));
			resIdList.add(R.layout.tutorial_3_1);
			resIdList.add(R.layout.tutorial_3_2);
			resIdList.add(R.layout.tutorial_3_3);
			resIdList.add(R.layout.tutorial_3_4);
			resIdList.add(R.layout.tutorial_3_5);
			break;
		case 4:
			((TextView) findViewById(R.id.title_text)).setText(getString(R.string.string_tutorial_4));
			resIdList.add(R.layout.tutorial_4_1);
			resIdList.add(R.layout.tutorial_4_2);
			resIdList.add(R.layout.tutorial_4_3);
			resIdList.add(R.layout.tutorial_4_4);
			resIdList.add(R.layout.tutorial_4_5);
			break;
		case 5:
			((TextView) findViewById(R.id.title_text)).setText(getString(R.string.string_tutorial_5));
			resIdList.add(R.layout.tutorial_5_1);
			break;
		}
		
		// onStreamingClick scrolls smoothly to page index 1 (the second page) and onDownloadClick
		// to index 5 (the sixth page). Both reach the viewPager field assigned just below.
		GuidePagerAdapter adapter = new GuidePagerAdapter(this ,resIdList ,new GuidePagerAdapter.OnJumpClickListener() {
			@Override
			public void onStreamingClick() {
				viewPager.setCurrentItem(1, true);
			}
			@Override
			public void onDownloadClick() {
				viewPager.setCurrentItem(5, true);
			}
		});
		
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(adapter);
		
		// 文字サイズ設定
		List<View> viewList = AppUtil.getAllViews(getWindow().getDecorView());
		// Font sizes are adjusted for every view present in the window tree at this point.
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

	/**
	 * Portrait orientation is requested again on each resume.
	 */
	@Override protected void onResume() {
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
