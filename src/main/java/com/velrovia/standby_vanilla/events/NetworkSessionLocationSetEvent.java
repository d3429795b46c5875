/*
 * Links a BSSID to a location name. Both start null and are filled through chaining setters, e.g.
 * new NetworkSessionLocationSetEvent().setBssid(b).setLocationName(n).
 */
package com.velrovia.standby_vanilla.events;

public class NetworkSessionLocationSetEvent {
    private String bssid = null;
    /**
     * Stays null if setLocationName is never called.
     */
    private String locationName = null;

    public String getBssid(){
        return this.bssid;
    }

    public NetworkSessionLocationSetEvent setBssid(String bssid){
        this.bssid = bssid;
        return this;
    }

    public String getLocationName(){
        return this.locationName;
    }

    public NetworkSessionLocationSetEvent setLocationName(String locationName){
        this.locationName = locationName;
        return this;
    }
}
