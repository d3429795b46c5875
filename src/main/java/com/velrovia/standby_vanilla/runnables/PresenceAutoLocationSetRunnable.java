/*
 * Reports an automatically detected presence state to the server and, on success, updates the
 * presence data tracked in default shared preferences. runAgent maps the request's boolean onto
 * PRESENT or NOT_PRESENT, builds a log tag and records the attempted state. It then sends the
 * state by SSID when one is set, and otherwise by location name and id, with up to three attempts.
 * A reply whose first element is true counts as success. In AUTO mode a success may notify the
 * user, stores the location, starts the Bluetooth runnable, launches a background presence refresh
 * on a state change and posts a PresenceUpdateEvent. Progress and errors are posted to the event
 * bus as PresenceAppLogEvent records.
 */
package com.velrovia.standby_vanilla.runnables;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.events.PresenceUpdateEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Sends an automatically detected presence state (by SSID or by location name) to the remote server
 * and tracks the new state locally.
 */
public class PresenceAutoLocationSetRunnable extends AgentRunnable<PresenceAutoLocationSetRunnable.Request, PresenceAutoLocationSetRunnable.Response> {
	
	/**
	 * A fixed id, so each success notification replaces the previous one instead of stacking.
	 */
	private static final int SUCCESS_PRESENCE_NOTIFICATION_ID = 5022355;


    public static final String TAG = PresenceAutoLocationSetRunnable.class.getCanonicalName();

    public PresenceAutoLocationSetRunnable(MobileAgent mAgent, Request request, Response response, StandByService service) {
        super(mAgent, request, response, service);
    }

    public void runAgent() throws Exception {
        List<Boolean> data = new ArrayList<Boolean>();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
        SharedPreferences.Editor editor = sharedPref.edit();


        // This log tag is sent with the request and stays X when no agent is set. Example: user u1
        // whose stored state is PRESENT now reports false and gets u1_EXIT; a repeating request
        // extends it to u1_EXIT_IS_REPEATING_PRESENCE.
        String log = "X";

        // Map the requested state onto a presence state
        Settings.PRESENCE_STATES currentState = Settings.PRESENCE_STATES.PRESENT;

        // A request whose state was never set reads false and so reports NOT_PRESENT.
        if(mRequest.getState() == false) {
            currentState = Settings.PRESENCE_STATES.NOT_PRESENT;
        }



        if(mAgent != null) {
            log = mAgent.getUsername() + "_";

            // The stored local state defaults to PRESENT when none has been saved, so a first true
            // report is tagged NO_CHANGE.
            if (sharedPref.getString("presence_local_state", Settings.PRESENCE_STATES.PRESENT.toString()).equalsIgnoreCase(currentState.toString())) {
                log += "NO_CHANGE";
            } else {
                if (currentState.equals(Settings.PRESENCE_STATES.NOT_PRESENT)) {
                    log += "EXIT";
                } else {
                    log += "ENTER";
                }
            }
        }
        if (mRequest.getRepeating() != null && mRequest.getRepeating()) {
            log += "_IS_REPEATING_PRESENCE";
        }



        // Store state before fetching results from remote server
        editor.putString("presence_attempted_state", currentState.toString());
        // Committed before any network call, so the attempted state is stored even if the send
        // below throws.
        editor.commit();


        // Fetch data from the remote server
        int triesLeft = 3;
        // Up to three attempts. A 403 on the first or second attempt reconnects and retries at
        // once. Every other failure posts an error event and sleeps six seconds. It then retries
        // while triesLeft is above 1, and on the third attempt it throws. Success sets triesLeft
        // to 0, so the decrement ends the loop.
        do {
            try {
                String typeSuffix = "";
                // Checked against null because setRepeating accepts a null Boolean.
                if (mRequest.getRepeating() != null && mRequest.getRepeating()) {
                    typeSuffix = " - repeating";
                }

                // Send by SSID when known, otherwise by location name
                if(mRequest.getSsid() != null) {
                    // The SSID path takes priority; the location name and id are ignored whenever
                    // an SSID is present.
                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceResultStatus(null)
                            .setPresenceLocationType("major")
                            .setPresenceMode("auto")
                            .setPresenceType("ssid" + typeSuffix)
                            .setPresencePresence(mRequest.getState())
                            .setPresenceLocation(null)
                            .setText("Send presence update to the backend (setLocationPresenceBySsid)..."));

                    data = RestApi.getInstance().getStandByApi().setLocationPresenceBySsid(
                            mRequest.getState(),
                            mRequest.getSsid(),
                            log
                    );

                } else {
                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceResultStatus(null)
                            .setPresenceLocationType("major")
                            .setPresenceMode("auto")
                            .setPresenceType("value" + typeSuffix)
                            .setPresencePresence(mRequest.getState())
                            .setPresenceLocation(mRequest.getLocationName())
                            .setPresenceLocationId(mRequest.getLocationId())
                            .setText("Send presence update to the backend (setLocationPresenceByLocationName)... [BUT: Also include the known Location ID]"));

                    Log.i(TAG, "[DEBUG] Add timestamp before setting location to backend. Location: " + mRequest.getLocationName());
                    // The timestamp is committed now and removed only after the loop succeeds; if
                    // the loop throws, the removal never runs and the committed value stays.
                    editor.putLong("presence_timestamp_send_to_backend", System.currentTimeMillis());
                    editor.commit();

                    String locationId = mRequest.getLocationId();
                    // The location-name call receives an empty string instead of null for a
                    // missing id.
                    if(locationId == null) {
                        locationId = "";
                    }

                    data = RestApi.getInstance().getStandByApi().setLocationPresenceByLocationName(
                            mRequest.getState(),
                            mRequest.getLocationName(),
                            locationId,
                            log
                    );
                }

                triesLeft = 0;
            } catch (RetrofitError e) {
                // On the third attempt a 403 fails the triesLeft test and falls into the general
                // error branch, so it waits and then throws.
                if(triesLeft > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    // A fallback message in case reading the error's details fails below.
                    String errorMsg = "HTTP error [triesLeft=" + triesLeft + "]";

                    try {
                        errorMsg =  e.getMessage() + " [triesLeft=" + triesLeft + "]";
                        if(e.getResponse() != null) {
                            errorMsg +=  " [" + e.getResponse().getStatus() + " / " + e.getResponse().getReason() + "]";
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        errorMsg += "HTTP error (on error)";
                    }

                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceResultStatus(null)
                            .setPresenceLocationType("major")
                            .setPresenceMode(null)
                            .setPresenceType("HTTP ERROR")
                            .setPresenceLocation(null)
                            .setText(errorMsg));

                    // The pause applies to the final failure too, so the caller sees the exception
                    // six seconds after the last error event.
                    Thread.sleep(6000);

                    if(triesLeft <= 1) {
                        throw e;
                    }
                }
            }
        } while(--triesLeft > 0);

        // Only reached after a successful call; this removal is persisted by the commit at the end
        // of the method.
        editor.remove("presence_timestamp_send_to_backend");
        Log.i(TAG, "[DEBUG] Remove timestamp after setting location to backend. Location: " + mRequest.getLocationName());


        // Success needs a non-null, non-empty reply whose first element is true. The same test
        // sets the Response result at the end.
        if(data != null && data.size() > 0 && data.get(0)) {
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(true)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType(null)
                    .setPresencePresence(mRequest.getState())
                    .setPresenceLocation(null)
                    .setText("Update sent. [Auto Runnable]"));

            // Get previous presence data
            String previousPresenceState = sharedPref.getString("presence_local_state", Settings.PRESENCE_STATES.PRESENT.toString());
            // Both previous values are read before presence_local_state is overwritten below.
            // Missing keys default to PRESENT and AUTO.
            String previousPresenceMode = sharedPref.getString("presence_local_mode", Settings.PRESENCE_MODES.AUTO.toString());

            // Save new presence data
            if(previousPresenceMode.equalsIgnoreCase(Settings.PRESENCE_MODES.AUTO.toString())) {
                // The notification is opt-in through a boolean preference that defaults to false.
                if (sharedPref.getBoolean(mService.getResources().getString(R.string.setting_presence_notify_actual_auto_change_key), false) == true) {
                    Log.w("Presence", "[PresenceAutoLocationSetRunnable] Notify the user of an ACTUAL SUCCESSFUL presence state change to: " + currentState);
                    actualAutoStateChangeSuccessNotification(currentState, mRequest.getLocationName());
                }

                // The id is stored next to the name even when it is null. For an SSID-only request
                // the name is null, so the stored location stays untouched.
                if (mRequest.getLocationName() != null) {
                    editor.putString("presence_local_location", mRequest.getLocationName());
                    editor.putString("presence_local_location_id", mRequest.getLocationId());

                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceLocationType("major")
                            .setPresenceMode("auto")
                            .setPresenceType(null)
                            .setPresencePresence(mRequest.getState())
                            .setPresenceLocation(null)
                            .setText("[Auto Presence Runnable] Set PRESENCE_LOCAL_LAST_KNOWN_LOCATION_FIELD = "
                                    + mRequest.getLocationName() + " and PRESENCE_LOCAL_LAST_KNOWN_LOCATION_ID_FIELD = " + mRequest.getLocationId()));
                }


                // Make sure the Bluetooth Runnable is running
                mService.startMeridianBluetoothRunnable();

            } else {
                // Just extend the current state in case we are not in auto mode
                Log.w("Presence", "[PresenceAutoLocationSetRunnable] Extended current auto state: " + currentState);
            }


            // Fetch the current presence data from the server in case of a state change.
            // Only done in auto-mode.
            if(!previousPresenceState.equalsIgnoreCase(currentState.toString()) && previousPresenceMode.equalsIgnoreCase(Settings.PRESENCE_MODES.AUTO.toString())) {
                // The refresh runs on its own thread, so this run does not wait for it. Its
                // exceptions are printed, not rethrown. It starts before the new local state is
                // written and committed below.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Log.w("Presence", "Fetch presence state data from the remote server to make sure phone is in sync again (mainly in case of a missing location name if the location is detected by a sensor value)");

                        try {
                            PresenceRefreshRunnable presenceRefreshRunnable = new PresenceRefreshRunnable(
                                    mAgent,
                                    new PresenceRefreshRunnable.Request(),
                                    new PresenceRefreshRunnable.Response(),
                                    mService
                            );
                            presenceRefreshRunnable.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                thread.start();
            }


            // Make sure we track the new state
            editor.putString("presence_local_state", currentState.toString());

            // The local state above is updated in any mode, but the bus event is posted only when
            // the previous mode was AUTO.
            if(previousPresenceMode.equalsIgnoreCase(Settings.PRESENCE_MODES.AUTO.toString())) {
                // Fire a Bus event when we have extended/updated the state (also in case of a state update here)
                BusProvider.getBus().post(new PresenceUpdateEvent().setPresenceState(currentState));
            }

            Log.w("Presence", "[PresenceAutoLocationSetRunnable] Last known local presence data: " + Settings.PRESENCE_MODES.AUTO + " / " + currentState);
        } else {
            // On failure no local presence data changes beyond the attempted state written before
            // the send.
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(false)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType(null)
                    .setPresencePresence(mRequest.getState())
                    .setPresenceLocation(null)
                    .setText("Send update failed."));
            Log.w("Presence", "[PresenceAutoLocationSetRunnable] Result = false");
        }

        // Persists the timestamp removal and, on success, the new state and location in one
        // commit.
        editor.commit();


        mResponse.setResult(data != null && data.size() > 0 && data.get(0));
    }


    /**
     * Shows a notification for a successful automatic change; tapping it opens MainActivity. For
     * PRESENT the body names the location, and for NOT_PRESENT it uses the localized not-present
     * label. The title always includes the state label. On Android 8.0 and later the tips channel
     * is created first, because notifications need a channel there. Afterwards a
     * Presence/AutoUpdate/Success analytics event is sent.
     */
    private void actualAutoStateChangeSuccessNotification(Settings.PRESENCE_STATES state, String locationName) {
        // Notify the user
        String body = "";
        String presenceState = "";
        if (state.equals(Settings.PRESENCE_STATES.PRESENT)) {
            presenceState = mService.getResources().getString(R.string.present);
            body = mService.getResources().getString(R.string.presence_update_auto_success, locationName);
        } else if (state.equals(Settings.PRESENCE_STATES.NOT_PRESENT)) {
            presenceState = mService.getResources().getString(R.string.notpresent);
            body = mService.getResources().getString(R.string.presence_update_auto_success, presenceState);
        }
        String contentTitle = mService.getResources().getString(R.string.presence_update_success_title, presenceState);

        NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService, "standby_tips")
                .setSmallIcon(R.drawable.ic_my_location_grey600_36dp)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOnlyAlertOnce(false)
                .setContentTitle(contentTitle)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        Intent intent = new Intent(mService, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity across
        // notifications.
        builder.setContentIntent(PendingIntent.getActivity(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        if (notificationManager != null) {
            notificationManager.notify(SUCCESS_PRESENCE_NOTIFICATION_ID, builder.build());
        }

        // The analytics event is sent even when the notification manager is null and nothing is
        // shown.
        EasyTracker.getTracker(mService).sendEvent("Presence", "AutoUpdate", "Success", null);
    }


    public static class Request extends AgentRequest {
        String mSsid = null;
        String mLocationName = null;
        String mLocationId = null;
        /**
         * Defaults to false, but setRepeating can store null, which is why readers check for null
         * first.
         */
        Boolean isRepeating = false;
        /**
         * Without a setState call this is false, which runAgent treats as NOT_PRESENT.
         */
        boolean mState;

        public Request() {
            super();
        }


        public Request setSsid(String ssid) {
            mSsid = ssid;
            return this;
        }

        public String getSsid() {
            return mSsid;
        }


        public Request setLocationName(String locationName) {
            mLocationName = locationName;
            return this;
        }

        public String getLocationName() {
            return mLocationName;
        }


        public Request setLocationId(String locationId) {
            mLocationId = locationId;
            return this;
        }

        public String getLocationId() {
            return mLocationId;
        }


        public Boolean getRepeating() {
            return isRepeating;
        }


        public void setRepeating(Boolean isRepeating) {
            this.isRepeating = isRepeating;
        }


        public Request setState(boolean state) {
            mState = state;
            return this;
        }

        public boolean getState() {
            return mState;
        }
    }


    public static class Response extends AgentResponse {

        /**
         * Stays false if runAgent throws before setting it.
         */
        boolean mResult = false;

        public Response() { }

        public void setResult(boolean result) {
            mResult = result;
        }

        public boolean getResult() {
            return mResult;
        }
    }
    
}
