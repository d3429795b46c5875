package com.velrovia.standby_vanilla.events;

/**
 * Indoor geofencing switched on (true) or off (false).
 */
public class GeofenceIndoorStateEvent {

    private final boolean state;

    public GeofenceIndoorStateEvent(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }
}
