/*
 * Holds a geofence name and the timestamp string recorded when it was entered, and sorts entries
 * newest first.
 */
package com.velrovia.standby_vanilla.model;

public class EnteredLocation implements Comparable<EnteredLocation> {

    private String geofenceName;

    private String geofenceTimestamp;

    public EnteredLocation(String geofenceName, String geofenceTimestamp) {
        this.geofenceTimestamp = geofenceTimestamp;
        this.geofenceName = geofenceName;
    }

    public String getGeofenceName() {
        return geofenceName;
    }

    public void setGeofenceName(String geofenceName) {
        this.geofenceName = geofenceName;
    }

    public String getGeofenceTimestamp() {
        return geofenceTimestamp;
    }

    public void setGeofenceTimestamp(String geofenceTimestamp) {
        this.geofenceTimestamp = geofenceTimestamp;
    }

    /**
     * The argument's timestamp is compared with this one's, which reverses the order to
     * descending. Because the comparison is on strings, the order is chronological only when all
     * timestamps share one sortable format.
     */
    @Override
    public int compareTo(EnteredLocation enteredLocation) {
        return enteredLocation.getGeofenceTimestamp().compareTo(getGeofenceTimestamp());
    }
}
