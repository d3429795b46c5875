/*
 * Builds one plain-text diagnostics report by reading the default shared preferences, the passed
 * service, several Android system services, package data and the geofence service's static
 * collections. Each section is gathered into its own string, and the sections are joined in a
 * fixed order on return, with the user line last. Most steps sit in their own try block, so a
 * failing step drops or shortens only its section and the rest of the report is still built. The
 * passed service must be non-null, because it is queried without checks for the network location,
 * roamed BSSIDs and the username.
 */
package com.velrovia.standby_vanilla.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.service.MultiGeofenceService;
import com.velrovia.standby_vanilla.service.StandByService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Collects the stored event log, the local presence state, locally stored settings, device info,
 * package info, running processes / services and geofence data into a single text for the app logs.
 */
public class FetchLocalSettingsInfoForLogs {

    public static String fetchLocalSettings(Context context, StandByService standByService) {

        //Fetch appName + Eventlog from prefs
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Literal build label; it is appended to the package section after the real version name
        // and code read from the package manager.
        String appname_version = "StandBy / release / 2.31.2 / 1652083800";
        String eventLogString = preferences.getString("presence_event_logs", "");

        String eventLogAndLocalState = "";
        // Lenient parsing lets Gson accept slightly malformed stored JSON instead of rejecting the
        // whole log.
        Gson gson = new GsonBuilder().setLenient().create();
        List<Object> logItems = new ArrayList<>();
        //Fetch logs
        try {
            //Ask GSON to convert it to a list of log items
            logItems = (List<Object>) gson.fromJson(eventLogString, new TypeToken<Object>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // The message goes at the head of the report, and the local-state sections are still
            // appended after it.
            eventLogAndLocalState += "Logs failed to load, please try again";
        }

        // An empty stored log makes Gson return null, so reverse throws and the outer catch
        // records it; no log lines are then written.
        try {
            //Run through the list to process each item differently (based on the class name stored in its category)
            Collections.reverse(logItems);
            for (Object logItem : logItems) {
                if (logItem instanceof Map) {
                    Map<String, Object> itemMap = (Map<String, Object>) logItem;
                    String fullpath;
                    try {
                        // A category that is not a string throws ClassCastException here, and only
                        // that item is skipped.
                        fullpath = (String) itemMap.get("category");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        continue;
                    }
                    //Try to get the category class, if that fails, default to reading it simply as Event Log
                    Class category = AppLogEvent.class;
                    if (fullpath != null) {
                        try{
                            // Class.forName turns the stored fully qualified name into the class
                            // whose toString formats the entry; an unknown name keeps AppLogEvent.
                            category = Class.forName(fullpath);
                        }
                        catch (Exception ignored){
                            //Skipping print errors, we'll try to get as much data via default behavior
                        }
                    }
                    //Parse Json according to category class, and add its string representation to our string object
                    try {
                        // Round trip: the generic map is written back to JSON and read into the
                        // category class, so that class's toString renders the line; a failed
                        // conversion drops only this item.
                        eventLogAndLocalState += gson.fromJson(gson.toJson(logItem), category).toString() + "\r\n";
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    // Non-map items are only noted in Crashlytics and never reach the report; a
                    // null item throws here and ends the loop through the outer catch.
                    FirebaseCrashlytics.getInstance().log(logItem.toString() + "is not an instance of Map");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        eventLogAndLocalState += "\n\r\n\r Local state: \n\r";



        //Fetch local mode + Local saved state + minor
        String locallyStoredMode = preferences.getString("presence_local_mode", "#NONE#");
        String locallyStoredState = preferences.getString("presence_local_state", "#NONE#");
        String locallyStoredLocation = preferences.getString("presence_local_location", "#NONE#");
        String locallyStoredLocationMinor = preferences.getString("presence_local_minor_location", "#NONE#");

        String lastAttemptedState = preferences.getString("presence_attempted_state", "#NONE#");
        String lastAttemptMinorState = preferences.getString("presence_attempted_minor_value", "#NONE#");

        // These two keys come from string resources, not literals, so the lookup follows whatever
        // the resources define.
        String majorMode = preferences.getString(context.getResources().getString(R.string.setting_presence_detection_major_key), "#NONE#");
        String minorMode = preferences.getString(context.getResources().getString(R.string.setting_presence_detection_minor_key), "#NONE#");

        //Append individual settings
        eventLogAndLocalState += "mode: " + locallyStoredMode + "\n\r";
        eventLogAndLocalState += "majorMode: " + majorMode + "\n\r";
        eventLogAndLocalState += "minorMode: " + minorMode + "\n\r";
        eventLogAndLocalState += "presenceState = " + locallyStoredState + "\n\r";
        eventLogAndLocalState += "location = " + locallyStoredLocation + "\n\r";
        eventLogAndLocalState += "minorLocation = " + locallyStoredLocationMinor + "\n\r";

        eventLogAndLocalState += "- - - - \n\r";
        eventLogAndLocalState += "lastAttemptedState = " + lastAttemptedState + "\n\r";
        eventLogAndLocalState += "lastAttemptedMinor = " + lastAttemptMinorState + "\n\r";


        try {
            AlarmManager aMng = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            // getNextAlarmClock gives the next alarm clock scheduled on the device, or null, in
            // which case the section is left out.
            AlarmManager.AlarmClockInfo nextTask = aMng.getNextAlarmClock();
            if (nextTask != null) {
                eventLogAndLocalState += "- - - - \n\r";
                // A null show intent would throw here; the catch below only prints it, and the
                // section may be left with just its separator.
                eventLogAndLocalState += "Next task = " + "Triggertime;" + nextTask.getTriggerTime() + " Intent;" + nextTask.getShowIntent().toString() + "\n\r";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Exit reasons exist only from API level 30, so older devices get no such section.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A null package means the caller's own package, pid 0 means any process, and 10 caps
            // the number of records returned.
            List<ApplicationExitInfo> appexitinfo = am.getHistoricalProcessExitReasons(null, 0, 10);

            if(!appexitinfo.isEmpty()) {
                String appRestartLog = "";
                for (ApplicationExitInfo appExitInfoItem : appexitinfo) {
                    appRestartLog += appExitInfoItem + "\n\n";
                }
                eventLogAndLocalState += "- - - - \n";
                eventLogAndLocalState += "App exit reasons (last 15): \n\n" + appRestartLog;
            }
        }

        //Try and fetch signatures of app
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            eventLogAndLocalState += "- - - - \n";
            eventLogAndLocalState += "App signatures: \n\n";
            for (Signature signature : signatures) {
                // toCharsString gives the signature bytes as hex text after the object's own
                // toString.
                eventLogAndLocalState += signature.toString() + " [" + signature.toCharsString() + "]\n\n";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        String currentLocationName = standByService.getNetworkSessionLocation();

        // The map is serialized with the shared Jackson mapper; on failure the BSSID line prints
        // an empty value.
        HashMap<String, HashSet<String>> roamedBssids = standByService.getRoamedBssids();
        String roamedBssidsJson = "";
        try {
            roamedBssidsJson = JOM.getInstance().writeValueAsString(roamedBssids);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }


        String username = standByService.getMobileAgent().getUsername();
        String whoami = "StandBy Android app logs";
        // The username is added only when non-empty; the result closes the report.
        if (username != null && !username.equals("")) {
            whoami += " (" + username + ")";
        }
        String localSettings = "Locally stored settings (fetched from backend):\n\r";

        //Try adding all other preferences, so long as its not part of the "block" list
        try {
            Map<String, ?> allEntries = preferences.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String key = entry.getKey();
                try {
                    Object value = entry.getValue();
                    // Skips the event log, which is already rendered above, the other listed keys
                    // and every key starting with xmpp_; a null key is not skipped and prints as
                    // null.
                    if (key != null && (key.equals("presence_event_logs") || key.equals("SETTING_dashboard_grids") || key.equals("SETTING_keys") || key.equals("user_data") || key.startsWith("xmpp_"))) {
                        //NOT ADDING XMPP OR KEY INFO
                        continue;
                    }
                    localSettings += "- " + key + " = " + value + " \n\r";
                } catch (Exception ex) {
                    localSettings += key + " = " + "[Exception converting value to string]]";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // If reading all preferences fails, the exception message stands in for the remaining
            // entries.
            localSettings += ex.getMessage();
        }

        try {
            localSettings += "\n\rBSSID info:\n\r\n\r";
            localSettings += "- Network session location name = " + currentLocationName + " \n\r";
            localSettings += "- Roamed BSSIDS = " + roamedBssidsJson + " \n\r";
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Fetch device info
        String deviceInfo = "";
        try {
            Map<String, String> devInfo = DeviceInfo.getDeviceInfo(context);
            for (Map.Entry<String, String> entry : devInfo.entrySet()) {
                deviceInfo += entry.getKey() + " = " + entry.getValue() + " \n\r";
            }
        } catch (Exception e) {
            e.printStackTrace();
            deviceInfo += e.getMessage();
        }

        //Fetch elapsed realtime + boot time
        Long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        deviceInfo += " \n\r ELAPSED_REALTIME = " + SystemClock.elapsedRealtime() + " \n\r";
        deviceInfo += " \n\r BOOT_TIME = " + bootTime + " (" + formatDate(bootTime) + ") \n\r";

        //Fetch application packageInfo
        String appAndPackageInfo = "";
        try {
            appAndPackageInfo = context.getApplicationContext().getPackageName();
            context.getApplicationContext().getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
            appAndPackageInfo += e.getMessage();
        }

        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;
            long firstInstallTime = packageInfo.firstInstallTime;
            long lastUpdateTime = packageInfo.lastUpdateTime;
            // Raw epoch milliseconds are printed next to their formatted date so both forms are
            // available.
            appAndPackageInfo += " [" + versionName + " / " + versionCode + "]" + " - First install time: " + firstInstallTime + " (" + formatDate(firstInstallTime) + "), last update time: " + lastUpdateTime + " (" + formatDate(lastUpdateTime) + ")";
            appAndPackageInfo += "\n\r";
            appAndPackageInfo += appname_version;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fetch current running apps + services
        final ActivityManager actManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String runningApps = "Running app processes: \n\r\n\r";
        // Only the process names are listed; any other process details are left out.
        List<ActivityManager.RunningAppProcessInfo> apps = actManager.getRunningAppProcesses();
        for (final ActivityManager.RunningAppProcessInfo app : apps) {
            runningApps += "- " + app.processName + "\n\r";
        }
        runningApps += "\n\r\n\rRunning service processes: \n\r\n\r";

        final ActivityManager actServiceManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no limit on the number of services returned before filtering.
        List<ActivityManager.RunningServiceInfo> services = actServiceManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            final String className = service.service.getClassName().toLowerCase();
            // Lowercasing makes the match case-insensitive, so only services whose class name
            // contains one of the three words are listed.
            if(className.contains("standby") || className.contains("geo") || className.contains("location")) {
                // activeSince counts from boot on the elapsed-realtime clock, so adding bootTime
                // gives wall-clock time: boot 600,000 plus 50,000 gives 650,000.
                runningApps += "- " + service.service.getClassName() + " (" + "Active since: " + service.activeSince + " (" + formatDate(bootTime + service.activeSince) + "), Crash count: " + service.crashCount + ")\n\r";
            }
        }

        String geofenceItems = "";

        // The three collections are read from static state on the geofence service, so they
        // reflect whatever that service holds at call time.
        Map<?, ?> geofenceLocations = MultiGeofenceService.getCurrentMonitoredLocations();
        Map<?, ?> triggerGeofences = MultiGeofenceService.getCurrentRefreshGeofenceTriggerLocations();
        List<?> internalGeofenceRequestIds = MultiGeofenceService.getAddedGeofenceRequestIds();

        // A null collection leaves out its whole section; a serialization failure keeps the header
        // with no body.
        if (geofenceLocations != null) {
            geofenceItems += "Geofence locations map: \n\r";
            try {
                String geofenceLocationsString = JOM.getInstance().writeValueAsString(geofenceLocations);
                geofenceItems += geofenceLocationsString;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            geofenceItems += "\n\r\n\r";
        }

        if (triggerGeofences != null) {
            geofenceItems += "Geofence triggering geofences: \n\r";
            try {
                String triggerGeofencesString = JOM.getInstance().writeValueAsString(triggerGeofences);
                geofenceItems += triggerGeofencesString;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            geofenceItems += "\n\r\n\r";
        }

        if (internalGeofenceRequestIds != null) {
            geofenceItems += "Geofence internal request IDs: \n\r";
            try {
                String requestIdsString = JOM.getInstance().writeValueAsString(internalGeofenceRequestIds);
                geofenceItems += requestIdsString;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            geofenceItems += "\n\r\n\r";
        }

        // localSettings holds all other settings
        return eventLogAndLocalState + "\n\r\n\r" + localSettings + "\n\r\n\r" + deviceInfo + "\n\r\n\r" + appAndPackageInfo + "\n\r\n\r" + runningApps + "\n\r\n\r" + geofenceItems + "\n\r\n\r" + whoami;
    }

    /**
     * Format date (EPOCH) into dd-MM-yyyy HH:mm:ss
     */
    private static String formatDate(long epoch) {
        // A new formatter is built on every call, so callers share no formatter state.
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epoch);
        // The device default zone is the one in effect when the date is formatted.
        dateFormat.setTimeZone(TimeZone.getDefault());

        return dateFormat.format(calendar.getTime());
    }
}
