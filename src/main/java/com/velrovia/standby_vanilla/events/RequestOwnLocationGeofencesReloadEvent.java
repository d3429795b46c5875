package com.velrovia.standby_vanilla.events;

/**
 * Carries no data; the event type alone is the signal.
 */
public class RequestOwnLocationGeofencesReloadEvent {

    /**
     * Broadcast to request a reload of the own location geofences
     */
    public RequestOwnLocationGeofencesReloadEvent() { }
}
