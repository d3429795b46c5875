package com.velrovia.standby_vanilla.events;

/**
 * The user's current availability label at a geofence transition.
 */
public class GeofenceTransitionUserAvailability {

    private final String event;

    public GeofenceTransitionUserAvailability(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
