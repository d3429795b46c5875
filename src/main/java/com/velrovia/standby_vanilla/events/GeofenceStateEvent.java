package com.velrovia.standby_vanilla.events;

/**
 * Geofencing switched on (true) or off (false).
 */
public class GeofenceStateEvent {

    private final boolean state;

    public GeofenceStateEvent(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }
}
