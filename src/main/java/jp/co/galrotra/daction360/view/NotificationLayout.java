/*
 * Keeps a vertical stack of notification views with the newest at the top, animating each change.
 * addNotification skips an item whose message text matches one already stacked, pushes the
 * existing views down by the new view's height, and slides the new view in from the right.
 * removeNotification slides a view out to the left and closes the gap. The layout becomes the
 * ItemListener of every NotificationItemView it adds: a main click removes the item and then
 * notifies the NotificationListener, while a text-link click is only forwarded.
 */
package jp.co.galrotra.daction360.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class NotificationLayout extends FrameLayout implements NotificationItemView.ItemListener {

    /**
     * Ordered oldest first; the last entry is the newest and sits at translationY 0.
     */
    private ArrayList<View> notifications = new ArrayList<View>();

    private NotificationListener listener;

    public NotificationLayout(Context context) {
        this(context, null);
    }

    public NotificationLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotificationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Item views report a fixed 64 dp height, while other views fall back to their laid-out
     * height, which is 0 before the first layout.
     */
    private int getItemHeight(View view) {
        if (view instanceof NotificationItemView) {
            return ((NotificationItemView) view).getRootHeight();
        } else {
            return view.getHeight();
        }
    }

    @Override
    public void onTextButtonClick(View v) {
        if (listener != null) {
            listener.onTextButtonClick(v);
        }
    }

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    public void addNotification(View view) {
        // The new view's height becomes the offset for the newest existing item.
        int translationY = getItemHeight(view);
        String message = null;
        if (view instanceof NotificationItemView) {
            ((NotificationItemView) view).setOnClickListener(this);
            message = ((NotificationItemView) view).getMessage();
        }
        // Checking duplicate notification view
        if (message != null && notifications.size() > 0) {
            for (View addedNotification : notifications) {
                if (!(addedNotification instanceof NotificationItemView)) {
                    continue;
                }
                if (((NotificationItemView) addedNotification).getMessage().equals(message)) {
                    return;
                }

            }
        }


        // Move existing views down
        if (notifications.size() > 0) {
            for (int i = 0; i < notifications.size(); i++) {
                // Walks from newest to oldest, adding up heights. With a new 64 px item and
                // existing items A then B, B moves to 64 and A moves to 64 plus B's height.
                View v = notifications.get(notifications.size() - 1 - i);

                ObjectAnimator metricAnimator = ObjectAnimator.ofPropertyValuesHolder(
                        v,
                        PropertyValuesHolder.ofFloat("translationY", v.getTranslationY(), translationY)
                );
                metricAnimator.setDuration(300);
                metricAnimator.start();
                translationY += getItemHeight(v);
            }
        }

        // Add new view and show
        addView(view);
        // The new view starts one layout width to the right and fully transparent, then slides
        // into place while fading in over 300 ms.
        ObjectAnimator metricAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("translationX", getWidth(), 0.0f),
                PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f)
        );
        metricAnimator.setDuration(300);
        metricAnimator.start();
        notifications.add(view);
    }

    public void removeNotification(final View view) {
        if (notifications.contains(view)) {
            ObjectAnimator metricAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    view,
                    PropertyValuesHolder.ofFloat("translationX", 0, -getWidth()),
                    PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f)
            );
            metricAnimator.setDuration(300);
            // Detaches the view once it has slid out, so it can be added again.
            metricAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    removeView(view);
                }
            });
            metricAnimator.start();

            // Dropped from the list at once, while the view is still sliding out, so the
            // restacking below already leaves it out.
            notifications.remove(view);
        }

        // Restacks the remaining views from 0 downward in newest-first order, closing the gap.
        // This runs even when the given view was not in the list.
        if (notifications.size() > 0) {
            int translationY = 0;
            for (int i = 0; i < notifications.size(); i++) {
                View v = notifications.get(notifications.size() - 1 - i);

                ObjectAnimator metricAnimator = ObjectAnimator.ofPropertyValuesHolder(
                        v,
                        PropertyValuesHolder.ofFloat("translationY", v.getTranslationY(), translationY)
                );
                metricAnimator.setDuration(300);
                metricAnimator.start();
                translationY += getItemHeight(v);
            }
        }
    }

    /**
     * Returns the live list, so any changes the caller makes alter the stack this layout animates.
     */
    public ArrayList<View> getNotifications() {
        return notifications;
    }

    public interface NotificationListener {
        void onTextButtonClick(View view);

        void onClick(View view);
    }

    @Override
    public void onClick(View view) {
        // Removal happens before the listener is told, so the listener sees the list without this
        // item.
        this.removeNotification(view);
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
