/*
 * Reloads group membership from the StandBy REST API in two calls: first the groups, then each
 * group's members with four named properties. It caches the result in agent state as "groups" (a
 * set of model Group) and "users" (user id to User). GroupsMembersGetRunnable and
 * GroupsDetailsGetRunnable read these entries. Each call gets one reconnect and retry on a 403,
 * and any other error or a second failure propagates. A member is built as one shared User
 * instance even when it belongs to several groups.
 */
package com.velrovia.standby_vanilla.runnables;

import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.Group;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;

public class GroupsMembersRefreshRunnable extends AgentRunnable<GroupsMembersRefreshRunnable.Request, GroupsMembersRefreshRunnable.Response> {

    private static final String TAG = GroupsMembersRefreshRunnable.class.getCanonicalName();

    /**
     * These names are sent to getGroupsWithMembers, and the same strings are the keys read back
     * from each member's property map.
     */
    private static final String RESOURCE_FIRSTNAME = "firstName";
    private static final String RESOURCE_LASTNAME = "lastName";
    private static final String RESOURCE_PHONE = "PhoneAddress";
    private static final String RESOURCE_PROFILE_PICTURE_ID = "avatarPhotoId";

    public GroupsMembersRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    public static class Request extends AgentRequest {
    }

    public static class Response extends AgentResponse {
    }

    @Override
    public void runAgent() throws Throwable {
        // The properties are read back by key below, so the order of this list does not affect
        // parsing.
        List<String> resources = new LinkedList<String>();
        resources.add(RESOURCE_FIRSTNAME);
        resources.add(RESOURCE_LASTNAME);
        resources.add(RESOURCE_PROFILE_PICTURE_ID);
        resources.add(RESOURCE_PHONE);

        long startTs = System.currentTimeMillis();

        Set<Group> parentGroups = null;

        // Same scheme as the other runnables: a success sets counter to 0 and the pre-decrement
        // ends the loop. A first 403 reconnects and leaves one more attempt, where counter is 1
        // and any error is rethrown.
        int counter = 2;
        do {
            // do rest call
            try {
                parentGroups = RestApi.getInstance().getStandByApi().getGroups(false);
                // stop
                counter = 0;
            } catch (RetrofitError e) {
                // 403 signals an auth problem: reconnect and retry once
                if (counter > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    // throw on
                    throw e;
                }
            }
        } while (--counter > 0);

        long timeTaken = (System.currentTimeMillis() - startTs);
        // Moving startTs to the end of the first call makes the second measurement cover only
        // getGroupsWithMembers.
        startTs += timeTaken;

        Log.d(TAG, "getParentGroups took " + timeTaken + " ms");

        Map<String, Map<String, Map<String, Object>>> membersMap = null;

        // Reset so that the members call gets its own retry, independent of the first call.
        counter = 2;
        do {
            // do rest call
            try {
                membersMap = RestApi.getInstance().getStandByApi().getGroupsWithMembers(resources, false);
                // Stop
                counter = 0;
            } catch (RetrofitError e) {
                // 403 signals an auth problem: reconnect and retry once
                if (counter > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    // throw on
                    throw e;
                }
            }
        } while (--counter > 0);

        timeTaken = (System.currentTimeMillis() - startTs);

        Log.d(TAG, "getParentGroupsWithMembers took " + timeTaken + " ms");

        // Sized to the group count with load factor 1, so the set is not resized while the groups
        // are added.
        Set<com.velrovia.standby_vanilla.model.Group> listParents = new HashSet<com.velrovia.standby_vanilla.model.Group>(parentGroups.size(), 1);
        for (Group parent : parentGroups) {
            com.velrovia.standby_vanilla.model.Group model = new com.velrovia.standby_vanilla.model.Group(parent);
            listParents.add(model);
        }

        // Shared across all groups, so a member of several groups is built once and the same User
        // is added to each of them.
        Map<String, User> allUsersMap = new HashMap<String, User>(32);
        for (com.velrovia.standby_vanilla.model.Group parent : listParents) {

            Map<String, Map<String, Object>> members = membersMap.get(parent.getId());

            // A group missing from the members response is skipped and gets no member users added
            // here.
            if (members == null) {
                Log.d(TAG, "What the fck?");
                continue;
            }

            for (Map.Entry<String, Map<String, Object>> member : members.entrySet()) {
                String memberId = member.getKey();
                Map<String, Object> props = member.getValue();

                User memberModel = allUsersMap.get(memberId);

                // Only the first occurrence of a member id sets the User fields; properties that
                // come with later groups for the same id are ignored.
                if (memberModel == null) {
                    // Each property is cast to String, so a value of any other type in the
                    // response fails the cast and ends the run.
                    memberModel = new User(
                            memberId,
                            (String)props.get(RESOURCE_FIRSTNAME),
                            (String)props.get(RESOURCE_LASTNAME),
                            (String)props.get(RESOURCE_PHONE),
                            (String)props.get(RESOURCE_PROFILE_PICTURE_ID));
                    allUsersMap.put(memberId, memberModel);
                }
                parent.addMemberUser(memberModel);
            }
        }

        // Both entries are written only after both REST calls have succeeded, so a failure earlier
        // in the run leaves the previous cache in place.
        mAgent.getState().put("groups",listParents);
        mAgent.getState().put("users",allUsersMap);
    }
}
