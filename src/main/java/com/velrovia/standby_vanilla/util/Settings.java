/*
 * Holds string keys and enum types for settings and presence state; it has no behaviour of its
 * own.
 */
package com.velrovia.standby_vanilla.util;

public class Settings {

    // Enum types
    public enum PRESENCE_STATES {PRESENT, NOT_PRESENT}
    /**
     * Two-value enums for the presence state and presence mode.
     */
    public enum PRESENCE_MODES {AUTO, MANUAL}

    public static final String SETTING_LOCATION_IDENTIFIERS = "settings_location_identifiers";

    public static final String SETTING_OWN_LOCATION_GEOFENCES = "settings_own_location_geofences";

    // Setting fields
    public static final String PRESENCE_LOCAL_LAST_KNOWN_STATE_FIELD = "presence_local_state";
    public static final String PRESENCE_LOCAL_LAST_KNOWN_LOCATION_FIELD = "presence_local_location";
    public static final String PRESENCE_LOCAL_LAST_KNOWN_LOCATION_ID_FIELD = "presence_local_location_id";
    public static final String PRESENCE_LOCAL_LAST_KNOWN_MINOR_LOCATION_FIELD = "presence_local_minor_location";
    public static final String PRESENCE_LOCAL_LAST_KNOWN_MODE_FIELD = "presence_local_mode";

    /**
     * The attempted keys are distinct from the last-known keys above, so an attempted value and
     * the last known one can be stored side by side.
     */
    public static final String PRESENCE_LOCAL_LAST_ATTEMPTED_MINOR_VALUE_FIELD = "presence_attempted_minor_value";
    public static final String PRESENCE_LOCAL_LAST_ATTEMPTED_STATE_FIELD = "presence_attempted_state";
    public static final String PRESENCE_TIMESTAMP_START_SENDING_TO_BACKEND = "presence_timestamp_send_to_backend";

    public static final String SETTING_PHONENUMBER = "CHANNEL_PHONE";

    public static final String SETTING_PHONENUMBER_CONFERENCE = "CHANNEL_PHONE_CONFERENCE";

    /**
     * Prepended to build the profile picture keys below; for example, SETTING_PROFILE_PICTURES
     * becomes "SETTING_profilePhotosShow".
     */
    public static final String SETTING_SP_PREFIX = "SETTING_";

    /**
     * Written out in full, this key equals SETTING_SP_PREFIX + "keys", but it does not use the
     * constant.
     */
    public static final String SETTING_SP_KEYS_KEY = "SETTING_keys";

    public static final String SETTING_ALARM_TEMPLATE_BUTTON_LABEL_TEXT = "alarm_btn_label";

    public static final String SETTING_LAST_FAILED_GEO_UPDATE = "failed_geo_presence_update";

    public static final String SETTING_USER_DOMAIN_ID = "user_domain_id";
    public static final String SETTING_USER_DATA = "user_data";
    /**
     * The four profile picture keys share the prefix and the base profilePhotosShow, and three of
     * them add Shape, Availability or Android.
     */
    public static final String SETTING_PROFILE_PICTURES = SETTING_SP_PREFIX + "profilePhotosShow";
    public static final String SETTING_PROFILE_PICTURES_SHAPE = SETTING_SP_PREFIX + "profilePhotosShowShape";
    public static final String SETTING_PROFILE_PICTURES_AVAILABILITY = SETTING_SP_PREFIX + "profilePhotosShowAvailability";
    public static final String SETTING_PROFILE_PICTURES_ANDROID = SETTING_SP_PREFIX + "profilePhotosShowAndroid";

    public static final String CURRENT_ENTERED_GEOFENCES_LIST = "geofence_entered_locations_list";

    public static final String ALL_USERS_NAMES = "all_users_names";

}
