/*
 * Shows BaseListItem entries as an icon plus a name, using the fragment_layout_base_listitem
 * layout. The list given to the constructor is kept by reference and read directly by getCount and
 * getView. It is not handed to the ArrayAdapter superclass, so the row count and contents come
 * only from that list.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.model.BaseListItem;

import java.util.List;

public class BaseListItemAdapter extends ArrayAdapter<BaseListItem> {
	private final Context context;
	private final List<BaseListItem> categoriesList;

	public BaseListItemAdapter(Context context, List<BaseListItem> categoriesList) {
		// Only the layout id goes to super and no items do, so ArrayAdapter's own item storage
		// stays empty; that is why getCount is overridden.
		super(context, R.layout.fragment_layout_base_listitem);
		this.context = context;
		this.categoriesList = categoriesList;
	}

	static class BaseListItemViewHolder {
		ImageView itemIcon;
		TextView itemName;
	}

	@Override
	public int getCount() {
		return categoriesList.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A fresh holder is made on every call, but for a recycled row it is replaced by the one
		// stored in the row's tag.
		BaseListItemViewHolder viewHolder = new BaseListItemViewHolder();

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.fragment_layout_base_listitem,
					parent, false);

			viewHolder.itemIcon = (ImageView) convertView.findViewById(R.id.list_item_icon);
			viewHolder.itemName = (TextView) convertView.findViewById(R.id.list_item_text);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (BaseListItemViewHolder) convertView.getTag();
		}

		// Both the icon and the text are set on every bind, so a recycled row never shows the
		// previous item's values.
		viewHolder.itemIcon.setImageResource(
				categoriesList.get(position).getIconSource());
		viewHolder.itemName.setText(categoriesList.get(position).getName());

		return convertView;
	}
}
