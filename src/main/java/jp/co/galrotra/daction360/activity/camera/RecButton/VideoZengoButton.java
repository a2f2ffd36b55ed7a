/*
 * Another state-driven record button: updateIcon shows one of two selector drawables depending on
 * the RecordingState, and an optional GestureDetector sees each touch before ImageView handles it.
 * Unlike the 4K video button, it keeps setEnabled from ImageView, so disabling it changes no
 * alpha.
 */
package jp.co.galrotra.daction360.activity.camera.RecButton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.RecordingState;

public class VideoZengoButton extends RecordButtonBase {

    // Variables
    private Context context;
    /**
     * Null until setGestureListener runs; onTouchEvent checks it before each use.
     */
    private GestureDetector gestureDetector = null;

    // Constructors
    public VideoZengoButton(Context context) {
        super(context);
        this.context = context;
    }
    public VideoZengoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    public VideoZengoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }
    public VideoZengoButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    // Methods
    @SuppressWarnings("all")
    @Override
    public void updateIcon(RecordingState state) {
        Drawable imageDrawable;
        switch (state) {
            // UNRECORDING maps to `selector_video_zengo_stop`; the default branch covers every
            // other state with `selector_video_zengo`.
            case UNRECORDING:
                // Context.getDrawable(int) needs API 21, so earlier releases load the drawable
                // through Resources instead.
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    imageDrawable = getResources().getDrawable(R.drawable.selector_video_zengo_stop);
                } else {
                    imageDrawable = getContext().getDrawable(R.drawable.selector_video_zengo_stop);
                }
                break;
            default:
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    imageDrawable = getResources().getDrawable(R.drawable.selector_video_zengo);
                } else {
                    imageDrawable = getContext().getDrawable(R.drawable.selector_video_zengo);
                }
                break;
        }

        // Both branches assign imageDrawable, so it is always set here and the view redraws with
        // the new selector.
        setImageDrawable(imageDrawable);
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
        // Builds a new detector on each call, using the context saved by the constructor.
        this.gestureDetector = new GestureDetector(context, gestureListener);
    }
}
