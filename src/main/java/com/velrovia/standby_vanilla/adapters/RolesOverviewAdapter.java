/*
 * Renders Group models as overview rows, each showing the group's name in bold beside a state bar,
 * an icon and a details field. Both constructors hand the groups to ModelListAdapter, which
 * supplies getItem and getContext, and read the row padding from a dimension resource once.
 * getView reuses a recycled view or inflates one with newView and reads the ViewHolder from its
 * tag. It then resets background, padding, visibility and state color on every bind, so a recycled
 * row carries nothing over from the group it showed before.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.backend_entities.Group;
import com.velrovia.standby_vanilla.common.ModelListAdapter;

import java.util.List;

public class RolesOverviewAdapter extends ModelListAdapter<Group> {

    private static final String TAG = RolesOverviewAdapter.class.getCanonicalName();

    /**
     * Pixel size of grouptab_listview_item_padding, read once per adapter and applied to all four
     * sides of each row.
     */
    private int listviewGroupItemPadding;

    public RolesOverviewAdapter(Context context) {
        super(context, null);
        this.listviewGroupItemPadding = getContext().getResources().getDimensionPixelSize(R.dimen.grouptab_listview_item_padding);
    }

    public RolesOverviewAdapter(Context context, List<Group> groups) {
        super(context, groups);
        this.listviewGroupItemPadding = getContext().getResources().getDimensionPixelSize(R.dimen.grouptab_listview_item_padding);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = newView(getContext());
        }

        holder = (ViewHolder) convertView.getTag();

        Group data = getItem(position);

        // get group name
        String groupName = data.getName();

        //Gets the groupName or " Anonymous " , if groupName is empty :
        boolean groupNameExists = groupName != null && groupName.length() != 0;
        // A null or empty name falls back to the group_anonymous string, so a group named "" still
        // shows a label.
        String displayGroupName = groupNameExists ? groupName : getContext().getString(R.string.group_anonymous);

        convertView.setClickable(false); // Enable click ability for group listitems

        //Changes the background of the item :
        holder.container.setBackgroundDrawable(getContext()
                .getResources()
                .getDrawable(R.drawable.item_background));

        // The same padding goes on every side and is set on each bind, because the background
        // drawable set just above can change a view's padding.
        holder.container.setPadding(listviewGroupItemPadding, listviewGroupItemPadding, listviewGroupItemPadding, listviewGroupItemPadding);

        // Visibility is set on every bind so a recycled row always shows the state bar, icon and
        // details field.
        holder.state.setVisibility(View.VISIBLE);
        holder.groupIcon.setVisibility(View.VISIBLE);
        holder.details.setVisibility(View.VISIBLE);

        // set state color
        holder.state.setBackgroundColor(getContext().getResources().getColor(R.color.group_state_no_wish));

        // set group name
        holder.summary.setText(Html.fromHtml("<b>" + displayGroupName + "</b>"));

        // The state color is always group_state_no_wish, and the name is wrapped in bold tags and
        // parsed as HTML before display.
        return convertView;
    }

    /**
     * Inflates group_overview_item with no parent and caches its five child views in a ViewHolder
     * stored as the view's tag.
     */
    public View newView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.group_overview_item, null);
        ViewHolder holder = new ViewHolder();

        holder.container = (LinearLayout) view.findViewById(R.id.group_overview_item);
        holder.state = view.findViewById(R.id.group_overview_item_state);
        holder.groupIcon = (ImageView) view.findViewById(R.id.group_overview_item_icon);
        holder.summary = (TextView) view.findViewById(R.id.group_overview_item_summary);
        holder.details = (TextView) view.findViewById(R.id.group_overview_item_details);

        view.setTag(holder);
        return view;
    }

    static class ViewHolder {
        LinearLayout container;
        TextView details;
        ImageView groupIcon;
        View state;
        TextView summary;
    }
}
