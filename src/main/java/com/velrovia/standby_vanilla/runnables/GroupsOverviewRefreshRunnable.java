package com.velrovia.standby_vanilla.runnables;

import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.Group;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;

/**
 * Refreshes the members, then fetches the balance of every group for the coming week. The result
 * is stored under "groupsweekbalance", where GroupsOverviewGetRunnable reads it.
 */
public class GroupsOverviewRefreshRunnable extends AgentRunnable<GroupsOverviewRefreshRunnable.Request, GroupsOverviewRefreshRunnable.Response>
{
	public static class Request extends AgentRequest {}
	public static class Response extends AgentResponse {}
	
	public static final String TAG = GroupsOverviewRefreshRunnable.class.getCanonicalName();

	public GroupsOverviewRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service)
	{
		super(agent, request, response, service);
	}
	
	@Override
	public void runAgent() throws Throwable
	{
    	//Get and sync groups
    	long start = System.currentTimeMillis();
    	// The window is seven days long, 604,800,000 ms after start.
    	long end = start + TimeUnit.DAYS.toMillis(7);
    	
    	//Refresh the group members of all groups and persist in the local state
    	GroupsMembersRefreshRunnable.Request groupsMembersRefreshRunnableRequest = new GroupsMembersRefreshRunnable.Request();		
    	GroupsMembersRefreshRunnable groupsMembersRefreshRunnable =
				new GroupsMembersRefreshRunnable(
						mAgent,
						groupsMembersRefreshRunnableRequest,
						new GroupsMembersRefreshRunnable.Response(),
						mService);				
		groupsMembersRefreshRunnable.run();

		//The groups are needed to determine the group names
		Map<String, List<Map<String, Object>>> balances;
		
		final Set<Group> groupsObjects = mAgent.getState().get("groups", new TypeUtil<Set<Group>>() {});
		
		//Nothing to update in the balance
		if(groupsObjects == null) {
			// Without groups the stored balance is left as it was.
			return;
		}
		
		//Refresh the balance
    	//Retry if access was denied because of a expired connection
    	int maxAttemps = 2;
    	balances = new HashMap<String, List<Map<String, Object>>>();
    	// At most two attempts are made. A 403 on the first triggers a reconnect and one retry.
    	// Any other error, or a 403 on the retry, is rethrown. Success sets the counter to 0, so
    	// the decrement ends the loop.
    	do {
			try {
				balances = RestApi.getInstance().getStandByApi().getGroups(start, end, false);
				//Break out of retry loop on success
				maxAttemps = 0;
			} catch(RetrofitError re) {
				if(maxAttemps > 1 && re.getResponse() != null && re.getResponse().getStatus() == 403) {
					//Not logged in / access denied reconnect
					RestApi.getInstance().reconnect();
				} else {
					//Something else
					throw re;
				}
			}
    	} while(--maxAttemps > 0);			
    	
		//Add the group names to the balance
		Map<String, List<Map<String, Object>>> processedBalances = process(balances, groupsObjects);
    	
		//Store these reponses for later use
		mAgent.getState().put("groupsweekbalance", processedBalances);
	}
	
	/**
	 * Adds the group name to the balance response object, and dummy slots for groups without slots
	 * @param balances The default balance response object
	 * @param groupsObjects List of group objects, this contains the group names
	 * @return Updated balance with group naming
	 */
	public static Map<String, List<Map<String, Object>>> process(Map<String, List<Map<String, Object>>> balances, final Set<Group> groupsObjects) {
		
		//Add group names to the balance response object and add extra dummy slots for when the response is empty
		for(Map.Entry<String, List<Map<String,Object>>> e : balances.entrySet()) {
			// Ids with no matching group keep this name.
			String groupName = "(anonymous)";
			String id = e.getKey();
			
			//Look up the group name, groups that are not found stay anonymous
			if(groupsObjects != null) {
				for(Group g : groupsObjects) {
					// Every group must have a non-null id.
					if(g.getId().equals(id)) {
						groupName = g.getName();
						break;
					}
				}
			}
			//An empty list gets a dummy 0/0 slot
			if(e.getValue().size() == 0) {
				// The dummy has start, end and wish all 0. GroupsOverviewGetRunnable treats it as
				// unmonitored, keeps it through its from-now filter and shows it once in the
				// all-slots section.
				HashMap<String, Object> q = new HashMap<String,Object>();
				q.put("start", (long) 0);
				q.put("end", (long) 0);
				q.put("diff", 0);
				q.put("wish", 0);
				q.put("groupName", groupName != null ? groupName : "????");
				e.getValue().add(q);
			}
			
			//Set group name in the balance response object
			for( Map<String,Object> f : e.getValue()) {
				f.put("groupName", groupName != null ? groupName : "????");
			}
		}
		
		//Workaround for when we don't have a monitor group
		if(balances.size() != groupsObjects.size()) {
			Log.w(TAG, "[Balance] Some group(s) are/is missing in the group balances list, try to find and add it");
			
			//Verify if balance size is the same as groups size, otherwise add manually to the balance
			for(Group group : groupsObjects) {
				
				// The group named "default" never gets a dummy slot. Each group must have a
				// non-null name at this point.
				if(group.getName().equals("default")) {
					continue;
				}
				
				boolean found = false;
				for(Map.Entry<String, List<Map<String,Object>>> entry : balances.entrySet()) {
					final String id = entry.getKey();
					
					if(group.getId().equals(id)) {
						found = true;
					}
				}
				
				if(!found) {
					Map<String, Object> q = new HashMap<String, Object>();
					q.put("start", (long) 0);
					q.put("end", (long) 0);
					q.put("diff", 0);
					q.put("wish", 0);
					q.put("groupName", group.getName() != null ? group.getName() : "????");
					
				    List<Map<String, Object>> qList = new ArrayList<Map<String, Object>>();
				    qList.add(q);
				    
				    // The scan over balances has finished, so adding an entry here does not
				    // disturb an iteration.
				    balances.put(group.getId(), qList);
				    
				    Log.w(TAG, "[Balance] Added a dummy balance for group (without monitor): " + group.getName());
				}
			}
		}
		
		return balances;
	}
}
