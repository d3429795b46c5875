/*
 * Describes a presence change with a boolean presence, its transition type, an SSID, a location
 * name and id, and a flag for warning about failed updates. All setters return this, so callers
 * chain them; fields not set keep their defaults.
 */
package com.velrovia.standby_vanilla.events;

public class SetUserPresenceEvent {

    /**
     * The two transition kinds the event can carry.
     */
    public enum TYPE {
        SSID,
        GEO
    }

    /**
     * Defaults to SSID, so an event built without setTransitionType reports SSID.
     */
    private TYPE transitionType = TYPE.SSID;

    /**
     * Primitive, so it reads false unless setPresence(true) is called.
     */
    private boolean presence;
    private String ssid = null;
    private String locationName = null;
    private String locationId = null;

    /**
     * Defaults to true; only setDoWarnAboutFailedUpdate(false) turns it off.
     */
    private boolean doWarnAboutFailedUpdate = true;

    public TYPE getTransitionType() {
        return this.transitionType;
    }

    public boolean getPresence() {
        return this.presence;
    }

    public String getLocationName() {
        return this.locationName;
    }

    public String getLocationId() {
        return this.locationId;
    }

    public String getSsid() {
        return this.ssid;
    }

    public boolean getDoWarnAboutFailedUpdate() {
        return this.doWarnAboutFailedUpdate;
    }

    public SetUserPresenceEvent setTransitionType(TYPE transitionType) {
        this.transitionType = transitionType;
        return this;
    }

    public SetUserPresenceEvent setPresence(boolean presence) {
        this.presence = presence;
        return this;
    }

    public SetUserPresenceEvent setLocationName(String locationName) {
        this.locationName = locationName;
        return this;
    }

    public SetUserPresenceEvent setLocationId(String locationId) {
        this.locationId = locationId;
        return this;
    }

    public SetUserPresenceEvent setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public SetUserPresenceEvent setDoWarnAboutFailedUpdate(boolean doWarnAboutFailedUpdate) {
        this.doWarnAboutFailedUpdate = doWarnAboutFailedUpdate;
        return this;
    }
}
