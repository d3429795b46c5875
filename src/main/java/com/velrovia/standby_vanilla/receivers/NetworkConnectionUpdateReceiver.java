/*
 * Broadcast receiver that turns each connectivity broadcast into a status string and posts it on
 * the app bus. It reads the active network at the moment of the broadcast, not the details carried
 * in the Intent.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velrovia.standby_vanilla.util.BusProvider;

/**
 * Receives connectivity changes and posts the new connection status on the bus.
 */
public class NetworkConnectionUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which falls through to DISCONNECTED.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A connected Wi-Fi network gives "CONNECTED (WIFI)"; any other case, including
        // connecting, gives "DISCONNECTED".
        String status = info != null && info.isConnected() ? "CONNECTED (" + info.getTypeName() + ")" : "DISCONNECTED";
        BusProvider.getBus().post(new NetworkConnectionUpdateEvent(status));
    }

    /**
     * The connection status after a connectivity change, e.g. "CONNECTED (WIFI)" or "DISCONNECTED".
     */
    public static class NetworkConnectionUpdateEvent {

        /**
         * Final and set once, so subscribers share one unchanging value.
         */
        private final String connectionStatus;

        public NetworkConnectionUpdateEvent(String connectionStatus) {
            this.connectionStatus = connectionStatus;
        }

        public String getConnectionStatus() {
            return connectionStatus;
        }
    }
}
