/*
 * Reacts to the app package being upgraded or reinstalled. It makes sure StandByService runs,
 * announces the update on the event bus, and notifies a logged-in user about unmet requirements.
 * If the service is not running in the foreground, onReceive starts it and defers
 * handleReceivedEvent by StandByService.RESTART_WAIT_TIME_MS on the main looper. Otherwise the
 * handling runs at once. handleReceivedEvent then starts the service again with the update marker,
 * posts the app event, and finally runs the requirement check.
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
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.fragments.RequirementsFragment;
import com.velrovia.standby_vanilla.notifications.Notifications;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.ServiceStatusCheck;
import com.velrovia.standby_vanilla.util.StartServiceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class AppUpdateReceiver extends BroadcastReceiver {

    /**
     * Stored under BootReceiver.INTENT_BOOT_KEY so the started service can tell an update start
     * from a boot start, which uses "boot" under the same key.
     */
    public final static String INTENT_UPDATE_VALUE  = "update";
    private static final String TAG = AppUpdateReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (!ServiceStatusCheck.isServiceRunningInForeground(context, StandByService.class)) {
            Intent serviceStarterIntent = new Intent(context, StandByService.class);
            serviceStarterIntent.putExtra("standbyservice_start_reason", "StandByService was not running. Starting from " + getClass().getSimpleName());
            // On IllegalStateException the identical start is tried once more. The retry has no
            // catch, so a second failure propagates out of onReceive.
            try {
                StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
            } catch (IllegalStateException e) {
                Log.e(TAG, "onReceive: IllegalStateException: " + e.getMessage());
                StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
            }
            try {
                Handler startServiceHandler = new Handler(Looper.getMainLooper());
                // The lambda captures context and runs after the delay on the main thread. By then
                // the service started above has had RESTART_WAIT_TIME_MS to come up before the
                // update handling posts to the bus.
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

    private void handleReceivedEvent(Context context) {
        Log.d("AppUpdateReceiver", "App upgraded or reinstalled");
        // Start the standby service as soon as the app was (re)installed
        startServiceOnAppUpdate(context);

        BusProvider.getBus().post(new StandByAppEvent("app_update", "The app package has been upgraded or reinstalled"));
        // RequirementsFragment is called with null as its second argument. The list it returns
        // drives checkRequirements.
        checkRequirements(RequirementsFragment.checkAllRequirementsAndUpdateView(context, null), context);
    }

    private void startServiceOnAppUpdate(Context context) {
        Intent serviceStarterIntent = new Intent(context, StandByService.class);
        serviceStarterIntent.putExtra(BootReceiver.INTENT_BOOT_KEY, INTENT_UPDATE_VALUE);
        try {
            StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
        } catch (IllegalStateException e) {
            Log.e(TAG, "onReceive: IllegalStateException: " + e.getMessage());
            StartServiceUtil.startStandByService(context, serviceStarterIntent, TAG);
        }
    }

    /**
     * Reads the logged-in user id from the default shared preferences. When no id is stored
     * (null), no notification is shown whatever the list holds. The loop has no break, so
     * missingRequirementsNotification is called once per false entry. For example, [true, false,
     * false] gives two calls.
     */
    private void checkRequirements(ArrayList<Boolean> requirements, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = prefs.getString(StandByService.LOGGED_IN_USER_ID,null);

        // Only throw a notification when not all requirements are met.
        for (Boolean requirement: requirements ) {
            if(!requirement && userId != null) {
                Notifications.missingRequirementsNotification(context);
            }
        }
    }
}
