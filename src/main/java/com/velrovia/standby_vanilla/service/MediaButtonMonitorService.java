package com.velrovia.standby_vanilla.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

import com.velrovia.standby_vanilla.receivers.RemoteControlReceiver;

/**
 * Runs while the "alarm with button" setting is on: registers RemoteControlReceiver as the media
 * button receiver, so a headset button press sends the silent alarm.
 */
public class MediaButtonMonitorService extends Service {

    private ComponentName mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mReceiver = new ComponentName(this, RemoteControlReceiver.class);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
