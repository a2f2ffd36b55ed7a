/*
 * ImageView that switches between enabled and disabled looks by toggling its enabled state and
 * image alpha.
 */
package jp.co.galrotra.daction360.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CMImageView extends ImageView {
    public CMImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisabledAppearance() {
        setEnabled(false);
        // An alpha of 128 out of 255 draws the image at about half opacity.
        setImageAlpha(128);
    }

    public void setEnabledAppearance() {
        setEnabled(true);
        setImageAlpha(255);
    }
}
