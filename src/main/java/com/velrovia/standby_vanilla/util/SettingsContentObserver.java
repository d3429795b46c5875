/*
 * Watches a content source and, on each change, compares the notification stream volume with the
 * last value it saw, logging whether it went down or up. The constructor seeds that baseline, and
 * onChange moves it only when the volume actually differs.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

public class SettingsContentObserver extends ContentObserver {

	Context context;

	public SettingsContentObserver(Context c, Handler handler) {
	    super(handler);
	    context = c;

	    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    previousVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	}

	@Override
	public boolean deliverSelfNotifications() {
	    return super.deliverSelfNotifications();
	}

	int previousVolume;

	@Override
	public void onChange(boolean selfChange) {
	    super.onChange(selfChange);

	    Log.w("VolumeWatcher", "onChange");

	    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    int currentVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

	    // A positive delta means the volume dropped since the last reading; zero leaves the
	    // baseline as it is and logs nothing.
	    int delta=previousVolume-currentVolume;

	    if(delta>0)
	    {
		    Log.w("VolumeWatcher", "Decreased");
	        previousVolume=currentVolume;
	    }
	    else if(delta<0)
	    {
		    Log.w("VolumeWatcher", "Increased");
	        previousVolume=currentVolume;
	    }
	}
}
