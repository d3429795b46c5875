/*
 * Shows navigation drawer entries from an insertion-ordered map, each with a name and optional
 * icon, and highlights the entry at the active position. Positions follow the map's iteration
 * order, so the nth row is the nth inserted value.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class NavigationAdapter extends BaseAdapter {
	private LinkedHashMap<String, HashMap<String,Object>> mItems;
	private Context mContext;
	private int _defaultGray;
	private int _lightGray;
	/**
	 * Highlighted position; setActive changes it without notifying, so the caller must refresh the
	 * list for it to show.
	 */
	private int _activePos = 0;
	private int _transparent;
	private int _activeRed;

	public NavigationAdapter(Context context, LinkedHashMap<String, HashMap<String,Object>> items){
		this.mItems = items;

		if (mItems == null)
			mItems = new LinkedHashMap<String, HashMap<String,Object>>(0);

		mContext = context;
		_defaultGray = mContext.getResources().getColor(R.color.nav_text_color_default);
		_lightGray = mContext.getResources().getColor(R.color.nav_color_active_item);
		_transparent = mContext.getResources().getColor(R.color.transparent);
		_activeRed = mContext.getResources().getColor(R.color.nav_text_color_activated);
	}

	/**
	 * Unlike the constructor, this does not replace a null map.
	 */
	public void setItems(LinkedHashMap<String, HashMap<String,Object>> items){
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public HashMap<String,Object> getItem(int position) {
		// All values are copied on each call to index them, so a lookup costs time in proportion
		// to the item count.
		ArrayList<HashMap<String, Object>> ref = new ArrayList<HashMap<String,Object>>(mItems.values());
		return ref.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setActive(int position){
		_activePos = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> item = getItem(position);

		// Each item needs "name"; "icon", when present, must be an Integer drawable id, otherwise
		// ic_action_accept_disabled is used.
		String viewText = item.get("name").toString();
		Integer viewIconRes = item.containsKey("icon") ? (Integer) item.get("icon") : null;
		int viewIcon = viewIconRes != null ? viewIconRes : R.drawable.ic_action_accept_disabled;

		View view = convertView;

		if (view == null){
			view = newView(mContext);
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		holder.icon.setImageResource(viewIcon);

		// The active row gets the light background and red text and icon tint; other rows are
		// reset to transparent and gray because recycled views keep their earlier colors.
		if (position==_activePos){
			view.setBackgroundColor(_lightGray);
			holder.view.setTextColor(_activeRed);
			holder.icon.setColorFilter(_activeRed);
		}else{
			view.setBackgroundColor(_transparent);
			holder.view.setTextColor(_defaultGray);
			holder.icon.setColorFilter(null);
		}

		holder.view.setText(viewText);

		return view;
	}

	private View newView(Context context){
		View view = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, null);

		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView) view.findViewById(R.id.nav_item_icon);
		holder.view = (TextView) view.findViewById(R.id.nav_item_name);

		view.setTag(holder);

		return view;
	}
	static class ViewHolder {
		ImageView icon;
		TextView view;
	}
}
