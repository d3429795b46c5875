/*
 * Lists MessageComposeActivity rows as checkable entries showing each row's display name; check
 * marks follow the list's choice state, which this adapter does not set.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.velrovia.standby_vanilla.app.MessageComposeActivity;

import java.util.ArrayList;

public class RecipientAdapter extends BaseAdapter {
	private ArrayList<MessageComposeActivity.Row> mItems;
	private Context mContext;

	public RecipientAdapter(Context context, ArrayList<MessageComposeActivity.Row> items){
		this.mItems = items;

		if (mItems == null)
			mItems = new ArrayList<MessageComposeActivity.Row>(0);

		mContext = context;
	}

	/**
	 * Unlike the constructor, this does not replace a null list.
	 */
	public void setItems(ArrayList<MessageComposeActivity.Row> items){
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MessageComposeActivity.Row getItem(int position) {
		return mItems.get(position);
	}
	@Override
	public int getViewTypeCount() {
		// One view type per VIEW_TYPES constant; each row's getViewType must lie from zero to this
		// count minus one, as the list's view recycling requires.
		return MessageComposeActivity.VIEW_TYPES.values().length;
	}
	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageComposeActivity.Row item = getItem(position);
		View view = convertView;

		if (view == null){
			view = newView(mContext);
		}

		ViewHolder holder = (ViewHolder) view.getTag();

		holder.view.setText(item.getDisplayName());

		return view;
	}

	/**
	 * Every view type uses the same built-in checked layout, whose text1 view is kept in the
	 * ViewHolder.
	 */
	private View newView(Context context){
		View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_checked, null);
		ViewHolder holder = new ViewHolder();
		holder.view = (CheckedTextView) view.findViewById(android.R.id.text1);
		view.setTag(holder);

		return view;
	}
	static class ViewHolder {
		CheckedTextView view;
	}
}
