/*
 * Shows a seven-page startup guide in a ViewPager and closes itself once the last page is reached.
 * The skip and cancel buttons jump to the last page. The page listener then saves
 * "DidDisplayStartupGuide" as true, fades the pager out and finishes with a fade transition;
 * closeStarted limits that sequence to one run. When the stored "SelectedCountry" value is
 * negative, onCreate also opens a country dialog. Its three mutually exclusive buttons decide the
 * speed unit, date format and country written to preferences on confirm. Text sizes of all views
 * under the window and the dialog are adjusted through AppUtil.resizeFont.
 */
package jp.co.galrotra.daction360.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.help.detail.GuidePagerAdapter;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.Region;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;

public class StartUpGuideActivity extends Activity implements View.OnClickListener {


    private ViewPager viewPager;
    private TextView skipButton;
    private ImageView cancelButton;

    /**
     * Index of the last of the seven layouts added in onCreate (0 to 6); it must move with that
     * list, since both the skip jump and the close check rely on it.
     */
    private static int lastPageIndex = 6;

    /** Set once the close sequence on the last page has started, so it runs only once. */
    private boolean closeStarted = false;


    /**
     * Builds and shows the country dialog: untitled, full screen, transparent background, dimmed
     * at 0.20 behind, and not cancelable, so it closes only through its confirm button.
     */
    public void showCountryDialog() {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenHolizontalLen = dm.widthPixels;

        final Dialog dialog = new Dialog(this);
        // Window features must be requested before setContentView, or Android throws at this call.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_country_dialog);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.20f);

        // The dialog is 20 px narrower than the screen, e.g. 1080 px wide gives 1060 px; the width
        // only applies once the attributes are set back on the window.
        int dialogWidth = screenHolizontalLen - 20;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dialogWidth;

        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(false);


        // Each of the three region buttons marks itself selected with background 1 and white bold
        // text, and resets the other two to background 2 with darkGray2 normal text. Exactly one
        // is therefore selected after any click, and the confirm button reads that selected state.
        dialog.findViewById(R.id.layout_button_jpn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.findViewById(R.id.layout_button_jpn).setBackgroundResource(R.drawable.btn_background_1);
                dialog.findViewById(R.id.layout_button_jpn).setSelected(true);
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTextColor(getResources().getColor(R.color.white));
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                dialog.findViewById(R.id.layout_button_usa).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_usa).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_usa)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_usa)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                dialog.findViewById(R.id.layout_button_hkg).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_hkg).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

            }
        });

        dialog.findViewById(R.id.layout_button_usa).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.findViewById(R.id.layout_button_jpn).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_jpn).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                dialog.findViewById(R.id.layout_button_usa).setBackgroundResource(R.drawable.btn_background_1);
                dialog.findViewById(R.id.layout_button_usa).setSelected(true);
                ((TextView) dialog.findViewById(R.id.text_usa)).setTextColor(getResources().getColor(R.color.white));
                ((TextView) dialog.findViewById(R.id.text_usa)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                dialog.findViewById(R.id.layout_button_hkg).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_hkg).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

            }
        });

        dialog.findViewById(R.id.layout_button_hkg).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.findViewById(R.id.layout_button_jpn).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_jpn).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_jpn)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                dialog.findViewById(R.id.layout_button_usa).setBackgroundResource(R.drawable.btn_background_2);
                dialog.findViewById(R.id.layout_button_usa).setSelected(false);
                ((TextView) dialog.findViewById(R.id.text_usa)).setTextColor(getResources().getColor(R.color.darkGray2));
                ((TextView) dialog.findViewById(R.id.text_usa)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                dialog.findViewById(R.id.layout_button_hkg).setBackgroundResource(R.drawable.btn_background_1);
                dialog.findViewById(R.id.layout_button_hkg).setSelected(true);
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTextColor(getResources().getColor(R.color.white));
                ((TextView) dialog.findViewById(R.id.text_hkg)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
        });


        // The dialog is dismissed, then the selected button decides the preferences: usa gives
        // MPH, MMDDYYYY and USA, hkg gives KMH, DDMMYYYY and HKG, and any other state, jpn
        // included, gives KMH, YYYYMMDD and JPN.
        dialog.findViewById(R.id.layout_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();

                if (dialog.findViewById(R.id.layout_button_usa).isSelected()) {
                    StorageUtils.setPrefInt(App.getAppContext(), "SelectedFormatSpeed", SpeedUnit.MPH.getValue());
                    StorageUtils.setPrefInt(App.getAppContext(), "SelectedFormatDate", DateFormat.MMDDYYYY.getValue());
                    StorageUtils.setPrefInt(App.getAppContext(), "SelectedCountry", Region.USA.getValue());
                } else if (dialog.findViewById(R.id.layout_button_hkg).isSelected()) {
                    StorageUtils.setPrefInt(App.getAppContext(), "SelectedFormatSpeed", SpeedUnit.KMH.getValue());
                    StorageUtils.setPrefInt(App.getAppContext(), "SelectedFormatDate", DateFormat.DDMMYYYY.getValue());
                    StorageUtils.setPrefInt(App.getAppContext(), "SelectedCountry", Region.HKG.getValue());
                } else {
                    StorageUtils.setPrefInt(App.getAppContext(), "SelectedFormatSpeed", SpeedUnit.KMH.getValue());
                    StorageUtils.setPrefInt(App.getAppContext(), "SelectedFormatDate", DateFormat.YYYYMMDD.getValue());
                    StorageUtils.setPrefInt(App.getAppContext(), "SelectedCountry", Region.JPN.getValue());
                }


            }
        });

        // Clicking the jpn button as soon as the dialog shows makes it the preselected choice and
        // applies its styling.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.findViewById(R.id.layout_button_jpn).performClick();
            }
        });

        //フォントサイズ変更
        List<View> views = AppUtil.getAllViews(dialog.getWindow().getDecorView());
        // Resizing walks every view under the dialog's decor view, so it runs after the content is
        // set and before the dialog is shown.
        for (View v : views) {
            AppUtil.resizeFont(App.getAppContext(), v);
        }

        // Shown last, after listeners and font sizes are in place; the onShow listener then
        // selects jpn.
        dialog.show();

    }

    /**
     * Cancel and skip both scroll smoothly to the last page; reaching it starts the close sequence
     * in the page listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
            case R.id.skip_button:
                viewPager.setCurrentItem(lastPageIndex, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_up_guide);

        cancelButton = (ImageView) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        skipButton = (TextView) findViewById(R.id.skip_button);
        skipButton.setOnClickListener(this);

        // Page order follows this list; the seventh entry sits at index 6, which lastPageIndex
        // must match.
        ArrayList<Integer> layouts = new ArrayList<>();
        layouts.add(R.layout.guide_page_rec);
        layouts.add(R.layout.guide_page_rec_2);
        layouts.add(R.layout.guide_page_streaming);
        layouts.add(R.layout.guide_page_dl);
        layouts.add(R.layout.guide_page_view);
        layouts.add(R.layout.guide_page_memory);
        layouts.add(R.layout.guide_page_camera);
        GuidePagerAdapter adapter = new GuidePagerAdapter(StartUpGuideActivity.this, layouts, null);


        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // onPageScrolled receives the index of the leftmost visible page and fires repeatedly
        // during scrolls, so the checks below run many times while at the last page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // The skip button is hidden only while the last page is the leftmost visible page,
                // and shown again on scrolling back.
                if (i == lastPageIndex) {
                    skipButton.setVisibility(View.INVISIBLE);
                } else {
                    skipButton.setVisibility(View.VISIBLE);
                }
                // Without closeStarted, each further scroll callback at the last page would save
                // the flag again and start another fade and finish.
                if (i == lastPageIndex && !closeStarted) {
                    closeStarted = true;

                    viewPager.setEnabled(false);

                    // The flag is committed synchronously before the fade starts, so it is stored
                    // even if the user leaves during the delay.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean("DidDisplayStartupGuide", true);
                    edit.commit();

                    // Alpha goes from 1 to 0 over 500 ms after a 3000 ms delay, so the guide
                    // closes about 3.5 s after reaching the last page.
                    PropertyValuesHolder pvhZ = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
                    ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(viewPager, pvhZ);
                    animator.setDuration(500);
                    animator.setStartDelay(3000);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // When the fade ends, the pager is hidden, the activity finishes, and
                            // the fade animations replace the default exit transition.
                            viewPager.setVisibility(View.INVISIBLE);
                            finish();
                            overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    animator.start();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        viewPager.setAdapter(adapter);


        // A negative stored country triggers the country dialog; its confirm button writes a
        // region value under this key.
        int SelectedCountryReport = StorageUtils.getPrefInt(App.getAppContext(), "SelectedCountry");
        if (SelectedCountryReport < 0) {
            showCountryDialog();
        }

        //フォントサイズ変更
        List<View> viewList = AppUtil.getAllViews(getWindow().getDecorView());
        // Resizing covers every view under the activity's decor view after the content view and
        // adapter are set.
        for (View views : viewList) {
            AppUtil.resizeFont(App.getAppContext(), views);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Portrait orientation is requested again on every resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
