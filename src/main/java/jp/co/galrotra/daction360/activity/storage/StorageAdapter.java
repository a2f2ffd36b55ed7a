/*
 * RecyclerView adapter for a mixed list in which String entries become date header rows and
 * StorageItem entries become thumbnail rows. getItemViewType maps each entry to type 0 or 1,
 * onCreateViewHolder inflates the matching layout and resizes fonts, and onBindViewHolder
 * dispatches to bindHeader or bindThumbnail. The items list is shared by reference with the
 * caller, and selection mode lets thumbnail taps toggle each item's selection state before the
 * click listener is told.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.ParseException;
import java.util.ArrayList;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class StorageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(StorageItem item, int position);
    }

    /**
     * Public and held by reference, so callers changing it must call a notify method; entries of
     * other types get type -1.
     */
    public ArrayList<Object> items;
    private OnItemClickListener listener;
    private boolean selectionMode;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param items アイテムリスト
     *              型毎にViewHolderを変更するためObject
     */
    public StorageAdapter(Context context, ArrayList<Object> items, OnItemClickListener listener) {
        this.items = items;
        this.selectionMode = false;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // -1 also covers positions past the end, and onCreateViewHolder returns null for that
        // type.
        int type = -1; // アイテムなし

        if (items.size() > position) {
            if (items.get(position) instanceof String) {
                type = 0; // ヘッダ
            } else if (items.get(position) instanceof StorageItem) {
                type = 1; // サムネイル
            }
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;

        LayoutInflater inflater = (LayoutInflater)LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.view_storage_header, parent, false);
                holder = new HeaderViewHolder(view);
                for (View itemView : AppUtil.getAllViews(view)) {
                    AppUtil.resizeFont(App.getAppContext(), itemView);
                }
                break;
            case 1:
                view = inflater.inflate(R.layout.view_storage_thumbnail, parent, false);
                holder = new ThumbnailViewHolder(view);
                for (View itemView : AppUtil.getAllViews(view)) {
                    AppUtil.resizeFont(App.getAppContext(), itemView);
                }
                break;
            default:
                break;
        }

        return holder;
    }

    /**
     * ヘッダ情報を表示にセットする。
     * @param holder
     * @param position
     */
    private void bindHeader(HeaderViewHolder holder, int position) {

        if (items.size() <= position) {
            return;
        }

        String date = (String)items.get(position);

        holder.dateLabel.setText(date);
    }

    /**
     * ファイル情報を表示にセットする。
     * @param holder
     * @param position
     * @throws ParseException
     */
    private void bindThumbnail(final ThumbnailViewHolder holder, final int position) throws ParseException {

        if (items.size() <= position) {
            return;
        }

        final StorageItem item = (StorageItem)items.get(position);
        // A null entry has type -1, so it does not reach here through onBindViewHolder.
        if (item == null) {
            return;
        }

        holder.setThumbnailTime(item.captureTime);
        holder.setThumbnailImage(item.thumbnail);
        holder.setCheckboxSelected(item.selectionState);
        holder.setThumbnailTimeText(item.thumbnailTimeText);
        holder.setRecordTime(item.recordTime);
        holder.setBadge4kVisible(item.resolution);
        holder.setMovieVisible(item.type);
        // The handler looks up the item again by the position it is given, so it acts on the entry
        // at that index when tapped rather than on the item captured here.
        holder.setOnButtonClickListener(new ThumbnailViewHolder.ButtonClickListener() {
            @Override
            public void onButtonClick(int position) {

                StorageItem clickedItem = (StorageItem)items.get(position);
                // In selection mode a tap flips between SELECTED and UNSELECTED and updates the
                // checkbox at once; outside it only the listener runs.
                if (selectionMode) {
                    if (clickedItem.selectionState == StorageItem.UNSELECTED) {
                        clickedItem.selectionState = StorageItem.SELECTED;
                    } else {
                        clickedItem.selectionState = StorageItem.UNSELECTED;
                    }

                    holder.setCheckboxSelected(clickedItem.selectionState);
                }

                // The listener is told in both modes, after the toggle, so it sees the new
                // selection state.
                if (listener != null) {
                    listener.onItemClick(clickedItem, position);
                }
            }
        }, position);
        // The download badge is shown only for items whose save state is SAVE_STATE_SAVED;
        // INVISIBLE keeps its space in the layout.
        holder.downloadBadge.setVisibility((item.saveState == StorageItem.SAVE_STATE_SAVED) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder == null) {
            return;
        }

        // The holder's own view type is used instead of recomputing it from the position.
        int type = holder.getItemViewType();

        try {
            switch (type) {
                case 0:
                    bindHeader((HeaderViewHolder)holder, position);
                    break;
                case 1:
                    bindThumbnail((ThumbnailViewHolder)holder, position);
                    break;
                default:
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * 選択モードの切り替えを行う。
     * @param selectionMode
     */
    public void setSelectionMode(boolean selectionMode) {
        // Switching mode in either direction clears every selection and refreshes the whole list.
        this.selectionMode = selectionMode;
        setAllSelected(false);
    }

    /**
     * リストのアイテムの選択状態を全て設定する。
     */
    public void setAllSelected(boolean allSelected) {
        // Header strings are skipped; notifyDataSetChanged rebinds all rows so the checkboxes
        // follow the new state.
        for (Object object : items) {
            if (object instanceof StorageItem) {
                ((StorageItem) object).selectionState = allSelected ? StorageItem.SELECTED : StorageItem.UNSELECTED;
            }
        }

        notifyDataSetChanged();
    }
}
