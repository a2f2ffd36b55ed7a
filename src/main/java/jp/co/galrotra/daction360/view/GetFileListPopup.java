/*
 * Full-screen popup that shows progress while a file list is fetched. It shows an animated
 * percentage bar and whole-number received and total counts, and its cancel button sends clicks to
 * the caller's listener. Construct it, call show, then call updateProgress as counts change.
 * Setting a dismiss listener also resets the display to zero.
 */
package jp.co.galrotra.daction360.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class GetFileListPopup extends PopupWindow {

    private View contentView;
    private TextView currentView;
    private TextView totalView;
    private ProgressBar progressBar;

    public GetFileListPopup(Context context, View.OnClickListener listener) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_get_file_list_animation, null);

        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(null);

        TextView titleView = (TextView) contentView.findViewById(R.id.text_title);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        currentView = (TextView) contentView.findViewById(R.id.label_progress_current);
        totalView = (TextView) contentView.findViewById(R.id.label_progress_total);

        contentView.findViewById(R.id.cancel_button).setOnClickListener(listener);

        // Every view in the inflated tree has its font adjusted with the application context.
        for (View v : AppUtil.getAllViews(contentView)) {
            AppUtil.resizeFont(App.getAppContext(), v);
        }
    }

    public void show() {
        showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    public void updateProgress(int received, int total) {
        // Multiplying by 100.0 makes the division floating point. For example, 3 of 8 gives 37.5,
        // truncated to 37, and 0 of 0 gives NaN, which casts to 0 instead of throwing as integer
        // division by zero would. The bar then animates from its current value over 300 ms.
        ObjectAnimator metricAnimator = ObjectAnimator.ofInt(progressBar, "progress", (int) (received * 100.0 / total));
        metricAnimator.setDuration(300);
        metricAnimator.setInterpolator(new DecelerateInterpolator());
        metricAnimator.start();

        // Counts are printed as whole numbers in the default locale.
        currentView.setText(String.format(Locale.getDefault(), "%d", received));
        totalView.setText(String.format(Locale.getDefault(), "%d", total));
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
        // Relies on the NaN-to-zero path in updateProgress to clear the bar and show 0 in both
        // labels.
        updateProgress(0, 0);
    }

}
