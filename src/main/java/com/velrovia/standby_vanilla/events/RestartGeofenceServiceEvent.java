/*
 * Carries an optional origin string; after the no-argument constructor, getOrigin returns null.
 */
package com.velrovia.standby_vanilla.events;

public class RestartGeofenceServiceEvent {
    private String _origin = null;

    public RestartGeofenceServiceEvent() {

    }

    public RestartGeofenceServiceEvent(String origin) {
        _origin = origin;
    }

    public String getOrigin() {
        return _origin;
    }
}
