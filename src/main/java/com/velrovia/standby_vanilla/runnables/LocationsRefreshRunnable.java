package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Loads the locations for a uuid and stores them in the response as maps with "id" and "name"
 * keys, sorted by name ignoring case.
 */
public class LocationsRefreshRunnable extends AgentRunnable<LocationsRefreshRunnable.Request, LocationsRefreshRunnable.Response> {

	public LocationsRefreshRunnable(
			MobileAgent agent, 
			Request request,
			Response response, StandByService service) {
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Exception {
		
		// Holds only the optional "All" entry when the server returns null or an empty list.
		List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
	
		// Add 'all' option if needed.
		if (mRequest.getIncludeAllOption()) {
			HashMap<String, String> allLocation = new HashMap<String, String>();
			allLocation.put("id", "");
			allLocation.put("name", "All");
			result.add(allLocation);
			
			System.out.println("Added default 'all' location: " + allLocation);
		}
		else {
			System.out.println("Skipped adding the default 'all' location (use setIncludeAllOption(true) if required)");
		}
	
		
		// Get list of locations
		List<HashMap<String, String>> locations = null;
		
		// Try twice: on a 403 response reconnect and retry once.
		int tryCount = 2;
		
		do {
			try {
		
				// Query the API
				locations = RestApi.getInstance()
						.getStandByApi()
						.getLocations(mRequest.getUuid());
				
				// Sort list of locations alphabeticly on name
			    if (locations != null && locations.size() > 0) {
					result.addAll(locations);
					
					Collections.sort(result.subList(mRequest.getIncludeAllOption() ? 1 : 0, result.size()), new Comparator<HashMap<String, String>>() {
					    public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
					    	// Entries without a name are placed after all named entries.
					    	if (o1.get("name") == null || o2.get("name") == null) {
					    		if (o1.get("name") == o2.get("name")) {
					    			return 0;
					    		}
					    		return o1.get("name") == null ? 1 : -1;
					    	}
					    	
					        return o1.get("name").compareToIgnoreCase(o2.get("name"));
					    }
					});
			    }
				
				// Leaves the loop after the first successful call, so a second call only happens
				// after a 403 on the first.
				break;
			}
			catch (RetrofitError e) {
				// Reconnect if a new login is needed
				if (tryCount > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
					RestApi.getInstance().reconnect();
				}
				// Throw the exception
				else {
					throw e;
				}
			}
			
		} while (--tryCount > 0);
		
		// Reached only on success, because any other error, or a second 403, is rethrown.
		mResponse.setData(result);
	}
	
	
	public static class Request extends AgentRequest {
		
		private String _uuid;
		private boolean _includeAllOption = false;
		
		public Request setUuid(String uuid) {
			_uuid = uuid;
			return this;
		}
		
		public String getUuid() {
			return _uuid;
		}
		
		
		/**
		 * If enabled adds in the first place in {@link LocationsRefreshRunnable.Response} data
		 * a default location option for all locations (empty id, "All" name) - {id: "", name: "All"}.
		 */
		public Request setIncludeAllOption(boolean trueOrFalse) {
			_includeAllOption = trueOrFalse;
			return this;
		}
		
		public boolean getIncludeAllOption() {
			return _includeAllOption;
		}
	}
	
	
	/**
	 * mData stays null until runAgent finishes without throwing.
	 */
	public static class Response extends AgentResponse {

		/* The location listing */
		List<HashMap<String, String>> mData = null;
		
		public void setData(List<HashMap<String, String>> data) {
			mData = data;
		}
		
		public List<HashMap<String, String>> getData() {
			return mData;
		}
	}
}
