/*
 * Full-screen popup that reports one file download. It shows the file name and thumbnail, animates
 * a percentage bar, prints received and total amounts with one decimal, and sends its cancel
 * icon's clicks to the caller's listener. Callers construct it, call show, then call
 * updateProgress as data arrives. Installing a dismiss listener also resets the bar and labels to
 * zero.
 */
package jp.co.galrotra.daction360.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class DownloadingAnimationPopup extends PopupWindow {

    private View contentView;
    private TextView filenameView;
    private TextView currentView;
    private TextView totalView;
    private ProgressBar progressBar;
    private ImageView thumbnailView;

    private DownloadingAnimationPopup() {
    }

    public DownloadingAnimationPopup(Context context, View.OnClickListener listener) {
        super(context);
        // Inflated without a parent because the view becomes the popup's own content.
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_downloading_animation, null);

        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(null);

        filenameView = (TextView) contentView.findViewById(R.id.filename);
        thumbnailView = (ImageView) contentView.findViewById(R.id.thumbnail);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        currentView = (TextView) contentView.findViewById(R.id.label_progress_current);
        totalView = (TextView) contentView.findViewById(R.id.label_progress_total);

        contentView.findViewById(R.id.cancel_download_iv).setOnClickListener(listener);

        // Each view in the inflated tree gets its font size adjusted with the application context.
        for (View v : AppUtil.getAllViews(contentView)) {
            AppUtil.resizeFont(App.getAppContext(), v);
        }
    }

    public void show() {
        showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    public void updateProgress(double received, double total) {
        // The target percent is 100 * received / total truncated to int, e.g. 2.5 of 10.0 gives
        // 25. ofInt with a single value animates from the bar's current progress to that target
        // over 200 ms.
        ObjectAnimator metricAnimator = ObjectAnimator.ofInt(progressBar, "progress", (int) (100 * received / total));
        metricAnimator.setDuration(200);
        metricAnimator.setInterpolator(new DecelerateInterpolator());
        metricAnimator.start();

        // Formatted in the default locale, so the decimal separator follows the device settings.
        currentView.setText(String.format(Locale.getDefault(), "%.1f", received));
        totalView.setText(String.format(Locale.getDefault(), "%.1f", total));
    }

    public void showFileInfo(String filename, Bitmap thumbnail) {
        filenameView.setText(filename);
        thumbnailView.setImageBitmap(thumbnail);
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
        // Calling updateProgress(0, 0) clears the display: 0/0 in double arithmetic is NaN, which
        // casts to 0, and both labels show zero.
        updateProgress(0d, 0d);
    }

}
