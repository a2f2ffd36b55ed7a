/*
 * A record button that changes its icon with the recording state, dims when disabled and, once a
 * gesture listener is set, passes touches to a GestureDetector. updateIcon picks one of two
 * selector drawables and setImageDrawable applies it. onTouchEvent feeds the detector first and
 * then lets ImageView handle the event.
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

public class Video4KButton extends RecordButtonBase {

    /**
     * Kept from the constructor and used to build the GestureDetector.
     */
    private Context context;
    private GestureDetector gestureDetector = null;

    public Video4KButton(Context context) {
        super(context);
        this.context = context;
    }

    public Video4KButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public Video4KButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public Video4KButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    public void updateIcon(RecordingState state) {
        Drawable imageDrawable;
        switch (state) {
            // UNRECORDING selects the `_stop` selector; every other state falls to the default
            // branch and gets the plain selector.
            case UNRECORDING:
                // Context.getDrawable(int) exists only from API 21 (Lollipop), so older devices go
                // through Resources.getDrawable instead.
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    imageDrawable = getResources().getDrawable(R.drawable.selector_video_4k_stop);
                } else {
                    imageDrawable = getContext().getDrawable(R.drawable.selector_video_4k_stop);
                }
                break;
            default:
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    imageDrawable = getResources().getDrawable(R.drawable.selector_video_4k);
                } else {
                    imageDrawable = getContext().getDrawable(R.drawable.selector_video_4k);
                }
                break;
        }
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

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 0xFF is fully opaque and 0x80 is 128 of 255, about half, so a disabled button looks
        // dimmed while its icon stays the same.
        setImageAlpha(enabled ? 0xFF : 0x80);
    }

    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        this.gestureDetector = new GestureDetector(context, gestureListener);
    }
}
