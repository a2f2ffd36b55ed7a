/*
 * Feeds MediaListActivity's grid from one mixed list in which String entries are day headers and
 * MediaItem entries are thumbnails. getItemViewType maps each entry to 0 or 1, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it in. Thumbnail taps go back to the
 * ItemSelectListener together with the position stored in the view holder. The list is held by
 * reference from the caller, so selection changes the caller makes to its MediaItems show up on
 * the next bind.
 */
package jp.co.galrotra.daction360.activity.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.storage.HeaderViewHolder;
import jp.co.galrotra.daction360.activity.storage.ThumbnailViewHolder;
import jp.co.galrotra.daction360.panorama.BitmapDecoder;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public List<Object> items;
    private ItemSelectListener listener;

    public MediaListAdapter(Context context, List<Object> items, ItemSelectListener listener)
    {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Sets selectionState on every entry whose class is exactly MediaItem, leaving header strings
     * untouched, and then redraws the whole list; it does not touch any selection list kept by the
     * caller.
     */
    public void setAllSelected(boolean selected)
    {
        List<MediaItem> selectItems = new ArrayList<>();

        List<Object> list = this.items;
        for (int i = 0; i < this.items.size(); i++) {
            if (list.get(i).getClass() == MediaItem.class) {
                selectItems.add((MediaItem) list.get(i));
                Log.d("", "");
            }
        }

        for (MediaItem item : selectItems) {
            item.selectionState = selected ? MediaItem.SELECTED : MediaItem.UNSELECTED;
        }

        notifyDataSetChanged();
    }

    /**
     * The show argument is not read; this always clears the selection of every item.
     */
    public void resetSelection(boolean show)
    {
        setAllSelected(false);
    }

    public interface ItemSelectListener
    {
        void onItemClick(MediaItem item, int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns 0 for a header string, 1 for a MediaItem, and -1 for any other object or for a
     * position past the end; the activity's span lookup relies on these same values.
     */
    @Override
    public int getItemViewType(int position)
    {
        if (items.size() > position) {
            if (items.get(position) instanceof String) {
                return 0;
            } else if (items.get(position) instanceof MediaItem) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        RecyclerView.ViewHolder viewHolder = null;

        switch (position) {
            case 0:
                View storageHeaderLayout = inflater.inflate(R.layout.view_storage_header, viewGroup, false);
                viewHolder = new HeaderViewHolder(storageHeaderLayout);

                for(View v : AppUtil.getAllViews(storageHeaderLayout)) {
                    AppUtil.resizeFont(App.getAppContext(), v);
                }

                break;
            case 1:
                View thumbnailLayout = inflater.inflate(R.layout.view_storage_thumbnail, viewGroup, false);
                viewHolder = new ThumbnailViewHolder(thumbnailLayout);

                for (View v : AppUtil.getAllViews(thumbnailLayout)) {
                    AppUtil.resizeFont(App.getAppContext(), v);
                }

                break;
            default:
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (viewHolder.getItemViewType()) {
            case 0:
                bindHeader((HeaderViewHolder) viewHolder, position);
                break;
            case 1:
                try {
                    bindThumbnail((ThumbnailViewHolder) viewHolder, position);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    private void bindHeader(HeaderViewHolder viewHolder, int position) {
        if (items.size() > position) {
            String title = (String) items.get(position);
            viewHolder.dateLabel.setText(title);
        }
    }

    private void bindThumbnail(ThumbnailViewHolder viewHolder, int position) throws ParseException {
        MediaItem item = null;
        if (items.size() > position) {
            item = (MediaItem) items.get(position);
        }

        if (item == null) {
            return;
        }

        Bitmap bitmap;
        // Stored thumbnail bytes take priority; only when they are absent is the image decoded
        // from the file at item.path.
        if (item.thumbnail != null) {
            bitmap = BitmapFactory.decodeByteArray(item.thumbnail, 0, item.thumbnail.length);
        } else {
            bitmap = BitmapDecoder.decodeFile(item.path);
        }

        viewHolder.setThumbnailImage(bitmap);
        viewHolder.setCheckboxSelected(item.selectionState);
        viewHolder.setThumbnailTime(item.timeMillis);
        viewHolder.setRecordTime(item.duration);
        viewHolder.setBadge4kVisible(item.resolution);
        viewHolder.setMovieVisible(item.mediaType);
        viewHolder.setRecordModeBadge(item.recordMode);
        // The download badge view is always hidden here, and the item's downloaded flag drives the
        // check badge instead.
        viewHolder.downloadBadge.setVisibility(View.INVISIBLE);
        viewHolder.setCheckBadgeVisible(item.downloaded);

        // The holder hands back the position given here, and the bounds check drops taps for
        // positions that are no longer in the list.
        viewHolder.setOnButtonClickListener(new ThumbnailViewHolder.ButtonClickListener() {
            @Override
            public void onButtonClick(int position) {
                if (items.size() > position) {
                    MediaItem item = (MediaItem) items.get(position);
                    listener.onItemClick(item, position);
                }
            }
        }, position);
    }
}
