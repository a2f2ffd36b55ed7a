/*
 * RelativeLayout whose height is measured under the same spec as its width, so an exact width of
 * 300 px gives a 300 by 300 px layout.
 */
package jp.co.galrotra.daction360.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, w);
        // Passing the width spec for both dimensions makes the parent's measure pass set the final
        // size and measure the children inside a square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
