/*
 * Holds the date label of a storage list header row, looked up by id once when the holder is
 * created.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.co.galrotra.daction360.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

   public TextView dateLabel;

    public HeaderViewHolder(View view) {
        super(view);
        dateLabel = (TextView) view.findViewById(R.id.label_date);
    }
}
