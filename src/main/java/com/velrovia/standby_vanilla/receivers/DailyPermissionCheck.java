/*
 * Runs a recurring requirement check. It posts an app event, notifies a logged-in user at most
 * once if any requirement is unmet, and asks via the bus for the user resource to be updated on
 * the remote server. If StandByService is not in the foreground, onReceive starts it and defers
 * the handling by StandByService.RESTART_WAIT_TIME_MS on the main looper. Otherwise the handling
 * runs straight away.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.fragments.RequirementsFragment;
import com.velrovia.standby_vanilla.notifications.Notifications;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.ServiceStatusCheck;
import com.velrovia.standby_vanilla.util.StartServiceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class DailyPermissionCheck extends BroadcastReceiver {
    private static final String TAG = DailyPermissionCheck.class.getCanonicalName();

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (!ServiceStatusCheck.isServiceRunningInForeground(context, StandByService.class)) {
            Intent serviceStarterIntent = new Intent(context, StandByService.class);
            serviceStarterIntent.putExtra("standbyservice_start_reason", "StandByService was not running. Starting from " + getClass().getSimpleName());
            // An IllegalStateException triggers one uncaught retry of the same start.
            try {
                StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
            } catch (IllegalStateException e) {
                Log.e(TAG, "onReceive: IllegalStateException: " + e.getMessage());
                StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
            }
            try {
                Handler startServiceHandler = new Handler(Looper.getMainLooper());
                // The delayed lambda captures context and runs the same handling as the immediate
                // branch, after the service has had the restart wait.
                startServiceHandler.postDelayed(() -> {
                    Log.w(TAG, "Delayed StandByService from FCM " + getClass().getSimpleName());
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
     * The order is fixed: the app event, then the requirement check, then the remote update
     * trigger. Register and unregister bracket all three, so the receiver is subscribed only
     * during this call.
     */
    private void handleReceivedEvent(Context context) {
        BusProvider.getBus().register(this);
        BusProvider.getBus().post(new StandByAppEvent("daily_permission_check",""));
        checkRequirements(RequirementsFragment.checkAllRequirementsAndUpdateView(context, null), context);

        BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());
        BusProvider.getBus().unregister(this);
    }

    /**
     * A null user id, meaning no one is logged in, suppresses the notification. The break stops at
     * the first false entry, so [true, false, false] gives exactly one
     * missingRequirementsNotification call.
     */
    private void checkRequirements(ArrayList<Boolean> requirements, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = prefs.getString(StandByService.LOGGED_IN_USER_ID,null);

        // Only throw a notification when not all requirements are met.
        for (Boolean requirement: requirements ) {
            if(!requirement && userId != null) {
                Notifications.missingRequirementsNotification(context);
                break;
            }
        }
    }
}
