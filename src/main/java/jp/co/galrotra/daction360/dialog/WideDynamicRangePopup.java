/*
 * PopupDialog on the popup_wide_dynamic_range layout that closes on any tap of its root view and
 * skips the base hiding of title and message.
 */
package jp.co.galrotra.daction360.dialog;

import android.content.Context;
import android.view.View;

import jp.co.galrotra.daction360.R;

public class WideDynamicRangePopup extends PopupDialog {

    public WideDynamicRangePopup(Context context) {
        super(context);
        // Replaces the identically acting listener that PopupDialog put on layout_root.
        dialog.findViewById(R.id.layout_root).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
    }

    @Override
    protected int getLayout() {
        return R.layout.popup_wide_dynamic_range;
    }

    @Override
    protected void hideContent() {
        // Nothing to do.
    }

}
