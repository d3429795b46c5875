package com.velrovia.standby_vanilla.model;

import android.util.Log;

import com.velrovia.standby_vanilla.util.GeofenceData;

/**
 * Holds two states; getEvent prefers event over weekly, so a set event hides any weekly value.
 */
public class Availability {

    public String event;

    public String weekly;

    /**
     * Returns the event, falling back to the weekly value, or "unknown" when neither is set.
     */
    public String getEvent() {
        return event != null ? event : (weekly != null ? weekly : "unknown");
    }

    public void setEvent(String event) {
        // Every change is logged at warning level, null values included.
        Log.w(GeofenceData.TAG, "Availability.class event set to " + event);
        this.event = event;
    }

    public String getWeekly() {
        return weekly;
    }

    public void setWeekly(String weekly) {
        Log.w(GeofenceData.TAG, "Availability.css weekly set to " + weekly);
        this.weekly = weekly;
    }
}
