package com.velrovia.standby_vanilla.events;

/**
 * Carries no data; the event type alone is the signal.
 */
public class RequestGroupsReloadEvent {
    /**
     * Broadcast to request a groups reload
     */
    public RequestGroupsReloadEvent() { }
}
