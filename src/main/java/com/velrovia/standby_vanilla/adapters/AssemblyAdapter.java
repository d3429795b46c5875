/*
 * Binds AssemblyEntry items into rows inflated from current_assembly_item, showing the role in
 * bold with its first letter upper-cased and the display name in italics. Every row is
 * non-selectable because isEnabled returns false for all positions. getView reuses a recycled row
 * when one is given, and otherwise asks newView for a new row; newView stores a ViewHolder in the
 * row's tag, which getView then reads back.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.model.AssemblyEntry;

import java.util.List;

/**
 * Adapter for the current assembly in a group detail page
 * Binds {@link AssemblyEntry} models in the specified layout.
 * 
 */
public class AssemblyAdapter extends ModelListAdapter<AssemblyEntry> { 

	private static final String TAG = AssemblyAdapter.class.getCanonicalName();
	
	public AssemblyAdapter(Context ctx) {
		this(ctx, null);
	}
	
	public AssemblyAdapter(Context ctx, List<AssemblyEntry> items) {
		super(ctx, items);
	}

	@Override
	public boolean isEnabled(int position) {
	    return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cast of getTag below only holds for rows built by newView, since only newView
		// attaches the ViewHolder tag.
		if(convertView == null){
			convertView = newView(getContext());
		}

		ViewHolder holder = (ViewHolder)convertView.getTag();
		
		AssemblyEntry entry = getItem(position);

		String roleName = entry.getRole();

		// The length check stops charAt(0) from throwing on an empty role, which is shown as
		// empty; for example "chair" becomes "Chair".
		if (roleName.length() > 0)
			roleName = Character.toUpperCase(roleName.charAt(0)) + roleName.substring(1);

		holder.role.setText(Html.fromHtml("<b>"+roleName+"</b>"));

		holder.user.setText(Html.fromHtml("<i>"+entry.getDisplayName()+"</i>"));

		return convertView;
	}

	public View newView(Context ctx){
		LayoutInflater inflater = LayoutInflater.from(ctx);

		View itemView = inflater.inflate(R.layout.current_assembly_item, null);

		ViewHolder holder = new ViewHolder();

		holder.state = itemView.findViewById(R.id.assembly_item_state);
		holder.userIcon = (ImageView)itemView.findViewById(R.id.assembly_item_icon);

		holder.role = (TextView)itemView.findViewById(R.id.assembly_item_role);

		holder.user = (TextView)itemView.findViewById(R.id.assembly_item_user);

		itemView.setTag(holder);

		return itemView;
	}

	/**
	 * Caches the child views found once in newView so getView skips repeated lookups. getView only
	 * fills role and user; state and userIcon are looked up but not set here.
	 */
	static class ViewHolder {
		ImageView userIcon;
		TextView role;
		TextView user;
		View state;
	}
}
