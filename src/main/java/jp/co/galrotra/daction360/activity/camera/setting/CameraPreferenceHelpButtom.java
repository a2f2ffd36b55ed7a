/*
 * An image view that stays hidden until a click listener is attached, serving as a help button
 * that opens a popup for a few setting titles. setupHelpFor compares the title with three string
 * resources and installs the matching popup opener. The overridden setOnClickListener then makes
 * the button visible. Any other title, or null, returns early and leaves the button invisible.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.VersionUtil;
import jp.co.galrotra.daction360.dialog.ParkingSwitchTimePopup;
import jp.co.galrotra.daction360.dialog.ParkingWaitTimePopup;
import jp.co.galrotra.daction360.dialog.WideDynamicRangePopup;
import jp.co.galrotra.daction360.dialog.WideDynamicRangeStrongPopup;
import jp.co.galrotra.daction360.util.device.StorageUtils;

@SuppressLint("AppCompatCustomView")
public class CameraPreferenceHelpButtom extends ImageView {
    public CameraPreferenceHelpButtom(Context context) {
        super(context);
        // Hidden in every constructor; only setOnClickListener reveals it.
        setVisibility(INVISIBLE);
    }

    public CameraPreferenceHelpButtom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public CameraPreferenceHelpButtom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(INVISIBLE);
    }

    public CameraPreferenceHelpButtom(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setVisibility(INVISIBLE);
    }

    public void setupHelpFor(String title, final Context context) {
        if (title == null) {
            return;
        }

        OnClickListener onClickListener;

        // Titles are matched against localised strings, so the caller must pass text from the same
        // resources, as the detail screen does through getString.
        if (title.equals(context.getString(R.string.string_parking_wait_time))) {
            // 起動待機時間
            onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParkingWaitTimePopup dialog = new ParkingWaitTimePopup(context);
                    dialog.show();
                }
            };
        }
        else if (title.equals(context.getString(R.string.string_wide_dynamic_range))) {
            // WDR
            onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The firmware version is read at click time, not at setup, so the popup uses
                    // the value stored most recently under "ConnectedFirmwareVersion".
                    long version = StorageUtils.getPrefLong(context, "ConnectedFirmwareVersion");
                    // The strong popup opens when the stored version is at or above either parsed
                    // threshold (2.0.0 or 1.2.2) or below parsed 1.0.0; any other version gets the
                    // plain popup.
                    if (version >= VersionUtil.parseVersion("2.0.0") ||
                            version >= VersionUtil.parseVersion("1.2.2") ||
                            version < VersionUtil.parseVersion("1.0.0")) {
                        new WideDynamicRangeStrongPopup(context).show();
                    } else {
                        new WideDynamicRangePopup(context).show();
                    }
                }
            };
        }
        else if (title.equals(context.getString(R.string.string_parking_time_energy_saving_mode))) {
            // 切替待機時間
            onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParkingSwitchTimePopup dialog = new ParkingSwitchTimePopup(context);
                    dialog.show();
                }
            };
        } else {
            // An unknown title returns before any listener is set, so the button stays invisible.
            return;
        }

        setOnClickListener(onClickListener);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // Any call, even one with a null listener, makes the view visible.
        setVisibility(VISIBLE);
    }
}
