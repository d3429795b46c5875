/*
 * Collects a location, a BSSID, a MAC, and a uuid with major and minor integers in one mutable
 * object. Every setter returns this, so a caller can build it in one expression such as new
 * PresenceMinorLocationUpdateEvent().setUuid(u).setMajor(1).setMinor(2).
 */
package com.velrovia.standby_vanilla.events;

public class PresenceMinorLocationUpdateEvent {

    /**
     * The string fields start null and stay so unless their setter is called.
     */
    private String location = null;
    private String bssid = null;
    private String mac = null;

    private String uuid = null;
    /**
     * Primitive ints default to 0, so an unset major or minor reads as 0 rather than null.
     */
    private int minor;
    private int major;

    public String getLocation(){
        return this.location;
    }

    public String getBssid(){
        return this.bssid;
    }

    public String getMac(){
        return this.mac;
    }

    public PresenceMinorLocationUpdateEvent setLocation(String location){
        this.location = location;
        return this;
    }

    public PresenceMinorLocationUpdateEvent setBssid(String bssid){
        this.bssid = bssid;
        return this;
    }

    public PresenceMinorLocationUpdateEvent setMac(String mac){
        this.mac = mac;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMinor() {
        return minor;
    }

    public int getMajor() {
        return major;
    }

    public PresenceMinorLocationUpdateEvent setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public PresenceMinorLocationUpdateEvent setMinor(int minor) {
        this.minor = minor;
        return this;
    }

    public PresenceMinorLocationUpdateEvent setMajor(int major) {
        this.major = major;
        return this;
    }
}
