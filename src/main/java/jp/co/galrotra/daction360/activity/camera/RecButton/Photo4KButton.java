/*
 * An image view that, once given a gesture listener, passes each touch event to a GestureDetector
 * before the normal ImageView handling, so gestures can be watched while ordinary clicks keep
 * working.
 */
package jp.co.galrotra.daction360.activity.camera.RecButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class Photo4KButton extends ImageView {
    private GestureDetector gestureDetector = null;

    public Photo4KButton(Context context) {
        super(context);
    }

    public Photo4KButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Photo4KButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("all")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        // Each call builds a fresh detector, which replaces any earlier listener and drops its
        // gesture state.
        this.gestureDetector = new GestureDetector(getContext(), gestureListener);
    }
}
