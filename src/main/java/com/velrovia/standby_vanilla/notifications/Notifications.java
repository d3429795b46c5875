/*
 * Posts four kinds of notification: alarm sent, missing requirements, new version and push to talk
 * in the background. Each public method builds the Intent a tap should start, and on API 26 and
 * later it creates the matching channel before notifying, since a notification on a missing
 * channel is not shown there. All of them share the private builder, which uses the notification
 * id as the PendingIntent request code. Posting again with the same id replaces the earlier
 * notification of that kind, so at most one of each is shown.
 */
package com.velrovia.standby_vanilla.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.VoipActivity;

/**
 * Builds and posts the app's one-off notifications, each creating its channel first.
 */
public class Notifications {

    private static final int ALARM_SENT_NOTIFICATION_ID = 4221;
    private static final int MISSING_REQUIREMENTS_NOTIFICATION_ID = 4222;
    /** CheckForAppUpdates cancels this id once the app is up to date. */
    private static final int NEW_VERSION_NOTIFICATION_ID = 1654;
    /** VoipActivity cancels this id when it comes back to the front or closes. */
    private static final int VOIP_NOTIFICATION_ID = 5865;

    /** "Alarm sent"; a tap opens the details of the new incident. */
    public static void alarmSuccessfullySendNotification(Context c, String incidentId) {
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and hands it this Intent instead
        // of stacking a new instance, so the page and incident extras reach the existing screen.
        Intent intent = new Intent(c, MainActivity.class)
                .putExtra(MainActivity.EXTRA_GO_TO_PAGE, MainActivity.EXTRA_GO_TO_ALARM_DETAILS)
                .putExtra("incident_id", incidentId)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationManager nm = manager(c);
        // Channels exist only from API 26; below that the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannels.createNotificationChannelAlarm());
        }
        // A second alarm replaces this notification, and the shared request code with
        // FLAG_UPDATE_CURRENT updates the incident id the tap delivers.
        nm.notify(ALARM_SENT_NOTIFICATION_ID, builder(c, "alarm", ALARM_SENT_NOTIFICATION_ID, intent,
                R.drawable.ic_notifications_grey600_36dp, c.getString(R.string.app_name),
                c.getString(R.string.alarm_send_success)).build());
    }

    /** Some requirements are not met; a tap opens the app, whose footer leads to the requirements screen. */
    public static void missingRequirementsNotification(Context c) {
        Intent intent = new Intent(c, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationManager nm = manager(c);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannels.createNotificationTips());
        }
        nm.notify(MISSING_REQUIREMENTS_NOTIFICATION_ID, builder(c, "standby_tips", MISSING_REQUIREMENTS_NOTIFICATION_ID,
                intent, R.drawable.ic_warning_white_24dp, c.getString(R.string.settings_screen_requirements),
                c.getString(R.string.requirements_warning_message_dashboard)).build());
    }

    /** A newer version is available; a tap opens the app's store page. */
    public static void newVersionUpdateNotification(Context c, String version) {
        // A market: URI is opened by whichever installed app handles store links, pointing at this
        // package.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.getPackageName()));
        NotificationManager nm = manager(c);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannels.createNotificationTips());
        }
        nm.notify(NEW_VERSION_NOTIFICATION_ID, builder(c, "standby_tips", NEW_VERSION_NOTIFICATION_ID, intent,
                R.drawable.ic_warning_white_24dp, c.getString(R.string.new_update_title) + " (" + version + ")",
                c.getString(R.string.new_update_description)).build());
    }

    /** Push to talk keeps running while the screen is in the background; a tap brings it back. */
    public static void voipRunsInBackgroundNotification(Context c) {
        // REORDER_TO_FRONT brings an existing VoipActivity forward instead of starting a second
        // one, so the running call screen is resumed.
        Intent intent = new Intent(c, VoipActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationManager nm = manager(c);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannels.createNotificationService());
        }
        // Ongoing keeps the user from swiping it away while push to talk runs; it is removed by a
        // tap, through auto-cancel, or by cancelling its id.
        nm.notify(VOIP_NOTIFICATION_ID, builder(c, "standby_service", VOIP_NOTIFICATION_ID, intent,
                R.drawable.ic_baseline_mic_24, c.getString(R.string.onboarding_group_call_voip_description_title_text),
                c.getString(R.string.foreground_service_notification_title)).setOngoing(true).build());
    }

    /**
     * Looked up on every call; the methods keep no state between calls.
     */
    private static NotificationManager manager(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * requestCode is the notification id, so each kind gets its own PendingIntent;
     * FLAG_UPDATE_CURRENT overwrites the extras of an earlier one with the same code. BigTextStyle
     * shows the whole text when expanded, and auto-cancel removes the notification on tap.
     */
    private static NotificationCompat.Builder builder(Context c, String channelId, int requestCode, Intent intent,
                                                      int icon, String title, String text) {
        return new NotificationCompat.Builder(c, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
