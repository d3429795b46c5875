/*
 * Request type that carries no parameters beyond what AgentRequest holds.
 */
package com.velrovia.standby_vanilla.runnables.events;

import com.velrovia.standby_vanilla.agent.AgentRequest;

public class GroupsOverviewGetRequest extends AgentRequest {

    public GroupsOverviewGetRequest() {
        super();
    }
}
