package com.velrovia.standby_vanilla.model;

/**
 * Body of PUT /mobile/presence: a Meridian fix {"locationId","mapId","x","y"}.
 */
public class MeridianInfo {

    private String locationId;
    private String mapId;
    private float x;
    private float y;

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
