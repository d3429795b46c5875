/*
 * Feeds a sticky-header list of group members, each row showing name, last presence update, avatar
 * and a call button, with rows grouped under headers named by the member's location. Each item is
 * a map with "name", "uuid", optional "phonenumber" and "avatarPhotoId", and a nested "presence"
 * map with "location", "present", "lastupdate" and optional "minorName". The constructor counts
 * members per location once and reads display flags from the application settings. getView,
 * getHeaderView and getHeaderId then read those counts and flags.
 */
package com.velrovia.standby_vanilla.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.CallingActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.fragments.ProfileFragment;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.AvatarImageView;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.FindUserNameFromUserID;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MembersPresenceAdapter extends BaseAdapter implements
	StickyListHeadersAdapter {
	private static final String TAG = MembersPresenceAdapter.class.getCanonicalName();

	private LayoutInflater inflater;
	private Context _ctx;
	private List<HashMap<String,Object>> items;
	/**
	 * Member count per header key: the location for present members and the null key for each
	 * absent member whose presence still has a location; members with no location are not counted.
	 */
	private HashMap<String, Integer> locationsCount = new HashMap<String, Integer>();
	private Boolean _showAvatars = false;
	private Boolean _showAvail = true;
	private String _shape = "circle";
	private Boolean _click2Call = false;
	/**
	 * Locations in the order getHeaderId first met them; a location's index here is its header id.
	 */
	private ArrayList<String> locations;
	private Boolean _hidePresenceSyncTime = false;

	/**
	 * Delegates to the two-argument constructor with an empty list, so there are no counts, and
	 * the context must still be an Activity.
	 */
	public MembersPresenceAdapter(Context context){
		this(context, new ArrayList<HashMap<String,Object>>());
		inflater = LayoutInflater.from(context);
		_ctx = context;
	}

	public MembersPresenceAdapter(Context context, List<HashMap<String,Object>> items){
		this.items = new ArrayList<HashMap<String,Object>>();
		locations = new ArrayList<String>();
		inflater = LayoutInflater.from(context);
		_ctx = context;
		// The given list is kept as is and counts are built only here, so later changes to the
		// list are not reflected in locationsCount.
		this.items = items;

		// count members in each location
		for (HashMap<String,Object> item : items)  {
			try {
				if (((HashMap<String, Object>) item.get("presence")).get("location") != null) {
					String location = ((HashMap<String, Object>) item.get("presence")).get("location").toString();

					// Example: two present members in "Office" and one absent member located at
					// "Home" give {Office=2, null=1}. A missing presence map or "present" value
					// throws, and the catch skips that item.
					String loc = ((Boolean)((HashMap<String, Object>) item.get("presence")).get("present")) ? location:null;

					if (!locationsCount.containsKey(loc)) {
						locationsCount.put(loc, Integer.valueOf(1));
					}else{
						locationsCount.put(loc, locationsCount.get(loc) + 1);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// The context must be an Activity whose application is StandByApplication for this cast to
		// succeed.
		AppSettings appSettings = ((StandByApplication)((Activity)context).getApplication()).getAppSettings();

		if (appSettings.getBoolSetting("profilePhotosShow")==true)
			_showAvatars = true;

		if (appSettings.getBoolSetting("hide_presence_sync_time")==true)
			_hidePresenceSyncTime = true;

		
		Log.w(TAG, "Show avatars (settings value): " + _showAvatars);
		// Shape and availability flags are handed to each row's AvatarImageView in getView.
		_shape = appSettings.getStringSetting("profilePhotosShowShape");

		Log.w(TAG, "Avatars shape (settings value): " + _shape);

		_showAvail = appSettings.getBoolSetting("profilePhotosShowAvailability");

		Log.w(TAG, "Avatars show avail (settings value): " + _showAvail);

		_click2Call = appSettings.getBoolSetting("feature_click_to_call");
		Log.w(TAG, "Click 2 call (settings value): " + _click2Call);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * False for every position turns off the list's own item clicks; rows respond only through the
	 * listener set on each view in getView.
	 */
	@Override
	public boolean isEnabled(int position){
		return false;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null){
			view = newView(_ctx);
		}
		// Recycled rows keep the ViewHolder tag set by newView, so only their content is rebound.
		ViewHolder holder = (ViewHolder) view.getTag();
		final HashMap<String,Object> item = (HashMap<String,Object>)getItem(position);

		holder.state.setVisibility(View.GONE);

		if (!item.containsKey("name") || item.get("name")==null)
			holder.name.setText(Html.fromHtml("<b>???</b>"));
		else
			holder.name.setText(Html.fromHtml("<b>"+item.get("name").toString()+"</b>"));
		
		String st = "";
		HashMap<String, Object> presence = (HashMap<String, Object>) item.get("presence");

		// lastupdate is parsed from its string form, so presence and lastupdate must exist and
		// hold a number.
		Long tStamp = Long.valueOf(presence.get("lastupdate").toString());
		
		// Example: a lastupdate five minutes before now gives an abbreviated relative text such as
		// "5 min. ago"; zero or less shows presence_no_update_time instead.
		if (tStamp > 0)
			st = DateUtils.getRelativeTimeSpanString(tStamp, System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		else
			st = _ctx.getResources().getString(R.string.presence_no_update_time);
		
		// Only the time is blanked; the minorName suffix below is still added, giving text such as
		// " (Desk)".
		if (_hidePresenceSyncTime)
			st = "";

		// The suffix is added only for a present member with a non-empty minorName, e.g. "5 min.
		// ago (Desk)".
		if (presence.containsKey("minorName") && presence.get("minorName")!=null && !presence.get("minorName").toString().equalsIgnoreCase("") && presence.get("present")!=null &&  presence.get("present").equals(true))
			st = st + " ("+presence.get("minorName").toString()+")";
		else
			st = st + "";
		holder.availability.setText(st);


		final String uuid = item.get("uuid").toString();

		// Opens ProfileFragment for this uuid through MainActivity, so the context must be a
		// MainActivity; the tag joins the fragment class name and the uuid.
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("uuid", uuid);

				Fragment f = new ProfileFragment();
				f.setArguments(args);

				String title =
						uuid.substring(0, 1).toUpperCase() +
								uuid.substring(1).toLowerCase();

				// Update the title with the user's name
				((MainActivity) _ctx).setFragment(f, FindUserNameFromUserID.getUserNameFromUserID(uuid, _ctx) + "'s profile" , ProfileFragment.class.getName() + ":" + uuid, true);
			}
		});

		try {
			double dpWidth = 50;
			// 50 dp in pixels for the screen density; at density 2.0 both sides become 100 px,
			// which are sent with the photo request.
			int picWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) dpWidth,  _ctx.getResources().getDisplayMetrics());
			double dpHeight = 50;
			int picHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) dpHeight,  _ctx.getResources().getDisplayMetrics());
			System.out.println("Photo dimensions remote loaded images (fit the imageview 100%): " +picWidth+" / " + picHeight);

			holder.userIcon.setdrawAvailabilityColor(_showAvail);
			holder.userIcon.setDrawAvailabilityShape(_shape);

			// With avatars on, Picasso loads the URL built from uuid, optional avatarPhotoId and
			// pixel size; otherwise the avatar is drawn solid.
			if (_showAvatars) {
				String avatarPhotoId = "";
				if (item.containsKey("avatarPhotoId") && item.get("avatarPhotoId")!=null)
					avatarPhotoId = item.get("avatarPhotoId").toString();

				String photoUrl = RestApi.getInstance().getPhotoUrl(uuid,
						avatarPhotoId,
						picWidth,
						picHeight);

				Picasso.with(_ctx).load(photoUrl).into(holder.userIcon);

			}else

				holder.userIcon.setDrawAvailabilitySolid(true);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// hide or show call icon
			if (item.containsKey("phonenumber") && item.get("phonenumber")!=null){
				final String phoneAddress = item.get("phonenumber").toString();

				if (phoneAddress.equals("") || phoneAddress.equals(" "))
					holder.call.setVisibility(View.GONE);
				else {
					holder.call.setVisibility(View.VISIBLE);
					holder.call.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Activity activity = (Activity) v.getContext();
							Intent intent;

							// Without phone permission a tap only requests it; the user must tap
							// again once it is granted.
							if (CheckPermissions.checkPhonePermissions(activity)) {

								// With click-to-call on, CallingActivity gets uuid and tel extras;
								// otherwise the system dialer opens with a tel: URI filled in.
								if (_click2Call) {
									intent = new Intent(_ctx, CallingActivity.class);
									intent.putExtra("uuid", uuid);
									intent.putExtra("tel", phoneAddress);
									_ctx.startActivity(intent);
								} else {
									intent = new Intent(Intent.ACTION_DIAL);
									intent.setData(Uri.parse("tel:" + phoneAddress));
									_ctx.startActivity(intent);
								}

							} else {
								RequestPermissions.requestPhonePermission(activity);
							}
						}
					});
				}
			}else
				holder.call.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
	}
	
	private void showDefaultImage(ViewHolder holder){
		Picasso.with(_ctx).load(R.drawable.default_profile_picture).into(holder.userIcon);
	}
	
	/**
	 * Inflates a row with no parent and tags it with a ViewHolder, which getView casts back.
	 */
	public View newView(Context context){
		// create view
		View view = inflater.inflate(R.layout.group_details_item, null);

		// init holder
		ViewHolder holder = new ViewHolder();
		holder.state =  view.findViewById(R.id.group_details_item_state);
		holder.userIcon = (AvatarImageView) view.findViewById(R.id.group_details_item_icon);
		holder.name = (TextView) view.findViewById(R.id.group_detail_item_name);
		holder.availability = (TextView) view.findViewById(R.id.group_detail_item_availability);
		holder.call = (ImageView) view.findViewById(R.id.group_detail_btn_call_member);

		// feed view with holder
		view.setTag(holder);

		return view;
	}
	static class ViewHolder {
		View state;
		AvatarImageView userIcon;
		TextView name;
		TextView availability;
		ImageView call;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.listview_sticky_header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.heading_text);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}


		String headerText="";
		String loc = null;

		headerText = _ctx.getResources().getString(R.string.notpresent);	

		try {
			if (items.get(position).containsKey("presence") &&  ((HashMap<String, Object>) items.get(position).get("presence")).get("present").equals(true) &&	((HashMap<String, Object>) items.get(position).get("presence")).get("location")!=null) {
				loc = ((HashMap<String, Object>) items.get(position).get("presence")).get("location").toString();
				headerText = loc;
			}

			// Uses the constructor's key rule, so absent members show the not-present text
			// followed by the null-key count, e.g. "(1)"; a throw leaves the plain text.
			if (locationsCount.containsKey(loc))
				headerText = headerText + " (" + String.valueOf(locationsCount.get(loc)) + ")";
		} catch (Exception ex) {

			ex.printStackTrace();
		} 

		holder.text.setText(headerText);

		return convertView;
	}	

	@Override
	public long getHeaderId(int position) {
		long id = 999999999;
		try {
			if (items.get(position).containsKey("presence") &&  ((HashMap<String, Object>) items.get(position).get("presence")).get("present").equals(true) &&	((HashMap<String, Object>) items.get(position).get("presence")).get("location")!=null) {
				String loc = ((HashMap<String, Object>) items.get(position).get("presence")).get("location").toString();
				if (locations.contains(loc)){
					id = locations.indexOf(loc);
				}
				else{
					locations.add(loc);
					id = locations.indexOf(loc);
				}
			}
		} catch (Exception ex) {

			ex.printStackTrace();
		} 

		return id;
	}


	static class HeaderViewHolder {
		TextView text;
	}
}
