/*
 * Button-like FrameLayout with the same touch handling and selected flag as CMFrameLayout but a
 * different palette: the normal state paints child image views and text black, while pressed and
 * selected both use the selected colour. A press shows the pressed colours, release or cancel
 * restores the selected or normal colours according to the flag, and only release calls
 * performClick. Recolouring covers every view AppUtil.getAllViews returns for this layout, through
 * a multiply filter for images and the text colour for labels.
 */
package jp.co.galrotra.daction360.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class CMFrameLayoutBlack extends FrameLayout {
    /**
     * Set true only by applySelectedColors and false by applyNormalColors and the constructor;
     * pressing does not change it.
     */
    private boolean selected;

    public CMFrameLayoutBlack(@NonNull Context context) {
        this(context, null);
    }

    public CMFrameLayoutBlack(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CMFrameLayoutBlack(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        selected = false;
        applyNormalColors();

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    applyPressedColors();
                    // Consuming the press is needed to receive the later up or cancel event.
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (selected) {
                        applySelectedColors();
                    } else {
                        applyNormalColors();
                    }
                    // Called after the colours are restored; the listener then returns false for
                    // the up event.
                    performClick();
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (selected) {
                        applySelectedColors();
                    } else {
                        applyNormalColors();
                    }
                    // Cancel restores the colours without a click.
                    return false;
                }
                // Other actions, such as moves, are consumed with no colour change.
                return true;
            }
        });
    }

    public void applyNormalColors() {
        selected = false;

        setEnabled(true);
        // Every apply method also re-enables the view and restores full opacity.
        setAlpha(1f);

        List<View> allViews = AppUtil.getAllViews(this);
        for (View view : allViews) {
            // The two-argument getColor exists only from API 23, so this branch keeps older
            // devices on the one-argument call.
            if(Build.VERSION.SDK_INT < 23) {
                if(view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(getContext().getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
                } else if(view instanceof TextView) {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.black));
                }
            } else {
                if(view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(getContext().getResources().getColor(R.color.black, null), PorterDuff.Mode.MULTIPLY);
                } else if(view instanceof TextView) {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.black, null));
                }
            }
        }
    }

    /**
     * Uses the same colour as applySelectedColors, so a release from the selected state shows no
     * visible change, while from the normal state the colour returns to black.
     */
    public void applyPressedColors() {
        setEnabled(true);
        setAlpha(1f);

        List<View> allViews = AppUtil.getAllViews(this);
        for (View view : allViews) {
            if(Build.VERSION.SDK_INT < 23) {
                if(view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(getContext().getResources().getColor(R.color.buttonSelectedColor), PorterDuff.Mode.MULTIPLY);
                } else if(view instanceof TextView) {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.buttonSelectedColor));
                }
            } else {
                if(view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(getContext().getResources().getColor(R.color.buttonSelectedColor, null), PorterDuff.Mode.MULTIPLY);
                } else if(view instanceof TextView) {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.buttonSelectedColor, null));
                }
            }
        }
    }

    /**
     * Sets the flag before recolouring so the next release or cancel restores this state.
     */
    public void applySelectedColors() {
        selected = true;

        setEnabled(true);
        setAlpha(1f);

        List<View> allViews = AppUtil.getAllViews(this);
        for (View view : allViews) {
            if(Build.VERSION.SDK_INT < 23) {
                if(view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(getContext().getResources().getColor(R.color.buttonSelectedColor), PorterDuff.Mode.MULTIPLY);
                } else if(view instanceof TextView) {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.buttonSelectedColor));
                }
            } else {
                if(view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(getContext().getResources().getColor(R.color.buttonSelectedColor, null), PorterDuff.Mode.MULTIPLY);
                } else if(view instanceof TextView) {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.buttonSelectedColor, null));
                }
            }
        }
    }

    /**
     * Returns the local flag, not View's own selected state, which setSelected would change.
     */
    @Override
    public boolean isSelected() {
        return this.selected;
    }

}
