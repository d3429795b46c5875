/*
 * Sends a boolean answer for one incident's alarm to the backend through respondToAlarm and copies
 * the first returned value, the incident id and the answer into the response. It then flags each
 * stored dialog question whose metadata names the same incidentId as responded. It persists the
 * question list back to the agent state and finally posts an AlertGetRunnable request on the bus.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import retrofit.RetrofitError;

public class IncidentResponseSetRunnable extends AgentRunnable<IncidentResponseSetRunnable.Request, IncidentResponseSetRunnable.Response>
{
	public static class Request extends AgentRequest
	{
		/**
		 * The answer sent with respondToAlarm; the same value is echoed into the response and into
		 * the metadata of matching questions.
		 */
		boolean response;
		String incidentId = null;

		public boolean getResponse()
		{
			return response;
		}
		
		public Request setResponse(boolean response)
		{
			this.response = response;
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
	
	public static class Response extends AgentResponse
	{
		boolean mResult = false;
		boolean response;
		String incidentId = null;
		
		public Response(){}
		
		public void setResult(boolean setLocal)
		{
			mResult = setLocal;
		}
		
		public boolean getResult()
		{
			return mResult;
		}
		
		public boolean getResponse()
		{
			return response;
		}
		
		public void setResponse(boolean response)
		{
			this.response = response;
		}

		public String getIncidentId() {
			return incidentId;
		}
	
		public void setIncidentId(String incidentId) {
			this.incidentId = incidentId;
		}
	}
	
	public IncidentResponseSetRunnable(MobileAgent agent, Request request, Response response, StandByService service)
	{
		super(agent, request, response, service);
	}
	
	@Override
	public void runAgent() throws Exception
	{
		List<Boolean> lb = new ArrayList<Boolean>();
		
		String incidentId = mRequest.getIncidentId();
		boolean response = mRequest.getResponse();
		
    	//Retry if access was denied because of a expired connection
    	int maxAttemps = 2;
    	// At most two calls are made: with maxAttemps at 2, a 403 triggers a reconnect and the
    	// decrement to 1 repeats the loop; a success sets it to 0, so the decrement gives -1 and
    	// the loop ends.
    	do {
			try {
				lb = RestApi.getInstance().getStandByApi().respondToAlarm(incidentId, response);
				//Break out of retry loop on success
				maxAttemps = 0;
			} catch(RetrofitError re) {
				// On the second attempt maxAttemps is 1, so a further 403 is rethrown instead of
				// reconnecting again; other errors, and failures without an HTTP response, are
				// rethrown at once.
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
		mResponse.setIncidentId(incidentId);
		mResponse.setResponse(response);

		//Also data in the dialogs, mark as responded
		List<Question> dialogs = mAgent.getQuestionsFromState();
		// When the state holds no question list, nothing is persisted, but the bus post below
		// still happens.
		if(dialogs != null) {
			ListIterator<Question> iter = dialogs.listIterator();
			while(iter.hasNext()) {
				Question q = iter.next();
				Map metadata = q.getMetadata();
				if(metadata != null && metadata.containsKey("incidentId")) {
					if(metadata.get("incidentId").equals(incidentId)) {
						// Both keys are written into the metadata map the question holds, so this
						// change is what persistQuestionsToState saves.
						metadata.put("responded", true);
						metadata.put("response", response);
						// Save back
						q.setMetadata(q.getMetadata());
						iter.set(q);
					}
				}
			}

			//Persist them back into the state
			mAgent.persistQuestionsToState(dialogs);
		}

		//Post an alert get request on the bus
		BusProvider.getBus().post(new AlertGetRunnable.Request());
	}
}
