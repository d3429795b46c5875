/*
 * Joins the cached groups with the cached users. For each group in state "groups" it looks up
 * every member id in state "users", adds the matching User to that group, and then returns the
 * groups. Both entries are written by GroupsMembersRefreshRunnable, and no network call is made
 * here.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.Group;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.Map;
import java.util.Set;

public class GroupsMembersGetRunnable extends AgentRunnable<GroupsMembersGetRunnable.Request, GroupsMembersGetRunnable.Response> {

    public GroupsMembersGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    public static class Request extends AgentRequest {
    }

    public static class Response extends AgentResponse {
        /**
         * Stays null when either cache entry is missing.
         */
        private Set<Group> groups;

        public Response(Throwable error) {
            super(error);
        }

        public Response() {
            // Resolves to the two-argument constructor, with a null error and null groups.
            this(null, null);
        }

        public Response(Set<Group> groups) {
            super();
            this.groups = groups;
        }

        public Response(Throwable t, Set<Group> groups) {
            super(t);
            this.groups = groups;
        }

        public Set<Group> getGroups() {
            return groups;
        }

        public void setGroups(Set<Group> groups) {
            this.groups = groups;
        }
    }

    @Override
    public void runAgent() throws Throwable {
        Set<Group> parents = mAgent.getState().get("groups",new TypeUtil<Set<Group>>() {});
        Map<String, User> allUsers = mAgent.getState().get("users", new TypeUtil<Map<String, User>>() {
        });

        // Either entry missing means no members refresh has finished yet, so the response is left
        // with groups null.
        if (parents == null || allUsers == null) {
            // Response is empty because I don't have the data yet.
            return;
        }

        // Populate parents with Users based on memberIds.
        for (Group parent : parents) {
            Set<String> memberIds = parent.getMemberIds();

            for (String memberId : memberIds) {
                // An id that is not in "users" yields null, and that member is skipped.
                User user = allUsers.get(memberId);
                // addMemberUser is called on the group objects taken from state, so the set placed
                // in the response holds the groups with their users added.
                if (user != null) parent.addMemberUser(user);
            }
        }

        mResponse.setGroups(parents);
    }
}
