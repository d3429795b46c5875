/*
 * Pairs an int geofence state with a request id. Both fields are public, so the setters and
 * getters are optional ways to reach the same values.
 */
package com.velrovia.standby_vanilla.events;

public class GeofenceDataChangeEvent {
    /**
     * Written by the constructor and setGeoState; no range is checked.
     */
    public int geoState;
    public String geofenceRequestId;

    public GeofenceDataChangeEvent(int geoState, String geofenceRequestId){
        this.geoState = geoState;
        this.geofenceRequestId = geofenceRequestId;
    }

    public void setGeoState(int geoState){
        this.geoState = geoState;
    }

    public int getGeoState(){
        return geoState;
    }

    public void setgeofenceRequestIde(String geofenceRequestId){
        this.geofenceRequestId = geofenceRequestId;
    }

    public String getgeofenceRequestId(){
        return geofenceRequestId;
    }

}
