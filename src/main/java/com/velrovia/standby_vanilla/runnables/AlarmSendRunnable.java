/*
 * Builds an alarm body from the nested Request, filling defaults for fields left null, and posts
 * it through the RestApi singleton's sendAlarm call. The first string of the returned list becomes
 * the new incident ID in the Response. The success flag is true only when that ID is non-null. A
 * 403 on the first attempt causes one reconnect and one retry. Any other RetrofitError, or a
 * second 403, propagates out of runAgent.
 */
package com.velrovia.standby_vanilla.runnables;

import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

public class AlarmSendRunnable extends AgentRunnable<AlarmSendRunnable.Request, AlarmSendRunnable.Response> {

    public AlarmSendRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        List<String> results = new ArrayList<String>();

        // Null fields fall back to the fixed text, priority 0 and an empty location, so none of
        // these keys is sent as null.
        String text = mRequest.getText() != null ? mRequest.getText() : "Handmatig Android app alarm";
        int priority = mRequest.getPriority() != null ? mRequest.getPriority() : 0;
        String location = mRequest.getLocation() != null ? mRequest.getLocation() : "";

        // Receivers default to the single entry "preset:all". A non-null list from the request
        // replaces that list entirely and is not merged with it.
        List<String> receivers = new ArrayList<String>();
        receivers.add("preset:all");
        if( mRequest.getReceivers() != null ) receivers = mRequest.getReceivers();

        Boolean groupCall = false;
        if( mRequest.getGroupCall() != null ) groupCall = mRequest.getGroupCall();

        int atmpt = 2;
        do {
            try {
                // The body is rebuilt on every attempt, so the initiator is read from the
                // service's agent again after a reconnect.
                HashMap<String, Object> bodyMap = new HashMap<String, Object>();
                bodyMap.put("initiator", mService.getMobileAgent().getUsername());
                bodyMap.put("text", text);
                bodyMap.put("priority", priority);
                bodyMap.put("location", location);
                bodyMap.put("receivers", receivers);
                // The channel flags are fixed here: app and pager on, phone and SMS off. Only the
                // group-call response flag comes from the request.
                bodyMap.put("alarmToApp", true);
                bodyMap.put("enableAlarmAppResponse", true);
                bodyMap.put("alarmToPager", true);
                bodyMap.put("alarmToPhone", false);
                bodyMap.put("alarmToSms", false);
                bodyMap.put("enableGroupPhoneCallResponse", groupCall);
                // Each filter key is added only when its location ID was set. An unset filter
                // leaves the key out of the body rather than sending null.
                if( mRequest.onlyPresentAtLocationId != null ) {
                    bodyMap.put("presentOnly", true);
                    bodyMap.put("presentAtExactLocationName", mRequest.onlyPresentAtLocationId );
                }
                if( mRequest.onlyUsersFromLocationId != null ) {
                    bodyMap.put("locationName", mRequest.onlyUsersFromLocationId );
                }

                Log.w("alarmsend", location);
                results = RestApi.getInstance().getStandByApi().sendAlarm(bodyMap);
                atmpt = 0;
            } catch ( RetrofitError error ) {
                if( atmpt > 1 && error.getResponse() != null && error.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();
                } else throw error;
            }
        } while (--atmpt > 0);

        Log.w("AlarmsOverview", "");
        // A null or empty list yields a null ID and a false result. IDs after the first are
        // ignored.
        String ID = (results != null && !results.isEmpty()) ? results.get(0) : null; // get first incident ID
        mResponse.setNewIncidentId(ID);

        if(ID != null) mResponse.setResult(true);
        else mResponse.setResult(false);
    }

    /**
     * The setters return this so they can be chained. The two location-filter fields have no
     * getters; runAgent reads them directly, which the enclosing class may do with a nested
     * class's private fields.
     */
    public static class Request extends AgentRequest {
        private String text;
        private Integer priority;
        private String location;
        private List<String> receivers;
        private Boolean groupCall;
        private String onlyPresentAtLocationId;
        private String onlyUsersFromLocationId;

        public String getText() {
            return text;
        }
        public Request setText(String text) {
            this.text = text;
            return this;
        }
        public Integer getPriority() {
            return priority;
        }
        public Request setPriority(Integer priority) {
            this.priority = priority;
            return this;
        }
        public String getLocation() {
            return location;
        }
        public Request setLocation(String location) {
            this.location = location;
            return this;
        }
        public List<String> getReceivers() {
            return receivers;
        }
        public Request setReceivers(List<String> receivers) {
            this.receivers = receivers;
            return this;
        }
        public Boolean getGroupCall() {
            return groupCall;
        }
        public Request setGroupCall(Boolean groupCall) {
            this.groupCall = groupCall;
            return this;
        }
        public Request setOnlyPresentAtLocationId(String id) {
            onlyPresentAtLocationId = id;
            return this;
        }
        public Request setOnlyUsersFromLocationId(String id) {
            onlyUsersFromLocationId = id;
            return this;
        }
    }

    public static class Response extends AgentResponse {
        private Boolean mResult;
        private String newIncidentId;

        public void setResult(Boolean result) {
            mResult = result;
        }
        public void setNewIncidentId(String id) {
            newIncidentId = id;
        }

        public Boolean getResult() {
            return mResult;
        }
        public String getNewIncidentId() {
            return newIncidentId;
        }
    }

}
