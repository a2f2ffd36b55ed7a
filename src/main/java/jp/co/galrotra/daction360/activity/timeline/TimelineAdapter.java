/*
 * Binds DayRecord rows to timeline list items and gives each day a looping frame animation built
 * from its thumbnail images. add appends a record to the list shared with the base ArrayAdapter
 * and builds that day's FrameAnimation, cached by its date string. getView formats the date,
 * toggles the delete-mode widgets and starts the cached animation. FrameAnimation posts a callback
 * on a Handler after one full pass, and the listener set in getView restarts it, so playback goes
 * on until stop cancels the pending callback. clear stops every cached animation and drops the
 * cache, and the fragment then replaces the adapter.
 */
package jp.co.galrotra.daction360.activity.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.timeline.model.Thumbnail;
import jp.co.galrotra.daction360.panorama.BitmapDecoder;
import jp.co.galrotra.daction360.panorama.BitmapTransformer;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;

public class TimelineAdapter extends ArrayAdapter<DayRecord> {
    /**
     * This is the same list object passed to the base class, so adding here changes what
     * ArrayAdapter reports through getCount and getItem.
     */
    public List<DayRecord> items = Collections.emptyList();
    /**
     * Read in getView. The fragment flips it and calls notifyDataSetChanged so the visible rows
     * are rebound in the new mode.
     */
    public boolean deleteMode = false;

    private Context context = null;
    private DateFormat dateFormat;
    /**
     * Animations keyed by DayRecord.date. A second record with the same date replaces the first
     * one's entry. clear sets this to null.
     */
    private HashMap<String, FrameAnimation> drawableCache;
    /**
     * Per-frame display time in milliseconds. Zero or a negative value falls back to 600 in add.
     */
    private int frameDuration;

    public interface AdapterListener {
    }

    //----------------------------------------
    // Constructor
    //----------------------------------------

    public TimelineAdapter(Context context, int resource, List<DayRecord> objects,
            AdapterListener listener, int frameDuration) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;
        this.frameDuration = frameDuration;
        this.drawableCache = new HashMap<String, FrameAnimation>();
        // The date format preference is read only here, so a changed setting shows only in a newly
        // built adapter.
        this.dateFormat = DateFormat.fromValue(StorageUtils.getPrefInt(App.getAppContext(),
                "SelectedFormatDate"));
    }

    //----------------------------------------
    // ArrayAdapter methods
    //----------------------------------------

    @Override
    public void add(DayRecord group) {
        // Null records, such as days buildGroup could not parse, are ignored. No change notice is
        // sent here; the caller calls notifyDataSetChanged after adding.
        if (group != null) {
            items.add(group);
            FrameAnimation drawable = new FrameAnimation();
            drawable.setOneShot(false);
            for (Thumbnail thumbnail : group.thumbnails) {
                Bitmap bitmapSource = BitmapDecoder.decodeFile(thumbnail.path);
                Bitmap bitmapCropped = BitmapTransformer.transform(bitmapSource);
                // A thumbnail that fails to decode or crop is skipped. A day whose files all fail
                // gets an animation with no frames, which getView still attaches.
                if (bitmapCropped != null) {
                    BitmapDrawable drawableFrame = new BitmapDrawable(context.getResources(),
                            bitmapCropped);
                    int duration = frameDuration > 0 ? frameDuration : 600;
                    drawable.addFrame(drawableFrame, duration);
                }
            }
            // The animation is stored but not started; getView starts it when the row is bound.
            drawableCache.put(group.date, drawable);
        }
    }

    @Override
    public void clear() {
        // This also empties the shared items list.
        super.clear();
        if (drawableCache != null) {
            // Stopping each animation cancels its pending restart callback before the cache is
            // dropped.
            for (FrameAnimation animation : drawableCache.values()) {
                animation.stop();
            }
            drawableCache.clear();
            drawableCache = null;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Fonts are resized only for a newly inflated view; recycled views keep their adjusted
        // sizes.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.timeline_group_item, null);

            //----------------------------------------
            // フォントサイズ調整
            //----------------------------------------

            ArrayList<View> viewArray = AppUtil.getAllViews(view);
            for (View v : viewArray) {
                AppUtil.resizeFont(App.getAppContext(), v);
            }
        }

        //----------------------------------------
        // ビューのアサイン
        //----------------------------------------

        if (items != null && items.size() > position) {
            // グループ
            DayRecord group = items.get(position);

            // 日付
            TextView textDate = (TextView) view.findViewById(R.id.label_date);
            String date = group.date;
            // Stored dates are year/month/day. They are reparsed and written out in the chosen
            // field order, so DDMMYYYY puts the day field first. With no dateFormat, or a value
            // not listed below, the stored text is shown as it is.
            Date d = AppUtil.parseDate(date, "yyyy/MM/dd");
            if (dateFormat != null) {
                switch (dateFormat) {
                    case YYYYMMDD:
                        date = AppUtil.formatLocal(d, "yyyy/MM/dd");
                        break;
                    case MMDDYYYY:
                        date = AppUtil.formatLocal(d, "MM/dd/yyyy");
                        break;
                    case DDMMYYYY:
                        date = AppUtil.formatLocal(d, "dd/MM/yyyy");
                        break;
                }
            }
            textDate.setText(date);

            TextView textMileage = (TextView) view.findViewById(R.id.label_mileage);
            textMileage.setText(group.distance);

            TextView textTime = (TextView) view.findViewById(R.id.label_time);
            textTime.setText(group.duration);

            //----------------------------------------
            // 削除ボタン
            //----------------------------------------

            if (deleteMode) {
                // Both branches set every color and visibility, because a recycled view may still
                // carry the other mode's state.
                textDate.setTextColor(ContextCompat.getColor(context, R.color.white));
                textMileage.setVisibility(View.INVISIBLE);
                textTime.setVisibility(View.INVISIBLE);
                view.findViewById(R.id.delete_tab).setVisibility(View.VISIBLE);
                view.findViewById(R.id.delete_tab_button).setVisibility(View.VISIBLE);
            } else {
                textDate.setTextColor(ContextCompat.getColor(context, R.color.darkGray));
                textMileage.setVisibility(View.VISIBLE);
                textTime.setVisibility(View.VISIBLE);
                view.findViewById(R.id.delete_tab).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.delete_tab_button).setVisibility(View.INVISIBLE);
            }

            //----------------------------------------
            // アニメーション
            //----------------------------------------

            if (drawableCache.containsKey(group.date)) {
                // アニメーション
                final FrameAnimation animation = drawableCache.get(group.date);

                // アニメーション用イメージ
                final ImageView imageView = (ImageView) view.findViewById(R.id.img_parapara);

                // アニメーション用イメージのサイズ調整
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // The image is made square, with each side equal to the list's width.
                params.width = parent.getWidth();
                params.height = parent.getWidth();
                imageView.setLayoutParams(params);

                // アニメーションイメージ適用
                imageView.setImageDrawable(animation);
                imageView.setAdjustViewBounds(false);

                // アニメーションリスナー設定
                FrameListener listener = new FrameListener() {
                    @Override
                    public void onCycleComplete() {
                        // 一回のループが完了したのでアニメーションを再開
                        animation.start();
                    }
                };
                // This replaces any listener from an earlier bind. On first use it also creates
                // the animation's Handler on this thread, which start needs before it can schedule
                // a restart.
                animation.setListener(listener);

                // アニメーション開始
                animation.start();
            }
        }

        return view;
    }

    //----------------------------------------
    // Utility class
    //----------------------------------------

    private class FrameAnimation extends AnimationDrawable {
        /**
         * Created lazily by setListener. Until then, start plays the frames without scheduling any
         * cycle callback.
         */
        private Handler handler;
        private FrameListener listener;

        /**
         * Returns the length of one pass in milliseconds. For example, five frames at 600 ms give
         * 3000, and no frames give 0.
         */
        public int totalDuration() {
            int total = 0;
            int numFrames = getNumberOfFrames();
            for (int i = 0; i < numFrames; i++) {
                total += getDuration(i);
            }
            return total;
        }

        public void setListener(FrameListener listener) {
            if (this.handler == null) {
                this.handler = new Handler();
            }
            this.listener = listener;
        }

        @Override
        public void start() {
            super.start();
            if (handler != null) {
                // Cancels any callback left from an earlier start, so repeated starts leave at
                // most one pending.
                handler.removeCallbacksAndMessages(null);
            }
            // Schedules onCycleComplete one pass after this start. The adapter's listener then
            // calls start again, which cancels and reposts, giving one callback per pass. When
            // there are no frames, nothing is posted.
            if (handler != null && totalDuration() > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCycleComplete();
                        }
                    }
                }, totalDuration());
            }
        }

        @Override
        public void stop() {
            super.stop();
            if (handler != null) {
                // Removing the callbacks ends the restart chain.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    //----------------------------------------
    // フレームアニメーション用リスナー
    //----------------------------------------

    public interface FrameListener {
        /**
         * Called through the animation's Handler, on the thread that first set a listener, one
         * pass after each start.
         */
        void onCycleComplete();
    }
}
