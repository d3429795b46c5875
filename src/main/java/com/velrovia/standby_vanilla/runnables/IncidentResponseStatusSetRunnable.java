/*
 * Sends a status string for one incident's alarm response to the backend through
 * updateAlarmResponseStatus and stores the first returned boolean, together with the incident id,
 * in the response; it reads and writes no agent state.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class IncidentResponseStatusSetRunnable extends AgentRunnable<IncidentResponseStatusSetRunnable.Request, IncidentResponseStatusSetRunnable.Response> {

	public static class Request extends AgentRequest {

		/**
		 * Passed to the backend as given; no check is made on its value here.
		 */
		String status;
		String incidentId = null;

		public String getStatus() {
			return status;
		}
	
		public Request setStatus(String status) {
			this.status = status;
			return this;
		}

		public String getIncidentId() {
			return incidentId;
		}
	
		public Request setIncidentId(String incidentId) {
			this.incidentId = incidentId;
			return this;
		}
	}

	public static class Response extends AgentResponse {

		boolean mResult = false;
		String incidentId = null;

		public Response(){}
		
		public void setResult(boolean setLocal) {
			mResult = setLocal;
		}
		
		public boolean getResult() {
			return mResult;
		}

		public String getIncidentId() {
			return incidentId;
		}
	
		public void setIncidentId(String incidentId) {
			this.incidentId = incidentId;
		}
	}
	
	public IncidentResponseStatusSetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
		super(agent, request, response, service);
	}
	
	@Override
	public void runAgent() throws Exception {
		List<Boolean> lb = new ArrayList<Boolean>();
		
		String incidentId = mRequest.getIncidentId();
		String status = mRequest.getStatus();
		
    	//Retry if access was denied because of a expired connection
    	int maxAttemps = 2;
    	// Two attempts at most: a 403 while maxAttemps is 2 reconnects and loops once more, a
    	// success forces maxAttemps to 0 so the decrement ends the loop, and any other error is
    	// rethrown.
    	do {
			try {
				lb = RestApi.getInstance().getStandByApi().updateAlarmResponseStatus(incidentId, status);
				//Break out of retry loop on success
				maxAttemps = 0;
			} catch(RetrofitError re) {
				// Requires an HTTP response to be present; a failure without one, such as a
				// network error, is rethrown without reconnecting.
				if(maxAttemps > 1 && re.getResponse() != null && re.getResponse().getStatus() == 403) {
					//Not logged in / access denied reconnect
					RestApi.getInstance().reconnect();
				} else {
					//Something else
					throw re;
				}
			}
    	} while(--maxAttemps > 0);
    	
		//The first entry is the result of the call
		mResponse.setResult(lb.get(0));
		// Echoes the request's incident id, so a receiver of the response can tell which incident
		// the result belongs to.
		mResponse.setIncidentId(incidentId);
	}
}
