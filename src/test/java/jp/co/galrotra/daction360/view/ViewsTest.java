/*
 * Robolectric tests for three small pieces: NotificationLayout's duplicate handling and closing,
 * TextFitTextView.computeFitTextSize on a 200 x 40 TextView, and SDCardBroadcastReceiver's mapping
 * of media intents to listener calls. All views are built on one Activity, created and taken
 * through setup for each test instance.
 */
package jp.co.galrotra.daction360.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.SDCardBroadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Makes a new item on each call, so two items with the same message are distinct views and the
     * layout can only tell them apart by message.
     */
    private NotificationItemView item(String message) {
        NotificationItemView view = new NotificationItemView(activity);
        view.setMessage(message);
        return view;
    }

    @Test
    public void notificationLayoutSkipsDuplicatesAndRemovesOnClose() {
        NotificationLayout layout = new NotificationLayout(activity);
        final List<View> closed = new ArrayList<>();
        layout.setListener(new NotificationLayout.NotificationListener() {
            @Override
            public void onTextButtonClick(View view) {
            }

            @Override
            public void onClick(View view) {
                closed.add(view);
            }
        });
        NotificationItemView first = item("Camera not found");
        layout.addNotification(first);
        layout.addNotification(item("Camera not found"));
        layout.addNotification(item("SD card full"));
        // The second "Camera not found" item is skipped, so two of the three added items are kept.
        assertEquals(2, layout.getNotifications().size());

        // Clicking the item's close button removes it from the list at once and passes it to
        // onClick, but it stays a child until its slide-out ends.
        first.findViewById(R.id.button).performClick();
        assertEquals(1, layout.getNotifications().size());
        assertEquals(1, closed.size());
        assertSame(first, closed.get(0));

        // Once it has slid out, the closed item is no longer a child and can be shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Only the "SD card full" item is left as a child.
        assertEquals(1, layout.getChildCount());
        layout.addNotification(first);
        assertEquals(2, layout.getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void computeFitTextSizeFitsWidthAndLines() {
        TextView view = new TextView(activity);
        view.layout(0, 0, 200, 40);

        // One short line: 80% of the height.
        view.setText("Hi");
        // The view is 40 px high: 0.8 * 40 = 32 for one line, and 32 / 2 = 16 for two.
        assertEquals(32f, TextFitTextView.computeFitTextSize(view), 0f);
        // Two lines share 80% of the height.
        view.setText("Hi\nHi");
        assertEquals(16f, TextFitTextView.computeFitTextSize(view), 0f);

        // A long line shrinks to the largest size that fits 80% of the width.
        String line = "A line that is too wide";
        view.setText(line);
        float size = TextFitTextView.computeFitTextSize(view);
        Paint paint = new Paint();
        paint.setTextSize(size);
        // 160 px is 80% of the 200 px width. One size larger must overflow it, so the result is
        // the largest size in steps of 1 that fits.
        assertTrue(paint.measureText(line) <= 160f);
        paint.setTextSize(size + 1);
        assertTrue(paint.measureText(line) > 160f);

        // Never below 5 px.
        view.setText(new String(new char[500]).replace('\0', 'W'));
        // 500 W characters would need a size far below 5, so the floor is what comes back.
        assertEquals(5f, TextFitTextView.computeFitTextSize(view), 0f);
    }

    @Test
    public void sdCardReceiverDispatchesMediaEvents() {
        final List<String> events = new ArrayList<>();
        SDCardBroadcastReceiver receiver = new SDCardBroadcastReceiver();
        receiver.setListener(new SDCardBroadcastReceiver.MediaListener() {
            @Override
            public void onMediaMounted() {
                events.add("mounted");
            }

            @Override
            public void onMediaUnavailable() {
                events.add("unavailable");
            }
        });
        // Mounted maps to onMediaMounted, and removed, bad removal and eject each map to
        // onMediaUnavailable. Scanner started calls neither, so four events arrive in intent
        // order.
        for (String action : new String[]{Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_REMOVED,
                Intent.ACTION_MEDIA_BAD_REMOVAL, Intent.ACTION_MEDIA_EJECT, Intent.ACTION_MEDIA_SCANNER_STARTED}) {
            receiver.onReceive(activity, new Intent(action));
        }
        assertEquals("[mounted, unavailable, unavailable, unavailable]", events.toString());
    }
}
