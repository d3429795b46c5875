package com.velrovia.standby_vanilla.events;

/**
 * Carries no data; the event type alone is the signal.
 */
public class RequestUsersReloadEvent {
    /**
     * Broadcast to request a users reload
     */
    public RequestUsersReloadEvent() { }
}
