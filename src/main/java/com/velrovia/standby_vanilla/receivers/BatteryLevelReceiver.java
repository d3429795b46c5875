/*
 * Forwards the system battery-low and battery-okay broadcasts to the app's event bus, each as a
 * categorized log entry followed by an app event. If StandByService is not running in the
 * foreground, onReceive starts it and delays handleReceivedEvent by
 * StandByService.RESTART_WAIT_TIME_MS on the main looper. Otherwise the broadcast is handled
 * immediately.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.ServiceStatusCheck;
import com.velrovia.standby_vanilla.util.StartServiceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Class that receives the android broadcasts that are fired when the battery gets low or okay again
 */
public class BatteryLevelReceiver extends BroadcastReceiver {
    private static final String TAG = BatteryLevelReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!ServiceStatusCheck.isServiceRunningInForeground(context, StandByService.class)) {
            Intent serviceStarterIntent = new Intent(context, StandByService.class);
            serviceStarterIntent.putExtra("standbyservice_start_reason", "StandByService was not running. Starting from " + getClass().getSimpleName());
            // A second identical start follows an IllegalStateException. It is not caught, so a
            // repeated failure leaves onReceive.
            try {
                StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
            } catch (IllegalStateException e) {
                Log.e(TAG, "onReceive: IllegalStateException: " + e.getMessage());
                StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
            }
            try {
                Handler startServiceHandler = new Handler(Looper.getMainLooper());
                // The lambda captures the original intent, so the delayed handling still sees the
                // broadcast's action after the service restart wait.
                startServiceHandler.postDelayed(() -> {
                    Log.w(TAG, "Delayed StandByService from " + getClass().getSimpleName());
                    BusProvider.getBus().post(new AlarmingAppLogEvent().setText(getClass().getSimpleName() + ": Finished restarting the StandByService"));
                    handleReceivedEvent(intent);
                }, StandByService.RESTART_WAIT_TIME_MS.intValue());
            } catch (Exception exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        } else {
            handleReceivedEvent(intent);
        }
    }

    /**
     * Only the two battery actions produce posts. Any other action is logged and then only
     * registers and unregisters this receiver. The register and unregister calls bracket the
     * posts, so the receiver is subscribed to the bus only while handling one broadcast.
     */
    private void handleReceivedEvent(Intent intent) {
        final String action = intent.getAction();
        Log.w("BATTERY","Battery level event received: "+action);
        BusProvider.getBus().register(this);
        if (action.equals(Intent.ACTION_BATTERY_LOW)) {
            BusProvider.getBus().post(new AppLogEvent()
                    .setCategory("Battery")
                    .setText("Warning: Battery detected as low. Android might be sending less or no location updates (e.g. GPS or WiFi events)"));
            // The event ids "battery_level_low" and "battery_level_ok" carry empty detail text, so
            // listeners tell the two cases apart by id alone.
            BusProvider.getBus().post(new StandByAppEvent("battery_level_low",""));
        } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
            BusProvider.getBus().post(new AppLogEvent()
                    .setCategory("Battery")
                    .setText("OKAY: Battery detected as OKAY. Android should continue properly sending location updates."));
            BusProvider.getBus().post(new StandByAppEvent("battery_level_ok",""));
        }
        BusProvider.getBus().unregister(this);
    }
}
