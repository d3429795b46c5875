/*
 * Turns Wi-Fi network state broadcasts into presence work on the bus. For CONNECTED it requests an
 * SSID presence check, logs and records an app event at once, then repeats the check 20 seconds
 * later and only then asks for a user resource update to the remote server. For DISCONNECTED it
 * does the check, log, app event and server update immediately. Other states post nothing.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.velrovia.standby_vanilla.events.RequestSSIDPresenceCheckEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.util.BusProvider;

/**
 * BroadcastReceiver for WiFi states.
 */
public class WifiStateReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {

		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

		if (info.getState() == NetworkInfo.State.CONNECTED) {

			BusProvider.getBus().register(this);

			BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
			BusProvider.getBus().post(new PresenceAppLogEvent()
					.setPresenceResultStatus(null)
					.setPresenceLocationType("major")
					.setPresenceMode(null)
					.setPresenceType("ssid")
					.setPresencePresence(null)
					.setPresenceLocation(null)
					.setText("Received wifi CONNECTED event"));
			BusProvider.getBus().post(new StandByAppEvent("receiver_wifi_state_connected", ""));

			BusProvider.getBus().unregister(this);

			// Schedule a new check in a few seconds (to check if the wifi connection is actually sustained)
			Handler h = new Handler();
			h.postDelayed(new Runnable(){
				public void run(){

					// Here this is the anonymous Runnable, not the receiver, so it is the Runnable
					// that registers and unregisters.
					BusProvider.getBus().register(this);

					BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
					BusProvider.getBus().post(new PresenceAppLogEvent()
							.setPresenceResultStatus(null)
							.setPresenceLocationType("major")
							.setPresenceMode(null)
							.setPresenceType("ssid")
							.setPresencePresence(null)
							.setPresenceLocation(null)
							.setText("Received wifi CONNECTED event - on delay -"));

					// On connect the server update waits for this delayed run, so it follows the
					// second SSID check rather than the first.
					BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());

					BusProvider.getBus().unregister(this);

				}}, 20 * 1000);

		} else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
			
			BusProvider.getBus().register(this);

			BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
			BusProvider.getBus().post(new PresenceAppLogEvent()
					.setPresenceResultStatus(null)
					.setPresenceLocationType("major")
					.setPresenceMode(null)
					.setPresenceType("ssid")
					.setPresencePresence(null)
					.setPresenceLocation(null)
					.setText("Received wifi DISCONNECTED event"));
			BusProvider.getBus().post(new StandByAppEvent("receiver_wifi_state_disconnected", ""));

			// Unlike the connected branch, the update is sent at once with no delayed recheck.
			BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());

			BusProvider.getBus().unregister(this);
		}

    }
}
