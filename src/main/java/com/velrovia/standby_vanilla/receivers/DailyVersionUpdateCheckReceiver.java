/*
 * Runs a daily app-version check. It posts an app event on the bus and then constructs
 * CheckForAppUpdates with the context. If StandByService is not running in the foreground,
 * onReceive starts it and postpones the check by StandByService.RESTART_WAIT_TIME_MS on the main
 * looper. Otherwise the check runs at once.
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
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckForAppUpdates;
import com.velrovia.standby_vanilla.util.ServiceStatusCheck;
import com.velrovia.standby_vanilla.util.StartServiceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DailyVersionUpdateCheckReceiver extends BroadcastReceiver {
    private static final String TAG = DailyVersionUpdateCheckReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!ServiceStatusCheck.isServiceRunningInForeground(context, StandByService.class)) {
            Intent serviceStarterIntent = new Intent(context, StandByService.class);
            serviceStarterIntent.putExtra("standbyservice_start_reason", "StandByService was not running. Starting from " + getClass().getSimpleName());
            // The start is retried once after IllegalStateException; the retry itself has no
            // catch.
            try {
                StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
            } catch (IllegalStateException e) {
                Log.e(TAG, "onReceive: IllegalStateException: " + e.getMessage());
                StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
            }
            try {
                Handler startServiceHandler = new Handler(Looper.getMainLooper());
                // The lambda keeps the context so the delayed check can still construct
                // CheckForAppUpdates after the wait.
                startServiceHandler.postDelayed(() -> {
                    Log.w(TAG, "Delayed StandByService from " + getClass().getSimpleName());
                    BusProvider.getBus().post(new AlarmingAppLogEvent().setText(getClass().getSimpleName() + ": Finished restarting the StandByService"));
                    handleReceivedEvent(context);
                }, StandByService.RESTART_WAIT_TIME_MS.intValue());
            } catch (Exception exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        } else {
            handleReceivedEvent(context);
        }
    }

    /**
     * The bus is unregistered before the update check starts. The CheckForAppUpdates instance is
     * not stored, so whatever it does has to begin from its constructor.
     */
    private void handleReceivedEvent(Context context) {
        BusProvider.getBus().register(this);
        BusProvider.getBus().post(new StandByAppEvent("daily_version_update_check",""));
        BusProvider.getBus().unregister(this);

        new CheckForAppUpdates(context);
    }
}
