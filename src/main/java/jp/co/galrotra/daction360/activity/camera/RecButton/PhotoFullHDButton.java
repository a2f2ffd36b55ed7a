/*
 * Wraps an image view so that a gesture listener, once set, sees each touch through a
 * GestureDetector, while the standard ImageView touch handling still decides the returned result.
 */
package jp.co.galrotra.daction360.activity.camera.RecButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoFullHDButton extends ImageView {
    private GestureDetector gestureDetector = null;

    public PhotoFullHDButton(Context context) {
        super(context);
    }

    public PhotoFullHDButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoFullHDButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("all")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A null detector means no listener has been set yet, so touches reach only the ImageView
        // handling.
        if (this.gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        this.gestureDetector = new GestureDetector(getContext(), gestureListener);
    }
}
