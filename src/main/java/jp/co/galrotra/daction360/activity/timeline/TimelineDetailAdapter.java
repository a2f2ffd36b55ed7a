/*
 * Binds TimelineDetailActivity's MediaRecord list to a grid of thumbnail cells, all of one view
 * type. Each cell's date and time text comes from the record's path rather than from stored
 * fields: the parent folder name gives the day and the file name gives the time. Taps go with
 * their position to the ThumbnailSelectListener, which owns the selection.
 */
package jp.co.galrotra.daction360.activity.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.ParseException;
import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.storage.ThumbnailViewHolder;
import jp.co.galrotra.daction360.panorama.BitmapDecoder;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;

public class TimelineDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public List<MediaRecord> items;
    private ThumbnailSelectListener listener;
    /**
     * Read once from the SelectedFormatDate preference when the adapter is built, so a changed
     * setting applies only to a newly built adapter.
     */
    private DateFormat dateFormat = null;

    public TimelineDetailAdapter(Context context, List<MediaRecord> items, ThumbnailSelectListener listener)
    {
        this.items = items;
        this.listener = listener;

        dateFormat = DateFormat.fromValue(StorageUtils.getPrefInt(context, "SelectedFormatDate"));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        RecyclerView.ViewHolder viewHolder;
        View view = inflater.inflate(R.layout.view_storage_thumbnail, viewGroup, false);
        viewHolder = new ThumbnailViewHolder(view);

        for (View v : AppUtil.getAllViews(view)) {
            AppUtil.resizeFont(App.getAppContext(), v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        try {
            bindThumbnail((ThumbnailViewHolder) viewHolder, position);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void bindThumbnail(ThumbnailViewHolder viewHolder, int position) throws ParseException {
        MediaRecord record = items.get(position);

        if (record == null) {
            return;
        }

        Bitmap bitmap;
        // Stored bytes are used when present; otherwise the image file named by label is decoded.
        if (record.thumbnail != null) {
            bitmap = BitmapFactory.decodeByteArray(record.thumbnail, 0, record.thumbnail.length);
        } else {
            bitmap = BitmapDecoder.decodeFile(record.label);
        }

        viewHolder.setThumbnailImage(bitmap);
        // The record's count is passed as the checkbox state, so it carries the nextId or
        // sortOrder marker that the activity sets.
        viewHolder.setCheckboxSelected(record.count);
        viewHolder.setBadge4kVisible(MediaItem.RESOLUTION_FULL_HD);
        viewHolder.setMovieVisible(1);
        viewHolder.downloadBadge.setVisibility(View.INVISIBLE);

        // The parent folder name is an eight-digit yyyyMMdd day; characters 0-4, 4-6 and 6-8 are
        // year, month and day, rearranged to match the chosen DateFormat. With no format set, or
        // one not listed, no date text is set.
        String[] split = record.label.split("/");
        String folderName = split[split.length - 2];

        if(dateFormat != null) {
            switch (dateFormat) {
                case YYYYMMDD:
                    viewHolder.setThumbnailTimeText(folderName.substring(0, 4) + "/" + folderName.substring(4, 6) + "/" + folderName.substring(6, 8));
                    break;
                case DDMMYYYY:
                    viewHolder.setThumbnailTimeText(folderName.substring(6, 8) + "/" + folderName.substring(4, 6) + "/" + folderName.substring(0, 4));
                    break;
                case MMDDYYYY:
                    viewHolder.setThumbnailTimeText(folderName.substring(4, 6) + "/" + folderName.substring(6, 8) + "/" + folderName.substring(0, 4));
                    break;
            }
        }

        // The file name without .jpg starts with HHmmss digits, so 143005.jpg shows as 14:30:05.
        folderName = split[split.length - 1].replace(".jpg", "");
        String time = folderName.substring(0, 2) + ":" + folderName.substring(2, 4) + ":" + folderName.substring(4, 6);
        viewHolder.setRecordTimeText(time);

        // The callback receives the position recorded here, so the listener gets the item found at
        // that index in the current items list.
        viewHolder.setOnButtonClickListener(new ThumbnailViewHolder.ButtonClickListener() {
            @Override
            public void onButtonClick(int position) {
                MediaRecord item = items.get(position);

                listener.onThumbnailClick(item, position);
            }
        }, position);
    }

    public interface ThumbnailSelectListener
    {
        void onThumbnailClick(MediaRecord item, int position);
    }
}
