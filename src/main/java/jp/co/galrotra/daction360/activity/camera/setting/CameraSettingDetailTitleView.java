/*
 * Sets the header image of a setting detail screen by looking up the displayed title text in a map
 * from localised titles to drawables. A title that is null or has no entry leaves the current
 * image as it is.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import jp.co.galrotra.daction360.R;

public class CameraSettingDetailTitleView extends ImageView {

    public CameraSettingDetailTitleView(Context context) {
        super(context);
    }

    public CameraSettingDetailTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraSettingDetailTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CameraSettingDetailTitleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The keys are localised strings, so matching depends on the current locale. Several titles
     * share an image: the manual, photo and parking resolution titles all map to top_title08.
     */
    private Map<String, Integer> buildTitleMap(Context context) {
        // If two of these strings had the same text, the HashMap would keep only the later put.
        Map<String, Integer> map = new HashMap<>();

        map.put(context.getString(R.string.string_manual_resolution), R.drawable.top_title08);
        map.put(context.getString(R.string.string_manual_pattern), R.drawable.top_title_recpattern);
        map.put(context.getString(R.string.string_photo_resolution), R.drawable.top_title08);
        map.put(context.getString(R.string.string_event_sensitivity), R.drawable.top_title09);
        map.put(context.getString(R.string.string_parking_resolution), R.drawable.top_title08);
        map.put(context.getString(R.string.string_parking_sensitivity), R.drawable.top_title09);
        map.put(context.getString(R.string.string_parking_wait_time), R.drawable.top_title10);
        map.put(context.getString(R.string.string_parking_time_energy_saving_mode), R.drawable.top_title_syoene);
        map.put(context.getString(R.string.string_wide_dynamic_range), R.drawable.top_title11);
        map.put(context.getString(R.string.string_sound_level), R.drawable.top_title12);
        map.put(context.getString(R.string.string_sound_recording), R.drawable.top_title13);
        map.put(context.getString(R.string.string_partition_pattern), R.drawable.top_title_partition);

        return map;
    }

    public void setTitleFor(String title, final Context context) {
        if (title == null) {
            return;
        }

        // The map is rebuilt on each call, so it always uses the context's current strings.
        Map<String, Integer> titleMap = buildTitleMap(context);

        // A title with no entry in buildTitleMap returns below without touching the image.
        Integer resId = titleMap.get(title);
        if (resId == null) {
            return;
        }

        setImageResource(resId);
    }
}
