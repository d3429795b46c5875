/*
 * Converts wired and Bluetooth headset broadcasts into a connected or disconnected flag and posts
 * it as HeadsetPlugChangeEvent. States that are neither clearly connected nor disconnected post
 * nothing.
 */
package com.velrovia.standby_vanilla.receivers;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrovia.standby_vanilla.events.HeadsetPlugChangeEvent;
import com.velrovia.standby_vanilla.util.BusProvider;

public class HeadsetStateBroadcastReceiver extends BroadcastReceiver {

    /**
     * onReceive refers to these entries by index 0, 1 and 2, so reordering the array changes which
     * extra is read for each action.
     */
    public static final String[] HEADPHONE_ACTIONS = {
            Intent.ACTION_HEADSET_PLUG,
            "android.bluetooth.headset.action.STATE_CHANGED",
            "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays null when the action matches none of the three entries, or when a Bluetooth state
        // is in between, and then no event is posted.
        Boolean connected = null;
        if(intent.getAction().equals(HEADPHONE_ACTIONS[0])) {
            // A missing "state" extra defaults to 0 and counts as disconnected. Only 1 means
            // connected.
            int state = intent.getIntExtra("state", 0);
            Log.w("Headset", "Headset plug state: " + state);
            connected = (state == 1);
        }
        if(intent.getAction().equals(HEADPHONE_ACTIONS[1])) {
            int state = intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0);
            Log.w("Headset", "Headset plug state: " + state);
            // With BluetoothProfile, STATE_CONNECTED (2) gives true and STATE_DISCONNECTED (0)
            // gives false. A connecting (1) or disconnecting (3) state gives null, so nothing is
            // posted.
            connected = (state == BluetoothProfile.STATE_CONNECTED) ? Boolean.TRUE
                    : (state == BluetoothProfile.STATE_DISCONNECTED) ? Boolean.FALSE : null;
        }
        if(intent.getAction().equals(HEADPHONE_ACTIONS[2])) {
            int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
            Log.w("Headset", "Headset plug state: " + state);
            connected = (state == BluetoothProfile.STATE_CONNECTED) ? Boolean.TRUE
                    : (state == BluetoothProfile.STATE_DISCONNECTED) ? Boolean.FALSE : null;
        }

        // Register and unregister bracket the single post, so this receiver is subscribed only for
        // the moment the event is sent.
        if(connected!=null) {
            BusProvider.getBus().register(this);
            BusProvider.getBus().post(new HeadsetPlugChangeEvent(connected));
            BusProvider.getBus().unregister(this);
        }
    }
}
