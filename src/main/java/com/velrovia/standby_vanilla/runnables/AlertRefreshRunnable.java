/*
 * Fetches alerts newer than the newest cached one, merges the unseen ones into the agent's stored
 * "questions" list, and raises alarms and a notification for them. runAgent first finds the latest
 * creation time in the cache. It then calls the alert API, reconnecting and retrying once on HTTP
 * 403, and walks the fetched alerts once. In that walk, recent alerts with an incident ID get a
 * background "received" report, and at most one recent alert with a priority opens
 * IncomingAlarmActivity. New or stateless alerts are counted into the Response and summed up by
 * doNotification, which posts one replaceable notification that leads to the alerts page.
 */
package com.velrovia.standby_vanilla.runnables;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.IncomingAlarmActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.AdditionalAlarmDataItem;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Reads mRequest, fills mResponse and uses mAgent state and mService, all inherited from
 * AgentRunnable.
 */
public class AlertRefreshRunnable extends AgentRunnable<AlertRefreshRunnable.Request, AlertRefreshRunnable.Response> {

    /**
     * Holds the service as the Context used to start the alarm activity; the alarm screen is
     * opened only while this is non-null.
     */
    private Context _ctx;

    public AlertRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
        this._ctx = service;
    }

    @Override
    public void runAgent() throws Throwable   {
        L.d("AlertRefreshRunnable");

        int tries = 2;
        List<Question> alerts = new ArrayList<>();
        List<Question> newQuestions = new ArrayList<>();
        Log.w("Debug", "Mobile Agent: " + mAgent);
        // The stored list is null when nothing has been cached yet, so every later use checks for
        // null first.
        List<Question> storedAlerts = mAgent.getState().get("questions",new TypeUtil<List<Question>>(){});

        // Determine highest creation time in local cache
        long creationTimeHighWaterMark = 0;
        // Example: cached creation times 100, 250 and 180 give a mark of 250. An absent or empty
        // cache leaves 0, and 0 is what is sent to the backend then.
        if (storedAlerts != null && storedAlerts.size() > 0) {
            for (Question alert : storedAlerts) {
                if (alert.getCreationTime() > creationTimeHighWaterMark) {
                    creationTimeHighWaterMark = alert.getCreationTime();
                }
            }
        }

        // tries starts at 2. On success tries is set to 0, so --tries gives -1 and the loop ends.
        // A 403 on the first call (tries 2) reconnects, --tries gives 1 and the call repeats. Any
        // failure on that second call, or any non-403 failure, is rethrown out of runAgent.
        do {
            try {
                // Retrieve alerts from the backend newer than the most recent locally cached alert
                alerts = RestApi.getInstance().getStandByApi().getAlerts(creationTimeHighWaterMark > 0 ? Long.valueOf(creationTimeHighWaterMark) : 0, "");
                tries = 0;
            } catch (RetrofitError e) {
                if (tries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    // e.g. RetrofitError: 403 FORBIDDEN shall cause a reconnect
                    RestApi.getInstance().reconnect();
                } else {
                    throw e;
                }
            }
        } while (--tries > 0);


        // A null or empty result skips all processing: nothing is cached, no alarm is raised, the
        // Response count is left unchanged and no notification is posted.
        if (alerts != null && alerts.size() > 0) {

            boolean alarmingEnabled = true; // by default 'alarming' mode is enabled
            if (mRequest.getAlarming() != null) {
                // if the app has specifically passed a setting telling us if alarming is enabled or not, then use that
                alarmingEnabled = mRequest.getAlarming();
            }
            // this only affects the local code which will not do alarming if alarming isn't enabled


            // This is used to remove duplicate alarms popups/intents from being started
            boolean _newIncomingAlarm = false;
            ArrayList<Question> alertsToSaveInCache = new ArrayList<>();

            // The skip test groups as (state is TRASH) || (already cached). contains relies on
            // Question.equals, so an alert equal to a cached one is not cached again, alarmed
            // again or counted.
            for (Question alert : alerts) {
                // Skip deleted alerts and alerts that are already cached
                if ((alert.getState() != null && alert.getState().equals(Question.STATE.TRASH) || (storedAlerts != null && storedAlerts.contains(alert)))) {
                    continue;
                }
                alertsToSaveInCache.add(alert);

                // 15 * 60 * 1000 = 900000 ms, so only alerts created in the last 15 minutes by the
                // device clock can alarm. One created 10 minutes ago passes; one created 20
                // minutes ago does not. Once _newIncomingAlarm is true, the remaining alerts in
                // this batch skip this whole block, including the received report.
                if (!_newIncomingAlarm && alarmingEnabled && alert.getCreationTime() > (System.currentTimeMillis() - 15 * 60 * 1000)) { // there is not a new incoming alarm (yet) AND alerting is enabled
                    // Metadata carrying responded=true (already answered) excludes the alert from
                    // both the status report and the alarm screen.
                    if (alert.getMetadata() != null && alert.getMetadata().containsKey("incidentId") && !(alert.getMetadata().containsKey("responded") && alert.getMetadata().get("responded").equals(true))) {
                        // The responded test matches only a Boolean true, because equals(true)
                        // compares with Boolean.TRUE. A string "true" would not exclude the alert.
                        // The report runs on its own thread so the network call does not hold up
                        // the loop. Its failures are only logged and do not affect the refresh.
                        final String incidentId = alert.getMetadata().get("incidentId").toString();
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Log.w("IncidentResponseStatus", "START - Sending 'received' status to backend for incident: " + incidentId);
                                    RestApi.getInstance().getStandByApi().updateAlarmResponseStatus(incidentId, "received");
                                    Log.w("IncidentResponseStatus", "END - Did send 'received' status to backend for incident: " + incidentId);
                                } catch (Exception e) {
                                    Log.w("IncidentResponseStatus", "EXCEPTION - Failed to send 'received' status to backend for incident: " + incidentId);
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                    // an alert with a priority set is treated as an alarm
                    if (alert.getMetadata() != null && alert.getMetadata().containsKey("priority") && !(alert.getMetadata().containsKey("responded") && alert.getMetadata().get("responded").equals(true))) {
                        final String message = alert.getQuestionText();

                        // The cast from Object unboxes through Integer, so the priority must
                        // deserialize as an Integer. A Long or Double value throws
                        // ClassCastException and ends runAgent.
                        final int priority = (int) alert.getMetadata().get("priority");

                        //show alarm screen after getting the alerts on the background...
                        if (_ctx != null) {
                            Intent alarmIntent = new Intent(_ctx, IncomingAlarmActivity.class);
                            // Each optional extra is added only when its key maps to a non-null
                            // value, so the activity sees the extra as missing rather than a
                            // "null" text.
                            if (alert.getMetadata().containsKey("incidentId") && alert.getMetadata().get("incidentId") != null) {
                                alarmIntent.putExtra("incidentId", alert.getMetadata().get("incidentId").toString());
                            }
                            alarmIntent.putExtra("priority", priority);
                            if (alert.getMetadata().containsKey("source") && alert.getMetadata().get("source") != null) {
                                alarmIntent.putExtra("sender", alert.getMetadata().get("source").toString());
                            }
                            if (alert.getQuestionText() != null) {
                                alarmIntent.putExtra("message", message);
                            }
                            if (alert.getMetadata().containsKey("location") && alert.getMetadata().get("location") != null) {
                                alarmIntent.putExtra("location", alert.getMetadata().get("location").toString());
                            }
                            if (alert.getMetadata().containsKey("phonenumber") && alert.getMetadata().get("phonenumber") != null) {
                                try{
                                    alarmIntent.putExtra("call", alert.getMetadata().get("phonenumber").toString()); }
                                catch (Exception e) {
                                    Log.w("Call", "Incident is of the type 'CALL', but there is no conference call phonenumber given. Is it configured in the backend? (Channel 'conference'?)");
                                    e.printStackTrace();
                                }
                            }

                            // allow the app to pick up voip (audio) streams if they are in the alarm payload
                            if (alert.getMetadata().containsKey("feed") && alert.getMetadata().get("feed") != null) {
                                // audios wraps the feed in a one-element list, and get(0) takes
                                // the feed straight back out. The feed must be a list of maps
                                // whose "type" and "value" entries are strings.
                                ArrayList audios = new ArrayList();
                                AdditionalAlarmDataItem audio = null;
                                audios.add(alert.getMetadata().get("feed"));


                                // the last audio item and any conference call room id are used
                                for (Object entry : (ArrayList) audios.get(0)) {
                                    // type must be non-null for every entry, since type.equals is
                                    // called on it.
                                    String type = (String) ((LinkedHashMap) entry).get("type");
                                    String value = (String) ((LinkedHashMap) entry).get("value");

                                    // Each audio entry overwrites the one before, so the last
                                    // audio item in the feed is the one passed on.
                                    if (type.equals("audio")) { // audio values checked
                                        audio = new AdditionalAlarmDataItem(type,value);
                                    }


                                    if (type.equals("metadata")) { // metadata values checked
                                        String cc = "conference_call_voip";
                                        // Example: the value "conference_call_voip: room7" gives
                                        // voipRoomId "room7". Values without that exact prefix,
                                        // including the space, are ignored.
                                        if (value.startsWith(cc + ": ")) {
                                            alarmIntent.putExtra("voipRoomId", value.substring((cc+": ").length()));
                                        }
                                    }
                                }


                                if (audio != null) {
                                    alarmIntent.putExtra("audio", audio.getValue());
                                }
                            }

                            // end audio block

                            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // The service is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed
                            // to start one from it. CLEAR_TASK replaces any existing task of the
                            // alarm activity, so the screen opens fresh for this alert.
                            _ctx.startActivity(alarmIntent);
                        }

                        // This is set even when _ctx is null, so the first priority alert still
                        // blocks later alarms in this batch.
                        _newIncomingAlarm = true;
                    }
                }

                // New messages that we can add to notifications
                if (alert.getState() == null || alert.getState().equals(Question.STATE.NEW)) {
                    // The count ignores the alarming setting and the 15-minute window; only the
                    // skipped (trashed or cached) alerts are left out.
                    newQuestions.add(alert);
                }
            }

            // We got new stuff that we didn't know about before
            if (alertsToSaveInCache.size()>0) {
                if (storedAlerts == null) {
                    storedAlerts = new ArrayList<>();
                }
                // The new alerts are appended to the list read from state, sorted as a whole, and
                // written back in full.
                storedAlerts.addAll(alertsToSaveInCache);
                // Sort again so we can show most recent questions first
                Collections.sort(storedAlerts);
                // Update persistent storage
                mAgent.persistQuestionsToState(storedAlerts);
            }


            // The count covers only alerts new in this fetch, not all unread alerts.
            if (newQuestions.size() != 0) {
                mResponse.setNewQuestionsAmount(newQuestions.size());
                L.d("Got {0} new questions", newQuestions.size());
                String notificationTitle;

                // The plural resource chooses its wording by count, and the same count is the
                // format argument. For example, 3 picks the plural form and fills in 3.
                notificationTitle = mService.getResources().getQuantityString(R.plurals.alerts_notification_number_of_new, newQuestions.size(), newQuestions.size());

                doNotification(notificationTitle, "");
            } else {
                L.d("Got 0 new questions");
            }
        }
    }

    /**
     * Posts a single alert notification that opens MainActivity on the alerts page; body is passed
     * as the content text.
     */
    private void doNotification(String title, String body) {
        NotificationManager mNotificationManager = ((NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O on. Repeating this call for an
            // existing channel does not create a duplicate.
            mNotificationManager.createNotificationChannel(NotificationChannels.createNotificationChannelAlarm());
        }

        Intent resultIntent = new Intent(mService, MainActivity.class);
        resultIntent.putExtra("navigate_to", "page_alerts");
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one;
        // navigate_to selects the alerts page.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A fixed request code of 1 with FLAG_UPDATE_CURRENT makes each call reuse the same
        // PendingIntent and replace its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mService, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification =
                new NotificationCompat.Builder(mService, "alarm")
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(R.drawable.ic_notifications_grey600_36dp)
                        .setContentIntent(resultPendingIntent)
                        .build();

        // Auto-cancel removes the notification when it is tapped; DEFAULT_ALL adds the default
        // sound, vibration and lights.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_ALL;

        // The fixed id 100 makes a later refresh replace this notification instead of adding
        // another.
        if (mNotificationManager != null) mNotificationManager.notify(100, notification);
    }

    /**
     * A null alarming value means runAgent keeps its default of alarming enabled.
     */
    public static class Request extends AgentRequest {

        // if "alarming" is set to false, we don't do any alarming (only generate unread alert count).
        private Boolean alarming;

        public Boolean getAlarming() { return alarming; }
        /**
         * Returns this so the setting can be chained onto construction.
         */
        public Request setAlarmingEnabled(Boolean val) {
            alarming = val;
            return this;
        }
    }

    /**
     * Carries the number of new questions from one refresh; it stays at the constructor value when
     * nothing new arrives.
     */
    public static class Response extends AgentResponse {
        private int mNewQuestionsAmount;

        public Response() {
            this(null, 0);
        }

        public Response(int newQuestionsCount) {
            this(null, newQuestionsCount);
        }

        /**
         * The error is handed to AgentResponse; the other constructors pass null.
         */
        public Response(Throwable error, int newQuestionsAmount) {
            super(error);

            mNewQuestionsAmount = newQuestionsAmount;
        }

        public int getNewQuestionsAmount() {
            return mNewQuestionsAmount;
        }

        public void setNewQuestionsAmount(int newQuestionsAmount) {
            mNewQuestionsAmount = newQuestionsAmount;
        }
    }
}
