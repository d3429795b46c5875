/*
 * Starts StandByService when the boot broadcast arrives, tagging the start intent as a boot start,
 * then posts a bus event. Unlike the other receivers here, it starts the service without first
 * checking whether it already runs in the foreground.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.StartServiceUtil;

/**
 * Class that receives the android boot completed intent
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * AppUpdateReceiver also puts its "update" value under this key, so the service reads one
     * extra to learn why it was started.
     */
    public final static String INTENT_BOOT_KEY     = "boot_type";
    public final static String INTENT_BOOT_VALUE   = "boot";
    private final static String TAG = BootReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Start the standby service as soon as the device is booted
        Intent serviceStarterIntent = new Intent(context, StandByService.class);
        serviceStarterIntent.putExtra(BootReceiver.INTENT_BOOT_KEY, BootReceiver.INTENT_BOOT_VALUE);
        // On IllegalStateException the same start is retried once, outside any catch.
        try {
            StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
        } catch (IllegalStateException e) {
            Log.e(TAG, "onReceive: IllegalStateException: " + e.getMessage());
            StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
        }

        BusProvider.getBus().register(this);
        BusProvider.getBus().post(new StandByAppEvent("bootreceiver_triggered", ""));
        BusProvider.getBus().unregister(this);
    }
}
