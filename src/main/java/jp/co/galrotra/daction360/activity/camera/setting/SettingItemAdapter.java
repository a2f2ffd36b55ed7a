/*
 * Renders SettingItem rows in a list view. getView reuses the recycled row or inflates the layout
 * passed to the constructor, then fills in the value text. The description line is shown only when
 * it is non-empty, and the arrow is shown and the row made clickable only when the item has one.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.galrotra.daction360.R;

public class SettingItemAdapter extends ArrayAdapter<Object> {

	private int layoutResourceId;
	private LayoutInflater inflater;

	private List<Object> items;

	public SettingItemAdapter(Context context, int resource, List<Object> objects) {
		super(context, resource, objects);
		layoutResourceId = resource;
		items = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflating with a null parent means the row's root layout parameters come from the
			// list rather than from the layout file.
			view = inflater.inflate(layoutResourceId, null);
		}

		// Every object in the list must be a SettingItem; anything else fails this cast with a
		// ClassCastException.
		SettingItem item = (SettingItem) items.get(position);

		((TextView) view.findViewById(R.id.list_value)).setText(item.getValue());

		// Both branches set visibility because rows are recycled, so a reused view would otherwise
		// keep the previous item's description state.
		if (item.getDescription() != null && item.getDescription().length() > 0) {
			TextView text = (TextView) view.findViewById(R.id.list_description);
			text.setVisibility(View.VISIBLE);
			text.setText(item.getDescription());
		} else {
			((TextView) view.findViewById(R.id.list_description)).setVisibility(View.GONE);
		}

		// Visibility and clickability are set in both branches for the same recycling reason, and
		// the arrow uses INVISIBLE so its space is kept and the value text stays aligned across
		// rows.
		if (item.hasArrow()) {
			((ImageView) view.findViewById(R.id.list_arrow)).setVisibility(View.VISIBLE);
			view.setClickable(true);
		} else {
			((ImageView) view.findViewById(R.id.list_arrow)).setVisibility(View.INVISIBLE);
			view.setClickable(false);
		}

		return view;
	}

}
