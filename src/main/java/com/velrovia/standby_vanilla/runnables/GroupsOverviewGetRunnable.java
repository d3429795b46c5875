package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.GroupSlot;
import com.velrovia.standby_vanilla.service.StandByService;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds the overview list from the balances stored under "groupsweekbalance", which
 * GroupsOverviewRefreshRunnable writes. Each group id maps to its slots, and each slot is a map
 * with "start", "end", "wish", "diff" and "groupName".
 */
public class GroupsOverviewGetRunnable extends AgentRunnable<GroupsOverviewGetRunnable.Request, GroupsOverviewGetRunnable.Response>
{
	public static class Request extends AgentRequest
	{
		/**
		 * Both filters are off by default, so a plain Request gets every stored slot and no
		 * merging.
		 */
		private boolean _runNowFilter = false;
		private boolean _runActualChangeFilter = false;
		
		public Request(){}
		
		public Request setRunNowFilterEnabled(boolean set)
		{
			_runNowFilter = set;
			return this;
		}
		
		public boolean getRunNowFilterEnabled()
		{
			return _runNowFilter;
		}
		
		public Request setRunActualChangeFilter(boolean set)
		{
			_runActualChangeFilter = set;
			return this;
		}
		
		public boolean getRunActualChangeFilter()
		{
			return _runActualChangeFilter;
		}
	}
	
	public static class Response extends AgentResponse
	{
		private Map<String, List<Map<String, Object>>> rawBalances = null;
		private List<GroupSlot> mResult = null;
		
		public Response(){}
		
		public void setRawBalances(Map<String, List<Map<String, Object>>> rawSetLocal)
		{
			rawBalances = rawSetLocal;
		}
		
		public Map<String, List<Map<String, Object>>> getRawBalances()
		{
			return rawBalances;
		}
		
		public void setResult(List<GroupSlot> setLocal)
		{
			mResult = setLocal;
		}
		
		public List<GroupSlot> getResult()
		{
			return mResult;
		}
	}
	
	public GroupsOverviewGetRunnable(MobileAgent agent, Request request, Response response, StandByService service)
	{
		super(agent, request, response, service);
	}
	
	@Override
	public void runAgent()
	{
		//Collect the balances per group from the MobileAgent persisted state
		final Map<String, List<Map<String, Object>>> balances = mAgent.getState().get("groupsweekbalance", new TypeUtil<Map<String, List<Map<String, Object>>>>() {});

		final Response response = mResponse;
		
		//Keep the balances in the response
		((Response) response).setRawBalances(balances);
		
		Map<String, List<Map<String,Object>>> filteredBalances = null;
		// processFilterOnlyFromNow removes slots from the same map it returns. It is given a copy
		// of the lists, so the raw balances already put on the response stay whole.
		if(mRequest.getRunNowFilterEnabled()) {
			//Do not show slots that have already ended
			filteredBalances = processFilterOnlyFromNow(copyLists(balances));
		} else {
			filteredBalances = balances;
		}
		
		Map<String, List<Map<String,Object>>> previewChangesBalances = null;
		// processFindFirstActualChange works on a JSON copy, so filteredBalances stays whole for
		// the shortage and all-slots sections. It returns null for an empty copy, and process then
		// falls back to the balances.
		if(mRequest.getRunActualChangeFilter()) {
			//Merge the first slots of each group that have the same sign of the balance into one slot
			previewChangesBalances = processFindFirstActualChange(filteredBalances);
		}
		
		List<GroupSlot> result = process(filteredBalances, previewChangesBalances);
		
		//Process this response creating a list of group time slots
		((Response) response).setResult(result);
	}
	
	private static Map<String, List<Map<String,Object>>> copyLists(final Map<String, List<Map<String, Object>>> balances)
	{
		if(balances == null) {
			return null;
		}
		Map<String, List<Map<String,Object>>> copy = new LinkedHashMap<String, List<Map<String,Object>>>();
		for(Map.Entry<String, List<Map<String,Object>>> e : balances.entrySet()) {
			copy.put(e.getKey(), new LinkedList<Map<String,Object>>(e.getValue()));
		}
		return copy;
	}
	
	/**
	 * Returns a list of all the balance responses
	 * @param balances - balances per group
	 * @param changes - balances per group, but only to show when the balance will change to positive and when it will change to negative
	 * @return the group slots, each section preceded by a null header entry
	 */
	public static List<GroupSlot> process(final Map<String, List<Map<String, Object>>> balances, Map<String, List<Map<String, Object>>> changes)
	{	
		// The result is laid out as: null, one slot per monitored group, null, every slot with a
		// shortage, null, every slot of every group. The null entries mark section headers, so
		// consumers must expect them. Null or empty balances give an empty list with no headers.
		List<GroupSlot> result = new LinkedList<GroupSlot>();

		if(balances == null || balances.size() == 0) {
			return result;
		}
		
		//Use the changes if given, otherwise the balances
		Map<String, List<Map<String,Object>>> changesFinal = (changes == null) ? balances : changes;
		
		//Header monitored on duty
		result.add(null);
		
		//All monitored where on wish is set
		for(Map.Entry<String, List<Map<String,Object>>> e : changesFinal.entrySet()) {
			
			//Iterate through the slots
			for( Map<String,Object> slot : e.getValue()) {
				//But only add groups that are monitored
				if(slot.containsKey("wish"))
					if(Integer.parseInt(slot.get("wish").toString()) < 1)
						continue;
				//Add only the first slot of the group that has not ended yet
				long start = (Long) slot.get("start");
				// Slots without a "wish" key pass the check above and count as monitored. "start"
				// and "end" must hold Long values, or the cast fails.
				long end = (Long) slot.get("end");
				long now = System.currentTimeMillis();
				// A slot ending exactly now still counts. The break keeps at most one slot per
				// group in the first section.
				if(end >= now) {
					GroupSlot slotFinal = new GroupSlot(e.getKey(), (String)slot.get("groupName"), (Long)slot.get("start"), (Long)slot.get("end"), (Integer)slot.get("wish"), (Integer)slot.get("diff"));
					result.add(slotFinal);
					break;
				}
			}
		}
	
		//Header monitored need help
		result.add(null);
		
		//Add all the slots with a shortage
		for(Map.Entry<String, List<Map<String,Object>>> e : balances.entrySet()) {
			
			for( Map<String,Object> slot : e.getValue()) {
				// Every slot needs an Integer "diff", or this line throws. A diff of 0 is not a
				// shortage.
				if(((Integer)slot.get("diff")).intValue() < 0) {
					GroupSlot slotFinal = new GroupSlot(e.getKey(), (String)slot.get("groupName"), (Long)slot.get("start"), (Long)slot.get("end"), (Integer)slot.get("wish"), (Integer)slot.get("diff"));
					result.add(slotFinal);
				}
			}
		}
		
		//Header for non-monitored
		result.add(null);
		
		//All slots of all groups, groups with only a 0/0 slot get a dummy slot
		for(Map.Entry<String, List<Map<String,Object>>> e : balances.entrySet()) {
			
			// Parsing through Float accepts the zeros whether they are stored as Long or Integer.
			// Only a group whose single slot is 0/0 is treated as a dummy; a 0/0 slot among others
			// is added as it is.
			if(e.getValue().size() == 1 && Float.parseFloat(e.getValue().get(0).get("start").toString()) == 0F && Float.parseFloat(e.getValue().get(0).get("end").toString()) == 0F) {
				//Create dummy group
				GroupSlot groupSlot = new GroupSlot(e.getKey(), (String)e.getValue().get(0).get("groupName"), Long.valueOf((String)e.getValue().get(0).get("start").toString()), Long.valueOf((String)e.getValue().get(0).get("end").toString()), (Integer)e.getValue().get(0).get("wish"), (Integer)e.getValue().get(0).get("diff"));
				result.add(groupSlot);
			} else {
				for( Map<String,Object> slot : e.getValue()) {
					GroupSlot slotFinal = new GroupSlot(e.getKey(), (String)slot.get("groupName"), (Long)slot.get("start"), (Long)slot.get("end"), (Integer)slot.get("wish"), (Integer)slot.get("diff"));
					result.add(slotFinal);
				}
			}
		}
				
		return result;
	}
	
	/**
	 * Removes all the slots that ended in the past, slots ending at 0 are kept
	 * @param balances balances per group, changed in place
	 * @return the same balances
	 */
	public static Map<String, List<Map<String,Object>>> processFilterOnlyFromNow(final Map<String, List<Map<String, Object>>> balances) {
		
		// Null is passed through, and an empty map is returned unchanged.
		if(balances == null) {
			return balances;
		}
		
		for(Map.Entry<String, List<Map<String,Object>>> e : balances.entrySet()) {
			Iterator<Map<String, Object>> iter = e.getValue().iterator();
			while ( iter.hasNext() ) {
				Map<String,Object> slot = iter.next();
				// Slots without an "end" are always kept.
				if(!slot.containsKey("end"))continue;
				
				//remove that slot because it ends in the past, an end of 0 marks a dummy slot
				double valueEnd =  Double.parseDouble(slot.get("end").toString());
				if(valueEnd < System.currentTimeMillis() && valueEnd != 0) {
					iter.remove();
				}
			}
		}
		
		return balances;
	}	
		
	/**
	 * Merges the first slots of each group that have the same sign of the balance into one slot, if the balance changes
	 * from [1,1,1,-1,-1,1,1,1] it will result in [1] ending where the first -1 starts. Works on a copy of the balances.
	 * @param balances balances per group
	 * @return the merged copy, or null if it is empty
	 */
	public static Map<String, List<Map<String,Object>>> processFindFirstActualChange(final Map<String, List<Map<String, Object>>> balances) {
		
		if(balances == null) {
			return balances;
		}
		
		HashMap<String, List<Map<String,Object>>> balanceResult = new HashMap<String, List<Map<String,Object>>>();

		try {
			// Writing to JSON and reading back gives a deep copy, so the removals and puts below
			// never touch the caller's map. On failure the trace is printed, and the empty map
			// leads to a null return.
			String json = JOM.getInstance().writeValueAsString(balances);			
			balanceResult = (HashMap<String, List<Map<String,Object>>>) JOM.getInstance().readValue(json, new TypeReference<HashMap<String, List<Map<String,Object>>>>(){});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		//Check for empty list
		if(balanceResult == null || balanceResult.size() == 0) {
			return null;
		}
		
		// Takes the first slot that has a "diff" and a non-zero "wish" as the start of a run. Each
		// following slot of the same sign is removed from the list. A diff of 0 counts as
		// non-negative, so 0 and 2 belong to one run. Slots without "diff" or with a wish of 0 are
		// skipped but stay in the list.
		for(Map.Entry<String, List<Map<String,Object>>> entry : balanceResult.entrySet()) {
			//Iterate through the slots
			Map<String,Object> firstSlot = null; //Keep the first change one
			Map<String,Object> previousSlot = null; //Last slot with the same sign as the first one
			Map<String,Object> changeSlot = null; //Slot where the sign changes
			Integer direction = null;
			// Starts at now, so a stretched end is never earlier than the current time. The ends
			// of all slots of the run are considered, including the first slot's own end.
			long timeSlotEnd = System.currentTimeMillis();
			Iterator<Map<String, Object>> iter = entry.getValue().iterator();
			while ( iter.hasNext() ) {
				Map<String,Object> slot = iter.next();
				if(!slot.containsKey("diff"))continue;
				if(slot.containsKey("wish") && Integer.parseInt(slot.get("wish").toString()) == 0) continue;
				
				Integer newDiff = Integer.parseInt(slot.get("diff").toString());
				if(direction == null) {
					direction =  newDiff;
					firstSlot = slot;
					previousSlot = slot;
					if(slot.containsKey("end"))
						timeSlotEnd = Math.max(timeSlotEnd, Long.parseLong(slot.get("end").toString()));
					iter.remove();
					continue;
				}
				
				//Change timeSlotEnd
				if(slot.containsKey("end")) {
					long slotEnd = Long.parseLong(slot.get("end").toString());
					if(slotEnd > timeSlotEnd)
						timeSlotEnd = slotEnd;
				}
				
				if((direction >= 0 && newDiff >= 0) || (direction < 0 && newDiff < 0)) {
					//Same sign
					previousSlot = slot;
					iter.remove();
					direction =  newDiff;
					continue;
				}

				//The sign changes, keep this slot and stop
				changeSlot = slot;
				break;
			}
			
			//Replace the list by one slot from the start of the first slot to the start of the slot where the sign changes
			List<Map<String,Object>> value = entry.getValue();
			// This branch is taken when the run stopped at a sign change; skipped slots are
			// dropped. Example: diffs 2, 1, -1 with starts 0, 10, 20 give one slot with start 0,
			// end 20 and diff 2. The kept map is the last slot of the run, so its other keys, such
			// as "wish", come from that slot.
			if(changeSlot != null) {
				System.out.println("Stretched the timeslot of this group");
				value.clear();			
				value.add(previousSlot);
				value.get(0).put("end", changeSlot.get("start")); //New end
				value.get(0).put("diff", firstSlot.get("diff")); //direction
				value.get(0).put("start", firstSlot.get("start")); //New start
			} else {
				System.out.println("Stretched the timeslot of this group over the whole timespan");
				value.clear();
				// firstSlot is null only when no slot had a "diff" and a non-zero wish. The list
				// is then left empty.
				if(firstSlot != null) {
					value.add(previousSlot);
					value.get(0).put("end", timeSlotEnd); //New end over the whole timespan
					value.get(0).put("diff", firstSlot.get("diff")); //direction
					value.get(0).put("start", firstSlot.get("start")); //New start over the whole timespan
				} else {
					System.out.println("Timeslot: But how is this possible?");
				}
			}
		}
		
		return balanceResult;
	}

	/**
	 * Removes the slots that are not monitored (have a wish value smaller than 1)
	 * @param balances balances per group, changed in place
	 * @return the same balances, or null if they are empty
	 */
	public static Map<String, List<Map<String,Object>>> filterOnlyMonitored(final Map<String, List<Map<String, Object>>> balances) {
		
		//Check for empty list
		if(balances == null || balances.size() == 0) {
			return null;
		}
		
		// Changes the lists in place. Slots without a "wish" key are kept.
		for(Map.Entry<String, List<Map<String,Object>>> e : balances.entrySet()) {
			Iterator<Map<String, Object>> iter = e.getValue().iterator();
			while ( iter.hasNext() ) {
				Map<String,Object> slot = iter.next();
				//remove that slot because it has a wish smaller than 1
				if(slot.containsKey("wish"))
					if(Integer.parseInt(slot.get("wish").toString()) < 1)
						iter.remove();
				}
		}
		
		return balances;
	}
}
