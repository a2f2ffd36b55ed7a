/*
 * A tab view that fills itself from a storage tab layout holding a badge area and its text.
 */
package jp.co.galrotra.daction360.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.galrotra.daction360.R;

public class StorageTabView extends FrameLayout {
    public StorageTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing this as the root attaches the inflated views as children, so v is this same
        // frame and the lookups search them.
        View v = LayoutInflater.from(context).inflate(R.layout.tab_storage_with_badge, this);
        FrameLayout badgeLayout = v.findViewById(R.id.badge_layout);

        TextView badgeText = v.findViewById(R.id.badge_text);
    }
}
