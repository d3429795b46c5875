/*
 * Binds GroupSlot entries into group_overview_item rows that are either section headers or group
 * rows, chosen by the slot's header level. Levels 1 to 9 take a title from seperators and get the
 * header background, and level 11 takes the single informative header. A level of zero or below
 * marks a group row, which shows a state colour, the owner with counts, and a time or status line.
 * Each bind resets clickability, visibility and text, because a recycled view may have held the
 * other kind of row.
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
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.model.GroupSlot;
import com.velrovia.standby_vanilla.util.DateFormatter;
import com.velrovia.standby_vanilla.util.L;

import java.util.Date;
import java.util.List;

public class GroupsOverviewAdapter extends ModelListAdapter<GroupSlot> {

	private static final String TAG = GroupsOverviewAdapter.class.getCanonicalName();

	private static final int[] seperators = {
			R.string.groups_current,
			R.string.groups_shortage,
			R.string.groups_other,
	};

	private static final int[] informativeHeaders = {
			R.string.groups_shortage_none,
	};

	private int listviewGroupItemPadding;

	public GroupsOverviewAdapter(Context ctx) {
		this(ctx, null);
	}

	public GroupsOverviewAdapter(Context ctx, List<GroupSlot> items) {
		super(ctx, items);
		// Read once, in pixels, from a dimension resource, and applied only to group rows.
		listviewGroupItemPadding = getContext().getResources().getDimensionPixelSize(R.dimen.grouptab_listview_item_padding);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		if(convertView == null) {
			view = newView(getContext());

		} else {
			view = convertView;
		}

		ViewHolder holder = (ViewHolder) view.getTag();

		GroupSlot slot = getItem(position);

		L.d("Gluing slot {0}", slot);

		if(slot.getHeaderLevel() > 0) {
			view.setClickable(true);

			// The header background is applied only for levels below 10, the separator headers.
			if (slot.getHeaderLevel() < 10) {
				holder.container.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.list_header_background));
			}

			holder.state.setVisibility(View.GONE);
			holder.groupIcon.setVisibility(View.GONE);

			holder.details.setVisibility(View.GONE);

			// Levels below 10 index seperators from 1, and higher levels index informativeHeaders
			// from 11. For example, level 2 gives groups_shortage and level 11 gives
			// groups_shortage_none.
			int headerTextRes = slot.getHeaderLevel() < 10 ? seperators[slot.getHeaderLevel() - 1] :
					informativeHeaders[slot.getHeaderLevel() - 11];
			holder.summary.setText(Html.fromHtml("<b>" + getContext().getString(headerTextRes) + "</b>"));

		} else {
			view.setClickable(false);

			holder.container.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.item_background));

			holder.container.setPadding(listviewGroupItemPadding, listviewGroupItemPadding, listviewGroupItemPadding, listviewGroupItemPadding);

			holder.state.setVisibility(View.VISIBLE);
			holder.groupIcon.setVisibility(View.VISIBLE);

			holder.details.setVisibility(View.VISIBLE);

			long start = slot.getStart(), end = slot.getEnd();

			int colorRes = R.color.group_state_exact;

			int val1 = slot.getVal1(), val2 = slot.getVal2();

			// A val1 of zero wins regardless of val2. Otherwise a negative val2 means shortage, a
			// positive one surplus, and zero exact; for example, val1 = 3 and val2 = -1 gives the
			// shortage colour.
			if (val1 == 0) {
				colorRes = R.color.group_state_no_wish;

			} else if (val2 < 0) {
				colorRes = R.color.group_state_shortage;

			} else if (val2 >0) {
				colorRes = R.color.group_state_surplus;
			}

			holder.state.setBackgroundColor(getContext().getResources().getColor(colorRes));

			String owner = slot.getOwnerName();

			// A null or empty owner name is shown as the anonymous group string.
			if (owner == null || owner.length() == 0) {
				owner = getContext().getString(R.string.group_anonymous);
			}

			// With no start and no end, only the owner is shown. Otherwise the counts val1 + val2
			// over val1 follow, so val1 = 3 and val2 = -1 shows "(2/3)".
			if ((start == 0) && (end == 0)) {
				holder.summary.setText(Html.fromHtml("<b>"+ owner + "</b>"));
			} else {
				holder.summary.setText(Html.fromHtml("<b>"+ owner + " (" + (val1 + val2) + "/" + val1 + ")</b>"));
			}

			// The status text follows the sign of val2, but is replaced by the no-wish-planning
			// text when start and end are both zero. This differs from the colour, which keys on
			// val1 being zero.
			int stateRes = R.string.state_group_enough;

			if (val2 < 0) {
				stateRes = R.string.state_group_shortage;

			} else if (val2 >0) {
				stateRes = R.string.state_group_surplus;
			}

			if ((start == 0) && (end == 0)) {
				stateRes = R.string.state_group_no_wish_planning;
			}

			// A slot starting in the future shows its start-to-end range; one already started
			// shows "until" and its end time.
			String details = slot.getStart() > System.currentTimeMillis()
					? DateFormatter.formatDateTime(getContext(), new Date(slot.getStart()), new Date(slot.getEnd()))
						: getContext().getString(R.string.until) + " " + DateFormatter.formatDateTime(getContext(), new Date(slot.getEnd()));

			if ((start == 0) && (end == 0)) {
				holder.details.setText(Html.fromHtml("<i>" + getContext().getString(stateRes) + "</i>"));
			} else {
				holder.details.setText(Html.fromHtml("<i>" + getContext().getString(stateRes) + " " + details + "</i>"));
			}
		}

		return view;
	}

	public View newView(Context ctx) {
		LayoutInflater inflater = LayoutInflater.from(ctx);

		View itemView = inflater.inflate(R.layout.group_overview_item, null);

		ViewHolder holder = new ViewHolder();

		holder.container = (LinearLayout) itemView.findViewById(R.id.group_overview_item);
		holder.state = itemView.findViewById(R.id.group_overview_item_state);
		holder.groupIcon = (ImageView) itemView.findViewById(R.id.group_overview_item_icon);

		holder.summary = (TextView)itemView.findViewById(R.id.group_overview_item_summary);
		holder.details = (TextView)itemView.findViewById(R.id.group_overview_item_details);

		itemView.setTag(holder);

		return itemView;
	}

	static class ViewHolder {
		LinearLayout container;
		ImageView groupIcon;
		TextView summary;
		TextView details;
		View state;
	}
}
