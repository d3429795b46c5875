/*
 * Sends a login location string to the backend through RestApi.setLoginLocation, retrying once
 * after a reconnect when the first call is refused with 403, and stores the first boolean of the
 * returned list as the result.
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

public class LocationSetRunnable extends AgentRunnable<LocationSetRunnable.Request, LocationSetRunnable.Response>
{
	public static class Request extends AgentRequest
	{
		/**
		 * Null until setLocation is called; it is passed on to setLoginLocation unchanged.
		 */
		String mLocation = null;
		
		public Request setLocation(String setLocal)
		{
			mLocation = setLocal;
			return this;
		}
		
		public String getLocation()
		{
			return mLocation;
		}
	}
	
	public static class Response extends AgentResponse
	{
		boolean mResult = false;
		
		public Response(){}
		
		public void setResult(boolean setLocal)
		{
			mResult = setLocal;
		}
		
		public boolean getResult()
		{
			return mResult;
		}
	}
	
	public LocationSetRunnable(MobileAgent agent, Request request, Response response, StandByService service)
	{
		super(agent, request, response, service);
	}
	
	@Override
	public void runAgent() throws Exception
	{
		// Overwritten by the call's return; if both attempts fail, the loop throws before this
		// list is read.
		List<Boolean> lb = new ArrayList<Boolean>();
		
		//Retry if access was denied because of a expired connection
    	int maxAttemps = 2;
    	do {
			try {
				lb = RestApi.getInstance().setLoginLocation(mRequest.getLocation());
				//Break out of retry loop on success
				maxAttemps = 0;
			} catch(RetrofitError re) {
				// Only the first attempt may reconnect: after one 403, maxAttemps falls to 1 and
				// the loop repeats, and a second 403 fails this test and is rethrown.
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
	}
}
