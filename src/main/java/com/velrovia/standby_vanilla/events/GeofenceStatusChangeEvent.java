package com.velrovia.standby_vanilla.events;

/**
 * New state of the geofencing checkbox, with an optional message to show. No poster re-enables
 * the checkbox, so getEnabled is false.
 */
public class GeofenceStatusChangeEvent {

    private final boolean status;
    private final String message;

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
        return false;
    }
}
