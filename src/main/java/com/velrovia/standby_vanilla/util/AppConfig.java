package com.velrovia.standby_vanilla.util;

/**
 * Configuration settings for the application.
 */
public class AppConfig {
    
    //
    // Manual presence
    //
    /** Enable tab for current availability */
    public static final boolean FEATURE_TAB_CURRENT = true;
    /** Enable current time slot and presence */
    public static final boolean FEATURE_TAB_CURRENT_TIMELINE = true;
    /** Enable quick availability buttons in current screen */
    public static final boolean FEATURE_TAB_CURRENT_QUICK_AVAIL_BUTTONS = true;
    /** Enable the availability for groups in current screen */
    public static final boolean FEATURE_TAB_CURRENT_GROUPS_LIST = true;
    /** Show the group presence (estimated location) for each group in current screen */ 
    public static final boolean FEATURE_TAB_CURRENT_SHOW_PRESENCE = true;
    /** Show the smart alarm activity action and smart alarm status in current screen */
    public static final boolean FEATURE_TAB_CURRENT_SMART_ALARM = true;
    /**
     * All flags here are compile-time constants. Java inlines them into the classes that read
     * them, so those classes must be recompiled after a change.
     */
    public static final boolean FEATURE_WIFI_PRESENCE = true; //for Wifi presence in current screen
    
    /** Enable tab for agenda */
    public static final boolean FEATURE_TAB_AGENDA_LIST = true;
    /** Enable quick availability buttons in agenda screen*/
    public static final boolean FEATURE_TAB_AGENDA_LIST_QUICK_AVAIL_BUTTONS = true;
    /** Enable menu items for adding time slots */
    public static final boolean FEATURE_TAB_AGENDA_LIST_MENU_ADD_TIMESLOT = true;

    /** Enable tab for groups */
    public static final boolean FEATURE_TAB_GROUPS = true;
    
    //
    // Location
    //
    public static final boolean FEATURE_MENU_LOCATION = true;
    
    //
    // Messages
    //
    /** Enable messages tab */
    public static final boolean FEATURE_TAB_MESSAGES = true;
    /** Enable the inbox list */
    public static final boolean FEATURE_TAB_MESSAGES_INBOX = true;
    /** Enable the outbox list */
    public static final boolean FEATURE_TAB_MESSAGES_OUTBOX = true;
    /** Enable the alerts list */
    public static final boolean FEATURE_TAB_MESSAGES_ALERTS = true;
    /** Enable the "send message" button in the menu */
    public static final boolean FEATURE_TAB_MESSAGES_MENU_ADD = true;
    /** Enable the "reply" button on a received message */
    public static final boolean FEATURE_TAB_MESSAGES_REPLY = true;
    /** Enable the "reply all" button on a received message */
    public static final boolean FEATURE_TAB_MESSAGES_REPLY_ALL = true;
    
    //
    // Groups
    //
    /** Enable grouping of other users (not relevant members) */
    public static final boolean FEATURE_PROFILE_OTHERS = true;
    
    //
    // Geofence
    //
    /** Enable geofence menu */
    public static final boolean FEATURE_MENU_GEOFENCING = true;
    /** Enable geofence */
    public static final boolean FEATURE_GEOFENCE = true;
    /** Enable indoor geofence */
    public static final boolean FEATURE_GEOFENCE_INDOOR = true;
    /** Show geofence options that define working hours */
    public static final boolean FEATURE_GEOFENCE_OPTION_HOURS = true;
    /** Show checkbox to auto-mark availability when entering geofence */
    public static final boolean FEATURE_GEOFENCE_OPTION_AUTO_AVAILABLE = true;
    /** Show checkbox to auto-mark unavailability when leaving geofence */
    public static final boolean FEATURE_GEOFENCE_OPTION_AUTO_UNAVAILABLE = true;
    
    //
    // Shortages
    // 
    /** Check resource shortage in group for selected talk time and show message */
    public static final boolean FEATURE_SHORTAGE_PRECHECK = true;
    
    //Menu items
    public static final boolean FEATURE_MENU_ABOUT = true; //Shows the about page
    
    //Profile Items
    public static final boolean FEATURE_PROFILE_OWN = true;
    /**
     * Like the other flags, this is fixed at build time. Server-driven switches live in
     * AppSettings instead.
     */
    public static final boolean FEATURE_PROFILE_ADD_PHOTO = true; //You can edit and upload your profile photo
    public static final boolean FEATURE_PROFILE_VIEW_PHOTO = true; //You can view the photo of the person.
    
    /**
     * The only feature flag off by default. Branches guarded by it are removed by the compiler.
     */
    public static final boolean FEATURE_DEMO_ALERT_WHOOP = false;
    
    // Login: option to force a specific backend
    public static final boolean ACTIVITY_LOGIN_FORCE_BACKEND = false;
    /**
     * An empty string, while forcing a backend is off.
     */
    public static final String ACTIVITY_LOGIN_FORCE_BACKEND_TYPE = "";
    
    /**
     * null is not a constant expression, so unlike the values above it is read at run time, not
     * inlined.
     */
    public static final String ACTIVITY_LOGIN_PREFERRED_SERVER_NAME = null;
}
