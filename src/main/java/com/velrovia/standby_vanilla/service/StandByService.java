package com.velrovia.standby_vanilla.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.AlarmComposeActivity;
import com.velrovia.standby_vanilla.app.LoaderActivity;
import com.velrovia.standby_vanilla.app.LoginActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.PresenceLocationActivity;
import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.backend_entities.LocationIdentifier;
import com.velrovia.standby_vanilla.events.AutoPresenceUpdateEvent;
import com.velrovia.standby_vanilla.events.HeadsetPlugChangeEvent;
import com.velrovia.standby_vanilla.events.IncidentResponseEvent;
import com.velrovia.standby_vanilla.events.LoginEvent;
import com.velrovia.standby_vanilla.events.LoginStateChangeEvent;
import com.velrovia.standby_vanilla.events.NetworkSessionLocationSetEvent;
import com.velrovia.standby_vanilla.events.PresenceMinorLocationUpdateEvent;
import com.velrovia.standby_vanilla.events.PresenceUpdateEvent;
import com.velrovia.standby_vanilla.events.RequestGPSLocationUpdateEvent;
import com.velrovia.standby_vanilla.events.RequestGroupsReloadEvent;
import com.velrovia.standby_vanilla.events.RequestInformationGetEvent;
import com.velrovia.standby_vanilla.events.RequestInstantPresenceRepeatEvent;
import com.velrovia.standby_vanilla.events.RequestOwnLocationGeofencesReloadEvent;
import com.velrovia.standby_vanilla.events.RequestSSIDPresenceCheckEvent;
import com.velrovia.standby_vanilla.events.RequestSettingsReloadEvent;
import com.velrovia.standby_vanilla.events.RequestUsersReloadEvent;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.events.SetUserPresenceEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.StartCallingEvent;
import com.velrovia.standby_vanilla.events.TestVersion;
import com.velrovia.standby_vanilla.events.TriggerAlarmEvent;
import com.velrovia.standby_vanilla.events.TriggerAlarmPresetByIdEvent;
import com.velrovia.standby_vanilla.events.TriggerKeepAliveSignalToRemoteServerEvent;
import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.events.UpdateSessionNotificationEvent;
import com.velrovia.standby_vanilla.events.UserAcceptedLocationPermissionEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.BackendAppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.fragments.AssemblyFragment;
import com.velrovia.standby_vanilla.fragments.GroupsDetailsFragment;
import com.velrovia.standby_vanilla.fragments.MyAgendaFragment;
import com.velrovia.standby_vanilla.fragments.RequirementsFragment;
import com.velrovia.standby_vanilla.fragments.RolesAgendaFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.MessagesFragment;
import com.velrovia.standby_vanilla.fragments.messages.AlertsSubFragment;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.notifications.Notifications;
import com.velrovia.standby_vanilla.receivers.AlarmNotificationReceiver;
import com.velrovia.standby_vanilla.receivers.DailyPermissionCheck;
import com.velrovia.standby_vanilla.receivers.DailyTasksReceiver;
import com.velrovia.standby_vanilla.receivers.DailyVersionUpdateCheckReceiver;
import com.velrovia.standby_vanilla.receivers.HourlyTasksReceiver;
import com.velrovia.standby_vanilla.receivers.LocationServiceEventsReceiver;
import com.velrovia.standby_vanilla.receivers.NetworkConnectionUpdateReceiver;
import com.velrovia.standby_vanilla.receivers.ShutDownDeviceReceiver;
import com.velrovia.standby_vanilla.receivers.WeeklyTasksReceiver;
import com.velrovia.standby_vanilla.receivers.WifiStateReceiver;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.AlarmSendRunnable;
import com.velrovia.standby_vanilla.runnables.AlarmTemplateRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.AlarmWithPresetByIdSendRunnable;
import com.velrovia.standby_vanilla.runnables.AlarmWithPresetSendRunnable;
import com.velrovia.standby_vanilla.runnables.AlertGetRunnable;
import com.velrovia.standby_vanilla.runnables.AlertRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.AlertTriggerAlarmRunnable;
import com.velrovia.standby_vanilla.runnables.AlertUpdateQuestionRunnable;
import com.velrovia.standby_vanilla.runnables.AllMembersGetRunnable;
import com.velrovia.standby_vanilla.runnables.ChannelsRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.GroupsDetailsGetRunnable;
import com.velrovia.standby_vanilla.runnables.IncidentResponseSetRunnable;
import com.velrovia.standby_vanilla.runnables.MeridianLocationsRunnable;
import com.velrovia.standby_vanilla.runnables.MessageRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.MessageUpdateRunnable;
import com.velrovia.standby_vanilla.runnables.MessagesGetRunnable;
import com.velrovia.standby_vanilla.runnables.OwnLocationGeofencesRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceAutoLocationSetRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceManualLocationSetRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceMinorLocationSetRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceModeDataRunnable;
import com.velrovia.standby_vanilla.runnables.SettingsRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.SlotSetRunnable;
import com.velrovia.standby_vanilla.runnables.StartCallingRunnable;
import com.velrovia.standby_vanilla.runnables.UserDataRefreshRunnable;
import com.velrovia.standby_vanilla.util.AlarmVibrator;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.FindUserNameFromUserID;
import com.velrovia.standby_vanilla.util.GeofenceData;
import com.velrovia.standby_vanilla.util.L;
import com.velrovia.standby_vanilla.util.Settings;
import com.velrovia.standby_vanilla.widgets.AlarmWidget;
import com.velrovia.standby_vanilla.widgets.PresenceWidget;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit.Profiler;
import retrofit.RetrofitError;

/**
 * Session data is mostly static: _ctx, _agentName and _ma outlive any one instance, so
 * getMobileAgentFromStaticContext can reach the agent without a service reference. Instance fields
 * hold the pending presence update and the scheduling handlers. Each Handler built with new
 * Handler() binds to the looper of the thread constructing the service, which for an Android
 * Service is the main thread, so its runnables start there and spawn their own threads for network
 * work.
 */
public class StandByService extends BaseStandByService {
    private final static String TAG = StandByService.class.getCanonicalName();

    /**
     * Application context set in onCreate and used for preference access in connect,
     * trackLogEvents and the app-event methods; getAppEvents fills it from getApplication if it is
     * still null.
     */
    private static Context _ctx;

    /**
     * _agentName is MOBILE_AGENT plus the username and appears only in log output here; _ma is the
     * single shared agent, created on demand by getMobileAgent and replaced by connect, and both
     * are reset to null by logout and softLogout.
     */
    private static String _agentName;
    private static MobileAgent _ma;

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    private static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Intent extra key; when present, onStartCommand copies its value into an alarming log event
     * so the reason for the start is recorded.
     */
    public static final String START_REASON = "standbyservice_start_reason";

    /**
     * Prefix joined with the username to form _agentName, e.g. username "u123" gives
     * "MobileAgent_u123".
     */
    public static String MOBILE_AGENT = "MobileAgent_";
    public static String MOBILE_AGENT_RESOURCE = "android";

    public final static Integer RESTART_WAIT_TIME_MS = 15000;
    private static final int FAILED_LOGIN_AFTER_REBOOT_NOTIFICATION_ID = 705147411;
    /**
     * notifyAboutFailedLoginStartTimepointMs is set when onStartCommand sees a boot or update
     * start; notifyUserOfFailedLReloginDuringReboot warns only while the current time is at most
     * 60000 ms past it. It starts at 0, so on a plain start the window ended long ago (0 + 60000
     * is far below any real clock value) and failed logins are not notified.
     */
    private static final long NOTIFY_ABOUT_FAILED_LOGIN_INTERVAL_MS = 60000;
    private static long notifyAboutFailedLoginStartTimepointMs = 0;

    /**
     * Fixed ID shared by the failed-presence warning and its cancel, so a later successful send
     * removes an earlier warning and a second failure replaces the first instead of stacking.
     */
    private static final int FAILED_PRESENCE_NOTIFICATION_ID = 741134;

    /**
     * Preference keys for stored credentials; connect reads all three when its LoginEvent has no
     * username, while logout blanks both password keys and keeps the username.
     */
    public static String XMPP_USERNAME_KEY = "xmpp_username_key";
    public static String XMPP_PASSWORD_KEY = "xmpp_password_key";
    public static String XMPP_ORIGINAL_PASSWORD_KEY = "xmpp_original_password_key";

    /**
     * HTTP_ENDPOINT is passed to RestApi.login as the server; LOGIN_LOCATION_LEVEL is read into
     * the LoginEvent and rewritten by setLocalSessionLocation; LOGGED_IN_USER_ID receives the user
     * ID returned by the REST login.
     */
    public static String HTTP_ENDPOINT = "http_api_endpoint";
    public static String HTTP_ENDPOINT_SELECTED_POSITION = "http_api_endpoint_selected_position";
    public static String LOGIN_LOCATION_LEVEL = "login_location_level";
    public static String LOGGED_IN_USER_ID = "logged_in_user_id";

    public static String HTTP_ENDPOINT_OLD_SB_BE = "api.legacyhost.example";
    public static String HTTP_ENDPOINT_OLD_SB_BE2 = "api.legacyhost2.example";
    public static String HTTP_ENDPOINT_NEW_SB_BE = "api.newhost.example";

    /**
     * Login states sent in LoginStateChangeEvent and as the LOGIN_STATE_FIELDNAME extra to
     * LoginActivity: FAILED for REST login errors and password mismatches, FAILED_SYSTEM when the
     * agent check throws, SUCCESS after full startup, LOGOUT for user and soft logout.
     */
    public final static String LOGIN_STATE__NOCREDENTIALS = "loginnocredetials";
    public final static String LOGIN_STATE__FAILED = "loginfailed";
    public final static String LOGIN_STATE__FAILED_SYSTEM = "systemloginfailed";

    public final static String LOGIN_STATE_FIELDNAME = "loginrefer";

    public final static String LOGIN_STATE__LOGOUT = "logout";
    public final static String LOGIN_STATE__SUCCESS = "loginsuccessful";

    /**
     * Preference key for the location chosen during the current network session;
     * setNetworkSessionLocation writes it, every network change clears it, and runWifiSSIDCheck
     * reads it when several locations share an SSID.
     */
    public final static String NETWORK_SESSION_LOCATION_FIELD = "network_session_location";

    /**
     * State key for the learned map from location name to a set of BSSIDs; read by getRoamedBssids
     * and getLocationNameForBssid and written back whole by addBssidtoLocationName.
     */
    public final static String STATE_BSSID_LOCATION_MAP_HISTORY = "bssid_location_map";

    private static final RestApi ra = RestApi.getInstance();

    /**
     * trackLogEvents keeps the JSON list under PRESENCE_EVENTS_LOG at no more than
     * MAX_PRESENCE_EVENTS_LOGS entries, dropping the oldest first; logout removes the list.
     */
    public final static String PRESENCE_EVENTS_LOG = "presence_event_logs";
    public final static int MAX_PRESENCE_EVENTS_LOGS = 400;

    /**
     * Preference key for a JSON object mapping each StandByAppEvent type to its latest timestamp
     * and extra text, maintained by trackStandByAppEvents and uploaded inside the device info.
     */
    public final static String STANDBY_APP_EVENTS = "standby_app_events";


    private static final int UPDATE_PRESENCE_INTERVAL = 10000;


    public static final HandlerThread serviceHandlerThread = new HandlerThread(StandByService.class.getCanonicalName());

    /**
     * Service classes stopped in onDestroy; beaconService is started by initBeaconService in the
     * "beacons" minor mode and stopped by runWifiSSIDCheck in "bssid" mode, and the Meridian
     * scanner is stopped by startMeridianBluetoothRunnable.
     */
    public static final Class beaconService = DoBeaconService.class;
    public static final Class meridianBeaconScanService = MeridianBeaconScanService.class;

    /**
     * Intent for MultiGeofenceService carrying the PRESENCE type extra;
     * generatePresenceGeofenceService rebuilds it before each start, so
     * initPresenceGeofenceService never passes a null Intent to startService.
     */
    public static Intent presenceGeofenceService = null;

    /**
     * Static guard so only one delayed high-accuracy request from getNewGpsLocation is
     * outstanding; the first location callback clears it, whatever its content.
     */
    private static boolean newGpsRequestIsPending = false;

    /**
     * Returned by onUnbind; it keeps its default false in this class, so onUnbind asks the system
     * not to call onRebind for later binds.
     */
    private boolean mAllowRebind;

    /**
     * Kept as fields because onDestroy must unregister the same instances that onCreate
     * registered.
     */
    private LocationServiceEventsReceiver gpsEventsReceiver;
    private WifiStateReceiver wifiStateReceiver;
    private ShutDownDeviceReceiver shutDownDeviceReceiver;

    /**
     * PendingIntents of the recurring alarms set in onCreate; logout cancels each non-null one.
     * The version-check intent stays null when that check is disabled in the app settings.
     */
    PendingIntent recurringWeeklyTasksPendingIntent = null;
    PendingIntent recurringDailyTasksPendingIntent = null;
    PendingIntent recurringHourlyTasksPendingIntent = null;
    PendingIntent recurringPermissionCheckTasksPendingIntent = null;
    PendingIntent recurringVersionUpdatePendingIntent = null;

    /**
     * Binder handed to bound clients in the same process, which call getService to reach this
     * instance.
     */
    private final IBinder eveBinder = new StandByServiceBinder();
    /**
     * Lets anonymous inner classes and threads pass this service as a Context or agent owner
     * without the outer-this syntax.
     */
    private final StandByService self = this;

    private Handler serviceThreadHandler = new Handler();
    /**
     * Loaded from the IS_DEVELOPER preference by setIfDeviceIsDeveloper during login; when true,
     * requestNextIntervalBasedPresenceUpdateRepeater reads the repeat interval from a user setting
     * instead of using the default.
     */
    private boolean _deviceIsDeveloper = false;

    /**
     * Copied from the backend setting feature_bssid_roaming in postProcessSettings; when false,
     * the three-argument addBssidtoLocationName stores nothing. The two-argument overload does not
     * read it.
     */
    private Boolean appSetting_shouldRoamBssids = true;

    /**
     * Debounce for network events: onNetworkConnectionUpdate runs a WiFi check only when more than
     * 1500 ms have passed since the last check it ran.
     */
    private long lastNetworkEvent = 0;
    private long networkEventInterval = 1500;
    /**
     * Preference keys holding when the "enable WiFi" tip was last shown, when the "connect to
     * WiFi" tip was last shown and when the tip checker last started; runWifiSSIDCheck compares
     * them against 24 hour, 5 day and 60 second windows, and logout removes the first two.
     */
    public final String SETTING_KEY__LAST_NOTIFY_ENABLE_WIFI = "last_wifi_enable_notify";
    public final String SETTING_KEY__LAST_NOTIFY_CONNECT_WIFI = "last_wifi_connect_notify";
    public final String SETTING_KEY__LAST_START_RUN_WIFI_CHECKS = "last_start_run_wifi_checks";

    /**
     * Single notification ID for every startForeground call, so each call replaces the one
     * persistent service notification rather than adding another.
     */
    private int foregroundNotificationId = 1;

    /**
     * Handler on the service's main looper that times the periodic presence repeat;
     * stopIntervalBasedPresenceUpdateRepeater and onDestroy remove its queued runnable.
     */
    private Handler intervalBasedPresenceRepeatHandler = new Handler();
    /**
     * Re-sends the last locally stored presence to the backend. It reschedules itself before doing
     * any work, so the repeat continues even when the work below fails or returns early, and does
     * the sending on a new thread because the handler runs on the main looper.
     */
    private Runnable intervalBasedPresenceRepeatRunnable = new Runnable() {
        public void run() {
            Log.w(TAG, "intervalBasedPresenceRepeatRunnable - Request a next run already");
            // Removing queued copies first, such as one added by
            // requestImmediatePresenceUpdateRepeater, keeps exactly one future run pending after
            // the reschedule below.
            intervalBasedPresenceRepeatHandler.removeCallbacks(intervalBasedPresenceRepeatRunnable);

            requestNextIntervalBasedPresenceUpdateRepeater();

            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self);

            new Thread() {
                @Override
                public void run() {

                    Log.w(TAG, "intervalBasedPresenceRepeatHandler - Repeating the last known presence");

                    try {
                        // A geo update that failed in updatePresenceRunnable is stored under this
                        // key as JSON; when one exists it is retried before the ordinary repeat.
                        String failedGeofenceUpdateStr = sp.getString("failed_geo_presence_update", "");
                        PresenceAppLogEvent pae = null;

                        if (failedGeofenceUpdateStr != null && !failedGeofenceUpdateStr.equals("")) {
                            Log.w(TAG, "failedGeofenceUpdateEventStr: " + failedGeofenceUpdateStr);
                            try {
                                // Parsed through the AppLogEvent base type and cast; any parse or
                                // cast error is caught just below and leaves pae null, so no retry
                                // happens and the stored entry stays.
                                pae = (PresenceAppLogEvent) JOM.getInstance()
                                        .readValue(failedGeofenceUpdateStr, new TypeReference<AppLogEvent>() {});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Only entries of type "geo" are retried; a null type throws here and is
                        // caught by the outer handler, which logs the retry as failed.
                        if (pae != null && (pae.getPresenceType()).equals("geo")) {
                            Log.w(TAG, "Retrying failed geofence event: " + pae.getPresencePresence() + " / " + pae.getPresenceLocation());

                            // The entry is removed before the retry is posted, so a retry that
                            // fails again is stored afresh by updatePresenceRunnable instead of
                            // lingering as the old copy.
                            SharedPreferences.Editor editor = sp.edit();
                            editor.remove("failed_geo_presence_update");
                            editor.commit();

                            BusProvider.getBus().post(new AppLogEvent()
                                    .setCategory("Retry presence update")
                                    .setText("The presence repeat mechanism was triggered but we still have a failed " +
                                            "automatic geo presence update stored: Retry to send earlier failed update to backend right now."));

                            // Replays the stored update through the bus into
                            // onSetUserPresenceEvent as a GEO transition, with the warning flag
                            // set so a retry that still fails can notify the user.
                            BusProvider.getBus().post(
                                    new SetUserPresenceEvent()
                                            .setTransitionType(SetUserPresenceEvent.TYPE.GEO)
                                            .setPresence(pae.getPresencePresence())
                                            .setLocationName(pae.getPresenceLocation())
                                            .setLocationId(pae.getPresenceLocationId())
                                            .setDoWarnAboutFailedUpdate(true)
                            );

                            BusProvider.getBus().post(new AppLogEvent()
                                    .setCategory("Retry presence update")
                                    .setText("Waiting for 5 seconds before we repeat the 'last known presence'; " +
                                            "First let the app work on repeating the last failed geo update (give it time to finish)"));

                            // Gives the debounced geo retry, scheduled with no delay on the main
                            // looper, time to run before the plain repeat below sends its own
                            // presence.
                            Thread.sleep(5000);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();

                        BusProvider.getBus().post(new AppLogEvent()
                                .setCategory("Retry presence update failed")
                                .setText("The presence repeat mechanism was triggered but we still have a failed " +
                                        "automatic geo presence update stored: But the process of retry-ing failed. " +
                                        "(user presence state might go out of sync!)"));
                    }

                    final Enum presentState = Settings.PRESENCE_STATES.PRESENT;
                    final Enum notPresentState = Settings.PRESENCE_STATES.NOT_PRESENT;

                    // Defaults when nothing is stored: AUTO mode and PRESENT state.
                    String currentMode = sp.getString("presence_local_mode", Settings.PRESENCE_MODES.AUTO.toString());
                    String currentState = sp.getString("presence_local_state", presentState.toString());

                    // Without a stored last location nothing is repeated; the matching else branch
                    // at the end only logs.
                    if (sp.contains("presence_local_location")) {
                        String sendLastLocationRepeat = sp.getString("presence_local_location", "#ERROR:NO-LOCATION-KNOWN#");
                        String sendLocationIdRepeat = sp.getString("presence_local_location_id", "");

                        // Auto mode: a present repeat needs a known location name, a not-present
                        // repeat is sent with or without one.
                        if (currentMode.equals(Settings.PRESENCE_MODES.AUTO.toString())) {

                            Boolean sendPresence;
                            PresenceAutoLocationSetRunnable.Request sendRepeatRequest;

                            // States are compared case-insensitively with the enum names; anything
                            // other than PRESENT or NOT_PRESENT ends this run without sending.
                            if (currentState.equalsIgnoreCase(presentState.toString())) {
                                sendPresence = true;
                                // A present repeat with an empty or null location name is refused,
                                // so nobody is marked present at an unknown location.
                                if (sendLastLocationRepeat == null || sendLastLocationRepeat.equals("")) {
                                    BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                            .setPresenceLocationType("major")
                                            .setPresenceMode("auto")
                                            .setPresenceType("repeat")
                                            .setPresenceLocation(null)
                                            .setText("Not repeating the presence since the local state doesn't know the (last) location name " +
                                                    "(any more). Not going to set someone present without knowing the major locationname"));
                                    return;
                                }

                                BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                        .setPresenceLocationType("major")
                                        .setPresenceMode("auto")
                                        .setPresenceLocation(sendLastLocationRepeat)
                                        .setPresenceLocationId(sendLocationIdRepeat)
                                        .setText("Set present at " + sendLastLocationRepeat +
                                                " because it is the last known location [ID=" +
                                                sendLocationIdRepeat + "]"));

                                // Sends state, name and stored location ID; an ID key missing from
                                // preferences gives an empty string.
                                sendRepeatRequest = new PresenceAutoLocationSetRunnable.Request()
                                        .setState(true)
                                        .setLocationName(sendLastLocationRepeat)
                                        .setLocationId(sendLocationIdRepeat);
                            }
                            else if (currentState.equalsIgnoreCase(notPresentState.toString())) {
                                sendPresence = false;

                                // An empty stored name is turned into null before the request is
                                // built, so the runnable receives no location name rather than an
                                // empty one.
                                if (sendLastLocationRepeat != null && sendLastLocationRepeat.equals("")) {
                                    BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                            .setPresenceLocationType("major")
                                            .setPresenceMode("auto")
                                            .setPresenceType("UNKNOWN")
                                            .setPresenceLocation(null)
                                            .setText("[FIX] Last known user location [loc=" + sendLastLocationRepeat + "] is empty/not set, making " +
                                                    "sure the users stays in AUTO mode (instead of an empty location name causing it to go into manual)!"));

                                    sendLastLocationRepeat = null;
                                }

                                sendRepeatRequest = new PresenceAutoLocationSetRunnable.Request()
                                        .setState(false)
                                        .setLocationName(sendLastLocationRepeat);
                            }
                            else {
                                BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                        .setPresenceLocationType("major")
                                        .setPresenceMode("auto")
                                        .setPresenceType("UNKNOWN")
                                        .setPresenceLocation(null)
                                        .setText("The presence state is unknown, stopped this interval based check " +
                                                "(app crashed? Not present, but also not absent? What did you do..?)"));
                                return;
                            }

                            // The runnable is run synchronously on this worker thread, so the
                            // response is filled in when run returns.
                            if (sendRepeatRequest != null) {
                                PresenceAutoLocationSetRunnable.Response sendRepeatResponse =
                                        new PresenceAutoLocationSetRunnable.Response();

                                // Only the auto path marks its request as repeating; the manual
                                // path below sends an ordinary request.
                                sendRepeatRequest.setRepeating(true);
                                Runnable sendRepeatRunnable = new PresenceAutoLocationSetRunnable(getMobileAgent(),
                                        sendRepeatRequest, sendRepeatResponse, self);
                                sendRepeatRunnable.run();

                                Boolean sendSuccess = sendRepeatResponse.getResult();

                                // Refreshes the foreground notification text whatever the outcome
                                // of the send.
                                BusProvider.getBus().post(new UpdateSessionNotificationEvent());

                                // A failed repeat is only logged; the next scheduled run tries
                                // again with the same stored values.
                                if (sendSuccess == false) {
                                    BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                            .setPresenceLocationType("major")
                                            .setPresenceMode("auto")
                                            .setPresenceType("repeat")
                                            .setPresencePresence(sendPresence)
                                            .setPresenceLocation(null)
                                            .setText("Failed to send last known auto presence state to backend " +
                                                    "again (interval based)"));
                                }
                            }
                        }
                        else if (currentMode.equals(Settings.PRESENCE_MODES.MANUAL.toString())) {

                            // Manual mode with a PRESENT state is not repeated; only a stored
                            // not-present state is re-sent, together with the stored location.
                            if (currentState.equalsIgnoreCase(presentState.toString())) {
                                return;
                            }

                            Boolean sendPresence;
                            PresenceManualLocationSetRunnable.Request sendRepeatRequest;

                            if (currentState.equalsIgnoreCase(presentState.toString())) {
                                sendPresence = true;

                                sendRepeatRequest = new PresenceManualLocationSetRunnable.Request()
                                        .setState(true)
                                        .setLocation(sendLastLocationRepeat);
                            }
                            else if (currentState.equalsIgnoreCase(notPresentState.toString())) {
                                sendPresence = false;

                                sendRepeatRequest = new PresenceManualLocationSetRunnable.Request()
                                        .setState(false)
                                        .setLocation(sendLastLocationRepeat);
                            }
                            else {
                                BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                        .setPresenceLocationType("major")
                                        .setPresenceMode("auto")
                                        .setPresenceType("UNKNOWN")
                                        .setPresenceLocation(null)
                                        .setText("The presence state is unknown, stopped this interval based check " +
                                                "(app crashed? Not present, but also not absent? What did you do..?)"));
                                return;
                            }

                            if (sendRepeatRequest != null) {
                                PresenceManualLocationSetRunnable.Response sendRepeatResponse =
                                        new PresenceManualLocationSetRunnable.Response();
                                // Uses getMobileAgent, which creates and connects an agent when
                                // none exists, so a repeat can start a login as a side effect.
                                Runnable sendRepeatRunnable = new PresenceManualLocationSetRunnable(getMobileAgent(),
                                        sendRepeatRequest, sendRepeatResponse, self);
                                sendRepeatRunnable.run();
                                Boolean sendSuccess = sendRepeatResponse.getResult();

                                BusProvider.getBus().post(new UpdateSessionNotificationEvent());

                                if (sendSuccess == false) {
                                    BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                            .setPresenceLocationType("major")
                                            .setPresenceMode("manual")
                                            .setPresenceType("repeat")
                                            .setPresencePresence(sendPresence)
                                            .setPresenceLocation(null)
                                            .setText("Failed to send last known manual presence state to " +
                                                    "backend again (interval based)"));
                                }
                            }
                        }

                    }
                    else {
                        // Reached when presence_local_location is absent, for example after logout
                        // removed it; the next scheduled run checks again.
                        BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("repeat")
                                .setPresenceLocation(null)
                                .setText("The app doesn't know any 'last known location name' (yet), so currently stopped this " +
                                        "interval based check. Will try again later."));
                    }
                }
            }.start();
        }
    };
    /**
     * Default repeat delay of 2700000 ms, i.e. 45 minutes; developer devices replace it with their
     * setting in seconds times 1000.
     */
    private long minimumPresenceRepeatInterval = 2700000;


    /**
     * Fallback timer for the WiFi check: runWifiSSIDCheck re-posts this runnable each time it
     * runs, so checks continue at least every minimumScanInterval without network events. Passing
     * false means these timed checks never ask for a failure warning.
     */
    private Handler wifiBaseScanHandler = new Handler();
    private Runnable wifiBaseScanRunnable = new Runnable() {

        public void run() {
            Log.w(TAG, "WifiBase - Running the Wifi base scan from the wifi base scan handler runnable");
            runWifiSSIDCheck(false);
        }
    };
    /**
     * 2400000 ms, i.e. 40 minutes between fallback WiFi checks.
     */
    private long minimumScanInterval = 2400000;
    /**
     * Last BSSID seen by runWifiSSIDCheck; a difference triggers a minor-location update in
     * "bssid" mode. Reset to null when WiFi no longer matches, so the next match posts an update
     * again.
     */
    private String currentBssid = null;


    /**
     * Pending presence update shared by setUserPresence, which writes it, and
     * updatePresenceRunnable, which reads it on a worker thread. A newer call overwrites these
     * fields before the debounced runnable fires, so only the latest values are sent.
     */
    private SetUserPresenceEvent.TYPE _transitionType = SetUserPresenceEvent.TYPE.SSID;
    private boolean _present = false;
    private String _ssid = null;
    private String _locationName = "";
    private String _locationId = "";
    /**
     * Logout flags: updatePresenceRunnable sends with _logoutAgent (the agent captured at logout)
     * and then ends the REST session, clearing both afterwards.
     */
    private boolean _doLogout = false;
    /**
     * Sticky request for a warning on failure; set only by setUserPresence and cleared only when
     * updatePresenceRunnable reads it.
     */
    private boolean _doWarnAboutFailedUpdate = false;
    private MobileAgent _logoutAgent = null;

    private Handler updatePresenceHandler = new Handler();
    /**
     * Debounced sender for the pending fields; setUserPresence removes any queued copy and
     * re-posts it with a 0 or 10000 ms delay.
     */
    private Runnable updatePresenceRunnable = new Runnable() {

        public void run() {
            Log.w(TAG, "PresenceHandler - Updating the users presence to " + _present);

            // The network call and preference writes run on a new thread because this runnable
            // executes on the main looper.
            new Thread() {
                @Override
                public void run() {

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self);

                    final Enum presentState = Settings.PRESENCE_STATES.PRESENT;

                    String lastKnownUserPresenceState = sp.getString("presence_attempted_state",
                            presentState.toString());
                    // presence_local_state is the last state stored locally; it is compared with
                    // _present below to decide whether a failed send was a real state change worth
                    // a warning.
                    String currentUserAutoNotAbsoluteSettingState = sp.getString("presence_local_state",
                            presentState.toString());

                    String sendSsid = null;
                    String sendLocationName = null;
                    String sendLocationId = null;
                    PresenceAutoLocationSetRunnable.Request r = null;
                    Boolean createBackupIfPostFailed = false;
                    Boolean sendSuccess = false;

                    // Request choice: GEO sends name plus ID and is the only path backed up on
                    // failure; otherwise a non-null _locationName sends the name; otherwise a
                    // non-null _ssid sends the SSID. A single WiFi match passes ssid "office" with
                    // a null name and takes the SSID branch, while logout passes an empty name and
                    // takes the name branch.
                    if (_transitionType == SetUserPresenceEvent.TYPE.GEO) {
                        Log.w(TAG, "PresenceHandler - Update path: Transition type = GEO [present:" + _present + "]");
                        createBackupIfPostFailed = true;
                        sendLocationName = _locationName;
                        sendLocationId = _locationId;
                        // The GEO type is cleared after use so a later run without a new GEO call
                        // cannot reuse it; _ssid is kept, which is what setUserPresence checks to
                        // detect an earlier SSID update.
                        _transitionType = null;
                        r = new PresenceAutoLocationSetRunnable.Request().setState(_present).setLocationName(sendLocationName).setLocationId(sendLocationId);
                    }
                    else if (_locationName != null) {
                        Log.w(TAG, "PresenceHandler - Update path: Location name != null [present:" + _present + "]");
                        sendLocationName = _locationName;
                        _locationName = null;

                        r = new PresenceAutoLocationSetRunnable.Request().setState(_present).setLocationName(sendLocationName);

                    }
                    else if (_ssid != null) {
                        Log.w(TAG, "PresenceHandler - Update path: Else... (e.g. Transition type = SSID) [present:" + _present + "]");
                        sendSsid = _ssid;

                        r = new PresenceAutoLocationSetRunnable.Request().setState(_present).setSsid(sendSsid);
                    }
                    else {
                        Log.w(TAG, "PresenceHandler - This is not a geo update, a manual (location name) update or SSID update. Wtf is this. I cant do anything now! [present:" + _present + "]");
                    }

                    if (r != null) {
                        PresenceAutoLocationSetRunnable.Response resp = new PresenceAutoLocationSetRunnable.Response();
                        // During logout the agent captured at logout time is used, because logout
                        // sets _ma to null and getMobileAgent would otherwise build and connect a
                        // fresh agent.
                        MobileAgent sendAgent = (_doLogout && _logoutAgent != null) ? _logoutAgent : getMobileAgent();
                        Runnable run = new PresenceAutoLocationSetRunnable(sendAgent, r, resp, self);
                        run.run();
                        sendSuccess = resp.getResult();
                    }

                    SharedPreferences.Editor editor = sp.edit();

                    // A failed GEO send is stored as a PresenceAppLogEvent JSON for the repeat
                    // runnable to retry. Any other outcome, including successful sends and non-GEO
                    // updates, removes a stored entry, because a newer update supersedes it.
                    if (createBackupIfPostFailed && !sendSuccess) {
                        PresenceAppLogEvent failedGeofenceUpdateEvent = new PresenceAppLogEvent();
                        failedGeofenceUpdateEvent.setPresencePresence(_present);
                        failedGeofenceUpdateEvent.setPresenceLocation(sendLocationName);
                        failedGeofenceUpdateEvent.setPresenceLocationId(sendLocationId);
                        failedGeofenceUpdateEvent.setPresenceLocationType("major");
                        failedGeofenceUpdateEvent.setPresenceType("geo");
                        failedGeofenceUpdateEvent.setPresenceMode("auto");
                        failedGeofenceUpdateEvent.setPresenceResultStatus(false);

                        Log.w(TAG, "Storing failed geofence presence update event: " + failedGeofenceUpdateEvent);

                        try {
                            // Serialized with the same JOM mapper that the repeat runnable uses to
                            // read it back, so the type information it needs survives.
                            String jsonRepresentation = JOM.getInstance().writeValueAsString(failedGeofenceUpdateEvent);
                            editor.putString("failed_geo_presence_update", jsonRepresentation);

                            BusProvider.getBus().post(new AppLogEvent()
                                    .setCategory("Add retry presence update")
                                    .setText("Detected a failed automatic geofence presence update. Storing " +
                                            "it locally for retry (later) when the user clicks the " +
                                            "notification/opens the dashboard of the app."));
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    else {
                        Log.w(TAG, "Remove (if any) stored failed geofence presence update event");
                        try {
                            String failedGeofenceUpdateEventStr = sp.getString("failed_geo_presence_update", "");

                            if (failedGeofenceUpdateEventStr != null && !failedGeofenceUpdateEventStr.equals("")) {
                                BusProvider.getBus().post(new AppLogEvent()
                                        .setCategory("Remove retry presence update")
                                        .setText("Detected a more recent presence update, removing any earlier stored " +
                                                "'failed automatic geo update', since its now overwritten by " +
                                                "something more recent. No need to retry this older failed update later."));
                            }

                            editor.remove("failed_geo_presence_update");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    // One commit covers both the store and the remove path.
                    editor.commit();

                    Log.w(TAG, "PresenceHandler - Updated the users presence to " + _present + " result: " + sendSuccess);

                    Log.w(TAG, "PresenceHandler - _doWarnAboutFailedUpdate: " + _doWarnAboutFailedUpdate);
                    // The flag is reset before checking the outcome, so one request leads to at
                    // most one warning.
                    if (_doWarnAboutFailedUpdate) {
                        _doWarnAboutFailedUpdate = false;

                        if (!sendSuccess) {
                            Log.w(TAG, "PresenceHandler - Updating the user presence failed. If needed (criteria: auto + state change), we should warn about a failed update");

                            Enum defaultPresenceMode = Settings.PRESENCE_MODES.AUTO;
                            String currentMode = sp.getString("presence_local_mode", defaultPresenceMode.toString());
                            Boolean differenceBetweenActualAndCurrent = false;

                            Log.w(TAG, "PresenceHandler - Last known presence data mode: " + currentMode);
                            Log.w(TAG, "PresenceHandler - Last known (ACTUAL succesfull) presence data state before (new [attempt]) update: " + currentUserAutoNotAbsoluteSettingState);

                            // A warning is due only if the failed attempt would have changed
                            // state: stored PRESENT with _present false, or stored NOT_PRESENT
                            // with _present true. Re-sending PRESENT while PRESENT is stored gives
                            // no warning.
                            if (currentUserAutoNotAbsoluteSettingState.equals(Settings.PRESENCE_STATES.PRESENT.toString()) && _present == false) {
                                Log.w(TAG, "PresenceHandler - Last known presence data state change detected (present -> not present): " + true);
                                differenceBetweenActualAndCurrent = true;
                            }
                            if (currentUserAutoNotAbsoluteSettingState.equals(Settings.PRESENCE_STATES.NOT_PRESENT.toString()) && _present == true) {
                                Log.w(TAG, "PresenceHandler - Last known presence data state change detected (not present -> present): " + true);
                                differenceBetweenActualAndCurrent = true;
                            }
                            if (differenceBetweenActualAndCurrent == false) {
                                Log.w(TAG, "PresenceHandler - Based on last known ACTUAL successful send presence data, " +
                                        "no state change was detected");
                            }

                            if (sendSuccess) {
                                Log.w(TAG, "WifiBase PresenceHandler - The update succeeded, no need to notify the user of any failure");
                            }

                            Log.w(TAG, "differenceBetweenActualAndCurrent: " + differenceBetweenActualAndCurrent);
                            // AUTO mode is required as well, so failures in manual mode never
                            // raise this notification.
                            if (currentMode.equals(defaultPresenceMode.toString()) && differenceBetweenActualAndCurrent
                            ) {
                                String notificationTitle = self.getResources().getString(R.string.presence_update_failed_title);
                                String notificationText = self.getResources().getString(R.string.presence_update_auto_failed);

                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                                // Android 8.0 and later need the "standby_tips" channel to exist
                                // before posting to it; creating an existing channel again is
                                // allowed.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
                                }

                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(self, "standby_tips")
                                                .setSmallIcon(R.drawable.ic_warning_white_24dp)
                                                .setAutoCancel(true)
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .setOnlyAlertOnce(true)
                                                .setContentTitle(notificationTitle)
                                                .setContentText(notificationText)
                                                .setStyle(new NotificationCompat.BigTextStyle()
                                                    .bigText(notificationText));

                                // Tapping opens MainActivity; FLAG_UPDATE_CURRENT with request
                                // code 0 reuses one PendingIntent for this target.
                                Intent notificationIntent = new Intent(self, MainActivity.class);
                                mBuilder.setContentIntent(
                                        PendingIntent.getActivity(
                                                self, 0, notificationIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT
                                        )
                                );

                                Notification notification = mBuilder.build();

                                if (notificationManager != null) {
                                    notificationManager.notify(FAILED_PRESENCE_NOTIFICATION_ID, notification);

                                    BusProvider.getBus().post(new AppLogEvent().setCategory("Notification")
                                            .setText("Shown warning notification to user: Automatic presence update " +
                                                    "failed. Users informed to click om the notification for " +
                                                    "retrying/fix it. "));

                                    // Records the time of this warning in the app events map
                                    // through trackStandByAppEvents.
                                    BusProvider.getBus().post(
                                            new StandByAppEvent("last_failed_automatic_presence_update_notification", "")
                                    );
                                }

                                EasyTracker tracker = EasyTracker.getTracker(getApplicationContext());
                                tracker.sendEvent("Presence", "AutoUpdate", "Failed", null);
                            }

                        }
                    }

                    // Any successful send removes an earlier failure warning.
                    if (sendSuccess) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(FAILED_PRESENCE_NOTIFICATION_ID);
                    }

                    // Logout path: sets the GCMKey resource to an empty string on the backend,
                    // then ends the REST session. A failing resource call is only printed and does
                    // not stop the logout.
                    if (_doLogout) {
                        try {
                            HashMap<String, Object> res = new HashMap<String, Object>();
                            String gcmKey = "";
                            res.put("GCMKey", gcmKey);

                            Log.w(TAG, "[FCM] Reset GCM key");
                            RestApi.getInstance().getStandByApi().setResources(res);
                            Log.w(TAG, "[FCM] Done resetting GCM key");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        RestApi.getInstance().logout();
                        _doLogout = false;
                        _logoutAgent = null;
                    }
                }
            }.start();
        }
    };

    /**
     * Shares the application context with MobileAgent, schedules the recurring task alarms and
     * registers receivers for location provider changes, WiFi network state and shutdown. Login is
     * not started here; onStartCommand or a LoginEvent does that.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        // _ctx is assigned inside the call, so both this class and MobileAgent use the same
        // application context.
        MobileAgent.setContext(_ctx = getApplication());


        BusProvider.getBus().post(new StandByAppEvent("service_standby_created", ""));

        // Each helper below tolerates a null AlarmManager by skipping the schedule while still
        // creating its PendingIntent.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        weeklyRecurringTask(alarmManager);

        dailyRecurringTask(alarmManager);

        hourlyRecurringTask(alarmManager);

        permissionCheckRecurringTask(alarmManager);

        versionUpdateCheckRecurringTask(alarmManager);

        // "android.location.PROVIDERS_CHANGED" fires when location providers are switched on or
        // off.
        this.gpsEventsReceiver = new LocationServiceEventsReceiver();
        this.registerReceiver(this.gpsEventsReceiver, new IntentFilter(
                "android.location.PROVIDERS_CHANGED"));

        this.wifiStateReceiver = new WifiStateReceiver();
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.registerReceiver(this.wifiStateReceiver, statusFilter);

        shutDownDeviceReceiver = new ShutDownDeviceReceiver();
        this.registerReceiver(this.shutDownDeviceReceiver, new IntentFilter(
                Intent.ACTION_SHUTDOWN));
    }

    /**
     * Repeats every INTERVAL_DAY * 3, i.e. three days, first firing about one day from now.
     * Setting the GMT zone does not change getTimeInMillis, which is an absolute instant. Inexact
     * RTC alarms do not wake the device and may be batched with others.
     */
    private void weeklyRecurringTask(AlarmManager alarmManager) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.add(Calendar.DATE, 1);

        // Every recurring task uses request code 0 but a different receiver class, so the
        // PendingIntents stay distinct; FLAG_CANCEL_CURRENT replaces one left by an earlier
        // onCreate.
        recurringWeeklyTasksPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, WeeklyTasksReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (alarmManager != null) {
            alarmManager.setInexactRepeating(
                    AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 3,
                    recurringWeeklyTasksPendingIntent);
        }
    }

    /**
     * Daily inexact alarm, first about 24 hours from now.
     */
    private void dailyRecurringTask(AlarmManager alarmManager) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.add(Calendar.DATE, 1);

        recurringDailyTasksPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, DailyTasksReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (alarmManager != null) {
            alarmManager.setInexactRepeating(
                    AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                    recurringDailyTasksPendingIntent);
        }
    }

    /**
     * Hourly inexact alarm, first about one hour from now.
     */
    private void hourlyRecurringTask(AlarmManager alarmManager) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.add(Calendar.HOUR, 1);

        recurringHourlyTasksPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, HourlyTasksReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (alarmManager != null) {
            alarmManager.setInexactRepeating(
                    AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR,
                    recurringHourlyTasksPendingIntent);
        }
    }

    /**
     * RTC_WAKEUP alarm starting now, so the permission check fires at once and then about daily,
     * waking the device if needed; setRepeating is inexact on API 19 and later.
     */
    private void permissionCheckRecurringTask(AlarmManager alarmManager) {
        recurringPermissionCheckTasksPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, DailyPermissionCheck.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (alarmManager != null) {
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, recurringPermissionCheckTasksPendingIntent);
        }
    }

    /**
     * Scheduled only when the app setting app_requirements__update_needed_check is true; otherwise
     * the PendingIntent stays null and logout skips cancelling it.
     */
    private void versionUpdateCheckRecurringTask(AlarmManager alarmManager) {
        StandByApplication appContext = (StandByApplication) getApplication();
        AppSettings appSettings = appContext.getAppSettings();

        if(appSettings.getBoolSetting("app_requirements__update_needed_check")) {
            recurringVersionUpdatePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, DailyVersionUpdateCheckReceiver.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);

            if (alarmManager != null) {
                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, recurringVersionUpdatePendingIntent);
            }
        }
    }

    /**
     * Stops the helper services started during login and unregisters the three receivers from
     * onCreate. Queued WiFi and presence-repeat runnables are removed so they do not fire after
     * destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Posted after super.onDestroy, so the app event is still recorded through this instance
        // if the bus registration outlives that call.
        BusProvider.getBus().post(new StandByAppEvent("service_standby_destroyed", ""));

        stopService(new Intent(this, BluetoothAlarmButtonService.class));
        Log.d(TAG, "onDestroy: BluetoothAlarmButtonService");

        stopService(new Intent(this, beaconService));
        Log.d(TAG, "onDestroy: beaconService");

        stopService(new Intent(this, meridianBeaconScanService));
        Log.d(TAG, "onDestroy: arubaBeaconScanService");

        stopService(new Intent(this, MultiGeofenceService.class));
        Log.d(TAG, "onDestroy: MultiGeofenceService");

        unregisterReceiver(this.wifiStateReceiver);
        Log.d(TAG, "onDestroy: wifiStateReceiver");

        unregisterReceiver(this.gpsEventsReceiver);
        Log.d(TAG, "onDestroy: gpsEventsReceiver");

        unregisterReceiver(this.shutDownDeviceReceiver);
        Log.d(TAG, "onDestroy: shutDownDeviceReceiver");

        wifiBaseScanHandler.removeCallbacks(wifiBaseScanRunnable);
        intervalBasedPresenceRepeatHandler.removeCallbacks(intervalBasedPresenceRepeatRunnable);
    }

    /**
     * Called when the user removes the app's task; any exception from the superclass is printed so
     * it does not bring down the service.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");

        try {
            super.onTaskRemoved(rootIntent);
            Log.d(TAG, "onTaskRemoved: MobileAgent " + _agentName + " -> " + _ma);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes foreground first, since a service started with startForegroundService must call
     * startForeground promptly. A boot_type of "boot" or "update" opens the 60-second failed-login
     * notice window and logs in with stored credentials. Returns START_STICKY so the system
     * recreates the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        startForeground(false);

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // && binds tighter than ||, so this reads as (key present and "boot") or (key
                // present and "update").
                if (extras.containsKey("boot_type") && extras.getString("boot_type").equals("boot") ||
                    extras.containsKey("boot_type") && extras.getString("boot_type").equals("update")) {

                    notifyAboutFailedLoginStartTimepointMs = System.currentTimeMillis();

                    BusProvider.getBus().post(new AppLogEvent()
                            .setCategory("Reboot")
                            .setText("Device rebooted or app is updated. Starting StandByService [Boot type = " +
                                    extras.getString("boot_type") + "]"));

                    // connect(null) fills the event from stored credentials and runs the login on
                    // its own thread.
                    connect(null);
                }

                if (extras.containsKey(START_REASON)) {
                    BusProvider.getBus().post(new AlarmingAppLogEvent().setText(
                            "StandBy Service start reason: " +
                                    extras.getString(START_REASON)
                    ));
                }
            }
        }

        // Superclass handling runs after this class's boot handling; its return value is ignored
        // in favour of START_STICKY.
        super.onStartCommand(intent, flags, startId);

        Log.w(TAG, "[onStartCommand] Current set active agent/user: " + _agentName);

        return START_STICKY;
    }

    /**
     * Local binder: clients in the same process cast the IBinder from onBind to this type and call
     * getService.
     */
    public class StandByServiceBinder extends Binder {
        public StandByService getService() {
            return StandByService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return eveBinder;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return mAllowRebind;
    }

    /**
     * Logs in and brings the session up. A null event, or one without a username, is filled from
     * stored preferences; an empty username or password stops here with no event. The REST login,
     * agent connect and loading run on a new thread so bus delivery is not blocked. Success
     * requires the agent's password to equal the one supplied; failures post a failed state and,
     * within the boot window, notify and soft-logout.
     */
    @Subscribe
    public void connect(LoginEvent e) {
        Log.w(TAG, "[EveServive] Connect LoginEvent");

        // Direct calls from onStartCommand pass null; the last constructor argument labels where
        // the login came from.
        if (e == null) {
            e = new LoginEvent(null, null, null, null, null, "StandByService-connect");
        }

        if (e.getUsername() == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_ctx);
            String username = sp.getString(XMPP_USERNAME_KEY, "");
            String password = sp.getString(XMPP_PASSWORD_KEY, "");
            String originalPassword = sp.getString(XMPP_ORIGINAL_PASSWORD_KEY, "");
            String server = sp.getString(HTTP_ENDPOINT, "");
            String location = sp.getString(LOGIN_LOCATION_LEVEL, "");

            e.setUsername(username);
            e.setPassword(password);
            e.setOriginalPassword(originalPassword);
            e.setServer(server);
            e.setLocation(location);
        }

        // Checked after filling, so after logout, which blanks the stored passwords, a
        // stored-credential login stops here.
        if (e.getUsername().equals("") || e.getPassword().equals("")) {
            return;
        }

        _agentName = MOBILE_AGENT + e.getUsername();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        Log.i(TAG, "Trying to find MobileAgent: " + _agentName);

        final LoginEvent finalE = e;
        new Thread() {
            public void run() {

                try {
                    // RestApi.login returns the user ID used from here on; it replaces the
                    // username in the event, so _agentName and LOGGED_IN_USER_ID use the returned
                    // value.
                    String username = RestApi.getInstance().login(
                            finalE.getUsername(),
                            finalE.getPassword(),
                            finalE.getServer()
                    );

                    finalE.setUsername(username);

                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(LOGGED_IN_USER_ID, username);
                    editor.commit();
                } catch (Exception e) {
                    EasyTracker tracker = EasyTracker.getTracker(getApplicationContext());
                    tracker.sendEvent("Sessions", "LoginFailedREST", finalE.getUsername(), null);

                    notifyUserOfFailedLReloginDuringReboot(LOGIN_STATE__FAILED);
                    BusProvider.getBus().post(new LoginStateChangeEvent(LOGIN_STATE__FAILED));
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return;
                }

                _agentName = MOBILE_AGENT + finalE.getUsername();

                Log.i(TAG, "Trying to find MobileAgent: " + _agentName);

                // When _ma is still null, getMobileAgent inside these calls creates an agent and
                // calls connect again with stored credentials.
                sendUserDeviceInfoToRemoteServer(null);

                sendKeepAliveSignalToBackend(null);

                // A fresh agent replaces any existing one, including one created by getMobileAgent
                // just above.
                _ma = new MobileAgent();

                try {
                    // A connect exception is only recorded; the password comparison below then
                    // decides the outcome.
                    _ma.connect(
                            finalE.getUsername(), finalE.getPassword(),
                            finalE.getOriginalPassword());
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                try {
                    // If connect left the password null, getPassword().equals throws and the catch
                    // below reports a system failure rather than a wrong password.
                    if (_ma.getPassword().equals(finalE.getPassword())) {

                        // Order matters: the developer flag must be loaded before
                        // startIntervalBasedPresenceUpdateRepeater reads it, and
                        // preloadDataOnlogin runs synchronously so settings such as the roaming
                        // toggle are in place before postloadDataOnlogin starts the WiFi check.
                        setIfDeviceIsDeveloper();

                        initBluetoothAlarmingService();

                        preloadDataOnlogin();

                        initBeaconService();

                        // Reduces to: on Android 10 or later without background location
                        // permission, skip the geofence service; a later
                        // UserAcceptedLocationPermissionEvent starts it. Below Android 10 it is
                        // initialised directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                                !CheckPermissions.checkAccessBackgroundPermissions(getApplicationContext()))) {
                            BusProvider.getBus().post(new AppLogEvent().setCategory("Presence")
                                    .setText("Cancelled starting geofence right now due to lack of correct permissions " +
                                            "(if Android 10+ -> background location permission). Will try again when user " +
                                            "gives correct permissions"));
                        }
                        else {
                            initPresenceGeofenceService("connect");
                        }

                        BusProvider.getBus().post(new LoginStateChangeEvent(LOGIN_STATE__SUCCESS));

                        postloadDataOnlogin();

                        // Rebuilds the foreground notification now that the username is known, so
                        // it shows the user instead of the app name.
                        startForeground(false);

                        updateAppWidgets();

                        // The first repeat comes after minimumPresenceRepeatInterval, not
                        // immediately.
                        startIntervalBasedPresenceUpdateRepeater();
                    } else {
                        Log.e(TAG, "Failed to reconnect MobileAgent " + _agentName + " due to a wrong password.");

                        notifyUserOfFailedLReloginDuringReboot(LOGIN_STATE__FAILED);

                        EasyTracker tracker = EasyTracker.getTracker(getApplicationContext());
                        tracker.sendEvent("Sessions", "LoginFailedWrongPassword", finalE.getUsername(), null);
                        BusProvider.getBus().post(new LoginStateChangeEvent(LOGIN_STATE__FAILED));
                    }
                } catch (Exception ex) {
                    // Any exception in the startup steps above, including the password check, is
                    // reported as a system failure.
                    Log.w(TAG, "Failed to reconnect the existing agent [" + _agentName + "] for this user");

                    notifyUserOfFailedLReloginDuringReboot(LOGIN_STATE__FAILED_SYSTEM);

                    EasyTracker tracker = EasyTracker.getTracker(getApplicationContext());
                    tracker.sendEvent("Sessions", "LoginFailXmppReconExiAgent", finalE.getUsername(), null);
                    BusProvider.getBus().post(new LoginStateChangeEvent(LOGIN_STATE__FAILED_SYSTEM));

                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }.start();
    }


    /**
     * Uploads device and app details as user resources: the FCM token when non-empty, an
     * appVersion string and an app_android object with permissions, build and device data and the
     * stored app events. It returns early without an agent, and the upload is skipped when RestApi
     * has no session token, for example before login completes.
     */
    @Subscribe
    public void sendUserDeviceInfoToRemoteServer(TriggerUserResourceRemoteServerUpdateEvent e) {
        if (e == null) {
            Log.w(TAG, "sendUserDeviceInfoToRemoteServer direct call");
        } else {
            Log.w(TAG, "sendUserDeviceInfoToRemoteServer call via busprovider");
        }

        if (getMobileAgent() == null) {
            Log.w(TAG, "sendUserDeviceInfoToRemoteServer not executed since there is no mobile agent available (no logged in user?)");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    String token = FirebaseInstanceId.getInstance().getToken();

                    Log.i(TAG, "[FCM] Device registered with ID = " + token);

                    HashMap<String, Object> res = new HashMap<String, Object>();
                    // An empty or null token leaves GCMKey out of the map, so no key entry is
                    // sent.
                    if (token != null && !token.isEmpty()) {
                        res.put("GCMKey", token);
                    } else {
                        Log.i(TAG, "[FCM] FCM ID is empty, not sending it to the backend ");
                    }

                    try {
                        res.put("appVersion", "Android OS " + Build.VERSION.RELEASE + " (" + Build.VERSION.CODENAME + ")" +
                                " / 2.31.2 (1652083800)");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        HashMap<String, Object> dataObj = new HashMap<String, Object>();
                        // Upload time in epoch milliseconds, marking how fresh the rest of the
                        // data is.
                        dataObj.put("data_freshness", System.currentTimeMillis());

                        dataObj.put("permissions", RequirementsFragment.getMapOfAllPermissions(getApplicationContext()));

                        HashMap<String, Object> appObj = new HashMap<String, Object>();
                        appObj.put("version", "2.31.2");
                        appObj.put("version_code", 1652083800);
                        appObj.put("application_id", "com.velrovia.standby");
                        appObj.put("build_type", "release");
                        appObj.put("build_flavor", "StandBy");
                        appObj.put("debug_version", false);
                        try {
                            String currentAppPackageName = getApplicationContext().getPackageName();
                            appObj.put("package", currentAppPackageName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dataObj.put("app", appObj);

                        HashMap<String, HashMap<String, Object>> appEventData = new HashMap<String, HashMap<String, Object>>();
                        try {
                            // Loads the stored app event map described at trackStandByAppEvents; a
                            // read failure keeps the empty map.
                            appEventData = getAppEvents();
                            appEventData.putAll(appEventData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        dataObj.put("app_events", appEventData);


                        HashMap<String, Object> deviceObj = new HashMap<String, Object>();
                        deviceObj.put("brand", Build.BRAND);
                        deviceObj.put("device", Build.DEVICE);
                        deviceObj.put("model", Build.MODEL);
                        deviceObj.put("product", Build.PRODUCT);
                        deviceObj.put("manufacturer", Build.MANUFACTURER);
                        deviceObj.put("serial", Build.SERIAL);
                        deviceObj.put("versioncodename", Build.VERSION.CODENAME);
                        deviceObj.put("versionrelease", Build.VERSION.RELEASE);
                        deviceObj.put("sdk", "" + Build.VERSION.SDK_INT);

                        dataObj.put("device", deviceObj);

                        // Each inner block catches its own errors, so a failure while gathering
                        // the app_android data still lets the token and version upload go out.
                        res.put("app_android", dataObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String sessionToken = RestApi.getInstance().getSessionToken();

                    // Without a non-empty session token the request is skipped with no log entry.
                    if (sessionToken != null && !sessionToken.equals("")) {
                        RestApi.getInstance().getStandByApi().setResources(res);
                    }
                } catch (RetrofitError e) {
                    // RetrofitError is handled before the general catch so network errors are only
                    // printed, while other errors are also reported to Crashlytics.
                    Log.i(TAG, "[RESOURCES][FCM] Couldn't set the resource(s)");
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.i(TAG, "[RESOURCES][FCM] An error occured while getting or setting the resources.");
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }.start();
    }

    /**
     * Sends the current time in milliseconds as the keepalive_android resource, under the same
     * agent and session-token conditions as the device info upload.
     */
    @Subscribe
    public void sendKeepAliveSignalToBackend(TriggerKeepAliveSignalToRemoteServerEvent e) {
        if (e == null) {
            Log.w(TAG, "sendKeepAliveSignalToBackend direct call");
        }
        else {
            Log.w(TAG, "sendKeepAliveSignalToBackend call via busprovider");
        }

        if (getMobileAgent() == null) {
            Log.w(TAG, "sendKeepAliveSignalToBackend not executed since there is no mobile agent available (no logged in user?)");
            return;
        }

        new Thread () {

            @Override
            public void run() {
                try {
                    HashMap<String, Object> res = new HashMap<String,Object>();

                    long currentTimestampMilliseconds = System.currentTimeMillis();
                    res.put("keepalive_android", currentTimestampMilliseconds);

                    String sessionToken = RestApi.getInstance().getSessionToken();

                    if (sessionToken != null && !sessionToken.equals("")) {
                        RestApi.getInstance().getStandByApi().setResources(res);
                    }
                } catch (RetrofitError e){
                    Log.i(TAG, "[RESOURCES][FCM] Couldn't set the resource(s)");
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.i(TAG, "[RESOURCES][FCM] An error occured while getting or setting the resources.");
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }.start();
    }

    /**
     * Warns about a failed automatic login only inside the window that onStartCommand opens on a
     * boot or update start. Example: start at T, failure at T+20 s gives 20000 <= 60000, so the
     * user is notified and softLogout(false) stops the service without opening the login screen; a
     * failure at T+90 s only logs.
     */
    public void notifyUserOfFailedLReloginDuringReboot(String subject) {
        final int notificationId = FAILED_LOGIN_AFTER_REBOOT_NOTIFICATION_ID;

        long NotifyUserUntilTime = StandByService.notifyAboutFailedLoginStartTimepointMs +
                NOTIFY_ABOUT_FAILED_LOGIN_INTERVAL_MS;
        long currentTime = System.currentTimeMillis();

        Log.w(TAG, "Notify maxTime: " + String.valueOf(NotifyUserUntilTime));
        Log.w(TAG, "Notify currentTime: " + String.valueOf(currentTime));

        if (currentTime <= NotifyUserUntilTime) {
            Log.w(TAG, "Notify user of failed login after the reboot");

            BusProvider.getBus().post(new AppLogEvent()
                    .setCategory("Reboot")
                    .setText("ERROR: Device rebooted, but could not automatically extend user session (login) " +
                            "in StandByService"));

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Android 8.0 and later need the tips channel before this notification can be posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
            }

            String notificationContentTitle = self.getResources().getString(R.string.login_failed_after_reboot_title);
            String notificationContentContent = self.getResources().getString(R.string.login_failed_after_reboot_text);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(self, "standby_tips")
                            .setSmallIcon(R.drawable.ic_warning_white_24dp)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setOnlyAlertOnce(true)
                            .setContentTitle(notificationContentTitle)
                            .setContentText(notificationContentContent)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notificationContentContent));


            // Tapping opens LoaderActivity.
            Intent notificationIntent = new Intent(self, LoaderActivity.class);


            mBuilder.setContentIntent(
                    PendingIntent.getActivity(
                            self, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
            );

            if (notificationManager != null) {
                Notification notification = mBuilder.build();
                notificationManager.notify(notificationId, notification);
            }

            EasyTracker tracker = EasyTracker.getTracker(getApplicationContext());
            tracker.sendEvent("Login", "FailedAfterReboot", "NotifyUser", null);

            // Soft logout keeps stored credentials and preferences, so a later login can use them
            // again.
            this.softLogout(false);
        } else {
            Log.w(TAG, "Dont notify user of failed login (possibly in the background)");
        }
    }

    /**
     * Settings and location identifiers reload on separate threads, so neither waits for the
     * other; postProcessSettings runs only after the settings arrive.
     */
    @Subscribe
    public void reloadSettings(RequestSettingsReloadEvent e) {
        BusProvider.getBus().post(
                new StandByAppEvent("reloaded_settings_and_locations_data", "")
        );

        new Thread() {
            public void run() {
                runGetSettings();
            }
        }.start();

        new Thread() {
            public void run() {
                try {
                    // Errors here, including a null agent, are only printed.
                    getMobileAgent().loadLocationIdentifierInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Records the reload as an app event, then fetches all members on a worker thread.
     */
    @Subscribe
    public void reloadUsers(RequestUsersReloadEvent e) {
        BusProvider.getBus().post(
                new StandByAppEvent("reloaded_users_data", "")
        );

        new Thread() {
            public void run() {
                runGetAllMembers();
            }
        }.start();

    }

    /**
     * Records the reload, then loads group members on a worker thread; exceptions there are not
     * caught.
     */
    @Subscribe
    public void reloadGroups(RequestGroupsReloadEvent e) {
        BusProvider.getBus().post(
                new StandByAppEvent("reloaded_groups_data", "")
        );

        new Thread() {
            public void run() {
                getMobileAgent().loadGroupMembers();
            }
        }.start();
    }

    @Subscribe
    public void reloadOwnLocationGeofences(RequestOwnLocationGeofencesReloadEvent e) {
        reloadOwnLocationGeofences();
    }

    /**
     * Fetches the user's own location geofences on a new thread; results are handled inside the
     * runnable.
     */
    private void reloadOwnLocationGeofences () {
        BusProvider.getBus().post(
                new StandByAppEvent("reloaded_own_location_geofences_data", "")
        );

        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable run;

                OwnLocationGeofencesRefreshRunnable.Request req = new OwnLocationGeofencesRefreshRunnable.Request();
                OwnLocationGeofencesRefreshRunnable.Response resp = new OwnLocationGeofencesRefreshRunnable.Response();
                run = new OwnLocationGeofencesRefreshRunnable(getMobileAgent(), req, resp, self);
                run.run();
            }
        }).start();
    }

    /**
     * Runs on the login thread, one fetch after another in this order: profile, settings with
     * BSSID post-processing, location identifiers, alarm template, channels, domain ID, presence
     * mode and members. The own-location geofence refresh is the only step moved to its own
     * thread.
     */
    private void preloadDataOnlogin() {
        runGetOwnProfileData();
        runGetSettings();

        getMobileAgent().loadLocationIdentifierInfo();

        runGetAlarmTemplate();
        runGetChannels();
        runGetDomainId();
        runGetPresenceMode();
        runGetAllMembers();

        reloadOwnLocationGeofences();
    }

    /**
     * Runs after the success event: tags crash reports, requests the version check and runs a WiFi
     * check that may warn about a failed presence update.
     */
    private void postloadDataOnlogin() {
        setCrashlyticsMetadataForCurrentUser();

        runVersionCheck();
        runWifiSSIDCheck(true);
    }

    /**
     * Read on each login, so a changed preference takes effect the next time the session is built.
     */
    public void setIfDeviceIsDeveloper() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        _deviceIsDeveloper = sp.getBoolean("IS_DEVELOPER", false);
    }

    public boolean getIfDeviceIsDeveloper() {
        return _deviceIsDeveloper;
    }

    /**
     * Starts the Bluetooth alarm button service only when its setting is on and an adapter exists
     * and is enabled; in the other two cases the setting is switched off so later logins skip it.
     */
    public void initBluetoothAlarmingService() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean(getResources().getString(R.string.setting_alarm_with_bluetooth_button_key), false)) {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (ba == null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getResources().getString(R.string.setting_alarm_with_bluetooth_button_key), false);
                editor.commit();
            }
            else if (!ba.isEnabled()) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getResources().getString(R.string.setting_alarm_with_bluetooth_button_key), false);
                editor.commit();
            } else {
                startService(new Intent(this, BluetoothAlarmButtonService.class));
            }
        }
    }

    /**
     * Only the "beacons" minor mode, compared case-insensitively, starts the beacon service; other
     * modes leave it as it is.
     */
    public void initBeaconService() {
        String detection_minor = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.setting_presence_detection_minor_key),
                "");

        Log.w(TAG, "Minor mode: " + detection_minor);
        if (detection_minor.equalsIgnoreCase("beacons")) {
            startService(new Intent(this, beaconService));
        }
    }

    /**
     * The Intent is rebuilt on each call and the service started only in the "geo" major mode;
     * startService on a running service just delivers another onStartCommand.
     */
    public void initPresenceGeofenceService() {
        String majorMode = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.setting_presence_detection_major_key), "");

        Log.w(TAG, "Major mode: " + majorMode);
        generatePresenceGeofenceService(this);
        if (majorMode.equalsIgnoreCase("geo")) {
            startService(presenceGeofenceService);
        }
    }

    /**
     * Records which path triggered the init, e.g. source "connect" gives the app event
     * "geofence_service_init_triggered_via_connect".
     */
    public void initPresenceGeofenceService(String serviceCallSource) {
        if (serviceCallSource != null) {
            BusProvider.getBus().post(new StandByAppEvent("geofence_service_init_triggered_via_" + serviceCallSource, ""));
        }
        initPresenceGeofenceService();
    }

    @Subscribe
    public void onUserAcceptedLocationPermission(UserAcceptedLocationPermissionEvent e) {
        Log.w(TAG, "Incoming event: UserAcceptedLocationPermissionEvent -> Restart geofence service, IF it should be running");
        initPresenceGeofenceService("acceptlocationpermission");
    }

    /**
     * Waits 5000 ms before reinitialising, so several restart requests close together each
     * schedule their own init. new Handler() binds to the looper of the thread delivering the
     * event; on a thread without one it throws, and the catch records that.
     */
    @Subscribe
    public void onRestartGeofenceServiceEvent(RestartGeofenceServiceEvent e) {
        Log.w(TAG, "Incoming event: RestartGeofenceServiceEvent");

        try {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                Log.w(TAG, "Delayed geofence restart handler");
                BusProvider.getBus().post(new StandByAppEvent("geofence_service_restart_triggered", ""));

                if (e.getOrigin() != null) {
                    BusProvider.getBus().post(new StandByAppEvent("geofence_service_restart_triggered_via_" + e.getOrigin(), ""));
                }


                initPresenceGeofenceService("restart-request");
            }, 5000);
        } catch (Exception error) {
            error.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(error);
        }
    }

    /**
     * Static so callers without a service instance can build the same Intent; it overwrites the
     * shared presenceGeofenceService field.
     */
    public static void generatePresenceGeofenceService(Context c)
    {
        presenceGeofenceService = new Intent(c, MultiGeofenceService.class);
        presenceGeofenceService.putExtra(MultiGeofenceService.TYPE_EXTRA, MultiGeofenceService.TYPE.PRESENCE);
    }

    /**
     * Reads and logs the user and domain on a worker thread; a null agent or other failure is only
     * logged.
     */
    public void setAnalyticsDimensionsForCurrentUser() {

        new Thread() {
            @Override
            public void run() {
                try {
                    MobileAgent ma = getMobileAgent();
                    String username = ma.getUsername();
                    String domain = ma.getDomain();

                    Log.w(TAG, "[Analytics] Google Analytics dimensions data tracked; User: " + username + ", Domain: " + domain);

                }
                catch (Exception e) {
                    Log.w(TAG, "[Analytics] Google Analytics data tracked; none");
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Tags crash reports with the user, domain and backend host and protocol. The host is
     * shortened by removing the backend's fixed domain suffix, slashes and dots, so a host made of
     * the label "abc" plus that suffix gives "abc"; if URL parsing fails the raw endpoint string
     * and an empty protocol are sent.
     */
    public void setCrashlyticsMetadataForCurrentUser() {

        new Thread() {
            @Override
            public void run() {
                try {
                    MobileAgent ma = getMobileAgent();
                    String username = ma.getUsername();
                    String domain = ma.getDomain();

                    FirebaseCrashlytics.getInstance().setUserId(username);

                    FirebaseCrashlytics.getInstance().setCustomKey("standby_domain", domain);

                    String backendServerIdentifier = RestApi.getInstance().getEndpoint();
                    String backendServerProtocol = "";
                    try {
                        URL url = new URL(backendServerIdentifier);
                        backendServerIdentifier = url.getHost();

                        if (backendServerIdentifier != null) {
                            backendServerIdentifier = backendServerIdentifier.replace(".newhost.example", "");
                            backendServerIdentifier = backendServerIdentifier.replace("/", "");
                            backendServerIdentifier = backendServerIdentifier.replace(".", "");
                        }

                        backendServerProtocol = url.getProtocol();
                    }

                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    FirebaseCrashlytics.getInstance().setCustomKey("standby_server", backendServerIdentifier);
                    FirebaseCrashlytics.getInstance().setCustomKey("standby_server_protocol", backendServerProtocol);

                    Log.w(TAG, "[Crashlytics] Crashlytics set meta data; User: " + username + ", " +
                            "Domain: " + domain + " / backendTag = " + backendServerIdentifier +
                            ", backendProtocol = " + backendServerProtocol);
                }
                catch (Exception e) {
                    Log.w(TAG, "[Crashlytics] Crashlytics data tracked; none");
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Posts the installed versionName as a TestVersion.Request, which onTestVersionRequest in this
     * class handles on a worker thread.
     */
    public void runVersionCheck() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            BusProvider.getBus().post(new TestVersion.Request(version));
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches profile data synchronously and caches it as JSON under user_data; a serialization
     * failure keeps the previous cache. Logout removes the key.
     */
    private void runGetOwnProfileData() {
        Runnable run;
        UserDataRefreshRunnable.Request r = new UserDataRefreshRunnable.Request();
        UserDataRefreshRunnable.Response resp = new UserDataRefreshRunnable.Response();
        run = new UserDataRefreshRunnable(getMobileAgent(), r, resp, this);
        run.run();

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            String jsonRepresentation = JOM.getInstance().writeValueAsString(resp.getData());
            editor.putString("user_data", jsonRepresentation);
            editor.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs on the caller's thread; both login preload and reloadSettings call it from worker
     * threads.
     */
    private void runGetSettings()
    {
        Runnable run;
        SettingsRefreshRunnable.Request req = new SettingsRefreshRunnable.Request();
        SettingsRefreshRunnable.Response resp = new SettingsRefreshRunnable.Response();
        run = new SettingsRefreshRunnable(getMobileAgent(), req, resp, this);
        run.run();

        postProcessSettings();
    }

    /**
     * Reads the roaming toggle and the backend's location-to-BSSID lists, then passes each pair to
     * the two-argument addBssidtoLocationName, which does not read the toggle, so server-listed
     * BSSIDs are stored even with roaming off. For example {"Main": [b1, b2]} adds two BSSIDs
     * under "Main".
     */
    private void postProcessSettings() {
        AppSettings appSettings = ((StandByApplication) getApplication()).getAppSettings();

        this.appSetting_shouldRoamBssids = appSettings.getBoolSetting("feature_bssid_roaming");

        Map<String, List<String>> bssidNodes = appSettings.getObjectSetting("presence_location_bssids",
                new TypeReference<Map<String, List<String>>>() {});

        Log.w(TAG, "BSSIDS from server settings: " + bssidNodes);
        if (bssidNodes != null) {
            for (Map.Entry<String, List<String>> entry : bssidNodes.entrySet()) {
                String fieldKeysKey = entry.getKey();
                Log.w(TAG, "[Settings] Post processing BSSIDs for location: " + fieldKeysKey);
                for (String bssidValue : entry.getValue()) {
                    Log.w(TAG, "[Settings] Location " + fieldKeysKey + " has BSSID: " + bssidValue);
                    addBssidtoLocationName(bssidValue, fieldKeysKey);
                }
            }
        }

        // The toggle state is logged on each settings load so the presence log shows which
        // behaviour was active.
        if (appSetting_shouldRoamBssids) {
            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("BSSID-Roaming")
                    .setPresenceLocation(null)
                    .setText("BSSID roaming ENABLED (decided by backend toggle)"));
        }
        else {
            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("BSSID-Roaming")
                    .setPresenceLocation(null)
                    .setText("BSSID roaming DISABLED (decided by backend toggle)"));
        }
    }

    private void runGetAlarmTemplate()
    {
        Runnable run;
        AlarmTemplateRefreshRunnable.Request req = new AlarmTemplateRefreshRunnable.Request();
        AlarmTemplateRefreshRunnable.Response resp = new AlarmTemplateRefreshRunnable.Response();
        run = new AlarmTemplateRefreshRunnable(getMobileAgent(), req, resp, this);
        run.run();

    }

    private void runGetPresenceMode()
    {
        Runnable run;
        PresenceModeDataRunnable.Request req = new PresenceModeDataRunnable.Request();
        PresenceModeDataRunnable.Response resp = new PresenceModeDataRunnable.Response();
        run = new PresenceModeDataRunnable(getMobileAgent(), req, resp, this);
        run.run();
    }

    private void runGetChannels()
    {
        Runnable run;
        ChannelsRefreshRunnable.Request req = new ChannelsRefreshRunnable.Request();
        ChannelsRefreshRunnable.Response resp = new ChannelsRefreshRunnable.Response();
        run = new ChannelsRefreshRunnable(getMobileAgent(), req, resp, this);
        run.run();
    }

    /**
     * Copies the agent's domain into user_domain_id; logout removes the key.
     */
    private void runGetDomainId()
    {
        String domain = getMobileAgent().getDomain();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user_domain_id", domain);
        editor.commit();
    }


    private void runGetAllMembers()
    {
        Runnable run;
        AllMembersGetRunnable.Request req = new AllMembersGetRunnable.Request();
        AllMembersGetRunnable.Response resp = new AllMembersGetRunnable.Response();
        run = new AllMembersGetRunnable(getMobileAgent(), req, resp, this);
        run.run();
    }

    /**
     * Calls the backend version check with one retry: relogin starts at 2; a 403 while it is 2
     * runs RestApi.reconnect and the loop repeats once (relogin becomes 1). Success sets it to 0
     * and the decrement makes it -1, ending the loop. A second 403 or any other error is rethrown,
     * caught below and printed, so no response event is posted.
     */
    @Subscribe
    public void onTestVersionRequest(final TestVersion.Request request) {
        new Thread() {
            @Override
            public void run() {
                try {
                    boolean resp = true;

                    int relogin = 2;
                    do {
                        try {
                            resp = RestApi.getInstance().getStandByApi().testVersion(
                                    request.getLocal(), false
                            );
                            relogin = 0;
                        }
                        catch (RetrofitError e) {
                            if (relogin > 1 && e.getResponse() != null &&
                                    e.getResponse().getStatus() == 403) {
                                RestApi.getInstance().reconnect();
                            } else {
                                throw e;
                            }
                        }
                    }
                    while ((--relogin) > 0);

                    BusProvider.getBus().post(new TestVersion.Response(resp));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Clears the session location on every connectivity change, so a location chosen on one
     * network is not reused on the next. A WiFi check then runs unless one ran within 1500 ms;
     * events at 0, 800 and 2000 ms run checks at 0 and 2000 only.
     */
    @Subscribe
    public void onNetworkConnectionUpdate(NetworkConnectionUpdateReceiver.NetworkConnectionUpdateEvent e) {
        Log.w(TAG, "Current network connection status: " + e.getConnectionStatus());

        setNetworkSessionLocation(null);

        // Debounce bursts of network events
        if (lastNetworkEvent + networkEventInterval < System.currentTimeMillis()) {
            lastNetworkEvent = System.currentTimeMillis();
            runWifiSSIDCheck(true);
        }
        else {
            Log.w(TAG, "WifiBase - Skipped WiFi base SSID check since the update is to soon after the previous one (within " +
                    networkEventInterval + "ms)");
        }
    }

    /**
     * Broadcasts APPWIDGET_UPDATE with every current widget ID to both widget providers, so they
     * redraw with the new session state.
     */
    private void updateAppWidgets() {
        Intent presenceWidgetIntent = new Intent(this, PresenceWidget.class);
        presenceWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        presenceWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(getApplication())
                        .getAppWidgetIds(new ComponentName(getApplication(), PresenceWidget.class)));
        sendBroadcast(presenceWidgetIntent);

        Intent alarmWidgetIntent = new Intent(this, AlarmWidget.class);
        alarmWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        alarmWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(getApplication())
                        .getAppWidgetIds(new ComponentName(getApplication(), AlarmWidget.class)));
        sendBroadcast(alarmWidgetIntent);
    }

    @Subscribe
    public void runWifiSSIDCheckOnRequest(RequestSSIDPresenceCheckEvent e) {
        Log.w(TAG, "Incoming RequestSSIDPresenceCheckEvent, running Wifi SSID presence check");
        runWifiSSIDCheck(true);
    }

    /**
     * Used by the not-present path of runWifiSSIDCheck to reset the BSSID.
     */
    public void setCurrentBssid(String currentBssid) {
        this.currentBssid = currentBssid;
    }

    /**
     * Decides WiFi-based presence. It reschedules the 40-minute fallback, reads the connected SSID
     * and BSSID, counts matches against the agent's stored SSID list and in "bssid" minor mode
     * posts BSSID changes. Then, in auto mode with major mode "wifi" or unset: one match means
     * present, several are resolved through the learned BSSID map or by asking the user, and other
     * cases fall through to not present plus optional tips.
     */
    private void runWifiSSIDCheck(boolean doWarnAboutFailedUpdate) {

        // The whole check is off when the backend setting feature_presence is false; the fallback
        // timer is then not rescheduled.
        final boolean featureDisabled = !(
                ((StandByApplication) getApplication()).getAppSettings().getBoolSetting("feature_presence")
        );
        if (featureDisabled) {
            Log.w(TAG, "Not running the WiFi SSID check due to the app settings");
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String currentMode = sp.getString("presence_local_mode", Settings.PRESENCE_MODES.AUTO.toString());

        String majorMode = sp.getString(getResources().getString(R.string.setting_presence_detection_major_key), "");
        String minorMode = sp.getString(getResources().getString(R.string.setting_presence_detection_minor_key), "");

        // Normalises missing values so the equals calls below cannot fail on null; an empty mode
        // counts as AUTO.
        if (currentMode == null || currentMode.equals("")) {
            Log.w(TAG, "WifiBase - Fixed currentMode: Set from null to default value (" + Settings.PRESENCE_MODES.AUTO.toString() + ")" );
            currentMode = Settings.PRESENCE_MODES.AUTO.toString();
        }
        if (majorMode == null) {
            Log.w(TAG, "WifiBase - Fixed majorMode: Set from null to default value (empty string)" );
            majorMode = "";
        }
        if (minorMode == null) {
            Log.w(TAG, "WifiBase - Fixed minorMode: Set from null to default value (empty string)" );
            minorMode = "";
        }

        Log.w(TAG, "[runWifiSSIDCheck] Presence mode: " + currentMode);
        Log.w(TAG, "[runWifiSSIDCheck] Major mode: " + majorMode);
        Log.w(TAG, "[runWifiSSIDCheck] Minor mode: " + minorMode);

        // Without a logged-in user the method returns before rescheduling, so the fallback timer
        // stops until something triggers a check again.
        if (getMobileAgent() == null || getMobileAgent().getUsername() == null || getMobileAgent().getUsername().equals("")) {
            Log.w(TAG, "WifiBase - Not running the check since no user is currently logged in");
            return;
        }

        Log.w(TAG, "WifiBase - " + getMobileAgent());
        Log.w(TAG, "WifiBase - " + getMobileAgent().getUsername());
        Log.w(TAG, "WifiBase - " + _agentName);
        Log.w(TAG, "WifiBase - runWifiSSIDCheck");

        // Removing before posting keeps exactly one fallback run queued however often the check is
        // triggered.
        wifiBaseScanHandler.removeCallbacks(wifiBaseScanRunnable);
        Log.w(TAG, "WifiBase - Cancelled the wifiBaseScanHandler runnable");

        requestNextWifiBaseCheck();
        Log.w(TAG, "WifiBase - Started a new wifiBaseScanHandler runnable");

        NetworkInfo networkInfo = null;
        ConnectivityManager connManager = null;
        try {
            connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (connManager != null)
        {
            try {
                // The WiFi network info is requested by type; the type check below is a second
                // guard on the returned object.
                networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Fixed IDs for the two tips so they can be cancelled once WiFi is on or a known network
        // is joined.
        final Integer ID__WIFI_ENABLED_TIP = 311171601;
        final Integer ID__WIFI_CONNECTED_TIP = 311171602;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
        }

            if (networkInfo != null) {
                Log.w(TAG, "WifiBase - Found NetworkInfo");
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    Log.w(TAG, "WifiBase - Found NetworkInfo of type WiFi");
                    if (networkInfo.isConnected()) {

                        Log.w(TAG, "WifiBase - WiFi is connected");


                        Log.w(GeofenceData.TAG, "WifiBase - Hide WiFi tip 1 [WiFi enabled] IF it was shown (otherwise this won't do anything and can be ignored)");
                        if (notificationManager != null) {
                            // Being connected shows WiFi is on, so the "enable WiFi" tip is
                            // removed.
                            notificationManager.cancel(ID__WIFI_ENABLED_TIP);
                        }

                        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

                        WifiInfo wifiInfo = wm.getConnectionInfo();

                        if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                            String ssid = wifiInfo.getSSID();
                            String bssid = wifiInfo.getBSSID();

                            // Without location permission Android reports "<unknown ssid>"; on
                            // Android 8.0 and 8.1 the active network's extra info is tried
                            // instead, and a connected network with no extra info gives an empty
                            // SSID.
                            if(ssid == null || ssid.equals("<unknown ssid>")) {
                                Log.d(TAG, "ssid: " + ssid);
                                FirebaseCrashlytics.getInstance().log("ssid: " + ssid);
                                if(Build.VERSION.SDK_INT== Build.VERSION_CODES.O || Build.VERSION.SDK_INT== Build.VERSION_CODES.O_MR1) {
                                    Log.d(TAG, "runWifiSSIDCheck: Is Android 8 or 8.1");
                                    FirebaseCrashlytics.getInstance().log("runWifiSSIDCheck: Is Android 8 or 8.1");

                                    NetworkInfo activeNetwork;
                                    if(connManager != null) {
                                        activeNetwork = connManager.getActiveNetworkInfo();
                                    }
                                    else {
                                        activeNetwork = null;
                                    }
                                    if (activeNetwork != null && activeNetwork.isConnected()) {
                                        ssid = activeNetwork.getExtraInfo();

                                        if (ssid == null) {
                                            ssid = "";
                                        }
                                    }
                                }
                            }

                            // An empty BSSID stands in for null so the string comparisons below
                            // cannot fail on it.
                            if (bssid == null) {
                                bssid = "";
                            }

                            Log.w(TAG, "WifiBase - Found connection info and the SSID: " + ssid + " (BSSID: " + 
                                    bssid + "). Let's check if it's a monitored one.");
                            int foundSSID = 0;

                            ArrayList<String> result = new ArrayList<String>();
                            try {
                                // A missing or unreadable "ssids" entry aborts the check, leaving
                                // presence unchanged; the fallback run has already been queued.
                                result = this.getMobileAgent().getState().get(
                                        "ssids", new TypeUtil<ArrayList<String>>() {}
                                );

                                Log.w(GeofenceData.TAG, "WifiBase - Check for SSIDs: " + result.toString());
                            }
                            catch (Exception e) {
                                Log.w(TAG, "WifiBase - No Wifi base SSIDs to check for; stopping Wifi scan for now. (dont even change user presence)");
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);

                                return;
                            }


                            // SSIDs come wrapped in double quotes; they are stripped and the name
                            // lowercased, so the quoted name Office becomes office. Each stored
                            // entry equal to it ignoring case adds one, so a name listed twice
                            // counts as two matches.
                            String matchSsid = ssid.replace("\"", "");
                            matchSsid = matchSsid.toLowerCase();

                            for (String entry : result) {
                                if (matchSsid.equalsIgnoreCase(entry)) {
                                    Log.w(TAG, "WifiBase - SSID match with a location");
                                    foundSSID += 1;
                                }
                            }

                            Log.w(GeofenceData.TAG, "WifiBase - SSID matches location count: " + foundSSID);

                            // Joined to a known network, so the "connect to WiFi" tip no longer
                            // applies.
                            if (foundSSID > 0) {
                                Log.w(GeofenceData.TAG, "WifiBase - Hide WiFi tip 2 [already connected to a known SSID network] IF it was shown (otherwise this won't do anything and can be ignored)");
                                notificationManager.cancel(ID__WIFI_CONNECTED_TIP);
                            }

                            // In "bssid" minor mode the beacon service is stopped, and a BSSID
                            // change, or the first BSSID after a reset, is posted as a
                            // minor-location update; the matching and non-matching branches post
                            // the same event and differ only in their logs.
                            if (minorMode.equalsIgnoreCase("bssid")) {
                                stopService(new Intent(this, DoBeaconService.class));
                                Log.d(TAG, "stop service: DoBeaconService");

                                if (foundSSID > 0) {
                                    Log.w(TAG, "WifiBase - BSSID detection has at least 1 SSID match ");

                                    if (currentBssid == null || !bssid.equals(currentBssid)) {
                                        Log.w(TAG, "WifiBase - BSSID is null OR changed while there is a match, send BSSID update event with current BSSID");

                                        BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent()
                                                .setBssid(bssid));

                                        BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                                .setPresenceLocationType("minor")
                                                .setPresenceMode("auto")
                                                .setPresenceType("bssid")
                                                .setPresencePresence(null)
                                                .setPresenceLocation(null)
                                                .setText("BSSID is null OR a change has been detected: " +
                                                        bssid + " [Previous: " + currentBssid + "]"));
                                    }
                                }
                                else {
                                    Log.w(TAG, "WifiBase - BSSID no matches");

                                    if (currentBssid == null || !bssid.equals(currentBssid)) {

                                        Log.w(TAG, "WifiBase - BSSID was null OR changed, send BSSID update event with BSSID=null");

                                        BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent()
                                                .setBssid(bssid));

                                        BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                                .setPresenceLocationType("minor")
                                                .setPresenceMode("auto")
                                                .setPresenceType("bssid")
                                                .setPresencePresence(null)
                                                .setPresenceLocation(null)
                                                .setText("BSSID was null OR a change was detected from null " +
                                                        "(no BSSID) to: " + bssid + " [Previous: " + currentBssid + "]"));

                                    }
                                }
                            }

                            // Stored in every minor mode, so a later switch to "bssid" compares
                            // against the current access point.
                            currentBssid = bssid;

                            // Manual mode, or any non-empty major mode other than "wifi", stops
                            // here so WiFi results do not override geofence presence.
                            if (currentMode.equals(Settings.PRESENCE_MODES.MANUAL.toString()) ||
                                    (!majorMode.equalsIgnoreCase("") && !majorMode.equalsIgnoreCase("wifi"))) {
                                Log.w(TAG, "[1] Not further processing the WiFi SSID check due to active geofence based presence service");
                                return;
                            }

                            // Exactly one match: present with the matched SSID. setUserPresence
                            // delays the send by 10 s when _ssid still holds a value from an
                            // earlier SSID update.
                            if (foundSSID == 1) {
                                Log.w(TAG, "WifiBase - Only 1 SSID match. Going to set user presence to true");
                                setUserPresence(true, matchSsid, doWarnAboutFailedUpdate);

                                BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                        .setPresenceLocationType("major")
                                        .setPresenceMode("auto")
                                        .setPresenceType("ssid")
                                        .setPresencePresence(true)
                                        .setPresenceLocation(null)
                                        .setText("SSID gedetecteerd (" + matchSsid + ")."));

                                EasyTracker tracker = EasyTracker.getTracker(getApplicationContext());
                                tracker.sendEvent("WiFiPresence", "IN", null, null);
                                return;
                            }

                            // Several locations share this SSID. A location already chosen in this
                            // network session first learns this BSSID and all visible same-SSID
                            // BSSIDs; a BSSID already in the map then decides the location without
                            // asking.
                            if (foundSSID > 1) {
                                String networkSessionLocation = getNetworkSessionLocation();
                                if (networkSessionLocation != null) {
                                    Log.w(TAG, "WifiBase - Adding BSSID " + bssid + " to location: " + networkSessionLocation);
                                    addBssidtoLocationName(bssid, networkSessionLocation, true);
                                }

                                String matchedLocationName = getLocationNameForBssid(bssid);
                                if (matchedLocationName != null) {
                                    Log.w(TAG, "WifiBase - User present at already known BSSID " + bssid + " location: " + matchedLocationName);
                                    // Sent as an SSID-type update that carries a location name and
                                    // no SSID, so updatePresenceRunnable uses its location-name
                                    // branch; the warning flag is passed as true.
                                    setUserPresence(
                                            SetUserPresenceEvent.TYPE.SSID,
                                            true,
                                            null,
                                            matchedLocationName,
                                            null,
                                            true,
                                            false);

                                    BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                            .setPresenceLocationType("major")
                                            .setPresenceMode("auto")
                                            .setPresenceType("ssid")
                                            .setPresencePresence(true)
                                            .setPresenceLocation(matchedLocationName)
                                            .setText("Multiple locations with same SSID [" + ssid + "], but " +
                                                    "BSSID [" + bssid + "] is known, so location is: " +
                                                    matchedLocationName + "."));

                                    // Saves the resolved name for this session without a BSSID, so
                                    // no further roaming entries are added here.
                                    setNetworkSessionLocation(
                                            new NetworkSessionLocationSetEvent()
                                                    .setLocationName(matchedLocationName)
                                    );
                                    return;
                                }

                                List<LocationIdentifier> results = new ArrayList<LocationIdentifier>();
                                try {
                                    results = this.getMobileAgent().getState().get(
                                            "location_identifiers",
                                            new TypeUtil<ArrayList<LocationIdentifier>>() {}
                                    );

                                    Log.w(TAG, "WifiBase - All location identifiers: " + results.toString());
                                }
                                catch (Exception e) {
                                    Log.w(TAG, "WifiBase - No location identifiers found (almost impossible, " +
                                            "because then we also cant have ssids...)");
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);

                                    // Returning here skips the not-present path, so presence stays
                                    // unchanged when the identifiers cannot be read.
                                    return;
                                }

                                List<LocationIdentifier> matchingIdentifiers = new ArrayList<LocationIdentifier>();

                                for (LocationIdentifier li : results) {
                                    // Keeps only identifiers that list the normalised current
                                    // SSID; their JSON becomes the choice offered to the user.
                                    if (li.getSsids().contains(matchSsid)) {
                                        matchingIdentifiers.add(li);
                                    }
                                }

                                // Mode is re-read from preferences; in AUTO mode the user picks
                                // the location through a notification that opens
                                // PresenceLocationActivity with the candidates and the BSSID as
                                // extras.
                                Enum defaultPresenceMode = Settings.PRESENCE_MODES.AUTO;
                                currentMode = sp.getString("presence_local_mode", defaultPresenceMode.toString());
                                if (currentMode.equals(defaultPresenceMode.toString())) {
                                    Intent intent = new Intent(this, PresenceLocationActivity.class);

                                    String locationIdentifiersStr = "";
                                    try {
                                        locationIdentifiersStr = JOM.getInstance().writeValueAsString(matchingIdentifiers);
                                        intent.putExtra("locationIdentifiers", locationIdentifiersStr);
                                        intent.putExtra("bssid", bssid);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                    // Request code 1 with FLAG_UPDATE_CURRENT replaces the extras
                                    // of an earlier selector PendingIntent, so the notification
                                    // carries the latest candidates.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    String multipleSSIDsMessage = getResources().getString(R.string.notification_location_detected_multiple_ssids_found_select_correct_location);

                                    Notification notification = new NotificationCompat.Builder(this, "standby_tips")
                                            .setContentTitle(getResources().getString(R.string.app_name))
                                            .setContentText(multipleSSIDsMessage)
                                            .setStyle(new NotificationCompat.BigTextStyle()
                                                .bigText(multipleSSIDsMessage))
                                            .setSmallIcon(R.drawable.ic_wifi)
                                            .setContentIntent(pendingIntent)
                                            .setOnlyAlertOnce(true)
                                            .build();

                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notification.defaults |= Notification.DEFAULT_ALL;

                                    // Fixed ID keeps a single selector notification visible; a
                                    // later one replaces it.
                                    notificationManager.notify(723531, notification);

                                    EasyTracker tracker = EasyTracker.getTracker(getApplicationContext());
                                    tracker.sendEvent("Presence", "SelectorNotification", "Shown", null);

                                    Log.w(TAG, "BSSID: " + bssid);

                                    BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                            .setPresenceLocationType("major")
                                            .setPresenceMode("auto")
                                            .setPresenceType("ssid")
                                            .setPresenceLocation("Multi")
                                            .setText("Multiple locations known with same current SSID [" + ssid + "]," +
                                                    " asking the user which one is the correct one [for current " +
                                                    "bssid: " + bssid + "]: " + locationIdentifiersStr));
                                    return;
                                }

                                // Outside AUTO mode unresolved multiple matches fall through, like
                                // zero matches, to the shared not-present path below.
                                Log.w(TAG, "WifiBase - Do not request the user to select the exact location " +
                                        "because the user is not in AUTO mode.");
                            }

                            Log.w(TAG, "WifiBase - The WiFi SSID does not match any of the monitored SSIDs.");
                        }
                        else {
                            Log.w(TAG, "WifiBase - Not found any connection info or  SSID");
                        }
                    }
                    else {
                        Log.w(TAG, "WifiBase - Not connected (yet) to the WiFi network");

                    }
                }
                else {
                    Log.w(TAG, "WifiBase - NetworkType is not WiFi although we specifically requested WiFi only");
                }
            }
            else {
                Log.w(TAG, "WifiBase - NetworkInfo is null");
            }

            // Same guard as before, needed because the not-connected and no-info paths reach this
            // point without having passed it.
            if (currentMode.equals(Settings.PRESENCE_MODES.MANUAL.toString()) ||
                    (!majorMode.equalsIgnoreCase("") && !majorMode.equalsIgnoreCase("wifi"))) {
                Log.w(TAG, "[2] Not further processing the WiFi SSID check due to active geofence based presence service");
                return;
            }

            Log.w(TAG, "WifiBase - Wifi criteria did not match, set users presence to false");

            // Resetting the BSSID makes the next match post a fresh minor-location update.
            this.setCurrentBssid(null);

            // Not present with an empty SSID; the non-null empty string sends
            // updatePresenceRunnable down its SSID branch.
            this.setUserPresence(false, "", doWarnAboutFailedUpdate);

            EasyTracker tracker = EasyTracker.getTracker(getApplicationContext());
            tracker.sendEvent("WiFiPresence", "OUT", null, null);

            final long currentTimeStamp = System.currentTimeMillis();

            // Tips are throttled three ways: the checker starts at most once per 60 s, the connect
            // tip at most every 432000000 ms (5 days) and the enable tip at most every 86400000 ms
            // (24 hours). The 60-second stamp is written before the thread starts, so a start that
            // finds no tip due still waits a minute.
            if (sp.getBoolean(getResources().getString(R.string.setting_presence_show_tip_notifications_key), true)) {
                boolean isTimeToRunCheckAgain = currentTimeStamp > (sp.getLong(SETTING_KEY__LAST_START_RUN_WIFI_CHECKS, 0) + 60000);

                if (isTimeToRunCheckAgain) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong(SETTING_KEY__LAST_START_RUN_WIFI_CHECKS, System.currentTimeMillis());
                    editor.commit();

                    // An unset major mode counts as WiFi mode for the tips.
                    final boolean majorModeIsWifi = majorMode.equalsIgnoreCase("wifi") || majorMode.equals("");

                    final boolean wifiConnectCheckShouldRun =
                            currentTimeStamp > (sp.getLong(SETTING_KEY__LAST_NOTIFY_CONNECT_WIFI, 0) + 432000000);

                    final boolean wifiEnabledCheckShouldRun =
                            currentTimeStamp > (sp.getLong(SETTING_KEY__LAST_NOTIFY_ENABLE_WIFI, 0) + 86400000);

                    Log.w(TAG, "WifiBaseChecker: MajorMode=" + majorModeIsWifi + ", WifiConnectCheckShouldRun=" + wifiConnectCheckShouldRun + ", WifiEnabledCheckShouldRun=" + wifiEnabledCheckShouldRun);

                    // Waits 20 s before looking, then re-checks the tip throttles against the time
                    // captured before the thread started.
                    Thread wifiBaseChecker = new Thread(() -> {

                        Log.w(TAG, "WifiBaseChecker - Started thread [and wait for 20000ms]");
                        try {
                            Thread.sleep(20000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        Log.w(TAG, "WifiBaseChecker - Running thread");

                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                        // Enabled WiFi leads to a scan for known but unjoined networks; disabled
                        // WiFi leads to the enable tip.
                        if (wifiManager.isWifiEnabled())
                        {
                            if (currentTimeStamp > (sp.getLong(SETTING_KEY__LAST_NOTIFY_CONNECT_WIFI, 0) + 432000000))
                            {
                                Log.w(TAG, "WifiBaseChecker - Start scanning for WiFi");
                                wifiManager.startScan();

                                IntentFilter intentFilter = new IntentFilter();
                                intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

                                // One-shot receiver: it unregisters itself after the first scan
                                // result, both on the error path and the normal path.
                                BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
                                    @Override
                                    public void onReceive(Context context, Intent intent) {

                                        Log.w(TAG, "WifiBaseChecker - Got a WiFi scan result");

                                        ArrayList<String> results = new ArrayList<String>();
                                        try {
                                            results = getMobileAgent().getState().get(
                                                    "ssids", new TypeUtil<ArrayList<String>>() {}
                                            );

                                            Log.w(GeofenceData.TAG, "WifiBaseChecker - Check for SSIDs: " + results.toString());
                                        }
                                        catch (Exception e) {
                                            Log.w(TAG, "WifiBaseChecker - No Wifi base SSIDs to check for; stopping now.");
                                            unregisterReceiver(this);
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);

                                            return;
                                        }

                                        String currentConnectedSsid = "";

                                        // The joined SSID is unquoted and lowercased so the scan
                                        // comparison can skip the network already in use.
                                        WifiInfo currentWifiConnectionInfo = wifiManager.getConnectionInfo();
                                        if (currentWifiConnectionInfo != null)
                                        {
                                            currentConnectedSsid = currentWifiConnectionInfo.getSSID();
                                            if (currentConnectedSsid != null) {
                                                currentConnectedSsid = currentConnectedSsid.replace("\"", "");
                                                currentConnectedSsid = currentConnectedSsid.toLowerCase();
                                            }

                                            Log.w(TAG, "WifiBaseChecker - Found current connected WiFi network: " + currentConnectedSsid);
                                        }

                                        List<ScanResult> wifiList = wifiManager.getScanResults();
                                        String foundKnownSSID = null;

                                        // Only strong signals of known SSIDs that the device is not connected to
                                        CHECK_ON_SSID_AND_SIGNAL_STRENGTH:
                                        for (ScanResult result : wifiList)
                                        {
                                            // With 10 levels, calculateSignalLevel returns 0 to 9;
                                            // results below 6 are skipped, so only the four
                                            // strongest levels count.
                                            if (WifiManager.calculateSignalLevel(result.level, 10) < 6) {
                                                continue;
                                            }
                                            for (String ssid : results) {
                                                // Scan result SSIDs carry no quotes, so they compare
                                                // directly with the stored list; the labeled break
                                                // stops at the first suitable network.
                                                if (result.SSID.equalsIgnoreCase(ssid) && !result.SSID.equalsIgnoreCase(currentConnectedSsid)) {
                                                    Log.w(TAG, "WifiBaseChecker - SSID Match (with no connection to it): " + ssid);
                                                    foundKnownSSID = ssid;
                                                    break CHECK_ON_SSID_AND_SIGNAL_STRENGTH;
                                                }
                                            }
                                        }

                                        if (foundKnownSSID != null) {

                                            NotificationManager notificationManager = (NotificationManager) self.getSystemService(Context.NOTIFICATION_SERVICE);

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
                                            }
                                            Intent undoIntent = new Intent(self, MainActivity.class);
                                            // Distinct request codes, 5 and 6 here and 3 and 4 for
                                            // the enable tip, keep the four PendingIntents from
                                            // replacing each other.
                                            PendingIntent mainActivityIntent = PendingIntent.getActivity(self, 5, undoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                            Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                                            PendingIntent wifiSettingsActivityIntent = PendingIntent.getActivity(self, 6, wifiSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                            Notification notificationWifiConnectedTip = new NotificationCompat.Builder(self, "standby_tips")
                                                    .setContentTitle(getResources().getString(R.string.standby_tip))
                                                    .setContentText(getResources().getString(R.string.standby_tip_connect_with_wifi_network, foundKnownSSID))
                                                    .setStyle(new NotificationCompat.BigTextStyle()
                                                        .bigText(getResources().getString(R.string.standby_tip_connect_with_wifi_network, foundKnownSSID)))
                                                    .setSmallIcon(R.drawable.ic_wifi)
                                                    .setContentIntent(mainActivityIntent)
                                                    .setAutoCancel(true)
                                                    .addAction(R.drawable.ic_wifi, getResources().getString(R.string.wifi_settings), wifiSettingsActivityIntent)
                                                    .build();

                                            notificationWifiConnectedTip.flags |= Notification.FLAG_AUTO_CANCEL;
                                            notificationWifiConnectedTip.defaults |= Notification.DEFAULT_ALL;

                                            if (notificationManager != null) {
                                                notificationManager.notify(ID__WIFI_CONNECTED_TIP, notificationWifiConnectedTip);
                                            }

                                            // The connect stamp is written only when the tip was
                                            // shown, so a scan with no candidate lets a later
                                            // check try again within the 5-day window.
                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putLong(SETTING_KEY__LAST_NOTIFY_CONNECT_WIFI, System.currentTimeMillis());
                                            editor.commit();

                                        } else {
                                            Log.w(TAG, "WifiBaseChecker - No known SSID can been seen -OR- device is already connected to a known SSID.");
                                        }

                                        unregisterReceiver(this);
                                    }
                                };

                                registerReceiver(broadcastReceiver, intentFilter);
                            }
                            else {
                                Log.w(TAG, "WifiBaseChecker - No need to run the 'connected " +
                                        " check");
                            }
                        }
                        else
                        {
                            if (currentTimeStamp > (sp.getLong(SETTING_KEY__LAST_NOTIFY_ENABLE_WIFI, 0) + 86400000)) {
                                Log.w(TAG, "WifiBasechecker - WiFi is disabled, Warn user about it and advise to turn it on");


                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
                                }

                                Intent undoIntent = new Intent(self, MainActivity.class);
                                PendingIntent mainActivityIntent = PendingIntent.getActivity(self, 3, undoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                                PendingIntent wifiSettingsActivityIntent = PendingIntent.getActivity(self, 4, wifiSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                Notification notificationWifiEnabledTip = new NotificationCompat.Builder(self, "standby_tips")
                                        .setContentTitle(getResources().getString(R.string.standby_tip))
                                        .setContentText(getResources().getString(R.string.standby_tip_enable_wifi))
                                        .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(getResources().getString(R.string.standby_tip_enable_wifi)))
                                        .setSmallIcon(R.drawable.ic_wifi)
                                        .setContentIntent(mainActivityIntent)
                                        .setAutoCancel(true)
                                        .addAction(R.drawable.ic_wifi, getResources().getString(R.string.wifi_settings), wifiSettingsActivityIntent)
                                        .build();

                                notificationWifiEnabledTip.flags |= Notification.FLAG_AUTO_CANCEL;
                                notificationWifiEnabledTip.defaults |= Notification.DEFAULT_ALL;

                                if (notificationManager != null) {
                                    notificationManager.notify(ID__WIFI_ENABLED_TIP, notificationWifiEnabledTip);
                                }

                                // Uses the editor created in the enclosing method, committed again
                                // from this worker thread.
                                editor.putLong(SETTING_KEY__LAST_NOTIFY_ENABLE_WIFI, System.currentTimeMillis());
                                editor.commit();
                            }
                            else {
                                Log.w(TAG, "WifiBasechecker - WiFi is disabled, but NOT warning user because we already did it recently");
                            }
                        }
                    });

                    // The thread starts only in WiFi major mode and when at least one of the two
                    // tips is due.
                    if (majorModeIsWifi && (wifiConnectCheckShouldRun || wifiEnabledCheckShouldRun)) {
                        Log.w(TAG, "WifiBaseChecker - Conditions to run the WiFi presence checker are met");
                        if (!wifiBaseChecker.isAlive()) {
                            Log.w(TAG, "WifiBaseChecker - Starting thread");
                            wifiBaseChecker.start();
                        }
                        else {
                            Log.w(TAG, "WifiBaseChecker - Not (re) spawning a thread and starting it. " +
                                    "The previous one is still active.");
                        }
                    }
                }
                else {
                    Log.w(TAG, "WifiBaseChecker - Not running the WiFi check thread again since it's already started within the last " + 60000 + "ms");
                }
            }
    }

    /**
     * Callers remove the queued runnable first, so each call leaves one fallback run pending.
     */
    private void requestNextWifiBaseCheck() {
        Log.w(TAG, "WifiBase - Requesting a new Wifi base scan update in " + minimumScanInterval + " ms");

        wifiBaseScanHandler.postDelayed(wifiBaseScanRunnable, minimumScanInterval);
    }

    /**
     * Stops the Meridian scanner first; only in the "meridian_beacons" minor mode does it then
     * fetch Meridian locations on a worker thread, where any Throwable is only printed.
     */
    public void startMeridianBluetoothRunnable() {
        stopService(new Intent(this, meridianBeaconScanService));

        String minorMode = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.setting_presence_detection_minor_key), "");
        if (minorMode.equalsIgnoreCase("meridian_beacons")) {
            new Thread(() -> {
                try {
                    Runnable run;
                    MeridianLocationsRunnable.Request req = new MeridianLocationsRunnable.Request();
                    MeridianLocationsRunnable.Response resp = new MeridianLocationsRunnable.Response();
                    run = new MeridianLocationsRunnable(getMobileAgent(), req, resp, this);
                    run.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Shorthand for an SSID-type update without location name or ID, used by runWifiSSIDCheck.
     */
    private void setUserPresence(boolean present, String ssid, boolean doWarnAboutFailedUpdate)
    {
        this.setUserPresence(SetUserPresenceEvent.TYPE.SSID, present, ssid, null, null, doWarnAboutFailedUpdate, false);
    }

    /**
     * Bus entry point; events cannot request the logout path, which only logout uses.
     */
    @Subscribe
    public void onSetUserPresenceEvent(SetUserPresenceEvent e) {
        setUserPresence(e.getTransitionType(), e.getPresence(), e.getSsid(), e.getLocationName(), e.getLocationId(),
                e.getDoWarnAboutFailedUpdate(), false);
    }

    /**
     * Stores a pending update and reschedules updatePresenceRunnable, cancelling a run not yet
     * started, so a burst collapses into one send of the latest values. The delay is 10000 ms for
     * an SSID-type update when _ssid is already set, otherwise 0 ms; for example a second SSID
     * update within 10 s replaces the first before it is sent. The logout path always uses 0 ms.
     */
    private void setUserPresence(SetUserPresenceEvent.TYPE transitionType, boolean present, String ssid, String locationName, String locationId, boolean doWarnAboutFailedUpdate, boolean doLogout) {
        int pendingWaitTime = 0;

        // A null type from a bus event is treated as SSID.
        if (transitionType == null) {
            transitionType = SetUserPresenceEvent.TYPE.SSID;
        }

        boolean isTransitionTypeSSID = (transitionType.equals(SetUserPresenceEvent.TYPE.SSID));

        // Captures the current agent before logout sets _ma to null.
        if (doLogout) {
            _doLogout = true;
            _logoutAgent = _ma;
        }
        else if ( (isTransitionTypeSSID) && (_ssid != null) ) {
            pendingWaitTime = 10000;
        }


        _transitionType = transitionType;
        Log.w(TAG, "Presence update transition type is now: " + _transitionType);

        _present = present;

        _ssid = ssid;
        _locationName = locationName;
        _locationId = locationId;

        // Quotes stripped so the backend receives the bare SSID.
        if (_ssid != null) {
            _ssid = ssid.replace("\"", "");
        }


        // Only ever set here; a later call without the flag does not clear a pending warning
        // request.
        if (doWarnAboutFailedUpdate) {
            this._doWarnAboutFailedUpdate = true;
        }

        Log.w(TAG, "[Wifibase] Going to run presence update runnable with interval: " + pendingWaitTime);

        updatePresenceHandler.removeCallbacks(updatePresenceRunnable);

        // postDelayed with 0 still runs after the current main-looper message finishes, never
        // inside this call.
        updatePresenceHandler.postDelayed(updatePresenceRunnable, pendingWaitTime);
    }

    /**
     * Stores, or with a null event or name clears, the session location. When the event also
     * carries a BSSID, that BSSID and every visible same-SSID BSSID are learned for the location,
     * subject to the roaming toggle.
     */
    @Subscribe
    public void setNetworkSessionLocation(NetworkSessionLocationSetEvent e) {
        String locationName = null;
        if (e != null && e.getLocationName() != null) {
            locationName = e.getLocationName();
        }

        Log.w(TAG, "Update networksession location name to: " + locationName);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(NETWORK_SESSION_LOCATION_FIELD, locationName);
        editor.commit();

        if (locationName != null && e != null && e.getBssid() != null) {
            addBssidtoLocationName(e.getBssid(), e.getLocationName(), true);
        }
    }

    /**
     * Returns null when no session location is stored, which runWifiSSIDCheck treats as "nothing
     * chosen yet".
     */
    public String getNetworkSessionLocation() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String locationName = sp.getString(NETWORK_SESSION_LOCATION_FIELD, null);

        Log.w(TAG, "Get networksession location name: " + locationName);
        return locationName;
    }

    /**
     * Honours the roaming toggle, unlike the two-argument overload. With doAddSameNetworkBssids
     * every visible access point broadcasting the current SSID is added as well, so three access
     * points of one network all map to the chosen location.
     */
    public void addBssidtoLocationName(String bssid, String locationName, boolean doAddSameNetworkBssids)
    {
        if (this.appSetting_shouldRoamBssids == false) {
            return;
        }
        addBssidtoLocationName(bssid, locationName);

        if (doAddSameNetworkBssids == true) {
            ArrayList<String> nextNetworkSessionBssidMatches = getAllVisibleNetworkBssids();
            Log.w(TAG, "Also adding all the nearby same network BSSIDs: " + nextNetworkSessionBssidMatches);

            for (String nextNetworkSessionBssid : nextNetworkSessionBssidMatches) {
                addBssidtoLocationName(nextNetworkSessionBssid, locationName);
            }
        }
    }

    /**
     * Reads the learned BSSID map from the agent's State; callers treat a null result as an empty
     * map.
     */
    public HashMap<String, HashSet<String>> getRoamedBssids() {
        final HashMap<String, HashSet<String>> locationsWithBssids = this.getMobileAgent().getState().get(
                STATE_BSSID_LOCATION_MAP_HISTORY, new TypeUtil<HashMap<String, HashSet<String>>>() {}
        );
        return locationsWithBssids;
    }

    /**
     * Adds one BSSID under a location and writes the whole map back to State only when it changed;
     * a null or empty map starts a new one. BSSIDs are stored as given, and
     * getLocationNameForBssid compensates by also trying lower and upper case.
     */
    public void addBssidtoLocationName(String bssid, String locationName) {
        HashMap<String, HashSet<String>> locationsWithBssids = getRoamedBssids();

        if (locationsWithBssids == null || locationsWithBssids.size() == 0) {
            Log.w(TAG, "No BSSID location map yet, lets start by creating a HashMap");


            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("BSSID-Roaming")
                    .setPresenceLocation(null)
                    .setText("No local BSSID location map yet, lets start by creating one"));

            locationsWithBssids = new HashMap<String, HashSet<String>>();
        }

        Log.w(TAG, "[Adding] locationsWithBssids = " + locationsWithBssids.toString());

        final com.velrovia.standby_vanilla.storage.State state = getMobileAgent().getState();

        if (locationsWithBssids.containsKey(locationName)) {
            Log.w(TAG, "Add given BSSID (" + bssid + ") to existing location (" + locationName + ")");

            HashSet<String> nextRoamBssidList = locationsWithBssids.get(locationName);
            // A duplicate BSSID leaves the map and State untouched.
            if (!nextRoamBssidList.contains(bssid)) {
                nextRoamBssidList.add(bssid);
                state.put(STATE_BSSID_LOCATION_MAP_HISTORY, locationsWithBssids);
            }
            else {
                Log.w(TAG, "BSSID " + bssid + " already configured for existing location: " + locationName + " (not adding it again)");
            }
        }

        else {
            Log.w(TAG, "Add given BSSID (" + bssid + ") to a new location (" + locationName + ")");

            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("BSSID-Roaming")
                    .setPresenceLocation(null)
                    .setText("Add BSSID " + bssid + " to new location: " + locationName));

            HashSet<String> nextBssidArray = new HashSet<String>();
            nextBssidArray.add(bssid);


            locationsWithBssids.put(locationName, nextBssidArray);
            state.put(STATE_BSSID_LOCATION_MAP_HISTORY, locationsWithBssids);
        }
    }

    /**
     * Returns the BSSIDs from the last cached scan whose SSID equals the connected SSID, ignoring
     * case; no new scan is started. Any error is recorded and the list gathered so far, possibly
     * empty, is returned.
     */
    private ArrayList<String> getAllVisibleNetworkBssids()
    {
        ArrayList<String> bssidList = new ArrayList<String>();

        try {
            Context context = getApplicationContext();
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
            List<ScanResult> scanResults = wifiManager.getScanResults();

            WifiInfo currentWifiConnectionInfo = wifiManager.getConnectionInfo();

            String currentConnectedSsid = "";

            if (currentWifiConnectionInfo != null)
            {
                String ssid = currentWifiConnectionInfo.getSSID();

                // Same "<unknown ssid>" fallback for Android 8.0 and 8.1 as in runWifiSSIDCheck.
                if(ssid == null || ssid.equals("<unknown ssid>")) {
                    Log.d(TAG, "ssid: " + ssid);
                    FirebaseCrashlytics.getInstance().log("ssid: " + ssid);
                    if(Build.VERSION.SDK_INT== Build.VERSION_CODES.O || Build.VERSION.SDK_INT== Build.VERSION_CODES.O_MR1) {
                        Log.d(TAG, "runWifiSSIDCheck: Is Android 8 or 8.1");
                        FirebaseCrashlytics.getInstance().log("runWifiSSIDCheck: Is Android 8 or 8.1");
                        NetworkInfo activeNetwork;
                        if(connManager != null) {
                            activeNetwork = connManager.getActiveNetworkInfo();
                        }
                        else {
                            activeNetwork = null;
                        }
                        if (activeNetwork != null && activeNetwork.isConnected()) {
                            ssid = activeNetwork.getExtraInfo();

                            if (ssid == null) {
                                ssid = "";
                            }
                        }
                    }
                }

                // Normalised like in runWifiSSIDCheck: quotes removed and lowercased.
                currentConnectedSsid = ssid;
                currentConnectedSsid = currentConnectedSsid.replace("\"", "");
                currentConnectedSsid = currentConnectedSsid.toLowerCase();
            }

            if (scanResults != null) {
                for (ScanResult scanResult : scanResults) {
                    // Null entries or SSIDs in the scan list are skipped instead of ending the
                    // loop.
                    if ( scanResult == null ||  scanResult.SSID == null) {
                        Log.w(TAG, "Got a null value from the WiFi scan for BSSIDs [getAllVisibleNetworkBssids]");
                        continue;
                    }

                    String scanResultSSID = scanResult.SSID.toLowerCase();

                    if (scanResultSSID.equals(currentConnectedSsid))
                    {
                        bssidList.add(scanResult.BSSID);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return bssidList;
    }

    /**
     * Looks up which learned location holds the BSSID, trying it as given, lowercased and
     * uppercased. The first match in HashMap iteration order wins, and that order is unspecified,
     * so a BSSID stored under two locations can resolve to either. Returns null on read errors or
     * no match.
     */
    public String getLocationNameForBssid(String bssid) {
        com.velrovia.standby_vanilla.storage.State state = getMobileAgent().getState();

        HashMap<String, HashSet<String>> locationsWithBssids;
        try {
            locationsWithBssids = state.get(
                    STATE_BSSID_LOCATION_MAP_HISTORY,
                    new TypeUtil<HashMap<String, HashSet<String>>>() {}
            );
        }
        catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        if (locationsWithBssids == null) {
            return null;
        }

        Log.w(TAG, "locationsWithBssids = " + locationsWithBssids.toString());

        for (Map.Entry<String, HashSet<String>> entry : locationsWithBssids.entrySet()) {

            HashSet<String> bssidArray = entry.getValue();
            try {

                if (
                        (bssidArray.contains(bssid))
                            ||
                            (bssidArray.contains(bssid.toLowerCase()))
                            ||
                            (bssidArray.contains(bssid.toUpperCase()))
                    ) {
                    return entry.getKey().toString();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return null;
    }

    /**
     * Rebuilds the persistent notification and reposts it under the same ID, so repeated calls
     * update it in place.
     */
    private void startForeground(boolean isInMeeting)
    {
        Log.d(TAG, "startForeground");

        Notification updatedNotification = null;
        updatedNotification = getLongRunningSessionNotification(isInMeeting);

        Log.i(TAG, "Going to foreground");
        startForeground(foregroundNotificationId, updatedNotification);
    }

    @Subscribe
    public void updateForegroundNotification(UpdateSessionNotificationEvent eventUpdatedPresence)
    {
        startForeground(false);
    }

    /**
     * A PRESENT state raises the persistent notification to high priority unless it is hidden by
     * setting; any other state rebuilds it normally.
     */
    @Subscribe
    public void onPresenceRefreshRunnableResponse(PresenceUpdateEvent e) {
        if (e != null) {
            Enum currentPresence = e.getPresenceState();

            Log.w(TAG, "Runnable: Incoming current presence data, presence: " + currentPresence.toString());

            if (currentPresence == Settings.PRESENCE_STATES.PRESENT) {
                startForeground(true);
            }
            else {
                startForeground(false);
            }

        }
    }


    /**
     * Builds the persistent notification on the "standby_service" channel. Priority is HIGH when
     * present or when the high-priority setting is on, MIN otherwise, and MIN in every case when
     * the hide setting is on. Action buttons need the button setting and are each gated by an app
     * setting.
     */
    private Notification getLongRunningSessionNotification(boolean shouldShowInMeeting) {
        Intent notificationIntent = new Intent(this, LoaderActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Both activity PendingIntents use request code 0 but target different activities, so they
        // do not replace each other.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        PendingIntent pendingNotification = PendingIntent.getActivity(
                this, 0, new Intent(this, AlarmComposeActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent quickAlarmIntent = new Intent(this, AlarmNotificationReceiver.class);
        quickAlarmIntent.setAction(AlarmNotificationReceiver.SEND_QUICK_ALARM);

        // Broadcast to AlarmNotificationReceiver with the SEND_QUICK_ALARM action; its own request
        // code 123 keeps it apart from the activity intents.
        PendingIntent pendingQuickAlarmIntent = PendingIntent.getBroadcast(
                this, 123,
                quickAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        boolean showNotificationHighPrio = sp.getBoolean(getResources().getString(R.string.setting_alarm_notification_high_key), false);
        boolean hideNotification = sp.getBoolean(getResources().getString(R.string.setting_presence_hide_persistent_notification_key), false);
        boolean showActionButtons = sp.getBoolean(getResources().getString(R.string.setting_alarm_notification_button_key), false);

        StandByApplication appContext = (StandByApplication) getApplication();
        AppSettings appSettings = appContext.getAppSettings();
        boolean showAlarmCreation = appSettings.getBoolSetting("page_dashboard_create_alarm");
        boolean showQuickAlarm = appSettings.getBoolSetting("page_alarms");

        String presenceString;

        // Logged in: the label, the display name looked up for the user ID and the ID in brackets;
        // otherwise just "StandBy".
        if (getMobileAgent() != null && getMobileAgent().getUsername() != null && !getMobileAgent().getUsername().equals("")) {
            String userName = getMobileAgent().getUsername();
            presenceString = getResources().getString(R.string.foreground_service_notification_text) + ": " +
                             FindUserNameFromUserID.getUserNameFromUserID(userName, this) + " (" + userName + ")";
        }
        else {
            presenceString = "StandBy";
        }

        int icon = R.drawable.ic_stat_icon;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = NotificationChannels.createNotificationService();
            // The service channel shows no launcher badge.
            serviceChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(serviceChannel);

        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "standby_service")
                        .setContentTitle(
                                getResources().getString(R.string.foreground_service_notification_title)
                        )
                        .setContentText(presenceString)
                        .setSmallIcon(icon)
                        .setContentIntent(pendingIntent);

        if (shouldShowInMeeting && !hideNotification) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        else {
            if (showNotificationHighPrio && !hideNotification) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            else {
                mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            }
        }

        if (showActionButtons) {
            if (showAlarmCreation) {
                mBuilder.addAction(R.drawable.ic_notifications_black_18dp,
                        getResources().getString(R.string.notification_quick_alarm),
                        pendingQuickAlarmIntent);
            }

            if (showQuickAlarm) {
                mBuilder.addAction(R.drawable.ic_notifications_black_18dp,
                        getResources().getString(R.string.notification_compose_alarm),
                        pendingNotification);
            }
        }

        return mBuilder.build();
    }

    /**
     * Full logout, in order: schedule a final not-present update carrying the current agent, clear
     * passwords and per-user preferences, drop the foreground and all other notifications, stop
     * the WiFi and repeat timers, cancel the recurring alarms and one scheduled job, log out the
     * agent, open LoginActivity and stop the service. The username key is kept, and the blanked
     * passwords make connect stop at its empty-password check.
     */
    public void logout() {
        _present = false;
        _ssid = null;

        updateAppWidgets();

        // doLogout true makes updatePresenceRunnable send with the captured agent and then end the
        // REST session; it is posted with no delay but runs on the handler's looper after this
        // method's current message.
        setUserPresence(
                SetUserPresenceEvent.TYPE.SSID,
                false,
                "",
                "",
                null,
                false,
                true);

        BusProvider.getBus().post(new StandByAppEvent("logout",
                "User clicked on logout button"));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self);
        String userId = sp.getString(StandByService.XMPP_USERNAME_KEY, "");

        EasyTracker tracker = EasyTracker.getTracker(getApplicationContext());
        tracker.sendEvent("Sessions", "Logout", userId, null);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(XMPP_PASSWORD_KEY, "");
        editor.putString(XMPP_ORIGINAL_PASSWORD_KEY, "");
        editor.putString(LOGIN_LOCATION_LEVEL, "");
        editor.putString(LOGGED_IN_USER_ID, "");
        editor.remove("alarm_btn_label");
        editor.remove("presence_local_location");
        editor.remove("presence_local_location_id");
        editor.remove("presence_local_minor_location");
        editor.remove("presence_local_mode");

        editor.remove("presence_local_state");
        editor.remove("presence_attempted_state");

        editor.remove("presence_attempted_minor_value");

        editor.remove("settings_own_location_geofences");

        editor.remove(getResources().getString(R.string.setting_presence_detection_major_key));
        editor.remove(getResources().getString(R.string.setting_presence_detection_minor_key));

        editor.remove(getResources().getString(R.string.setting_presence_detection_major_original_value_key));
        editor.remove(getResources().getString(R.string.setting_presence_detection_minor_original_value_key));

        editor.remove(getResources().getString(R.string.setting_presence_detection_major_allowed_values));
        editor.remove(getResources().getString(R.string.setting_presence_detection_minor_allowed_values));

        editor.remove("geofence_entered_locations_list");

        editor.remove("SELECTED_LOCATION_ID");
        editor.remove("SELECTED_LOCATION_NAME");
        editor.remove("APITKN");
        editor.remove("LAST_KNOWN_LOCATION");

        editor.remove("LAST_KNOWN_X_COORDINATE");
        editor.remove("LAST_KNOWN_Y_COORDINATE");

        editor.remove("CHANNEL_PHONE");
        editor.remove("CHANNEL_PHONE_CONFERENCE");

        editor.remove("settings_location_identifiers");

        editor.remove("failed_geo_presence_update");

        editor.remove("user_data");

        editor.remove("user_domain_id");

        editor.remove(PRESENCE_EVENTS_LOG);

        editor.remove("hourly_task__last_geofence_restart_time");

        editor.remove("geofencing_status");

        editor.remove("presence_timestamp_send_to_backend");


        // SETTING_keys holds a comma-separated list of locally stored setting keys; each is
        // removed and the list emptied. An empty string splits into an empty array, so nothing is
        // removed.
        String settingKeysStr = sp.getString("SETTING_keys", "");
        String[] settingKeysArr = TextUtils.split(settingKeysStr, ",");

        Log.w(TAG, "Local setting items: " + settingKeysStr);

        for (String settingKey : settingKeysArr) {
            editor.remove(settingKey);
            Log.w(TAG, "Deleted local setting item: " + settingKey);
        }
        editor.putString("SETTING_keys", "");

        editor.remove(SETTING_KEY__LAST_NOTIFY_ENABLE_WIFI);
        editor.remove(SETTING_KEY__LAST_NOTIFY_CONNECT_WIFI);


        // Committed before resetAllRefreshTimes, which reuses the same editor and commits again.
        editor.commit();

        // Removes the persistent notification; cancelAll below clears every other notification of
        // the app.
        stopForeground(true);

        resetAllRefreshTimes(editor);

        NotificationManager manager =(NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        if (wifiBaseScanHandler != null && wifiBaseScanRunnable != null) {
            Log.w("WifiBase", "Cancelled any scheduled WiFI scan");
            wifiBaseScanHandler.removeCallbacks(wifiBaseScanRunnable);
        }

        // Also removes a repeat queued by requestImmediatePresenceUpdateRepeater, since
        // removeCallbacks clears every queued copy.
        stopIntervalBasedPresenceUpdateRepeater();


        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (recurringHourlyTasksPendingIntent != null) {
            alarmManager.cancel(recurringHourlyTasksPendingIntent);
        }

        if (recurringDailyTasksPendingIntent != null) {
            alarmManager.cancel(recurringDailyTasksPendingIntent);
        }

        if (recurringWeeklyTasksPendingIntent != null) {
            alarmManager.cancel(recurringWeeklyTasksPendingIntent);
        }

        if (recurringPermissionCheckTasksPendingIntent != null) {
            alarmManager.cancel(recurringPermissionCheckTasksPendingIntent);
        }

        if (recurringVersionUpdatePendingIntent != null) {
            alarmManager.cancel(recurringVersionUpdatePendingIntent);
        }

        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Cancels the scheduled job with this fixed ID.
        jobScheduler.cancel(914183);

        // Copied to a local before the static field is cleared.
        MobileAgent agent = _ma;
        if (agent != null) {
            agent.logout();
        }

        _agentName = null;
        _ma = null;


        Intent intent = new Intent(self, LoginActivity.class);

        intent.putExtra(LOGIN_STATE_FIELDNAME, LOGIN_STATE__LOGOUT);

        // NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);

        this.stopSelf();
    }

    /**
     * Ends the session without clearing stored credentials or preferences, so a later connect can
     * log in again. Unlike logout it leaves the recurring alarms and other notifications in place,
     * and opens LoginActivity only when doWarnUser is true; the timers are removed by onDestroy
     * after stopSelf.
     */
    public void softLogout(boolean doWarnUser) {
        BusProvider.getBus().post(new StandByAppEvent("soft_logout",
                "System automatically 'soft logged out' because login failed after a reboot (user can restore it by re-opening app)"));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self);
        String userId = sp.getString(StandByService.XMPP_USERNAME_KEY, "");

        EasyTracker tracker = EasyTracker.getTracker(getApplicationContext());
        tracker.sendEvent("Sessions", "SoftLogout", userId, null);

        stopForeground(true);

        if (wifiBaseScanHandler != null && wifiBaseScanRunnable != null) {
            Log.w("WifiBase", "Cancelled any scheduled WiFI scan");
            wifiBaseScanHandler.removeCallbacks(wifiBaseScanRunnable);
        }


        MobileAgent agent = _ma;
        if (agent != null) {
            agent.logout();
        }

        _agentName = null;
        _ma = null;

        if (doWarnUser) {
            Intent intent = new Intent(self, LoginActivity.class);

            intent.putExtra(LOGIN_STATE_FIELDNAME, LOGIN_STATE__LOGOUT);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);
        }

        this.stopSelf();
    }


    /**
     * Public entry that builds an editor for the shared reset below.
     */
    public void resetAllRefreshTimes() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self);
        SharedPreferences.Editor editor = sp.edit();
        resetAllRefreshTimes(editor);
    }

    /**
     * Zeroes the stored last-refresh times, keyed "lastrefresh_" plus each fragment's canonical
     * class name, for six screens.
     */
    private void resetAllRefreshTimes(SharedPreferences.Editor editor) {
        Log.w(TAG, "Reset refresh timmes: resetAllRefreshTimes");

        String refreshCallSuffix = "lastrefresh_";

        editor.putLong(refreshCallSuffix + AssemblyFragment.class.getCanonicalName(), 0);

        editor.putLong(refreshCallSuffix + MyAgendaFragment.class.getCanonicalName(), 0);
        editor.putLong(refreshCallSuffix + RolesAgendaFragment.class.getCanonicalName(), 0);

        editor.putLong(refreshCallSuffix + GroupsDetailsFragment.class.getCanonicalName(), 0);


        editor.putLong(refreshCallSuffix + MessagesFragment.class.getCanonicalName(), 0);
        editor.putLong(refreshCallSuffix + AlertsSubFragment.class.getCanonicalName(), 0);

        editor.commit();
    }

    /**
     * Public entry for the location-specific reset below.
     */
    public void resetLocationSpecificDataRefreshTimes() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self);
        SharedPreferences.Editor editor = sp.edit();
        resetLocationSpecificDataRefreshTimes(editor);
    }

    public void setLocalSessionLocation(String newLocation)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(StandByService.LOGIN_LOCATION_LEVEL, newLocation);
        editor.commit();
    }

    /**
     * Location-specific subset: only the assembly, roles agenda and group details timestamps are
     * zeroed.
     */
    private void resetLocationSpecificDataRefreshTimes(SharedPreferences.Editor editor) {
        Log.w(TAG, "Reset refresh timmes: resetAllRefreshTimes");

        String refreshCallSuffix = "lastrefresh_";

        editor.putLong(refreshCallSuffix + AssemblyFragment.class.getCanonicalName(), 0);

        editor.putLong(refreshCallSuffix + RolesAgendaFragment.class.getCanonicalName(), 0);

        editor.putLong(refreshCallSuffix + GroupsDetailsFragment.class.getCanonicalName(), 0);

        editor.commit();

    }


    /**
     * Unplugging (state false) sends a silent alarm with origin "headset_plug_changed"; a null
     * state or plugging in does nothing.
     */
    @Subscribe
    public void headsetPlugChanged(final HeadsetPlugChangeEvent e) {
        if (e.getState() != null && e.getState() == false) {
            sendSilentAlarm("headset_plug_changed");
        }
    }

    @Subscribe
    public void triggerSilentAlarm(final TriggerSilentAlarmEvent e) {
        sendSilentAlarm(e.getOrigin());
    }

    /**
     * Sends the default preset alarm on a worker thread and gives haptic feedback: on success a
     * success pattern and a notification with the new incident ID, otherwise a failure pattern.
     * Without an agent only the failure pattern and tracking run.
     */
    private void sendSilentAlarm(String origin) {
        BusProvider.getBus().post(new AlarmingAppLogEvent().setText("Sending silent alarm with origin: " + origin));
        BusProvider.getBus().post(new StandByAppEvent("send_silent_alarm", "Last origin: " + origin));

        // The vibrator singleton needs a context before vibrate is called.
        final AlarmVibrator av = AlarmVibrator.getInstance();
        av.setContext(this);

        if (getMobileAgent() != null) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Runnable run;
                    AlarmWithPresetSendRunnable.Request req = new AlarmWithPresetSendRunnable.Request();
                    AlarmWithPresetSendRunnable.Response resp = new AlarmWithPresetSendRunnable.Response();
                    run = new AlarmWithPresetSendRunnable(self.getMobileAgent(), req, resp, self);
                    run.run();

                    try {
                        // Inside a try so a null result or notification error is recorded instead
                        // of ending the thread silently.
                        if (resp.getResult()) {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_SUCCES_MANUAL_OUTGOING);

                            Notifications.alarmSuccessfullySendNotification(getBaseContext(), resp.getNewIncidentId());

                            EasyTracker easyTracker = EasyTracker.getTracker(getApplicationContext());
                            easyTracker.sendEvent("Alarm", "Send", "Success", null);
                        }
                        else {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_FAILED_MANUAL_OUTGOING);

                            EasyTracker easyTracker = EasyTracker.getTracker(getApplicationContext());
                            easyTracker.sendEvent("Alarm", "Send", "Failed", null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        }

        else {
            try {
                av.vibrate(AlarmVibrator.VibratePatterns.ALARM_FAILED_MANUAL_OUTGOING);

                EasyTracker easyTracker = EasyTracker.getTracker(getApplicationContext());
                easyTracker.sendEvent("Alarm", "Send", "Failed", null);

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Subscribe
    public void triggerAlarmByPresetId(final TriggerAlarmPresetByIdEvent e) {
        String alarmPresetId = e.getPresetId();
        sendAlarmByPresetId(alarmPresetId);
    }

    /**
     * Same flow as sendSilentAlarm but for a preset chosen by ID; no success notification is shown
     * here.
     */
    private void sendAlarmByPresetId(String presetId) {
        final String alarmPresetId = presetId;

        final AlarmVibrator av = AlarmVibrator.getInstance();
        av.setContext(this);
        BusProvider.getBus().post(new StandByAppEvent("send_alarm_by_preset_id", ""));

        if (getMobileAgent() != null) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Runnable run;
                    AlarmWithPresetByIdSendRunnable.Request req =
                            new AlarmWithPresetByIdSendRunnable.Request().
                                    setPresetId(alarmPresetId);

                    AlarmWithPresetByIdSendRunnable.Response resp =
                            new AlarmWithPresetByIdSendRunnable.Response();
                    run = new AlarmWithPresetByIdSendRunnable(self.getMobileAgent(), req, resp, self);
                    run.run();

                    try {
                        if (resp.getResult()) {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_SUCCES_MANUAL_OUTGOING);

                            EasyTracker easyTracker = EasyTracker.getTracker(getApplicationContext());
                            easyTracker.sendEvent("AlarmByPresetId", "Send", "Success", null);
                        }
                        else {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_FAILED_MANUAL_OUTGOING);

                            EasyTracker easyTracker = EasyTracker.getTracker(getApplicationContext());
                            easyTracker.sendEvent("AlarmByPresetId", "Send", "Failed", null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        }

        else {
            try {
                av.vibrate(AlarmVibrator.VibratePatterns.ALARM_FAILED_MANUAL_OUTGOING);

                EasyTracker easyTracker = EasyTracker.getTracker(getApplicationContext());
                easyTracker.sendEvent("AlarmByPresetId", "Send", "Failed", null);
            }
            catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Unpacks the event and hands its fields to sendAlarm.
     */
    @Subscribe
    public void triggerSendAlarm(final TriggerAlarmEvent e)
    {
        List<String> receivers = e.getReceivers();
        String text = e.getText();
        int priority = e.getPriority();
        String location = e.getLocation();
        String onlyPresentAtLocationId = e.getLocationIdForFilters();
        Boolean groupCall = e.getGroupCall();

        sendAlarm(receivers, text, priority, location, onlyPresentAtLocationId, groupCall);
    }

    /**
     * Sends a custom alarm to the given receivers on a worker thread. A non-null location ID
     * restricts both who must be present and which users are included to that location. The time
     * spent is logged, and any Throwable is caught so the thread cannot crash the process.
     */
    private void sendAlarm(
            final List<String> receivers, final String text, final int priority,
            final String location, final String onlyPresentAtLocationId, final Boolean isGroupCall)
    {
        final AlarmVibrator av = AlarmVibrator.getInstance();
        av.setContext(this);
        BusProvider.getBus().post(new StandByAppEvent("send_alarm_custom", ""));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();

                    Runnable alarmSendRunnable;
                    AlarmSendRunnable.Request r = new AlarmSendRunnable.Request();
                    r.setReceivers(receivers).setText(text).setPriority(priority).
                            setLocation(location).setGroupCall(isGroupCall);

                    if (onlyPresentAtLocationId != null) {
                        r.setOnlyPresentAtLocationId(onlyPresentAtLocationId);
                        r.setOnlyUsersFromLocationId(onlyPresentAtLocationId);
                    }

                    AlarmSendRunnable.Response resp = new AlarmSendRunnable.Response();
                    alarmSendRunnable = new AlarmSendRunnable(self.getMobileAgent(), r, resp, self);
                    alarmSendRunnable.run();

                    long finish = System.currentTimeMillis();
                    long timeConsumedMillis = finish - start;
                    Log.w(TAG, "Loading send alarm data took; " + timeConsumedMillis + " ms");

                    try {
                        if (resp.getResult()) {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_SUCCES_MANUAL_OUTGOING);

                            Notifications.alarmSuccessfullySendNotification(getBaseContext(), resp.getNewIncidentId());

                            EasyTracker easyTracker = EasyTracker.getTracker(getApplicationContext());
                            easyTracker.sendEvent("Alarm", "Send", "Success", null);
                        }
                        else {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_FAILED_MANUAL_OUTGOING);

                            EasyTracker easyTracker = EasyTracker.getTracker(getApplicationContext());
                            easyTracker.sendEvent("Alarm", "Send", "Failed", null);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                } catch (Throwable e) {
                    // Outer catch for failures while building or running the request; these are
                    // only printed.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Starts a call for the given UUID on a worker thread; the result is handled inside the
     * runnable.
     */
    @Subscribe
    public void startCallingUser(StartCallingEvent startCallingEvent)
    {
        final String uuid = startCallingEvent.getUuid();

        new Thread(new Runnable()
        {
            public void run()
            {
                Runnable run;
                StartCallingRunnable.Request request = new StartCallingRunnable.Request().setUUid(uuid);
                StartCallingRunnable.Response response = new StartCallingRunnable.Response();
                run = new StartCallingRunnable(self.getMobileAgent(), request, response, self);
                run.run();
            }
        }).start();
    }

    /**
     * Sends the user's response to an incident on a worker thread and logs how long it took.
     */
    @Subscribe
    public void sendIncidentResponse(IncidentResponseEvent ire) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable run;

                try {
                    long start = System.currentTimeMillis();

                    IncidentResponseSetRunnable.Request r = new IncidentResponseSetRunnable.Request().
                            setIncidentId(ire.getIncidentId()).setResponse(ire.getResponse());
                    IncidentResponseSetRunnable.Response resp = new IncidentResponseSetRunnable.Response();
                    run = new IncidentResponseSetRunnable(self.getMobileAgent(), r, resp, self);
                    run.run();

                    long finish = System.currentTimeMillis();
                    long timeConsumedMillis = finish - start;

                    Log.w(TAG, "Full loading took; " + timeConsumedMillis + " ms");

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Response handler for preset alarms sent elsewhere; a notification needs both a successful
     * result and an incident ID.
     */
    @Subscribe
    public void showNotificationOnSendAlarmPreset(AlarmWithPresetSendRunnable.Response response) {
        String incId = response.getNewIncidentId();

        if (response.getResult() && incId != null) {
            Notifications.alarmSuccessfullySendNotification(getBaseContext(), incId);
        }
    }

    /**
     * Same as above for alarms sent by preset ID.
     */
    @Subscribe
    public void showNotificationOnSendAlarmPresetById(AlarmWithPresetByIdSendRunnable.Response response) {
        String incId = response.getNewIncidentId();

        if (response.getResult() && incId != null) {
            Notifications.alarmSuccessfullySendNotification(getBaseContext(), incId);
        }
    }

    /**
     * Returns the shared agent, creating it on first use. The new agent is returned at once while
     * connect logs in with stored credentials on a background thread, and connect later replaces
     * _ma with another agent, so callers can briefly hold one that is not connected.
     */
    public MobileAgent getMobileAgent() {
        Log.w(TAG, "[getMobileAgent] Mobile Agent name: " + _agentName);

        if (_ma == null) {
            MobileAgent.setContext(_ctx);
            _ma = new MobileAgent();
            LoginEvent e;

            try {
                // All-null fields make connect read the stored credentials; the last argument
                // labels the origin.
                e = new LoginEvent(null, null, null, null, null, "StandByService-getMobileAgent");
                connect(e);
            } catch (Exception e1) {
                e1.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e1);
            }
        }

        return _ma;
    }

    /**
     * Returns the static agent without creating one, so it is null while nobody is logged in.
     */
    public static MobileAgent getMobileAgentFromStaticContext(Context context) {
        return _ma;
    }

    /**
     * Each request handler from here on runs its runnable on a new thread with a fresh Response
     * object.
     */
    @Subscribe
    public void onGroupsDetailsGetRequest(GroupsDetailsGetRunnable.Request r) {
        Log.d(TAG, "onGroupsDetailsGetRequest");

        final GroupsDetailsGetRunnable.Request request = r;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable run;

                GroupsDetailsGetRunnable.Response resp = new GroupsDetailsGetRunnable.Response();
                run = new GroupsDetailsGetRunnable(getMobileAgent(), request, resp, self);
                run.run();
            }
        }).start();
    }

    /**
     * The agent is resolved on the calling thread; the refresh and the follow-up alert fetch then
     * run in sequence on one worker thread, so the fetch starts after the refresh has finished.
     */
    @Subscribe
    public void onAlertRefreshRequest(AlertRefreshRunnable.Request r) {
        L.d("onAlertRefreshRequest");

        final AlertRefreshRunnable.Request request = r;
        final MobileAgent ma = getMobileAgent();
        L.d("Mobile Agent: " + ma);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable run;

                AlertRefreshRunnable.Response resp = new AlertRefreshRunnable.Response();
                run = new AlertRefreshRunnable(ma, request, resp, self);
                run.run();

                AlertGetRunnable.Request req = new AlertGetRunnable.Request();
                AlertGetRunnable.Response getResponse = new AlertGetRunnable.Response();
                run = new AlertGetRunnable(ma, req, getResponse, self);
                run.run();
            }
        }).start();
    }

    @Subscribe
    public void onAlertTriggerAlarmRequest(AlertTriggerAlarmRunnable.Request r) {
        L.d("onAlertTriggerAlarmRequest");

        final AlertTriggerAlarmRunnable.Request request = r;
        final MobileAgent ma = getMobileAgent();
        L.d("Mobile Agent: " + ma);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable run;

                AlertTriggerAlarmRunnable.Response resp = new AlertTriggerAlarmRunnable.Response();
                run = new AlertTriggerAlarmRunnable(ma, request, resp, self);
                run.run();
            }
        }).start();

    }

    /**
     * Refreshes messages, then fetches the "inbox" list, in sequence on the same worker thread.
     */
    @Subscribe
    public void onMessagesRefreshRequest(MessageRefreshRunnable.Request r) {
        Log.d(TAG, "onMessagesRefreshRequest");

        final MessageRefreshRunnable.Request request = r;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable run;

                MessageRefreshRunnable.Response resp = new MessageRefreshRunnable.Response();
                run = new MessageRefreshRunnable(getMobileAgent(), request, resp, self);
                run.run();

                run = new MessagesGetRunnable(getMobileAgent(),
                        new MessagesGetRunnable.Request("inbox"), new MessagesGetRunnable.Response(), self);
                run.run();
            }
        }).start();
    }

    @Subscribe
    public void onSlotSetRequest(SlotSetRunnable.Request r) {
        Log.d(TAG, "onSlotSetRequest");

        new Thread(new SlotSetRunnable(getMobileAgent(), r, new SlotSetRunnable.Response(), this)).start();
    }

    @Subscribe
    public void onAlertUpdateQuestionRequest(AlertUpdateQuestionRunnable.Request r) {
        L.d("onAlertUpdateQuestionRequest");

        new Thread(new AlertUpdateQuestionRunnable(getMobileAgent(), r, new AlertUpdateQuestionRunnable.Response(), this)).start();
    }

    @Subscribe
    public void onAlertGetRequest(AlertGetRunnable.Request r) {
        L.d("onAlertGetRequest");

        new Thread(new AlertGetRunnable(getMobileAgent(), r, new AlertGetRunnable.Response(), this)).start();
    }

    @Subscribe
    public void onMessageUpdateRequest(MessageUpdateRunnable.Request r) {
        L.d("onMessageUpdateRequest");

        new Thread(new MessageUpdateRunnable(getMobileAgent(), r, new MessageUpdateRunnable.Response(), this)).start();
    }

    /**
     * Sends directly, bypassing the debounce in setUserPresence and the failed-geo backup.
     */
    @Subscribe
    public void onAutoPresenceUpdateRequest(final AutoPresenceUpdateEvent apue) {
        L.d("onAutoPresenceUpdateRequest");

        new Thread(new Runnable() {
            @Override
            public void run() {
                PresenceAutoLocationSetRunnable.Request r = new PresenceAutoLocationSetRunnable.Request()
                        .setState(apue.getState())
                        .setLocationName(apue.getLocation());

                new PresenceAutoLocationSetRunnable(getMobileAgent(), r, new PresenceAutoLocationSetRunnable.Response(), self).run();
            }
        }).start();
    }

    /**
     * The request is rebuilt for each identifier present, so the last non-null one wins: UUID with
     * major and minor over MAC over BSSID over location name. An event carrying both a BSSID and a
     * UUID sends only the UUID triple.
     */
    @Subscribe
    public void onPresenceMinorLocationUpdateRequest(final PresenceMinorLocationUpdateEvent apue) {
        L.d("onPresenceMinorLocationUpdateRequest");

        new Thread(new Runnable() {
            @Override
            public void run() {

                PresenceMinorLocationSetRunnable.Request r = new PresenceMinorLocationSetRunnable.Request()
                        .setLocationName(apue.getLocation());

                if (apue.getBssid() != null) {
                    r = new PresenceMinorLocationSetRunnable.Request().setBssid(apue.getBssid());
                }

                if (apue.getMac() != null) {
                    r = new PresenceMinorLocationSetRunnable.Request().setMac(apue.getMac());
                }

                if (apue.getUuid() != null) {

                    r = new PresenceMinorLocationSetRunnable.Request()
                            .setUuid(apue.getUuid())
                            .setMinor(apue.getMinor())
                            .setMajor(apue.getMajor());
                }

                PresenceMinorLocationSetRunnable.Response resp = new PresenceMinorLocationSetRunnable.Response();
                new PresenceMinorLocationSetRunnable(getMobileAgent(), r, resp, self).run();
            }
        }).start();
    }


    /**
     * Turns request profiling data from the event into a backend log event with endpoint, path,
     * method, elapsed time and status code; events without request info are ignored.
     */
    @Subscribe
    public void onInformationGetRequest(RequestInformationGetEvent e) {

        Profiler.RequestInformation info = e.getRequestInfo();
        if (info != null)
        {
            BusProvider.getBus().post(new BackendAppLogEvent()
                    .setRequestEndpoint(info.getBaseUrl())
                    .setRequestPath(info.getRelativePath())
                    .setRequestMethod(info.getMethod())
                    .setElapsedTime(e.getElapsedTime())
                    .setStatusCode(e.getStatusCode())
            );
        }
    }



    /**
     * Appends each AppLogEvent to a JSON list in preferences and keeps the newest 400. A parse
     * failure starts a new list, so saving drops the old entries. Trimming starts at 400: 399
     * stored plus one gives 400 and subList(0, 400) keeps all; 400 plus one gives 401 and keeps
     * the last 400.
     */
    @Subscribe
    public void trackLogEvents(AppLogEvent event)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_ctx);

        String personalEventLogsStr = sp.getString(PRESENCE_EVENTS_LOG, "");
        List eventLogs = new ArrayList();

        // Lenient parsing accepts slightly malformed JSON left in storage.
        final Gson gson = new GsonBuilder().setLenient().create();

        try {
            if (!personalEventLogsStr.equals("")) {
                // TypeToken<Object> yields plain maps and lists, so older entries are saved again
                // as maps next to the new event object.
                eventLogs = (List) gson.fromJson(personalEventLogsStr, new TypeToken<Object>() {}.getType());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Log.w(TAG, "Logging event to persistent storage: " + event);

        try {
            eventLogs.add(event);
        }
        catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            int logsSize = eventLogs.size();
            if (logsSize >= MAX_PRESENCE_EVENTS_LOGS) {
                eventLogs = new ArrayList(eventLogs.subList(logsSize - MAX_PRESENCE_EVENTS_LOGS, logsSize));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            String storeLogEvents = gson.toJson(eventLogs);

            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PRESENCE_EVENTS_LOG, storeLogEvents);
            editor.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Keeps one entry per event type, overwriting its timestamp and extra on every occurrence,
     * then saves the whole map as JSON. If serialization fails, an empty string is saved, which
     * getAppEvents reads back as an empty map.
     */
    @Subscribe
    public void trackStandByAppEvents(StandByAppEvent event) {
        HashMap<String, HashMap<String, Object>> appEvents = getAppEvents();

        try {
            HashMap<String, Object> objectValueMap = new HashMap<String, Object>();
            objectValueMap.put("timestamp", event.getTimestamp());
            objectValueMap.put("extra", event.getExtraData());

            appEvents.put(event.getEventType(), objectValueMap);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String jsonAppEventsStr = "";
        try {
            jsonAppEventsStr = JOM.getInstance().writeValueAsString(appEvents);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(STANDBY_APP_EVENTS, jsonAppEventsStr);
        editor.commit();
    }

    /**
     * An empty or invalid stored string makes the Jackson read throw, which leaves the empty map,
     * so callers get a map they can add to.
     */
    public HashMap<String, HashMap<String, Object>> getAppEvents()
    {
        if (_ctx == null) {
            _ctx = getApplication();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_ctx);
        String storedAppEventsStr = sp.getString(STANDBY_APP_EVENTS, "");
        HashMap<String, HashMap<String, Object>> appEvents = new HashMap<String, HashMap<String, Object>>();

        try {
            appEvents = JOM.getInstance().readValue(
                    storedAppEventsStr, new TypeReference<HashMap<String, HashMap<String, Object>>>() {});
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return appEvents;
    }

    /**
     * Schedules the first repeat after the interval; it does not run one at once.
     */
    private void startIntervalBasedPresenceUpdateRepeater() {
        Log.w(TAG, "startIntervalBasedPresenceUpdateRepeater");

        BusProvider.getBus().post(new PresenceAppLogEvent()
                .setPresenceLocationType("major")
                .setPresenceType("repeat")
                .setText("Starting IntervalBasedPresenceUpdateRepeater"));

        requestNextIntervalBasedPresenceUpdateRepeater();
    }

    /**
     * Developer devices read the interval in seconds from a string setting, default "3300"; "600"
     * gives 600000 ms, which stays in minimumPresenceRepeatInterval for later runs. A non-numeric
     * value makes Long.valueOf throw a NumberFormatException to the caller.
     */
    private void requestNextIntervalBasedPresenceUpdateRepeater() {
        if (getIfDeviceIsDeveloper()) {
            String devInterval = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getResources().
                                    getString(R.string.setting_presence_presence_repeat_time_interval_key)
                            ,"3300"
                    );
            minimumPresenceRepeatInterval = Long.valueOf(devInterval) * 1000;
        }

        Log.w(TAG, "Presence update repeater - Requesting a new update in " + minimumPresenceRepeatInterval + " ms");

        intervalBasedPresenceRepeatHandler.postDelayed(intervalBasedPresenceRepeatRunnable, minimumPresenceRepeatInterval);
    }

    /**
     * Queues an extra run in 2 s without removing the scheduled one; when it fires it removes the
     * other queued copy and schedules the normal interval.
     */
    @Subscribe
    public void requestImmediatePresenceUpdateRepeater(RequestInstantPresenceRepeatEvent event) {
        BusProvider.getBus().post(new PresenceAppLogEvent().setText("RequestInstantPresenceRepeatEvent"));

        int repeaterInterval = 2000;

        Log.w(TAG, "Presence update repeater - Requesting a new update in 2 seconds");

        intervalBasedPresenceRepeatHandler.postDelayed(intervalBasedPresenceRepeatRunnable, repeaterInterval);
    }

    /**
     * Removes every queued repeat run; the timer restarts only through
     * startIntervalBasedPresenceUpdateRepeater on the next login.
     */
    private void stopIntervalBasedPresenceUpdateRepeater() {

        if (intervalBasedPresenceRepeatHandler != null && intervalBasedPresenceRepeatRunnable != null) {

            intervalBasedPresenceRepeatHandler.removeCallbacks(intervalBasedPresenceRepeatRunnable);

            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceLocationType("major")
                    .setPresenceType("repeat")
                    .setText("Stopping IntervalBasedPresenceUpdateRepeater"));
        }
    }

    /**
     * Requests a fresh high-accuracy fix after the given delay, with at most one request pending.
     * Up to two updates are requested, the pending flag clears on the first callback, and updates
     * are removed as soon as a non-null fix arrives. The fix is only logged here.
     */
    @Subscribe
    public void getNewGpsLocation(RequestGPSLocationUpdateEvent event) {
        final int delay = event.getDelay();

        Log.w(TAG, "Geofence transition with bad accuracy requested a new GPS location fix in " + delay + "ms from now.");

        BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                .setPresenceLocationType("major")
                .setPresenceMode("auto")
                .setPresenceType("geo")
                .setText("Geofence transition with bad accuracy requested a new GPS location fix in " + delay + "ms from now."));

        // A second request while one is pending is logged and dropped, not queued.
        if (newGpsRequestIsPending) {
            Log.w(TAG, "Geofence transition fix attempt aborted: New GPS location fix already pending. Ignoring this request");

            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("geo")
                    .setText("Geofence transition fix attempt aborted: New GPS location fix already " +
                            "pending. Ignoring this request"));

            return;
        }
        newGpsRequestIsPending = true;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // 40 s interval, 5 s fastest interval, results batched for up to 30 s, and at most
                // two updates.
                LocationRequest mLocationRequest = LocationRequest.create();
                mLocationRequest.setInterval(40000);
                mLocationRequest.setFastestInterval(5000);
                mLocationRequest.setMaxWaitTime(30 * 1000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setNumUpdates(2);

                FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        super.onLocationResult(locationResult);

                        // Cleared before the null check, so even a null result lets a new request
                        // start.
                        newGpsRequestIsPending = false;
                        if (locationResult == null || locationResult.getLastLocation() == null) {
                            Log.w(TAG, "Geofence improvement attempt fail: Received a new location fix in " +
                                    "getNewGpsLocation, but its NULL (will try 2 times in total)");
                            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                    .setPresenceLocationType("major")
                                    .setPresenceMode("auto")
                                    .setPresenceType("geo")
                                    .setText("Geofence improvement attempt fail: Received a new location fix in " +
                                            "getNewGpsLocation, but its NULL (will try 2 times in total)"));

                            return;
                        } else {
                            mFusedLocationClient.removeLocationUpdates(this);
                        }

                        Location location = locationResult.getLastLocation();
                        Log.w(TAG, "Geofence improvement attempt: Received a new location fix in " +
                                "getNewGpsLocation: " + location.getProvider().toString() +
                                " geolocation: " + location.getLatitude() + "," + location.getLongitude() +
                                "; accuracy=" + location.getAccuracy() + "; speed=" + location.getSpeed() +
                                "; bearing=" + location.getBearing());

                        BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("geo")
                                .setText("Geofence improvement attempt: Received a new location fix in " +
                                        "getNewGpsLocation: " + location.getProvider().toString() + " geolocation: " +
                                        location.getLatitude() + "," + location.getLongitude() + "; accuracy=" +
                                        location.getAccuracy() + "; speed=" + location.getSpeed() + "; bearing=" +
                                        location.getBearing()));

                    }
                }, Looper.getMainLooper());
            }
        };
        // Posted on the main looper, which is also the looper passed for the location callbacks.
        mainHandler.postDelayed(myRunnable, delay);
    }
}
