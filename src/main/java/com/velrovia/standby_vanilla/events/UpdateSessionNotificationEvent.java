package com.velrovia.standby_vanilla.events;

/**
 * No payload; the event type alone is the signal.
 */
public class UpdateSessionNotificationEvent {
    /**
     * Update the notification with the current session information
     */
    public UpdateSessionNotificationEvent() { }
}
