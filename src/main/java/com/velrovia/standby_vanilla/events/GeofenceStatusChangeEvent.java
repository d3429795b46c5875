package com.velrovia.standby_vanilla.events;

/**
 * New state of the geofencing checkbox, with an optional message to show. The checkbox is
 * only re-enabled when enabled is set, which this constructor leaves false.
 */
public class GeofenceStatusChangeEvent {

    private final boolean status;
    private final String message;
    private boolean enabled = false;

    public GeofenceStatusChangeEvent(boolean status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
