/*
 * Loads one incident by the ID captured from the Request and exposes it in three forms: an
 * Incident_row filled from the raw map, a list of IncidentResponder converted from the map's
 * "responders" entry through the shared Jackson mapper, and the raw map itself. The fetch uses the
 * usual two-attempt loop, reconnecting once after a first 403. Conversion runs only after a call
 * returns, because any uncaught RetrofitError leaves runAgent before this point.
 */
package com.velrovia.standby_vanilla.runnables;

import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.incident.IncidentResponder;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class AlarmsDetailsRefreshRunnable extends AgentRunnable<AlarmsDetailsRefreshRunnable.Request, AlarmsDetailsRefreshRunnable.Response> {

    private String _incidentId;

    public AlarmsDetailsRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
        _incidentId = request.getIncidentId();
    }

    @Override
    public void runAgent() throws Throwable {
        Map<String, Object> results = new HashMap<String, Object>();

        int atmpt = 2;
        do {
            try {
                results = RestApi.getInstance().getStandByApi().getAlarmById(_incidentId);
                atmpt = 0;
            } catch ( RetrofitError error ) {
                if( atmpt > 1 && error.getResponse() != null && error.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();
                } else throw error;
            }

        } while (--atmpt > 0);

        Log.w("AlarmsDetails","");

        ArrayList<IncidentResponder> respondersArr = new ArrayList<>();
        // Without a "responders" key the list stays empty, not null, so getRespondersResult still
        // returns a usable list.
        if (results.containsKey("responders")) {
            // The anonymous TypeReference subclass keeps the generic element type, so Jackson
            // builds IncidentResponder objects rather than plain maps.
            respondersArr = JOM.getInstance().convertValue(results.get("responders"), new TypeReference<ArrayList<IncidentResponder>>() {
            });
            Log.w("Responders",respondersArr.toString());
        }

        // The row is filled from the whole result map, including the responders entry,
        // independently of the list built above.
        Incident_row currentIncident = new Incident_row();
        currentIncident.fromMap(results);
        mResponse.setResult(currentIncident);

        mResponse.setRespondersResult(respondersArr);
        // The raw map is kept as well, giving callers every key the server returned.
        mResponse.setResultMap(results);
    }

    public static class Request extends AgentRequest {
        private final String incidentId;

        /**
         * The incident ID is fixed at construction and cannot change afterwards.
         */
        public Request(String incidentId) {
            this.incidentId = incidentId;
        }

        public String getIncidentId() {
            return this.incidentId;
        }
    }

    public static class Response extends AgentResponse {
        private Incident_row mResult;
        private ArrayList<IncidentResponder> mResponders;
        private Map<String, Object> resultMap;

        public void setResult(Incident_row result) {
            mResult = result;
        }

        public Incident_row getResult() {
            return mResult;
        }

        public void setRespondersResult(ArrayList<IncidentResponder> result) {
            mResponders = result;
        }

        public ArrayList<IncidentResponder> getRespondersResult() {
            return mResponders;
        }

        public void setResultMap(Map<String, Object> resultMap) {
            this.resultMap = resultMap;
        }

        public Map<String, Object> getResultMap() {
            return resultMap;
        }
    }

}
