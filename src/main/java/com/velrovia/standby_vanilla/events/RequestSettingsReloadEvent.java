package com.velrovia.standby_vanilla.events;

/**
 * Carries no data; the event type alone is the signal.
 */
public class RequestSettingsReloadEvent {
    /**
     * Broadcast to trigger a settings reload for the available entities
     */
    public RequestSettingsReloadEvent() { }
}
