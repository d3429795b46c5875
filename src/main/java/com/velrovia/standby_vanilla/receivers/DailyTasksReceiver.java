/*
 * Performs recurring daily tasks. It records an analytics event, then posts to the event bus an
 * app event, a keep-alive trigger for the remote server, and a user resource update trigger. If
 * StandByService is not running in the foreground, onReceive first starts it and delays the tasks
 * by StandByService.RESTART_WAIT_TIME_MS on the main looper. Otherwise the tasks run immediately.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.TriggerKeepAliveSignalToRemoteServerEvent;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.ServiceStatusCheck;
import com.velrovia.standby_vanilla.util.StartServiceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DailyTasksReceiver extends BroadcastReceiver{
    private static final String TAG = DailyTasksReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!ServiceStatusCheck.isServiceRunningInForeground(context, StandByService.class)) {
            Intent serviceStarterIntent = new Intent(context, StandByService.class);
            serviceStarterIntent.putExtra("standbyservice_start_reason", "StandByService was not running. Starting from " + getClass().getSimpleName());
            // A failed start with IllegalStateException is retried once; a second failure is not
            // caught.
            try {
                StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
            } catch (IllegalStateException e) {
                Log.e(TAG, "onReceive: IllegalStateException: " + e.getMessage());
                StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
            }
            try {
                Handler startServiceHandler = new Handler(Looper.getMainLooper());
                // The context captured here is used after the delay, both for the tracker and
                // indirectly by the bus posts' handlers.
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
     * The analytics event is sent before the bus is touched. The three posts then go out in a
     * fixed order while this receiver is registered, and it is unregistered right after the last
     * one.
     */
    private void handleReceivedEvent(Context context) {
        Log.d(TAG, "Recurring daily tasks; start doing whatever is needed.");
        EasyTracker.getTracker(context).sendEvent("Tasks", "Daily", null, null);
        BusProvider.getBus().register(this);
        BusProvider.getBus().post(new StandByAppEvent("task_receiver_daily",""));

        BusProvider.getBus().post(new TriggerKeepAliveSignalToRemoteServerEvent());

        BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());

        BusProvider.getBus().unregister(this);
    }
}
