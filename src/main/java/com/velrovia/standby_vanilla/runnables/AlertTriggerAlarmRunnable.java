/*
 * Opens the alarm again for one cached alert, chosen by question ID. runAgent reads the agent's
 * stored "questions" list and finds the first question whose ID equals the request's. It sends a
 * background "received" status for that question's incident unless it is marked responded, and
 * opens IncomingAlarmActivity when it carries a priority. Unlike the refresh path, it applies no
 * age window, alarming switch or feed handling, and the alarm screen opens even for an alert
 * marked responded.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.IncomingAlarmActivity;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.L;

import java.util.List;

public class AlertTriggerAlarmRunnable extends AgentRunnable<AlertTriggerAlarmRunnable.Request, AlertTriggerAlarmRunnable.Response> {

    /**
     * The service kept as the Context for starting the alarm activity; with null, only the status
     * report can happen.
     */
    private Context _ctx;

    public AlertTriggerAlarmRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
        this._ctx = service;
    }

    @Override
    public void runAgent() throws Throwable   {
        L.d("AlertTriggerAlarmRunnable");
        // With no stored questions the run ends without doing anything.
        List<Question> storedAlerts = mAgent.getState().get("questions",new TypeUtil<List<Question>>(){});
        if (storedAlerts != null && storedAlerts.size() > 0) {
            for (Question alert : storedAlerts) {
                // only the first stored question with the requested ID is handled
                if (alert.getQuestionID().equals(mRequest.getID())) {

                    if (alert.getMetadata() != null && alert.getMetadata().containsKey("incidentId") && !(alert.getMetadata().containsKey("responded") && alert.getMetadata().get("responded").equals(true))) {
                        final String incidentId = alert.getMetadata().get("incidentId").toString();
                        // A one-off background thread so the network call does not block this run;
                        // a failure is only logged.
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
                    if (alert.getMetadata() != null && alert.getMetadata().containsKey("priority")) {
                        final String message = alert.getQuestionText();

                        // The cast unboxes through Integer, so a priority stored as any other
                        // number type throws ClassCastException.
                        final int priority = (int) alert.getMetadata().get("priority");

                        //show alarm screen
                        if (_ctx != null) {
                            Intent alarmIntent = new Intent(_ctx, IncomingAlarmActivity.class);
                            // Extras are added only for non-null values, so the activity finds
                            // absent keys rather than "null" texts.
                            if (alert.getMetadata().containsKey("incidentId") && alert.getMetadata().get("incidentId")!=null) {
                                alarmIntent.putExtra("incidentId", alert.getMetadata().get("incidentId").toString());
                            }
                            alarmIntent.putExtra("priority", priority);
                            if (alert.getMetadata().containsKey("source") && alert.getMetadata().get("source")!=null) {
                                alarmIntent.putExtra("sender", alert.getMetadata().get("source").toString());
                            }
                            if (alert.getQuestionText() != null) {
                                alarmIntent.putExtra("message", message);
                            }
                            if (alert.getMetadata().containsKey("location") && alert.getMetadata().get("location")!=null) {
                                alarmIntent.putExtra("location", alert.getMetadata().get("location").toString());
                            }
                            if (alert.getMetadata().containsKey("phonenumber") && alert.getMetadata().get("phonenumber")!=null) {
                                try{
                                    alarmIntent.putExtra("call", alert.getMetadata().get("phonenumber").toString()); }
                                catch (Exception e) {
                                    Log.w("Call", "Incident is of the type 'CALL', but there is no conference call phonenumber given. Is it configured in the backend? (Channel 'conference'?)");
                                    e.printStackTrace();
                                }
                            }
                            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a
                            // service context, not an activity.
                            _ctx.startActivity(alarmIntent);
                        }
                    }
                    // The run ends at the first ID match whether or not a screen was shown; no
                    // response fields are set.
                    return;
                }
            }
        }
    }



    /**
     * Names the cached question to alarm; the no-argument constructor leaves the ID null, which
     * matches no question.
     */
    public static class Request extends AgentRequest {
        private String id;

        public Request() {

        }

        public Request(String questionId ){
            setID(questionId);
        }

        public String getID() {
            return id;
        }

        /**
         * Returns this for chaining.
         */
        public Request setID(String ID) {
            this.id = ID;
            return this;
        }
    }

    /**
     * Adds nothing to AgentResponse; completion is the only result.
     */
    public static class Response extends AgentResponse {}

}
