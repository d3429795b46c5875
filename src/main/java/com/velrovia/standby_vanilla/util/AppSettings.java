/*
 * Reads application settings from the default SharedPreferences, where each setting's name is
 * stored with "SETTING_" in front. The constructor keeps the context and preferences in static
 * fields, so an instance must be built before any getter is called, and every instance then reads
 * the most recently given preferences. String reads default to empty text, and object reads parse
 * the stored text as JSON through JOM. Boolean reads fall back to getDefaultBooleanSetting, which
 * returns false for a fixed list of keys and true for all others. getAppSettingSharedPrefname
 * returns the same prefixed key the getters use.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.jackson.JOM;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;

/**
 * Manage application settings
 */
public class AppSettings {
    /**
     * Prepended to every setting name before it touches SharedPreferences, so FEATURE_GEOFENCE is
     * stored under "SETTING_feature_geofence".
     */
    private final static String TYPE_PREFIX = "SETTING_";

    // Flag: Show onboarding screen
    public static final String SHOW_ONBOARDING = "app_show_onboarding";

    // Which emergency numbers to dial
    public static final String EMERGENCY_NUMBERS = "emergency_numbers";

    /**
     * Listed in getDefaultBooleanSetting, so getBoolSetting reads it as false until a value is
     * stored.
     */
    public static final String BHV_TELEFOON_ONLY = "bhv_telefoon_only";

    // Feature switches
    public static final String FEATURE_PRESENCE = "feature_presence";
    /**
     * Both this key and FEATURE_PRESENCE_BSSID are in the false list, as is FEATURE_PRESENCE.
     */
    public static final String FEATURE_PRESENCE_BEACONS = "feature_presence_beacons";
    public static final String FEATURE_PRESENCE_BSSID = "feature_presence_bssid";
    /**
     * Not in the false list, so a missing value reads as true even though the presence switches
     * above read as false.
     */
    public static final String FEATURE_BSSID_ROAMING = "feature_bssid_roaming";
    /**
     * Property name for the BSSIDs of presence locations.
     */
    public static final String FEATURE_PRESENCE_LOCATION_BSSIDS = "presence_location_bssids";
    /**
     * Absent from the false list, so getBoolSetting returns true when nothing is stored.
     */
    public static final String FEATURE_GEOFENCE = "feature_geofence";
    /**
     * Flag to indicate whether the app only monitors geofences of its own locations.
     */
    public static final String APP_ONLY_MONITOR_GEOFENCES_OF_OWN_LOCATIONS = "app_android_geofence_own_locations_only";
    /**
     * Defaults to false when read through getBoolSetting.
     */
    public static final String FEATURE_CLICK_TO_CALL = "feature_click_to_call";
    public static final String PROFILE_PICTURES = "profilePhotosShow";
    public static final String PROFILE_PICTURES_AVAIL = "profilePhotosShowAvailability";
    public static final String PROFILE_PICTURES_SHAPE = "profilePhotosShowShape";
    public static final String SHOW_MENU_REQUIREMENTS="app_requirements_screen";   
    public static final String FEATURE_LOGIN_LOCATIONS="feature_login_locations";   
    public static final String APP_DASHBOARD__WIDGET_AVAILABILITY="app_dashboard__widget_availability";     
    public static final String APP_DASHBOARD__DISABLE_MANUAL_PRESENCE="app_dashboard__disable_manual_presence";
    public static final String APP_DASHBOARD__BUTTON_START_ALARM="app_dashboard__button_start_alarm";
    public static final String APP_DASHBOARD__BUTTON_COMPOSE_ALARM="app_dashboard__button_compose_alarm";
    public static final String APP_DASHBOARD__BUTTON_GOTO_MESSAGE="app_dashboard__button_goto_message";
    public static final String APP_DASHBOARD__BUTTON_COMPOSE_MESSAGE="app_dashboard__button_compose_message";
    public static final String APP_DASHBOARD__ACTIVE_INCIDENTS="app_dashboard__active_incidents";    
    /**
     * Its stored key does not follow the app_dashboard__ naming of the neighbouring constants, so
     * search for the literal value when tracing it.
     */
    public static final String APP_DASHBOARD__ALARM_TRIGGER_DELAY="mobile_alarm_trigger_delay";    
    public static final String APP_ALARM_BUTTON_ADD_LOCATIONS  ="app_alarm_button__add_locations";   
    public static final String APP_REQUIREMENTS_NEW_APP_UPDATE="app_requirements__update_needed_check";
    /**
     * Defaults to false when read as a boolean.
     */
    public static final String REDESIGNED_ALARM_FLOW = "redesigned_alarm_flow";
    public static final String FEATURE_UPLOAD_PHOTO ="feature_upload_profile_picture";
    public static final String FEATURE_UPLOAD_PHOTO_MIN_ROLE ="feature_upload_profile_picture_min_role";
    public static final String FEATURE_UPLOAD_PHOTO_MAX_ROLE ="feature_upload_profile_picture_max_role";

    // Onboarding
    public static final String APP_ONBOARDING_SHOW_DASHBOARD_IMAGE = "app_onboarding__show_dashboard_image";
    public static final String APP_ONBOARDING_SHOW_GROUPCALL = "app_onboarding__show_groupcall";
    public static final String APP_ONBOARDING_SHOW_PRESENCE = "app_onboarding__show_presence";
    public static final String APP_ONBOARDING_SHOW_PROFILE_PICTURE = "app_onboarding__show_profile_picture";
    public static final String APP_ONBOARDING_SHOW_RECEIVING_ALARM = "app_onboarding__show_receiving_alarm";
    public static final String APP_ONBOARDING_SHOW_REQUIREMENTS_SCREEN = "app_onboarding__show_requirements_screen";
    public static final String APP_ONBOARDING_SHOW_SENDING_ALARM = "app_onboarding__show_sending_alarm";
    public static final String APP_ONBOARDING_SHOW_TEST_ALARM = "app_onboarding__show_test_alarm";

    // VoIP
    public static final String CAN_VOIP_CALL="app_voip__can_call_voip";
    /**
     * Every VoIP key from CAN_VOIP_CALL through SLIDE_TO_TALK_VOIP is in the false list, so each
     * VoIP switch reads as off until a value is stored.
     */
    public static final String SHOW_VOIP_CHANNELS_LIST="app_voip__show_channels_list";
    public static final String SHOW_VOIP_PARTICIPANTS_INFO="app_voip__show_participants_info";
    public static final String VOIP_NOTIFICATION_HEAD_WIDGET="app_voip__notification_head_widget";   
    public static final String SEND_ALARM_REDIRECT_VOIP="app_alarm__voip_redirection";   
    public static final String SLIDE_TO_TALK_VOIP = "slide_to_talk_voip";
    
    /**
     * The plain switch defaults to false, while its countdown key is not listed and so defaults to
     * true. The same split holds for the audio pair below.
     */
    public static final String EDIT_ALARM_TEXT="app_alarm_button__add_text";   
    public static final String EDIT_ALARM_TEXT_COUNTDOWN="app_alarm_button__add_text_countdown"; 
    
    public static final String EDIT_ALARM_ADD_AUDIO="app_alarm_button__add_audio";   
    public static final String EDIT_ALARM_ADD_AUDIO_COUNTDOWN="app_alarm_button__add_audio_countdown"; 
    
    public static final String HIDE_PRESENCE_TIME="hide_presence_sync_time";    
    
    /**
     * In the false list, unlike most page keys below, which default to true.
     */
    public static final String DASHBOARD_NEW="page_dashboard_new";     
    
    // Menu items
    public static final String PAGE_OWN_PROFILE = "page_own_profile";
    public static final String DASHBOARD = "page_dashboard";
    public static final String AGENDA = "page_agenda";
    public static final String DASHBOARD_QUICK_AVAIL = "page_dashboard_quick_avail";
    public static final String DASHBOARD_GROUPS = "page_dashboard_groups_status";
    public static final String DASHBOARD_PRESENCE = "page_dashboard_presence";
    public static final String DASHBOARD_SMART_ALARM = "page_dashboard_smart_alarm";
    public static final String DASHBOARD_TIMELINE = "page_dashboard_availability_tl";
    /**
     * In the false list, so this dashboard item reads as off by default while its neighbouring
     * page keys read as on.
     */
    public static final String DASHBOARD_CREATE_ALARM = "page_dashboard_create_alarm";
    public static final String ALARMS = "page_alarms";
    public static final String MESSAGES = "page_messages";
    public static final String MESSAGES_INBOX = "page_messages_inbox";
    public static final String MESSAGES_OUTBOX = "page_messages_outbox";
    public static final String MESSAGES_ALERTS = "page_messages_alerts";
    public static final String MESSAGES_COMPOSE = "page_messages_compose";
    public static final String MESSAGES_REPLY = "page_messages_reply";
    public static final String MESSAGES_REPLY_ALL = "page_messages_reply_all";
    public static final String PAGE_PRESENCE = "page_presence";
    public static final String ROLES_OVERVIEW = "page_roles_overview";
    public static final String GROUPS_OVERVIEW_SHORTAGES = "page_groups_overview_shortages";
    public static final String GROUPS_OVERVIEW_OTHER = "page_groups_overview_other";
    public static final String GROUPS_OVERVIEW_STANDBY = "page_groups_overview_standby";
    public static final String ALARMS_GROUP_CALL = "page_alarms_create_type_group_call";
    public static final String ALARM_CANCEL_TIME = "page_quick_alarm_cancel_time";
    public static final String AGENDA_QUICK_AVAIL = "page_agenda_quick_avail";
    
    /**
     * Stored under its own key, separate from AGENDA_QUICK_AVAIL_HOURS. Reading one never falls
     * back to the other.
     */
    public static final String AGENDA_QUICK_AVAIL_HOURS_DEPRECATED = "app_agenda_quick_avail_button_custom_hours";
    public static final String AGENDA_QUICK_AVAIL_HOURS = "app_agenda_quick_avail_button_extended_custom_hours";
    
    /** Edit existing availability / unavailability */
    public static final String AGENDA_EDIT_AVAIL = "page_agenda_edit_avail";
    /** Add new availability / unavailability */
    public static final String AGENDA_ADD_AVAIL = "page_agenda_add_avail";
    public static final String FLEXWERK_IN_APP = "flexwerk_in_app";
    public static final String DID_FINISH_ONBOARDING = "did_finish_onboarding";
    public static final String MERIDIAN_API_TOKEN = "meridian_api_token";
    public static final String X = "Y";


    /**
     * Static, so all AppSettings instances share the context and preferences of the last
     * constructor call.
     */
    private static Context _context;
    private static SharedPreferences _sp;

    /**
     * Must run before any getter. Otherwise _sp is null and every read throws
     * NullPointerException.
     */
    public AppSettings(Context context) {
        _context = context;
        _sp = PreferenceManager.getDefaultSharedPreferences(_context);
    }

    public String getStringSetting(String key) {
        // A key with nothing stored returns empty text rather than null.
        return _sp.getString(TYPE_PREFIX + key, "");
    }

    /**
     * Generic get setting of this object type
     */
    public <T> T getObjectSetting(String key, TypeReference<T> valueTypeRef) {
        // Reads the same prefixed key as getStringSetting, with empty text when nothing is stored.
        String value = _sp.getString(TYPE_PREFIX + key, "");
        try {
            // The TypeReference carries the full generic type, so a List or Map setting is rebuilt
            // with its element types.
            return JOM.getInstance().readValue(value, valueTypeRef);
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException from parsing is printed and turned into null, so callers must handle
            // a null result.
            return null;
        }
    }

    /**
     * The default is looked up with the bare key, before the prefix is added. The primitive result
     * is boxed, so the returned Boolean is never null.
     */
    public Boolean getBoolSetting(String key) {
        return _sp.getBoolean(TYPE_PREFIX + key, getDefaultBooleanSetting(key));
    }

    /**
     * The settings listed here default to false, all others default to true.
     */
    public boolean getDefaultBooleanSetting (String key) {
        // Negation of the list: a listed key gives false, and any other key gives true, including
        // unknown ones. For example FEATURE_PRESENCE gives false and FEATURE_GEOFENCE gives true.
        // The comparison uses the bare key, so passing an already prefixed key always gives true,
        // and a null key throws NullPointerException.
        return !(key.equals(FEATURE_PRESENCE) || 
                key.equals(FEATURE_PRESENCE_BSSID) ||
                key.equals(FEATURE_CLICK_TO_CALL)||key.equals(FEATURE_PRESENCE_BEACONS)
                || key.equals(DASHBOARD_CREATE_ALARM)||
                key.equals(DASHBOARD_NEW)||key.equals(HIDE_PRESENCE_TIME) 
                ||  key.equals(CAN_VOIP_CALL)||
                key.equals(SHOW_VOIP_PARTICIPANTS_INFO)
                ||key.equals(SHOW_ONBOARDING)||key.equals(EDIT_ALARM_TEXT)||
                key.equals(EDIT_ALARM_ADD_AUDIO)||
                key.equals(APP_ALARM_BUTTON_ADD_LOCATIONS)
                ||key.equals(SEND_ALARM_REDIRECT_VOIP)
                ||key.equals(APP_REQUIREMENTS_NEW_APP_UPDATE)||
                key.equals(APP_DASHBOARD__DISABLE_MANUAL_PRESENCE)
                ||key.equals(SHOW_VOIP_CHANNELS_LIST)||key.equals(APP_DASHBOARD__ACTIVE_INCIDENTS)
                || key.equals(REDESIGNED_ALARM_FLOW) || key.equals(BHV_TELEFOON_ONLY)
                || key.equals(SLIDE_TO_TALK_VOIP) || key.equals(FLEXWERK_IN_APP)
                || key.equals(VOIP_NOTIFICATION_HEAD_WIDGET)
                || key.equals("FOOBAR")
                ); 
    }   
    
    /**
     * Get the shared preference key under which the given app setting is stored.
     * @param siteItemId name of the setting
     * @return prefixed shared preference key
     */
    public static String getAppSettingSharedPrefname(String siteItemId) {
        // Adds the same prefix the getters use, so "feature_geofence" becomes
        // "SETTING_feature_geofence".
        return TYPE_PREFIX + siteItemId;
    }

}
