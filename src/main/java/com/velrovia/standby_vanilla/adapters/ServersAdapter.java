/*
 * Lists server entries, each a map from string keys to values, and shows each entry's "name" value
 * in a server_spinner_item row. A null list given to the constructor becomes an empty one, and
 * setItems swaps the list and notifies observers. getView reuses a recycled view or inflates one
 * with newView, then reads the text view from the ViewHolder kept in the view's tag.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ServersAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, Object>> mItems;
    private Context mContext;

    public ServersAdapter(Context c, ArrayList<HashMap<String, Object>> items) {
        mItems = items;
        if (mItems == null) {
            mItems = new ArrayList<HashMap<String, Object>>(0);
        }
        mContext = c;
    }

    public void setItems(ArrayList<HashMap<String, Object>> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id is tied to a row's place in the list, not to the
        // server.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HashMap<String, Object> item = getItem(position);

        View view;
        ViewHolder holder;

        if (convertView == null) {
            view = newView(mContext);
        }
        else {
            view = convertView;
        }

        holder = (ViewHolder) view.getTag();

        // Each entry must hold a non-null "name" value, since its toString is what the row shows.
        holder.view.setText(item.get("name").toString());

        return view;
    }

    private View newView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.server_spinner_item, null);

        ViewHolder holder = new ViewHolder();
        // server_spinner_item must contain a TextView with the platform id text1 for this lookup
        // to succeed.
        holder.view = (TextView) view.findViewById(android.R.id.text1);

        view.setTag(holder);

        return view;
    }

    static class ViewHolder {
        TextView view;
    }

}
