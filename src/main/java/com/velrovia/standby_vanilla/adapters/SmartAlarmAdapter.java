/*
 * Shows one display-only row per Snapshot_group, colored by that group's Snapshot_selected entry
 * and naming the entry's agent. The map of entries is keyed by group id and given together with
 * the groups; getView looks up each group's entry, so every group in the list needs one. Group
 * names are reformatted for display, and an empty agent id is replaced by a fixed message.
 * isEnabled returns false for every position, so no row can be selected or clicked.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.backend_entities.Snapshot;
import com.velrovia.standby_vanilla.backend_entities.Snapshot.Snapshot_group;
import com.velrovia.standby_vanilla.backend_entities.Snapshot.Snapshot_selected;
import com.velrovia.standby_vanilla.common.ModelListAdapter;

import java.util.List;
import java.util.Map;

public class SmartAlarmAdapter extends ModelListAdapter<Snapshot.Snapshot_group> {

    private static final String TAG = SmartAlarmAdapter.class.getCanonicalName();

    private Map<String, Snapshot.Snapshot_selected> ssmap;

    public SmartAlarmAdapter(Context context) {
        // Both the group list and the selection map start out null.
        this(context, null, null);
    }

    public SmartAlarmAdapter(Context context, List<Snapshot.Snapshot_group> groups, Map<String, Snapshot_selected> ssmap) {
        super(context, groups);
        this.ssmap = ssmap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = newView(getContext());
        }

        holder = (ViewHolder) convertView.getTag();

        Snapshot_group data = getItem(position);

        // The entry is read below with no null check, so the map must hold an entry for this group
        // id.
        Snapshot_selected smart_item = ssmap.get(data.getGroupID());

        // set state color
        int state_color = R.color.user_state_noplanning;
        // A participate value of 0 gives the unavailable color and 1 the available color; any
        // other value, such as 2, keeps the no-planning color.
        int state_part = smart_item.getParticipate();
        if(state_part == 0) {
            state_color  = R.color.user_state_unavailable;
        } else if(state_part == 1) {
            state_color  = R.color.user_state_available;
        }
        holder.state.setBackgroundColor(getContext()
                .getResources()
                .getColor(state_color));

        // get group name
        String groupName = data.getName();
        // The first letter is uppercased and dots become spaces, so "night.shift" shows as "Night
        // shift"; the name must be non-empty because charAt(0) is read.
        groupName = Character.toUpperCase(groupName.charAt(0)) + groupName.substring(1);
        groupName = groupName.replace("."," ");

        // set group name
        holder.name.setText(groupName);

        // set user availability
        String agentId = smart_item.getAgentID();
        // A null or empty agent id is replaced by the no_one_available_for_group text.
        if (agentId == null || agentId.isEmpty()) {
            agentId = getContext().getResources().getString(R.string.no_one_available_for_group);
        }
        holder.availability.setText(agentId);

        return convertView;
    }

    public View newView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.group_details_item, null);
        ViewHolder holder = new ViewHolder();

        holder.state = view.findViewById(R.id.group_details_item_state);
        holder.userIcon = (ImageView) view.findViewById(R.id.group_details_item_icon);
        holder.name = (TextView) view.findViewById(R.id.group_detail_item_name);
        holder.availability = (TextView) view.findViewById(R.id.group_detail_item_availability);

        view.setTag(holder);
        return view;
    }

    static class ViewHolder {
        View state;
        ImageView userIcon;
        TextView name;
        TextView availability;
    }

    /**
     * Returning false makes every row non-selectable and ignores taps on it.
     */
    @Override
    public boolean isEnabled(int i) {
        return false;
    }

}
