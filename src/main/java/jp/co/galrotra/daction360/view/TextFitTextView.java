/*
 * TextView that sets its own text size in pixels after each layout so the text fits inside its
 * bounds. computeFitTextSize starts at the view's height and steps down 1 px at a time. It first
 * shrinks until the longest line is within 80% of the width, then until all lines stacked fit
 * within 80% of the height. If the text still does not fit once the size reaches 5 px, it settles
 * at 5 px. It can be called on any TextView, but it also turns off that view's font padding and
 * centres its text.
 */
package jp.co.galrotra.daction360.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class TextFitTextView extends TextView {


    public TextFitTextView(Context context) {
        super(context);
    }

    public TextFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The share of the view's width the longest line may take.
     */
    public static float getWidthRate() {
        return 0.8f;
    }

    public static float getHeightRate() {
        return 0.8f;
    }

    /**
     * Compute fit text size in any text view
     * 뷰에 속해있는 텍스트의 적절한 크기를 계산하여 반환
     *
     * @param textView view whose text is measured
     * @return fit text size
     */
    public static float computeFitTextSize(TextView textView) {
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        Paint paint = new Paint();

        int viewWidth = textView.getWidth();
        float viewHeight = textView.getHeight();
        float fitTextSize = viewHeight;   // Max text size is text view height
        paint.setTextSize(fitTextSize);

        String strText = textView.getText().toString();
        // The longest line is chosen by character count, and only that line is measured for width.
        String[] lines = strText.split("\n");
        strText = "";
        for (String line : lines) {
            if (strText.length() < line.length()) {
                strText = line;
            }
        }
        float textWidth = paint.measureText(strText);

        // shrink text size
        while (viewWidth * getWidthRate() < textWidth) {
            if (5.0f >= fitTextSize) {
                // Change min size
                fitTextSize = 5.0f;
                break;
            }
            fitTextSize -= 1.0;
            paint.setTextSize(fitTextSize);
            textWidth = paint.measureText(strText);
        }

        // shrink text size
        while (getHeightRate() * viewHeight < lines.length * fitTextSize) {
            if (5.0f >= fitTextSize) {
                // Change min size
                fitTextSize = 5.0f;
                break;
            }
            fitTextSize -= 1.0;
            paint.setTextSize(fitTextSize);
            textWidth = paint.measureText(strText);
        }

        return fitTextSize;
    }

    private void fitText() {
        float fitTextSize = computeFitTextSize(this);
        // Pixel units match the computation, which starts from the view's pixel height.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitTextSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super.onLayout, so getWidth and getHeight return the new bounds.
        fitText();
    }
}
