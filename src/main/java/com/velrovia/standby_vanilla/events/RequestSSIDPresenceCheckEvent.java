package com.velrovia.standby_vanilla.events;

/**
 * Carries no data; the event type alone is the signal.
 */
public class RequestSSIDPresenceCheckEvent {

    /**
     * Broadcast to trigger a presence check against the current SSID
     */
    public RequestSSIDPresenceCheckEvent() { }
}
