package com.velrovia.standby_vanilla.events;

/**
 * Carries no data; the event type alone is the signal.
 */
public class RequestInstantPresenceRepeatEvent {

    /**
     * Broadcast to trigger an instant presence update
     */
    public RequestInstantPresenceRepeatEvent() { }
}
