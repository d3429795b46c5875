/*
 * Factories for the app's notification channels, each returning a new NotificationChannel with a
 * fixed id, label and importance. The id of each channel must match the channelId that
 * Notifications passes to its builder, or the notification has no channel to post on.
 */
package com.velrovia.standby_vanilla.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * The notification channels the app posts on (API 26+). Callers hand them to
 * NotificationManager.createNotificationChannel, which ignores a channel that already exists.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificationChannels {

    public static NotificationChannel createNotificationTips() {
        return new NotificationChannel("standby_tips", "Tips", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createNotificationInboxMessages() {
        return new NotificationChannel("inbox_messages", "Inbox messages", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * High importance lets alarms make a sound and show as a heads-up.
     */
    public static NotificationChannel createNotificationChannelAlarm() {
        return new NotificationChannel("alarm", "Alarms", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Low importance channels post silently, which suits long-running status notifications.
     */
    public static NotificationChannel createNotificationBeacon() {
        return new NotificationChannel("beacon_service", "Beacon detection", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createNotificationService() {
        return new NotificationChannel("standby_service", "Background service", NotificationManager.IMPORTANCE_LOW);
    }
}
