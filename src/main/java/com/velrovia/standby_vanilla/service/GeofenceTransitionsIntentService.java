/*
 * Handles geofence transitions from Google Play services on the IntentService worker thread and
 * turns each triggering geofence into bus events. onHandleIntent reads the GeofencingEvent and, on
 * an error, logs it and stops. Otherwise it walks the triggering geofences: refresh-trigger ids
 * restart the geofencing on exit, and other ids are looked up in MultiGeofenceService's
 * monitored-location map for a name and id. The static lastLocationEnter is shared across intents
 * and with callers of its accessor pair, and it filters out repeated enters and exits of other
 * locations. The two static helpers post and cancel one warning notification under a fixed id.
 */
package com.velrovia.standby_vanilla.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.events.SetUserPresenceEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;

/**
 * Target of the geofences that MultiGeofenceService registers. An enter (or dwell) of a location
 * sets the user present there and an exit of the last entered location sets the user absent,
 * through SetUserPresenceEvent. Leaving a refresh trigger restarts the geofencing.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * A fixed id lets cancelWarningNotification remove what
     * sendWarningNotificationAboutStoppedGeofencing posted, and a second warning replaces the
     * first instead of stacking.
     */
    private static final int WARNING_NOTIFICATION_ID = 741135;

    /**
     * Name of the location this device last entered, or null.
     */
    private static String lastLocationEnter = null;

    /**
     * The system builds an IntentService through a no-argument constructor; the string names its
     * worker thread.
     */
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    public static String getLastLocationEnter() {
        return lastLocationEnter;
    }

    /**
     * Seeds or resets the filter used by onHandleIntent. With null, the next exit of any location
     * is ignored and the next enter of any location is reported.
     */
    public static void setLastLocationEnter(String locationName) {
        lastLocationEnter = locationName;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // fromIntent gives null for an intent without geofencing data. That case and an error code
        // both end in one log event and nothing else.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            String error = event == null ? "no geofencing event" : MultiGeofenceService.getGeofenceErrorString(event.getErrorCode());
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("geo")
                    .setText("Geofence transition error: " + error));
            return;
        }

        // Any transition other than exit counts as present, so every triggering geofence of one
        // event gets the same presence value.
        boolean present = event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_EXIT;

        for (Geofence geofence : event.getTriggeringGeofences()) {
            String requestId = geofence.getRequestId();
            // Refresh triggers are never looked up as locations and never change
            // lastLocationEnter; entering one does nothing.
            if (requestId.startsWith("refresh-trigger-")) {
                if (!present) {
                    BusProvider.getBus().post(new RestartGeofenceServiceEvent("geofencetransitionsintentservice"));
                }
                continue;
            }

            // A geofence whose id is not in the monitored map is skipped without a log entry.
            HashMap<String, Object> location = MultiGeofenceService.getCurrentMonitoredLocations().get(requestId);
            if (location == null) {
                continue;
            }
            String locationName = (String) location.get(MultiGeofenceService.NAME_MAPPING_LOCATION_FIELD);
            String locationId = (String) location.get(MultiGeofenceService.NAME_MAPPING_LOCATION_ID_FIELD);

            // An enter of the location already entered changes nothing, and only an exit of the
            // last entered location makes the user absent.
            if (present == locationName.equals(lastLocationEnter)) {
                continue;
            }
            // Worked case: last is A. Enter A: true equals true, skipped. Enter B: true against
            // false, reported, and last becomes B. Exit A: false against false, skipped. Exit B:
            // false against true, reported, and last becomes null.
            lastLocationEnter = present ? locationName : null;

            // BusProvider hands both posts from this worker thread to the main looper in this
            // order, so subscribers see the presence change before its log entry.
            BusProvider.getBus().post(new SetUserPresenceEvent()
                    .setTransitionType(SetUserPresenceEvent.TYPE.GEO)
                    .setPresence(present)
                    .setLocationName(locationName)
                    .setLocationId(locationId)
                    .setDoWarnAboutFailedUpdate(true));

            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("geo")
                    .setPresencePresence(present)
                    .setPresenceLocation(locationName)
                    .setPresenceLocationId(locationId)
                    .setText("Geofence movement [" + (present ? "ENTER" : "EXIT") + "] detected for location '"
                            + locationName + "' [ID=" + locationId + "]"));
        }
    }

    /**
     * Tells the user that geofencing stopped (missing permission or failed registration); a tap
     * opens the app, whose footer leads to the requirements.
     */
    public static void sendWarningNotificationAboutStoppedGeofencing(Context context) {
        // The builder posts to the "standby_tips" channel id, which must exist on API 26 and later
        // for the notification to show.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity each
        // time a warning is posted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "standby_tips")
                .setSmallIcon(R.drawable.ic_warning_white_24dp)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.requirements_location_title))
                .setContentText(context.getString(R.string.requirements_warning_message_dashboard))
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        notificationManager.notify(WARNING_NOTIFICATION_ID, builder.build());
    }

    /**
     * Cancelling when no warning is shown does nothing.
     */
    public static void cancelWarningNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(WARNING_NOTIFICATION_ID);
    }
}
