/*
 * Builds the Help tab of MainActivity: rows for web links, guides, tutorials, the data directory,
 * the license and settings. Clicking a row opens a web page through ACTION_VIEW, starts an in-app
 * activity with a slide animation, or shows a dialog that toggles a timeline-download preference.
 * Some rows are hidden unless the default locale is Japan. After the activity is created, a camera
 * listener is registered that rebuilds the timeline fragment when camera settings arrive while the
 * tab is resumed. Each resume forces portrait, cancels the connection's selection and shows
 * whether the data directory is the default one.
 */
package jp.co.galrotra.daction360.activity.help;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.CameraConnection;
import jp.co.galrotra.daction360.activity.MainActivity;
import jp.co.galrotra.daction360.activity.SelectionListener;
import jp.co.galrotra.daction360.activity.help.detail.AppSettingActivity;
import jp.co.galrotra.daction360.activity.help.detail.ChangeAppDataDirectoryActivity;
import jp.co.galrotra.daction360.activity.help.detail.LicenseActivity;
import jp.co.galrotra.daction360.activity.help.detail.TutorialActivity;
import jp.co.galrotra.daction360.activity.help.detail.UsageGuideActivity;
import jp.co.galrotra.daction360.activity.help.detail.UserPolicyActivity;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;

public class HelpFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onActivityCreated; onResume and onClick rely on it being set.
     */
    private MainActivity activity;

    /**
     * True only between onResume and onPause; gates the timeline rebuild in the camera listener.
     */
    private boolean resumed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tab_help, container, false);

        // Locale.JAPAN is ja_JP, so only an exact match keeps these rows; for example, plain ja or
        // en_US hides them.
        if (! Locale.JAPAN.equals(Locale.getDefault())) {
            view.findViewById(R.id.help_product_review).setVisibility(View.GONE);
            view.findViewById(R.id.help_product_review_img).setVisibility(View.GONE);
            view.findViewById(R.id.help_app_information).setVisibility(View.GONE);
            view.findViewById(R.id.help_product_information_img).setVisibility(View.GONE);
            view.findViewById(R.id.help_line_contact).setVisibility(View.GONE);
            view.findViewById(R.id.help_line_contact_img).setVisibility(View.GONE);
        }

        // Rows hidden above still get listeners, but GONE views receive no clicks.
        view.findViewById(R.id.help_app_information).setOnClickListener(this);
        view.findViewById(R.id.help_app_version).setOnClickListener(this);
        view.findViewById(R.id.help_app_review).setOnClickListener(this);
        view.findViewById(R.id.help_product_review).setOnClickListener(this);
        view.findViewById(R.id.help_app_data_directory).setOnClickListener(this);
        view.findViewById(R.id.help_quick_guide).setOnClickListener(this);
        view.findViewById(R.id.help_usage_guide).setOnClickListener(this);
        view.findViewById(R.id.help_tutorial_1).setOnClickListener(this);
        view.findViewById(R.id.help_tutorial_2).setOnClickListener(this);
        view.findViewById(R.id.help_tutorial_3).setOnClickListener(this);
        view.findViewById(R.id.help_tutorial_4).setOnClickListener(this);
        view.findViewById(R.id.help_tutorial_5).setOnClickListener(this);
        view.findViewById(R.id.help_app_question).setOnClickListener(this);
        view.findViewById(R.id.help_line_contact).setOnClickListener(this);
        view.findViewById(R.id.help_user_manual).setOnClickListener(this);
        view.findViewById(R.id.help_user_policy).setOnClickListener(this);
        view.findViewById(R.id.help_license).setOnClickListener(this);
        view.findViewById(R.id.help_download_timeline_data).setOnClickListener(this);
        view.findViewById(R.id.help_settings).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.value_app_version)).setText(AppUtil.getAppVersionName(getActivity()));

        // The stored flag means disabled, so true shows the off label.
        if (StorageUtils.getPrefBoolean(getActivity(), "DisabledDownloadTimelineData"))
            ((TextView) view.findViewById(R.id.help_download_timeline_data_state)).setText(R.string.string_download_timeline_data_off);
        else
            ((TextView) view.findViewById(R.id.help_download_timeline_data_state)).setText(R.string.string_download_timeline_data_on);

        // Scales the text of every view in the tab.
        List<View> views = AppUtil.getAllViews(view);
        for (View v : views)
            AppUtil.resizeFont(App.getAppContext(), v);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast throws ClassCastException if the host is not a MainActivity.
        activity = (MainActivity) getActivity();

        // The listener is registered only when a connection exists.
        final SelectionListener listener = activity.getCameraConnection();
        if (listener != null) {
            // Only onCameraSettings has a body; the other callbacks do nothing here.
            listener.onItemSelected(new CameraConnection.CameraListener() {

                @Override
                public void onSessionOpening() {

                }

                @Override
                public void onSessionOpened(boolean forced) {

                }

                @Override
                public void onSessionClosed(boolean forced) {

                }

                @Override
                public void onReconnecting() {

                }

                @Override
                public void onCameraSettings(boolean timelineInfoChanged, String timeline, String latitude) {

                    // Skips destroyed activities and a paused tab, and rebuilds unless a download
                    // is running while mode is 2.
                    if (activity != null && !activity.isDestroyed()) {
                        if (resumed) {
                            if (!activity.mediaController.isDownloading() || activity.mediaController.mode != 2)
                                activity.setupTimelineFragment();
                        }
                    }
                }

                @Override
                public void onDeviceMismatch() {

                }

                @Override
                public void onConnectionChecked(boolean opened) {

                }

                @Override
                public void onModeChanged(String mode) {

                }

                @Override
                public void onError(Exception e) {

                }

                @Override
                public void onDisconnected() {

                }

                @Override
                public void onSessionCloseRequested() {

                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Forces portrait on every resume, since other tabs may change it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.updateFirmwareBadge();

        SelectionListener listener = activity.getCameraConnection();
        // Clears the connection's pending selection when this tab comes to the front.
        if (listener != null)
            listener.onCancel();

        // Same default as the stored setting, so an unset preference counts as internal storage.
        final String defaultValue = StorageUtils.getDocumentsPath(activity);

        String value = StorageUtils.getPrefString(activity, "AppDataDirectory", defaultValue);
        // Any other value, including null, shows the external storage icon and label; the views
        // are looked up through the activity.
        if (value != null && value.equals(defaultValue)) {
            ((ImageView) activity.findViewById(R.id.image_app_data_directory)).setImageResource(R.drawable.smart_phone);
            ((TextView) activity.findViewById(R.id.value_app_data_directory)).setText(R.string.string_internal_storage);
        }
        else {
            ((ImageView) activity.findViewById(R.id.image_app_data_directory)).setImageResource(R.drawable.help_memory_on);
            ((TextView) activity.findViewById(R.id.value_app_data_directory)).setText(R.string.string_external_storage);
        }

    }

    @Override
    public void onClick(View v) {

        // Cases that break set this intent and get the slide transition below; cases that return
        // open a page themselves and skip it.
        Intent intent;
        switch (v.getId()) {
            case R.id.help_product_review: {
                Uri uri = Uri.parse(getString(R.string.url_product_review));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
            case R.id.help_app_information: {
                // The homepage string is passed as the format argument of the page URL.
                Uri uri = Uri.parse(getString(R.string.url_app_information, getString(R.string.url_daction_homepage)));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
            case R.id.help_app_question: {
                Uri uri = Uri.parse(getString(R.string.url_app_question, getString(R.string.url_daction_homepage)));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
            case R.id.help_app_review: {
                String packageName = activity.getPackageName();
                // strip build variant suffixes so the store page of the release app opens
                if (packageName.contains("debug")) {
                    packageName = packageName.replace(".debug", "");
                }
                 // replace removes every occurrence, so a.b.debug becomes a.b, and
                 // a.b.enterprise.debug becomes a.b as well.
                 if (packageName.contains("enterprise")) {
                    packageName = packageName.replace(".enterprise", "");
                }
                Uri uri = Uri.parse(getString(R.string.url_app_review, packageName));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
            case R.id.help_line_contact: {
                Uri uri = Uri.parse(getString(R.string.url_line_contact));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
            case R.id.help_app_data_directory:
                intent = new Intent(activity, ChangeAppDataDirectoryActivity.class);
                break;
            case R.id.help_quick_guide: {
                Uri uri = Uri.parse(getString(R.string.url_quick_guide, getString(R.string.url_daction_homepage)));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
            case R.id.help_usage_guide:
                intent = new Intent(activity, UsageGuideActivity.class);
                break;
            case R.id.help_tutorial_1: {
                intent = new Intent(activity, TutorialActivity.class);
                // The tutorial activity receives which of the five tutorials to show under "num".
                intent.putExtra("num", 1);
                break;
            }
            case R.id.help_tutorial_2: {
                intent = new Intent(activity, TutorialActivity.class);
                intent.putExtra("num", 2);
                break;
            }
            case R.id.help_tutorial_3: {
                intent = new Intent(activity, TutorialActivity.class);
                intent.putExtra("num", 3);
                break;
            }
            case R.id.help_tutorial_4: {
                intent = new Intent(activity, TutorialActivity.class);
                intent.putExtra("num", 4);
                break;
            }
            case R.id.help_tutorial_5: {
                intent = new Intent(activity, TutorialActivity.class);
                intent.putExtra("num", 5);
                break;
            }
            case R.id.help_user_manual: {
                Uri uri = Uri.parse(getString(R.string.url_user_manual, getString(R.string.url_daction_homepage)));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
            case R.id.help_user_policy:
                intent = new Intent(activity, UserPolicyActivity.class);
                break;
            case R.id.help_license:
                intent = new Intent(activity, LicenseActivity.class);
                break;
            case R.id.help_download_timeline_data: {

                // Built on each click and not kept, so every tap shows a fresh dialog.
                final Dialog dialog = new Dialog(activity);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_alert_dialog);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setDimAmount(0.75f);
                // Leaves 20 px of the screen width around the dialog; for example, a 1080 px
                // screen gives a 1060 px dialog.
                int dialogWidth = getResources().getDisplayMetrics().widthPixels - 20;
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width  = dialogWidth;
                dialog.getWindow().setAttributes(lp);

                ((TextView)dialog.findViewById(R.id.title)).setText(R.string.string_title_download_timeline_data);
                ((TextView)dialog.findViewById(R.id.message)).setText(R.string.string_message_download_timeline_data);
                ((TextView)dialog.findViewById(R.id.negative_button)).setText(R.string.string_download_timeline_data_off);
                ((TextView)dialog.findViewById(R.id.positive_button)).setText(R.string.string_download_timeline_data_on);
                dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // On means downloading is enabled, so the disabled flag is stored as false
                        // and the row label is updated at once.
                        StorageUtils.setPrefBoolean(activity, "DisabledDownloadTimelineData", false);
                        ((TextView) activity.findViewById(R.id.help_download_timeline_data_state)).setText(R.string.string_download_timeline_data_on);
                    }
                });

                dialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Off stores the disabled flag as true, which onCreateView reads to pick
                        // the label the next time the view is built.
                        StorageUtils.setPrefBoolean(activity, "DisabledDownloadTimelineData", true);
                        ((TextView) activity.findViewById(R.id.help_download_timeline_data_state)).setText(R.string.string_download_timeline_data_off);
                    }
                });

                // Scales the dialog's text like the rest of the tab.
                List<View> views = AppUtil.getAllViews(dialog.getWindow().getDecorView());
                for (View view : views)
                    AppUtil.resizeFont(App.getAppContext(), view);

                dialog.show();
                return;
            }
            case R.id.help_settings:
                intent = new Intent(activity, AppSettingActivity.class);
                break;
            // Unknown ids do nothing, so intent is never used unset.
            default:
                return;
        }

        // The transition is set right after the start so it applies to this activity change.
        startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_left_animation, R.anim.slide_out_left_animation);
    }
}
