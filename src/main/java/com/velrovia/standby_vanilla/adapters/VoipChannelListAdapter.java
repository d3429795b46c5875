/*
 * Feeds a RecyclerView with VoIP channel rows showing each channel's room name and host count, and
 * passes taps to a listener given at construction. onCreateViewHolder inflates
 * voip_channel_list_item into a VoipChannelListViewHolder, which finds its two text views once and
 * registers itself as the row's click handler. onBindViewHolder then fills those views for a
 * position. On a tap, the holder reads its current adapter position and hands that number to the
 * listener.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.model.VoipChannelListItem;

import java.util.List;

public class VoipChannelListAdapter extends RecyclerView.Adapter<VoipChannelListAdapter.VoipChannelListViewHolder> {

    final private VoipChannelListAdapterListItemClickListener mOnClickListener;

    /**
     * Held by reference and read on each bind and count, so changes to it appear only after the
     * RecyclerView is notified.
     */
    private final List<VoipChannelListItem> channelList;

    public interface VoipChannelListAdapterListItemClickListener {

        void onListItemClick(int clickedItemPosition);
    }

    public class VoipChannelListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView channelName;
        TextView hostNumber;

        public VoipChannelListViewHolder (View view) {
            super(view);

            channelName = (TextView) view.findViewById(R.id.voip_list_item_text);
            hostNumber = (TextView) view.findViewById(R.id.voip_host_number);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // The position is looked up at tap time, so it reflects moves since binding; during a
            // pending removal or change it can be RecyclerView.NO_POSITION (-1), which is passed
            // on as is.
            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition);
        }
    }

    public VoipChannelListAdapter(VoipChannelListAdapterListItemClickListener listener, List<VoipChannelListItem> channelList) {

        mOnClickListener = listener;
        this.channelList = channelList;
    }

    @Override
    public VoipChannelListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int layoutIdForListItem = R.layout.voip_channel_list_item;
        LayoutInflater inflater = LayoutInflater.from(context);
        // RecyclerView attaches the row itself, but passing the parent lets the root's layout
        // params resolve against it.
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, parent, shouldAttachToParentImmediately);
        VoipChannelListViewHolder viewHolder = new VoipChannelListViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(VoipChannelListViewHolder holder, int position) {

        holder.channelName.setText(channelList.get(position).getRoomName());
        holder.hostNumber.setText(channelList.get(position).getNumberOfHosts());
    }

    @Override
    public int getItemCount() {
        return channelList.size();
    }
}
