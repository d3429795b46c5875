/*
 * Response holding a list of GroupSlot results; the list is null until setResult is called and is
 * stored and returned as given.
 */
package com.velrovia.standby_vanilla.runnables.events;

import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.model.GroupSlot;

import java.util.List;

public class GroupsOverviewGetResponse extends AgentResponse {
    private List<GroupSlot> mResult = null;

    public void setResult(List<GroupSlot> result) {
        mResult = result;
    }

    public List<GroupSlot> getResult() {
        return mResult;
    }
}
