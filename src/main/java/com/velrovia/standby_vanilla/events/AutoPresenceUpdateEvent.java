/*
 * Mutable holder of an SSID, a location name and a nullable Boolean state. Each setter returns
 * this, so calls chain, e.g. new AutoPresenceUpdateEvent().setSsid(s).setState(true).
 */
package com.velrovia.standby_vanilla.events;

public class AutoPresenceUpdateEvent {

    private String ssid = null;
    private String location = null;
    /**
     * Boxed, so it stays null until setState is called.
     */
    private Boolean state = null;

    public String getSsid() {
        return this.ssid;
    }

    public AutoPresenceUpdateEvent setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getLocation() {
        return this.location;
    }

    public AutoPresenceUpdateEvent setLocation(String location) {
        this.location = location;
        return this;
    }

    public Boolean getState() {
        return this.state;
    }

    public AutoPresenceUpdateEvent setState(Boolean state) {
        this.state = state;
        return this;
    }
}
