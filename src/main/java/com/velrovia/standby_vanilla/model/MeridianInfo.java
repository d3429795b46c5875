/*
 * Immutable position report that Jackson writes through its four getters as locationId, mapId, x
 * and y, with the two coordinates sent as JSON numbers in float precision.
 */
package com.velrovia.standby_vanilla.model;

/**
 * Body of PUT /mobile/presence: a Meridian fix {"locationId","mapId","x","y"}.
 */
public class MeridianInfo {

    private String locationId;
    private String mapId;
    private float x;
    private float y;

    public MeridianInfo(String locationId, String mapId, float x, float y) {
        this.locationId = locationId;
        this.mapId = mapId;
        this.x = x;
        this.y = y;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getMapId() {
        return mapId;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
