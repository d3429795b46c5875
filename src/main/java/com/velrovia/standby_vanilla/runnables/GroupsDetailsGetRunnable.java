/*
 * Builds the sorted set of member slots for one group from the agent's cached state, without any
 * network call. It reads "groupDetails" (group id to user id to Slot, stored by
 * GroupsDetailsRefreshRunnable) and "users" (user id to User, stored by
 * GroupsMembersRefreshRunnable). It joins the two on user id and converts each slot's value label
 * to a state index. The requested group id is echoed back in the response beside the result set.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.timeline.Slot;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.model.UserSlot;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AgendaStates;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class GroupsDetailsGetRunnable extends AgentRunnable<GroupsDetailsGetRunnable.Request, GroupsDetailsGetRunnable.Response> {

    public GroupsDetailsGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    public static class Request extends AgentRequest {

        private String mGroupId;

        public Request(String groupId) {
            mGroupId = groupId;
        }

        public String getGroupId() {
            return mGroupId;
        }
    }

    public static class Response extends AgentResponse {

        private String mGroupId = null;
        /**
         * Stays null when runAgent returns early because no group details are cached; otherwise it
         * is a set, possibly empty.
         */
        private Set<UserSlot> mResult = null;

        public void setGroupId(String groupId) {
            mGroupId = groupId;
        }

        public String getGroupId() {
            return mGroupId;
        }

        public void setResult(Set<UserSlot> result) {
            mResult = result;
        }

        public Set<UserSlot> getResult() {
            return mResult;
        }
    }

    @Override
    public void runAgent() {
        String groupId = mRequest.getGroupId();

        Map<String, Map<String, Slot>> stateMap = mAgent.getState().get("groupDetails", new TypeUtil<Map<String, Map<String, Slot>>>() {
        });

        // not created yet
        if (stateMap == null) {
            // Leaves both the response group id and the result null, which sets "details not
            // loaded yet" apart from an empty result.
            return;
        }

        // Null when the group is not in the cached details; the response then carries an empty set
        // rather than null.
        Map<String, Slot> userToSlotMap = stateMap.get(groupId);

        // A TreeSet keeps the slots in UserSlot's natural order and drops any slot that compares
        // equal to one already added.
        Set<UserSlot> userSlotSet = new TreeSet<UserSlot>();

        Map<String, User> userMap = mAgent.getState().get("users", new TypeUtil<Map<String, User>>() {
        });

        if (userToSlotMap != null) {
            for (Map.Entry<String, Slot> entry : userToSlotMap.entrySet()) {

                String userId = entry.getKey();
                // Every user id in the slot map is expected to be in "users"; a missing user, or a
                // missing "users" map, skips that slot.
                User user = userMap != null ? userMap.get(userId) : null;
                if (user == null) {
                    continue;
                }
                Slot slot = entry.getValue();

                // convert state
                String stateInvertValue = slot.getValue();
                // The slot value is a state label, and only the matching state's mIndex is stored
                // in the UserSlot.
                AgendaStates.State currentState = AgendaStates.getStateByLabel(stateInvertValue);

                UserSlot userSlot = new UserSlot(userId, user.getLastName(), user.getFirstName(),
                        slot.getStart(), slot.getEnd(), currentState.mIndex);
                // Attaching the User itself keeps the whole record available next to the copied
                // first and last name.
                userSlot.setUser(user);

                userSlotSet.add(userSlot);
            }
        }

        mResponse.setGroupId(groupId);
        mResponse.setResult(userSlotSet);
    }
}
