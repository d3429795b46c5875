/*
 * Holds app-wide constants: a display flag, refresh and alert timings, XMPP connection defaults,
 * color resource IDs for the swipe-refresh spinner, quick-availability hour choices, and the
 * string keys under which values are stored in shared preferences. The private constructor keeps
 * the class from being instantiated.
 */
package com.velrovia.standby_vanilla.util;

import com.velrovia.standby_vanilla.R;

public class Constants {
    private Constants() {}

    public static final boolean SHOW_BIG_SPINNER = false; // indicates whether or not the big main spinner will be shown
    public static final String STANDBY_RESOURCE_ID = "android"; // resource identifier for Standby
    public static final String DEFAULT_XMPP_HOST = "xmpp.chat-host.example";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * These are resource IDs, not ARGB colors. Resolve them through the resources before passing
     * them where a color value is expected.
     */
    public static final int SWIPE_REFRESH_COLOR_1 = R.color.group_state_shortage;
    public static final int SWIPE_REFRESH_COLOR_2 = R.color.group_state_exact;
    public static final int SWIPE_REFRESH_COLOR_3 = R.color.group_state_surplus;
    public static final int SWIPE_REFRESH_COLOR_4 = R.color.group_state_no_wish;

    /**
     * 30000 ms is 30 seconds.
     */
    public static final int BASE_REFRESH_PERIOD = 30000;    // where period is in milliseconds
    public static final int PAUSE_MULTIPLIER = 4;
    public static final int CURRENT_REFRESH_PERIOD = 60000;

    public static final int DEFAULT_XMPP_PORT = 5222;
    /**
     * 60 * 1000 * 15 evaluates to 900000, which is fifteen minutes when read as milliseconds. The
     * int product fits easily before it is widened to long.
     */
    public static final long ALERT_TIMETOLIVE = 60*1000*15;

    /**
     * These strings are the stored keys themselves. Changing one leaves any value saved under the
     * old key unreachable.
     */
    public static final String PREF_SESSIONID       = "sessionid";
    public static final String PREF_USERNAME        = "username";
    public static final String PREF_USERPASS        = "userpass";
    public static final String PREF_FORCE_CANCEL_LOGIN   = "didForceCancelLogin";
    public static final String PREF_LOGGINGIN       = "loggingin";
    public static final String PREF_CURRENTSPINNING = "currenttabspinner";
    public static final String PREF_SELECTED_MAIN_TAB = "selectedmaintab";
    public static final String PREF_SELECTED_MSG_TAB = "selectedmsgtab";

    public static final String PREF_XMPP_HOST       = "xmpphost";
    public static final String PREF_XMPP_PORT       = "xmppport";

    public static final long AGENDA_PAST            = 0;
    public static final long AGENDA_FUTURE          = 7;
    public static final long AGENDA_CURRENT_TAB_FUTURE = 7;
    public static final long QUICK_AVAIL_PERIOD     = 6;
    /**
     * Values are hours held as floats, e.g. 24 for a full day.
     */
    public static final float[] QUICK_AVAIL_HOUR_OPTIONS = {1, 2, 6, 24}; // in hours

    public static final long FASTBUTTON_REENABLE_TIME = 10000; // in millis (10 secs)

    public static final String FRAG_TITLE         = "title";
    public static final String FRAG_ICONID        = "iconId";

    /**
     * Like the PREF_ keys above, these strings name stored data, so renaming one loses access to
     * what was saved under the old name.
     */
    public static final String SHARED_PREFS_FILE = "USER_DATA";
    public static final String SHARED_PREFS_USER_DATA_TOKEN_KEY = "TKN";
    public static final String SHARED_PREFS_USER_DATA_MERIDIAN_API_TOKEN = "APITKN";
    public static final String SHARED_PREFS_USER_SELECTED_LOCATION_NAME_KEY = "SELECTED_LOCATION_NAME";
    public static final String SHARED_PREFS_USER_SELECTED_LOCATION_ID_KEY = "SELECTED_LOCATION_ID";
    public static final String SHARED_PREFS_LAST_KNOWN_LOCATION_KEY = "LAST_KNOWN_LOCATION";
    public static final String SHARED_PREFS_LAST_KNOWN_X_COORDINATE_KEY = "LAST_KNOWN_X_COORDINATE";
    public static final String SHARED_PREFS_LAST_KNOWN_Y_COORDINATE_KEY = "LAST_KNOWN_Y_COORDINATE";
}
