/*
 * Reacts to location provider changes by logging the enabled providers and location mode, both to
 * logcat and as an app log event on the bus. When the major presence mode preference is "geo" and
 * the geofence service instance exists, it asks for a geofence service restart. Whatever the mode,
 * it then asks for a user resource update to the remote server. Any other action is only logged.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.GetLocationMode;

import java.util.List;

public class LocationServiceEventsReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
			
			// Show a log message
			Log.w("GPSEVENT", "GPS EVENT RECEIVED");
			
			// Print availability of providers
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			// getProviders(true) returns only enabled providers, so the list shows what is
			// currently usable.
			List<String> providers  = manager.getProviders(true);
			Log.w("GPSEVENT", "" + providers.toString());
			Log.w("GPSEVENT", "Location mode: " + GetLocationMode.getLocationMode(context));
			
			BusProvider.getBus().post(new AppLogEvent().setCategory("Location service").setText("Location services availability changed. Providers: " + providers.toString() + ". Mode: " + GetLocationMode.getLocationMode(context) + ". "));
			
			// Restart the geofence service
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The empty default means an unset preference never equals "geo" and so never leads to
			// a restart; the comparison ignores case.
			String majorPresenceMode = preferences.getString(context.getResources().getString(R.string.setting_presence_detection_major_key), "");
			if (majorPresenceMode.equalsIgnoreCase("geo")) {

				// Check if the geofence service is running at all!
				if (StandByService.presenceGeofenceService != null) {

					Log.w("GPSEVENT", "The current major mode is using GEOFENCING. Since the location provider change: Restart the geofence service (so that it will check again whether or not the correct permissions are given)");

					// The tag names this receiver as the restart's source, as HourlyTasksReceiver
					// does with its own tag.
					BusProvider.getBus().post(new RestartGeofenceServiceEvent("locationserviceeventsreceiver"));
				}
			}

			// Inform the server of our new current location mode (low/power/high accuracy)
			BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());
		
		} else {
			
			// Some other event
			Log.w("GPSEVENT", intent.getAction().toString());
			
		}

	}
	
}
