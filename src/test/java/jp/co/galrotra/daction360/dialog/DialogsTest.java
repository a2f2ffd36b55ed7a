/*
 * Drives the app's dialog classes inside a Robolectric activity, clicking their buttons through
 * the shown Dialog that ShadowDialog reports. Listeners come from record, which logs a name and
 * the dialog's showing state into clicks. Each test can therefore check both which listeners ran
 * and that they ran before the dialog closed.
 */
package jp.co.galrotra.daction360.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.galrotra.daction360.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;
    /**
     * Collects entries in click order, formatted as name:showing.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private View.OnClickListener record(final String name) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records whether the dialog was still open when the listener ran.
                clicks.add(name + ":" + ShadowDialog.getLatestDialog().isShowing());
            }
        };
    }

    @Test
    public void buttonsRunTheirListenerThenDismiss() {
        CustomAlertDialog dialog = new CustomAlertDialog(activity);
        // A null negative listener is allowed, and its button still dismisses.
        dialog.setPositiveButton(record("ok"));
        dialog.setNegativeButton(null);
        dialog.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        shown.findViewById(R.id.positive_button).performClick();
        assertEquals("[ok:true]", clicks.toString());
        assertFalse(shown.isShowing());

        // Shown again, and the earlier Dialog reference is used to press the negative button.
        dialog.show();
        shown.findViewById(R.id.negative_button).performClick();
        assertFalse(shown.isShowing());
        // The negative click with a null listener added nothing.
        assertEquals(1, clicks.size());
    }

    @Test
    public void subclassesWireTheirOwnLayouts() {
        SingleDialog single = new SingleDialog(activity);
        // The message is a string resource, shown in the message_only view.
        single.setMessage(R.string.string_button_close);
        single.setPositiveButton(record("single"));
        single.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.message_only).getVisibility());
        assertEquals(activity.getString(R.string.string_button_close),
                ((TextView) shown.findViewById(R.id.message_only)).getText().toString());
        // The single dialog's one button has the id button.
        shown.findViewById(R.id.button).performClick();
        assertFalse(shown.isShowing());

        // setButtons keeps the negative listener that setPositiveButton alone would drop.
        AttentionDialog attention = new AttentionDialog(activity);
        attention.setButtons(record("yes"), record("no"));
        attention.show();
        shown = ShadowDialog.getLatestDialog();
        shown.findViewById(R.id.negative_button).performClick();
        assertFalse(shown.isShowing());
        // Only the positive listener is set here, so the second negative click below records
        // nothing.
        attention.setPositiveButton(record("yes"));
        attention.show();
        shown.findViewById(R.id.negative_button).performClick();
        // The final list holds one entry from the single dialog and one from the first negative
        // click on the attention dialog.
        assertEquals("[single:true, no:true]", clicks.toString());

        PopupDialog popup = new WideDynamicRangePopup(activity);
        popup.show();
        shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Tapping the root layout closes the popup without any button.
        shown.findViewById(R.id.layout_root).performClick();
        assertFalse(shown.isShowing());
    }
}
