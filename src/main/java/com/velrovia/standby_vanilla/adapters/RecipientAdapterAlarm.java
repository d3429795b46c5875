/*
 * Backs a checkable list of Row entries from AlarmComposeFragment, showing each row's display name
 * in the platform's checked list item layout. The constructor turns a null list into an empty one,
 * and setItems swaps the list and tells attached views to redraw. getView reuses a recycled view
 * or builds one with newView, which stores a ViewHolder as the view's tag so the text view is
 * found only once. View types come from each Row and are counted from the fragment's VIEW_TYPES
 * enum.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.velrovia.standby_vanilla.fragments.AlarmComposeFragment;
import com.velrovia.standby_vanilla.fragments.AlarmComposeFragment.Row;

import java.util.ArrayList;

public class RecipientAdapterAlarm extends BaseAdapter {

	private ArrayList<Row> mItems;
    private Context mContext;
    
    public RecipientAdapterAlarm(Context c, ArrayList<Row> items) {
        mItems = items;
        // A null list becomes an empty one so getCount returns 0 instead of failing.
        if (mItems == null) {
            mItems = new ArrayList<Row>(0);
        }
        mContext = c;
    }
    
    public void setItems(ArrayList<Row> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }
    
    @Override
    public Row getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only matches its row while the list order stays
        // the same.
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        // Each Row's view type must fall in 0 to this count minus one, the count being the number
        // of VIEW_TYPES constants.
        return AlarmComposeFragment.VIEW_TYPES.values().length;
    }
    
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Row item = getItem(position);
        
        View view;
        ViewHolder holder;
        
        if (convertView == null) {
        	view = newView(mContext);
        } 
        else {
            view = convertView;
        }
        
        // Views built by newView carry this tag, so the cast yields the cached text view.
        holder = (ViewHolder) view.getTag();
        
        holder.view.setText(item.getDisplayName());
                
        return view;
	}
	
	 private View newView(Context context) {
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
