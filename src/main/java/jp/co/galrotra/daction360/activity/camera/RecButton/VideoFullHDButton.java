/*
 * A record button whose icon follows the recording state and which passes touches to an optional
 * GestureDetector before ImageView processes them. updateIcon maps a RecordingState to one of two
 * selector drawables. setGestureListener installs the detector that onTouchEvent then feeds.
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

public class VideoFullHDButton extends RecordButtonBase {

    private Context context;
    private GestureDetector gestureDetector = null;

    public VideoFullHDButton(Context context) {
        super(context);
        this.context = context;
    }

    public VideoFullHDButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public VideoFullHDButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public VideoFullHDButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    public void updateIcon(RecordingState state) {
        Drawable imageDrawable;
        switch (state) {
            // Only UNRECORDING gets `selector_video_fullhd_stop`; any other state uses the plain
            // `selector_video_fullhd`.
            case UNRECORDING:
                // Below API 21 the Resources lookup is used, because Context.getDrawable(int) was
                // added in Lollipop.
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    imageDrawable = getResources().getDrawable(R.drawable.selector_video_fullhd_stop);
                } else {
                    imageDrawable = getContext().getDrawable(R.drawable.selector_video_fullhd_stop);
                }
                break;
            default:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    imageDrawable = getResources().getDrawable(R.drawable.selector_video_fullhd);
                } else {
                    imageDrawable = getContext().getDrawable(R.drawable.selector_video_fullhd);
                }
                break;
        }

        setImageDrawable(imageDrawable);
    }

    @SuppressWarnings("all")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's return value is ignored, so gestures are observed without stopping the
        // normal click and press handling in super.
        if (this.gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        // Uses the context saved by the constructor; calling this again replaces the previous
        // detector.
        this.gestureDetector = new GestureDetector(context, gestureListener);
    }
}
