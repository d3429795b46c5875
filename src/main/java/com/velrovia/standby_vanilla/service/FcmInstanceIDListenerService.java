/*
 * Reacts to a refreshed Firebase Cloud Messaging token by posting two events on the app bus: one
 * that triggers an update of the user resource on the remote server, and one that logs the token
 * refresh as an app event.
 */
package com.velrovia.standby_vanilla.service;

import android.util.Log;

import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FcmInstanceIDListenerService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
				Log.d("FCM","[FCM] Refreshed token");

				// Any exception thrown while registering, posting or unregistering is caught and
				// printed, so a bus failure cannot escape from onNewToken.
				try {
					BusProvider.getBus().register(this);
					
					// Update the token in the remote server
					BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());

					// Log the push token update event
					BusProvider.getBus().post(new StandByAppEvent("listener_for_new_push_token", ""));
					
					BusProvider.getBus().unregister(this);
				} catch (Exception e) {
					e.printStackTrace();
				}			
			
	}
}
