package com.velrovia.standby_vanilla.util;

/**
 * Shared geofencing constants: thresholds, update intervals, SharedPreferences keys and state
 * codes.
 */
public class GeofenceData {
    public static final String TAG = GeofenceData.class.getName();

    public static final float DEFAULT_SPEED = 17f;
    public static final float MAX_SPEED = 50f;

    /**
     *  Distance to the geofence center beyond which geofence mode is disabled.
     */
    public static final float FAR_AWAY_DISTANCE_DISABLE_GEOFENCE = 50000; // <-- meters

    public static final float BEARING_RANGE = 45; // <-- degrees
    public static final float RADIUS_RANGE = 120; // <-- meters

    // Interval to update location
    public static final float FASTEST_INTERVAL = 1000 * 100; // <-- milli second
    /**
     * Intervals are milliseconds held as float, e.g. INTERVAL is 150,000 ms (2.5 minutes) and
     * FASTEST_INTERVAL is 100,000 ms. The largest product, 2,400,000, fits in int before widening.
     */
    public static final float INTERVAL = 1000 * 150; // <-- milli second

    // Max interval to keep checking for movement to see if we really are available
    public static final float INTERVAL_WHILE_UNAVAILABLE = 1000 * 60 * 40; // <-- milli second

    // Max interval to update location
    public static final float MAX_INTERVAL = 1000 * 60 * 30; // <-- milli second

    // Max interval to update location when we are inside a geofence
    public static final float MAX_INTERVAL_IN_GEOFENCE = 1000 * 60 * 15; // <-- milli second

    // Max interval to update location when we are outside a geofence but not far away
    public static final float MAX_INTERVAL_NEAR_OUTSIDE = 1000 * 60 * 8; // <-- milli second

    // Average movement threshold for the adaptive interval
    public static final float AVERAGE_MOVEMENT_THRESHOLD_ADAPTIVE_INTERVAL = 20;

    // Single movement threshold for the adaptive interval
    public static final float SINGLE_MOVEMENT_THRESHOLD_ADAPTIVE_INTERVAL = 40;

    // Distance from boundary threshold for the adaptive interval
    public static final float DISTANCE_FROM_BOUNDARY_THRESHOLD_ADAPTIVE_INTERVAL = 800; // <-- meter

    // Keys in the shared preferences
    public static final String STATUS_PREFERENCE_FIELD          = "geofencing_status";
    public static final String STATUS_PREFERENCE_FIELD_INDOOR   = "geofencing_indoor_status";
    public static final String GEOFENCING_INDOOR_PREF_SSID      = "geofencing_indoor_SSID";
    public static final String GEOFENCING_INDOOR_STATE          = "geofencingIndoorState";
    public static final String GEOFENCING_INDOOR_STATE_IN       = "geofencingIndoorStateIn";
    public static final String GEOFENCING_INDOOR_STATE_OUT      = "geofencingIndoorStateOut";
    public static final String GEOFENCING_INDOOR_LEVEL          = "geofencing_indoor_level";
    public static final String GEOFENCING_INDOOR_LEVEL_DEFAULT   = "12";

    public static final String ENABLE_STATE_CHANGE_AVAILABLE_FIELD = "geofencing_enable_status_change_to_available";
    public static final String ENABLE_STATE_CHANGE_UNAVAILABLE_FIELD = "geofencing_enable_status_change_to_unavailable";
    public static final String AUTO_AVAILABILITY_HOURS_FIELD        = "geofencing_auto_availability_timespan_hours";
    /**
     * Same key as ENABLE_STATE_CHANGE_UNAVAILABLE_FIELD, so writing one changes the other.
     */
    public static final String PREFERENCE_EASTER_EGG_FIELD = ENABLE_STATE_CHANGE_UNAVAILABLE_FIELD;

    public static final String AUTO_AVAILABLE = "auto_available";
    public static final String AUTO_UNAVAILABLE = "auto_unavailable";

    public static final String AUTO_GEOFENCE_AVAILABILITY_TIMESPAN       = "1";

    //Default values for geofencing settings
    public static final boolean DEFAULT_STATUS = false;
    public static final boolean DEFAULT_AUTO_UPDATE_STATUS = false;
    public static final boolean DEFAULT_INDOOR_STATUS = true;

    //Field value
    public static final int STATE_IN = 1;
    public static final int STATE_OUT = 2;
    public static final int STATE_UNKNOWN = -1;
    /**
     * ACTION_STATE codes never equal the STATE_IN, STATE_OUT or STATE_UNKNOWN values.
     */
    public static final int ACTION_STATE_IN = 100;
    public static final int ACTION_STATE_OUT = 101;

    public static final String AGENT_GEO_LAT = "geo_lat";
    public static final String AGENT_GEO_LONG = "geo_long";
    public static final String AGENT_GEO_RADIUS = "geo_radius";
    public static final String AGENT_GEO_STATE = "geoState";
    public static final String AGENT_GEO_DISTANCE_TO_CENTER = "geoState_distanceToCenter";
    public static final String AGENT_GEO_DISTANCE_TO_BOUNDARY = "geoState_distanceToBoundary";
}
