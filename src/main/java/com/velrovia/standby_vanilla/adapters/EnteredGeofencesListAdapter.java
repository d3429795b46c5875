/*
 * RecyclerView adapter listing entered geofences, each row showing the geofence name and the entry
 * time. onCreateViewHolder inflates entered_geofences_list_item, and the holder looks up its two
 * text views once. onBindViewHolder then fills them from the list entry at that position, turning
 * the timestamp into text through getDate. The list is held by reference, and a null list yields
 * zero items.
 */
package com.velrovia.standby_vanilla.adapters;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.model.EnteredLocation;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for Entered Geofences list.
 */

public class EnteredGeofencesListAdapter extends RecyclerView.Adapter<EnteredGeofencesListAdapter.EnteredGeofencesListViewHolder> {
	private List<EnteredLocation> enteredGeofencesList;

	class EnteredGeofencesListViewHolder extends RecyclerView.ViewHolder {

		TextView geofenceName;
		TextView geofenceTimestamp;

		private EnteredGeofencesListViewHolder(View itemView) {
			super(itemView);
			geofenceName = (TextView) itemView.findViewById(R.id.geofence_name);
			geofenceTimestamp = (TextView) itemView.findViewById(R.id.geofence_timestamp);
		}
	}

	public EnteredGeofencesListAdapter(List<EnteredLocation> enteredGeofencesList) {
		this.enteredGeofencesList = enteredGeofencesList;
	}

	@Override
	public EnteredGeofencesListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.entered_geofences_list_item, parent, false);

		return new EnteredGeofencesListViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(EnteredGeofencesListViewHolder holder, int position) {
		holder.geofenceName.setText(enteredGeofencesList.get(position).getGeofenceName());
		holder.geofenceTimestamp.setText(getDate(enteredGeofencesList.get(position).getGeofenceTimestamp()));
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the RecyclerView shows no rows instead of failing.
		return enteredGeofencesList == null ? 0 : enteredGeofencesList.size();
	}

	/**
	 * Parses the timestamp string as whole seconds and scales it to milliseconds. For example,
	 * "60" becomes 60000 ms, one minute after the epoch, shown in the device's default time zone.
	 * A string that is not a plain integer makes Long.parseLong throw NumberFormatException.
	 */
	private String getDate(String timestamp) {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);

		// Geofence timestamp is returned in seconds and not in milliseconds.
		// Multiply by 1000 to make it a valid unix time
		cal.setTimeInMillis(Long.parseLong(timestamp) * 1000);

		// The pattern gives day-month-year with a 24-hour clock, because HH runs from 00 to 23.
		return DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
	}
}
