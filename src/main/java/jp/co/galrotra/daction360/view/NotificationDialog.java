/*
 * Shows a short message at the top of the screen by placing an inflated layout inside a Toast and
 * animating that view. show sets the visible flag, shows the toast and slides the view in. When
 * the slide-in ends, a hide is posted after displayDuration, and that hide slides the view out,
 * cancels the toast and clears the flag. cancelNotification drops any pending hide and rebuilds
 * the toast around the same root view for a later show.
 */
package jp.co.galrotra.daction360.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class NotificationDialog extends PopupWindow {
    private View rootView;
    /**
     * This is how long, in milliseconds, the message stays in place after the slide-in ends; the
     * one-argument constructor passes 3000.
     */
    private int displayDuration = 3000;
    private Context context;
    /**
     * show sets this to true. It becomes false after the hide animation ends or on
     * cancelNotification, and isVisible reports it.
     */
    private boolean visible;
    private Runnable hideRunnable;
    Toast toast;

    private TextView messageView;
    private Handler handler;
    private ObjectAnimator showAnimator;

    public NotificationDialog(Context context){
        this(context,"",3000);
    }
    public NotificationDialog(Context context, String message , int duration) {
        super(context);
        this.context = context;
        this.displayDuration = duration;
        rootView = LayoutInflater.from(context).inflate(R.layout.notification_dialog,null);
        messageView = rootView.findViewById(R.id.text_message);
        messageView.setText(message);
        initToast();
        // The view stays invisible until animateIn sets it visible at the start of the slide-in.
        rootView.setVisibility(View.INVISIBLE);
        this.visible = false;

        handler = new Handler();
        // This runs on the handler once the display period is over, and it skips the hide
        // animation when the toast has no view.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                if(toast.getView()!=null)
                    hideWithAnimation(toast.getView());
            }
        };
        for (View v : AppUtil.getAllViews(rootView))
            AppUtil.resizeFont(App.getAppContext(), v);
    }

    private void animateIn(View loadingView) {
        rootView.setVisibility(View.VISIBLE);
        // The view moves from 200 pixels above its place down to 0 while alpha goes from 0 to 1,
        // both over 200 ms.
        ObjectAnimator moveIn = ObjectAnimator.ofPropertyValuesHolder(loadingView,
                PropertyValuesHolder.ofFloat("translationY", -200f, 0f),
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
        showAnimator = moveIn;
        moveIn.setDuration(200);
        moveIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The hide is posted only when the slide-in completes, so with the default 3000
                // the hide starts 3200 ms after show.
                handler.postDelayed(hideRunnable, displayDuration);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        moveIn.start();
    }

    private void initToast() {
        toast = new Toast(context);
        toast.setView(rootView);
        // The toast is anchored at the top center, 2 pixels down.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP,0, 2);
        toast.setMargin(0,0);
        toast.setDuration(Toast.LENGTH_LONG);
    }

    public void cancelNotification(){
        // The pending hide is removed first, so it cannot later cancel the toast or reset visible.
        handler.removeCallbacks(hideRunnable);
        if(toast!=null) {
            toast.cancel();
            initToast();
        }
        visible = false;
    }

    protected void hideWithAnimation(View loadingView) {
        ObjectAnimator hideAnim = ObjectAnimator.ofPropertyValuesHolder(loadingView,
                PropertyValuesHolder.ofFloat("translationY", 0f, -200f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        hideAnim.setDuration(200);
        hideAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // The toast is cancelled only at the end, after the view has moved up and faded
                // out.
                if(toast!=null) toast.cancel();
                visible = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        hideAnim.start();
    }

    public void setMessage(String message){
        messageView.setText(message);
    }

    public boolean isVisible(){
        return this.visible;
    }
    public void show(){
        Log.d("","NotificationDialog show");
        this.visible = true;
        toast.show();
        // The toast's view is the rootView set in initToast, so this animates the inflated message
        // layout.
        animateIn(toast.getView());
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
    }
}
