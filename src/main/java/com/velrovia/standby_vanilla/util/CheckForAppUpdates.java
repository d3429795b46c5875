/*
 * As soon as an instance is built, asks the server on a background thread whether this build must
 * be updated, provided the app setting "app_requirements__update_needed_check" is on. The answer
 * is stored as "is_up_to_date" in the default shared preferences. Then either an update
 * notification is posted or the notification with id 1654 is cancelled.
 */
package com.velrovia.standby_vanilla.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.model.AppVersionInfo;
import com.velrovia.standby_vanilla.notifications.Notifications;
import com.velrovia.standby_vanilla.rest.RestApi;

import java.util.Map;

import retrofit.RetrofitError;

public class CheckForAppUpdates {

    private final SharedPreferences sp;
    private final AppSettings appSettings;

    public CheckForAppUpdates(Context context) {
        appSettings = new AppSettings(context);

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        checkForAppUpdate(context);
    }

    private void checkForAppUpdate(final Context context) {
        boolean check = appSettings.getBoolSetting("app_requirements__update_needed_check");
        if(!check) { return; }

        // The network call runs off the calling thread, and its result reaches the rest of the app
        // only through preferences and notifications.
        new Thread(() -> {
            // On success, retries is set to 0 and --retries gives -1, ending the loop. A first
            // RetrofitError leaves 2, so the loop runs once more with 1, and a second failure ends
            // it: at most two attempts.
            int retries = 2;

            do {
                try {
                    // With no API instance, nothing is sent and the loop ends as if it had
                    // succeeded.
                    if (RestApi.getInstance().getStandByApi() != null) {
                        Map map = RestApi.getInstance().getStandByApi().mobileVersionCheck(new AppVersionInfo("android", "com.velrovia.standby", "2.31.2"));
                        String availableVersion = map.get("available").toString();
                        Boolean updateNeeded = (Boolean) map.get("mustUpdate");

                        SharedPreferences.Editor edit = sp.edit();
                        if (updateNeeded) {
                            edit.putBoolean("is_up_to_date", false); //set the boolean to false because update is needed
                            // commit writes synchronously, which is acceptable here because this
                            // runs on the worker thread.
                            edit.commit();

                            Notifications.newVersionUpdateNotification(context, availableVersion);
                        } else {
                            edit.putBoolean("is_up_to_date", true);
                            edit.commit();

                            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            mManager.cancel(1654);
                        }
                    }

                    retries = 0;
                } catch (RetrofitError e) {
                    if(retries > 1) {
                        // Reconnects only after a first failure that carries an HTTP 403 response.
                        // Only RetrofitError is caught in this loop.
                        if (e.getResponse() != null && e.getResponse().getStatus() == 403) {
                            RestApi.getInstance().reconnect();
                        }
                    }
                }
            } while(--retries > 0);

        }).start();
    }
}
