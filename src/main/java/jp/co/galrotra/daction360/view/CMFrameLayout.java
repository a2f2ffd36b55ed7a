/*
 * Makes a FrameLayout act as a tappable button whose child icons and labels change colour with its
 * state. The touch listener shows the pressed colour on press and, on release or cancel, restores
 * the selected or normal colour according to the selected flag, calling performClick only on
 * release. Each apply method recolours every view returned by AppUtil.getAllViews: image views
 * through a multiply colour filter, text views through their text colour. applyNormalColors and
 * applySelectedColors also set the flag while applyPressedColors leaves it, so a release returns
 * to the state held before the press.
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

public class CMFrameLayout extends FrameLayout {
    /**
     * The layout's own selection flag, set false in the constructor and otherwise changed only by
     * applyNormalColors and applySelectedColors; read by isSelected and the touch listener.
     */
    private boolean selected;

    public CMFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public CMFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CMFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        selected = false;
        applyNormalColors();

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    applyPressedColors();
                    // Returning true on press is what makes the view receive the later move, up
                    // and cancel events.
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (selected) {
                        applySelectedColors();
                    } else {
                        applyNormalColors();
                    }
                    // performClick runs only on release, so a cancelled gesture never triggers the
                    // click listener.
                    performClick();
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (selected) {
                        applySelectedColors();
                    } else {
                        applyNormalColors();
                    }
                    return false;
                }
                // Any other action, such as a move, is consumed without changing colours.
                return true;
            }
        });
    }

    /**
     * Called from the constructor before the listener is set, so the layout starts in normal
     * colours with the flag false.
     */
    public void applyNormalColors() {
        selected = false;

        setEnabled(true);
        setAlpha(1f);

        List<View> allViews = AppUtil.getAllViews(this);
        for (View view : allViews) {
            // Resources.getColor(int, Theme) exists only from API 23, so older devices use the
            // one-argument form; passing a null theme resolves the plain colour resource.
            if(Build.VERSION.SDK_INT < 23) {
                if(view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(getContext().getResources().getColor(R.color.buttonEnabledColor), PorterDuff.Mode.MULTIPLY);
                } else if(view instanceof TextView) {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.buttonEnabledColor));
                }
            } else {
                if(view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(getContext().getResources().getColor(R.color.buttonEnabledColor, null), PorterDuff.Mode.MULTIPLY);
                } else if(view instanceof TextView) {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.buttonEnabledColor, null));
                }
            }
        }
    }

    /**
     * Like the other two apply methods, it also enables the view and resets alpha to 1, so any
     * earlier disabled or faded state is undone by a touch.
     */
    public void applyPressedColors() {
        setEnabled(true);
        setAlpha(1f);

        List<View> allViews = AppUtil.getAllViews(this);
        for (View view : allViews) {
            if(Build.VERSION.SDK_INT < 23) {
                if(view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(getContext().getResources().getColor(R.color.buttonPressedColor), PorterDuff.Mode.MULTIPLY);
                } else if(view instanceof TextView) {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.buttonPressedColor));
                }
            } else {
                if(view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(getContext().getResources().getColor(R.color.buttonPressedColor, null), PorterDuff.Mode.MULTIPLY);
                } else if(view instanceof TextView) {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.buttonPressedColor, null));
                }
            }
        }
    }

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
     * Overrides View.isSelected with the local flag, so View.setSelected does not change the value
     * returned here.
     */
    @Override
    public boolean isSelected() {
        return this.selected;
    }

}
