/*
 * Binds UserSlot entries into group_details_item rows. Each row shows a member's bold name, an
 * availability text from the agenda state, an avatar with an availability colour and shape, and a
 * call button. The constructor reads the display flags once from the application's AppSettings, so
 * later setting changes only affect a newly built adapter. Tapping a row opens a ProfileFragment
 * for the slot owner through MainActivity. Tapping the call button checks the phone permission,
 * then either starts CallingActivity or opens the system dialer. Because rows are recycled,
 * getView sets each holder field it touches on every bind.
 */
package com.velrovia.standby_vanilla.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.CallingActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.fragments.ProfileFragment;
import com.velrovia.standby_vanilla.model.UserSlot;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.util.AgendaStates;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.AvatarImageView;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.DateFormatter;
import com.velrovia.standby_vanilla.util.FindUserNameFromUserID;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the group details page
 * it displays the Users in the UserSlot, there named themselves
 * if a phone address is provided in the User then a click to call button will be added
 * the Users status (agenda color) is shown when turned on in the settings.
 *
 */
public class GroupsDetailsAdapter extends ModelListAdapter<UserSlot> {

	private static final String TAG = GroupsDetailsAdapter.class.getCanonicalName();

	private Boolean _showAvatars = false;
	private Boolean _showAvail = true;
	private String _shape = "circle";
	private Boolean _click2Call = false;
	private Boolean _agendaEnabled = true;
	private Context _ctx;

	/**
	 * Delegates with a null list; the two-argument constructor already stores the context and
	 * reads every setting.
	 */
	public GroupsDetailsAdapter(Context ctx) {
		this(ctx, null);
		_ctx = ctx;
	}

	public GroupsDetailsAdapter(Context ctx, List<UserSlot> items) {
		super(ctx, items);
		_ctx = ctx;
		// The context must be an Activity whose application is StandByApplication, or these casts
		// throw ClassCastException.
		AppSettings appSettings = ((StandByApplication) ((Activity) ctx).getApplication()).getAppSettings();
		_agendaEnabled = appSettings.getBoolSetting("page_agenda");

		// Avatars stay off unless the setting is true; the other flags take the setting's value
		// directly.
		if(appSettings.getBoolSetting("profilePhotosShow")) {
			_showAvatars = true;
		}
		Log.w(TAG, "Show avatars (settings value): " + _showAvatars);

		_shape = appSettings.getStringSetting("profilePhotosShowShape");
		Log.w(TAG, "Avatars shape (settings value): " + _shape);

		_showAvail = appSettings.getBoolSetting("profilePhotosShowAvailability");
		Log.w(TAG, "Avatars show avail (settings value): " + _showAvail);

		_click2Call = appSettings.getBoolSetting("feature_click_to_call");
		Log.w(TAG, "Click 2 call (settings value): " + _click2Call);
	}


	/**
	 * Returning false for every position stops rows from being selected as list items. Taps are
	 * still handled by the click listener that getView sets on each row.
	 */
	@Override
	public boolean isEnabled(int position) {
	    return false;
	}

	@Override
	public void setData(List<UserSlot> data) {
		super.setData(data);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if(convertView == null){
			convertView = newView(getContext());
		}

		ViewHolder holder = (ViewHolder)convertView.getTag();

		UserSlot slot = getItem(position);

		// val1 picks the agenda state, which supplies both the colour resource for the avatar and
		// the label resource for the availability text.
		AgendaStates.State state = AgendaStates.getStateByIndex(slot.getVal1());

		int colorRes = state.mColorRes;

		holder.state.setVisibility(View.GONE);

		holder.name.setText(Html.fromHtml("<b>" + slot.getDisplayName() + "</b>"));
		if(_agendaEnabled) {
			String availText = getContext().getString(state.mNameRes);
			// An end of zero or less means no end time, so only the state name is shown; otherwise
			// "until" and the formatted end are appended.
			if(slot.getEnd() > 0)
				availText += " " + getContext().getString(R.string.until) + " "
						+ DateFormatter.formatDateTime(getContext(), new Date(slot.getEnd()));
			availText = availText + "</i>";
			holder.availability.setText(Html.fromHtml(availText));
		}

		// Captured as final so both click listeners below can use the owner id after getView
		// returns.
		final String uuid = slot.getOwnerId();
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile fragment gets the owner id under the "uuid" key. It is shown with
				// the owner's looked-up name plus "'s profile" as title, and the class name plus
				// ":" plus the id as its tag.
				Bundle args = new Bundle();
				args.putString("uuid", uuid);

				Fragment fragment = new ProfileFragment();
				fragment.setArguments(args);
				String user_role = uuid.substring(0, 1).toUpperCase() + uuid.substring(1).toLowerCase();
				((MainActivity) _ctx).setFragment(fragment, FindUserNameFromUserID.getUserNameFromUserID(uuid, _ctx) + "'s profile", ProfileFragment.class.getName() + ":" + uuid, true);
			}
		});
		// Any exception while setting up the avatar is printed and swallowed, so the call button
		// below is still bound.
		try {
			// Converts 50 dp to pixels for the screen density; on a density of 2.0 this gives 100.
			// The remote photo is then requested at that square size.
			int dimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
			System.out.println("Photo dimensions remote loaded images (fit the imageview 100%): " + dimen + " / " + dimen);

			// Availablity
			holder.userIcon.setdrawAvailabilityColor(_showAvail);

			// Color
			holder.userIcon.changeAvailability(getContext().getResources().getColor(colorRes));

			// Shape
			holder.userIcon.setDrawAvailabilityShape(_shape);

			// With avatars on, a remote photo is loaded only when the avatar id is neither empty
			// nor a single space; otherwise the default picture is used. With avatars off, the
			// icon draws a solid availability shape instead.
			if(_showAvatars)
			{
				if (slot.getUser() != null && slot.getUser().getAvatarId() != null) {
					String avatarID = slot.getUser().getAvatarId();
					if(!avatarID.equals("") && !avatarID.equals(" ")) {
						String ImagePath = RestApi.getInstance().getPhotoUrl(slot.getOwnerId(), avatarID, dimen, dimen);
						Picasso.with(getContext()).load(ImagePath).into(holder.userIcon);
					}else
					{
						showDefaultImage(holder);
					}
				}
				else
				{
					showDefaultImage(holder);
				}
			}
			else
			{
				holder.userIcon.setDrawAvailabilitySolid(true);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The button is shown only for a phone address that is neither empty nor a single space.
		// In every other case the listener is cleared and the button hidden, so a recycled row
		// cannot keep a previous member's call action.
		try {
			// Button to call the person
			// only display when we have a phone address
			if (slot.getUser() != null && slot.getUser().getPhoneAddress() != null) {
				final String callNumber = slot.getUser().getPhoneAddress();
				if (!callNumber.equals("") && !callNumber.equals(" ")) {
					holder.call.setVisibility(View.VISIBLE);
					holder.call.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Without the phone permission, this tap only requests it and places
							// nothing; the user has to tap again after granting.
							if (CheckPermissions.checkPhonePermissions( (Activity) v.getContext())){

								// The click-to-call setting chooses the in-app CallingActivity,
								// which gets the "uuid" and "tel" extras. Otherwise ACTION_DIAL
								// opens the dialer with the number filled in, and the user places
								// the call.
								if(_click2Call) {
									Intent intent = new Intent(getContext(), CallingActivity.class);
									intent.putExtra("uuid", uuid);
									intent.putExtra("tel", callNumber);
									getContext().startActivity(intent);
								}
								else {
									Intent intent = new Intent(Intent.ACTION_DIAL);
									intent.setData(Uri.parse("tel:" + callNumber));
									getContext().startActivity(intent);
								}
							}
							else {
								RequestPermissions.requestPhonePermission( (Activity) v.getContext());
							}

						}
					});
				}
				else
				{
					holder.call.setOnClickListener(null);
					holder.call.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.call.setOnClickListener(null);
				holder.call.setVisibility(View.GONE);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Loads the bundled default picture through Picasso, the same path as the remote photo, into
	 * the avatar view.
	 */
	private void showDefaultImage(ViewHolder holder) {
		Picasso.with(getContext()).load(R.drawable.default_profile_picture).into(holder.userIcon);
	}

	/**
	 * Inflates without a parent and stores the ViewHolder in the row's tag; getView casts that
	 * tag, so rows must come from here.
	 */
	public View newView(Context ctx){
		LayoutInflater inflater = LayoutInflater.from(ctx);

		View itemView = inflater.inflate(R.layout.group_details_item, null);

		ViewHolder holder = new ViewHolder();

		holder.state = itemView.findViewById(R.id.group_details_item_state);
		holder.userIcon = (AvatarImageView)itemView.findViewById(R.id.group_details_item_icon);

		holder.name = (TextView)itemView.findViewById(R.id.group_detail_item_name);
		holder.availability = (TextView)itemView.findViewById(R.id.group_detail_item_availability);
		holder.call = (ImageView)itemView.findViewById(R.id.group_detail_btn_call_member);

		itemView.setTag(holder);

		return itemView;
	}

	static class ViewHolder {
		AvatarImageView userIcon;
		TextView name;
		TextView availability;
		ImageView call;
		View state;
	}

	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;

}
