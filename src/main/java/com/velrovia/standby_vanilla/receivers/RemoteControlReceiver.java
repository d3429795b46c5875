/*
 * Turns a headset hook button press into a silent alarm when the user has enabled alarm-by-button
 * in settings. Only ACTION_MEDIA_BUTTON intents carrying a key event are acted on, and the alarm
 * is posted on the bus as a TriggerSilentAlarmEvent tagged with this receiver's name. getFilter
 * supplies an intent filter for callers that register the receiver at runtime.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.util.BusProvider;

public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    // Read on every broadcast, so a change to the setting applies to the next press; the false
	    // default keeps the feature off until enabled.
	    Boolean alarmwithbutton = PreferenceManager.getDefaultSharedPreferences(context)
	            .getBoolean(
	                    context.getResources()
	                            .getString(
	                                    R.string.setting_alarm_with_button_key),
	                    false);
	    if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) 
	    {
	        KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	        // A media-button intent without a key event is ignored.
	        if (event==null) 
	        {
	            return;
	        }
	        // Only the key-down half of a press is handled, so a press and release gives at most
	        // one alarm.
	        int action = event.getAction();
	        if (action == KeyEvent.ACTION_DOWN&&KeyEvent.KEYCODE_HEADSETHOOK==event.getKeyCode())
	        {
	            Log.w("KeyPress", "Keypress ALARM: " + event.getKeyCode());
	            // With the setting off, the press is still logged above but no event is posted.
	            if (alarmwithbutton) {
	                BusProvider.getBus().register(this);
	                BusProvider.getBus().post(new TriggerSilentAlarmEvent("RemoteControlReceiver"));
	                BusProvider.getBus().unregister(this);
	            } else {
	                Log.w("KeyPress", "Keypress ALARM -> Not actually triggering alarm since this feature is not enabled in the users Alarm Settings");
	            }

	        }
	    }

	}
	
	public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_DOCK_EVENT);
        return filter;
    }

}
