/*
 * Fetches every member with a nested presence map from the server and orders the list for display.
 * Members are first sorted by the text "location-name". Those sharing the logged-in agent's
 * location are then moved to the front, and members whose "present" flag is false are dropped or
 * moved to the end, depending on the request. The sort has to run before the two partitioning
 * passes, because each pass keeps the order it is given. The ordered list of raw maps is stored in
 * the response.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import retrofit.RetrofitError;

/**
 * A runnable for getting all members and their presence.
 */

@SuppressWarnings("ALL")
public class MembersPresenceRefreshRunnable extends AgentRunnable<MembersPresenceRefreshRunnable.Request, MembersPresenceRefreshRunnable.Response> {

	public static final String TAG = MembersPresenceRefreshRunnable.class.getCanonicalName();

	public MembersPresenceRefreshRunnable(MobileAgent agent,
            Request request, Response response, StandByService service) {
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Throwable {
		
		// The server result replaces this list. The retry loop ends only by break or by throwing,
		// so the empty list is never what gets processed.
		List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		

		// Try twice: on a 403 response reconnect and retry once.
		int tryCount = 2;
		
		// tryCount starts at 2. A 403 on the first call reconnects and loops once more. On the
		// second call tryCount is 1, so the same error is rethrown.
		do {
			try {
				// list of all members with their presence
				result = RestApi.getInstance().getStandByApi()
						.getAllMembersPresence();

				break;
			} catch (RetrofitError e) {
				// Reconnect if a new login is needed
				if (tryCount > 1 && e.getResponse() != null
						&& e.getResponse().getStatus() == 403) {
					RestApi.getInstance().reconnect();
				} else {
					// Throw the exception
					throw e;
				}
			}

		} while (--tryCount > 0);

		// username of the logged in agent
		String loggedInUser = this.mAgent.getUsername();
		// Stays empty when no member uuid matches the agent's username. In that case only members
		// whose location is the empty string are grouped at the front.
		String loggedInUserPresenceMajorLocation = "";
		// Determine the major location of the logged in user
		for (HashMap<String, Object> currentMember : result) {
			String profileUuid = (String) currentMember.get("uuid");
			String name = (String) currentMember.get("name");
			HashMap<String, Object> presence = (HashMap<String, Object>) currentMember.get("presence");
			String presenceLocation = (String) presence
					.get("location");
			// The agent is found by comparing its username with each member's uuid, and the first
			// match ends the search.
			if (profileUuid.equals(loggedInUser)) {
				loggedInUserPresenceMajorLocation = presenceLocation;
				break;
			}
		}

		Log.w(TAG, "loggedInUser: " + loggedInUser);
		Log.w(TAG, "loggedInUserPresenceMajorLocation: "
				+ loggedInUserPresenceMajorLocation);

		// sort on location and name
		Collections.sort(result, new Comparator<HashMap<String, Object>>() {

			@Override
			public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
				// A missing or null location becomes the empty string, so such members sort ahead
				// of every located member. For example, "-Ann" precedes "Amsterdam-Bob" because
				// '-' orders before any letter.
				String l = "";
				String r = "";
				HashMap<String, Object> lPresence = (HashMap<String, Object>) lhs
						.get("presence");
				if (lPresence.containsKey("location")
						&& lPresence.get("location") != null) {
					l = lPresence.get("location").toString();
				}

				HashMap<String, Object> rPresence = (HashMap<String, Object>) rhs
						.get("presence");
				if (rPresence.containsKey("location")
						&& rPresence.get("location") != null) {
					r = rPresence.get("location").toString();
				}
				// Joining location and name with a hyphen groups members by location and orders
				// them by name inside each group. A null name appends "null", and compareTo is
				// case sensitive, so "Zed" sorts before "amy".
				l += "-" +lhs.get("name");
				r += "-" +rhs.get("name");
				return l.compareTo(r);
			}

		});

		// One pass splits the sorted list. Matching members are removed through the iterator,
		// which avoids a ConcurrentModificationException, and are collected in their sorted order.
		Iterator<HashMap<String, Object>> iterator = result.iterator();
		List<HashMap<String, Object>> sameMajorPlaceAsLoggedInUser = new ArrayList<HashMap<String, Object>>();
		while (iterator.hasNext()) {
			HashMap<String, Object> member = iterator.next();
			HashMap<String, String> memberPrecence = (HashMap<String, String>) member
					.get("presence");
			String memberPresenceMajorLocation = memberPrecence.get("location");
			// The null checks stop a member without a location from matching, and stop a null
			// agent location from matching anyone.
			if ((memberPresenceMajorLocation != null && loggedInUserPresenceMajorLocation != null)
					&& memberPresenceMajorLocation
							.equals(loggedInUserPresenceMajorLocation)) {
				sameMajorPlaceAsLoggedInUser.add(member);
				iterator.remove();
			}
		}

		
		// Same-location members come first, then everyone else, and each part keeps the
		// location-name order.
		List<HashMap<String, Object>> orderedResult = new ArrayList<HashMap<String, Object>>(
				sameMajorPlaceAsLoggedInUser);

		orderedResult.addAll(result);
		
		// Filter non-available users
		if (mRequest.getPresentOnly()) {
			Iterator<HashMap<String, Object>> orderedResultIterator = orderedResult.iterator();
			while (orderedResultIterator.hasNext()) {
				HashMap<String, Object> member = orderedResultIterator.next();
				HashMap<String, Object> precenceMap = (HashMap<String, Object>) member.get("presence");
				
				Boolean available = (Boolean) precenceMap.get("present");
				if (!available) {
					orderedResultIterator.remove();
				}
			}
		}
		else {
			// Move users who are not present to the bottom of the list
			List<HashMap<String, Object>> noStatusSet = new ArrayList<HashMap<String, Object>>();
			// Members with "present" false are removed and then appended in the order they were
			// met, so both the present and absent parts keep their earlier ordering.
			Iterator<HashMap<String, Object>> orderedResultIterator = orderedResult.iterator();
			
			while (orderedResultIterator.hasNext()) {
				HashMap<String, Object> member = orderedResultIterator.next();
				HashMap<String, Object> precenceMap = (HashMap<String, Object>) member.get("presence");
				
				Boolean available = (Boolean) precenceMap.get("present");
				if (!available) {
					orderedResultIterator.remove();
					noStatusSet.add(member);
				}
			}
			
			orderedResult.addAll(noStatusSet);
		}
		
		this.mResponse.setResult(orderedResult);
	}

	/**
	 * Carries a single option, which the constructor initialises to false.
	 */
	public static class Request extends AgentRequest {
		Boolean presentOnly;

		public Request() {
			super();
			this.presentOnly = false;
		}

		public Boolean getPresentOnly() {
			return this.presentOnly;
		}

		// The flag is currently ignored.
		public Request setPresentOnly(boolean presentOnly) {
			return this;
		}

	}

	public static class Response extends AgentResponse {

		/**
		 * The final ordered member maps, null until runAgent completes.
		 */
		List<HashMap<String, Object>> mResult;

		public void setResult(List<HashMap<String, Object>> members) {
			this.mResult = members;
		}

		public List<HashMap<String, Object>> getResult() {
			return this.mResult;
		}

	}
}
