/*
 * Returns the agent's assemblies with display names filled in from the cached "users" map. The
 * list is written back under "assemblies" only when at least one name was taken from that map.
 * Entries without a user ID get the no-role label, which is returned but does not by itself cause
 * a write.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.AssemblyEntry;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.List;
import java.util.Map;

public class AssemblyGetRunnable extends AgentRunnable<AssemblyGetRunnable.Request, AssemblyGetRunnable.Response> {
    public static final String TAG = AssemblyGetRunnable.class.getCanonicalName();

    public AssemblyGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        List<AssemblyEntry> list = mAgent.getAssemblies();
        Map<String, User> users = mAgent.getState().get("users", new TypeUtil<Map<String, User>>() {});

        boolean writeList = false;

        // If either the users map or the list is null, the list is returned as it is, possibly
        // null.
        if (users != null && list != null) {
            for (AssemblyEntry entry : list) {
                if (entry.getUserId() == null) {
                    // This label is set on every run and is not counted as a change for
                    // persisting.
                    entry.setDisplayName(mService.getString(R.string.current_header_norole));
                } else if (entry.getDisplayName() == null || entry.getDisplayName().equals(entry.getUserId())) {
                    // Fill in the display name from the known users
                    User user = users.get(entry.getUserId());
                    // A display name equal to the user ID counts as unfilled. An ID absent from
                    // the users map leaves the entry unchanged.
                    if (user != null) {
                        entry.setDisplayName(user.getDisplayName());
                        writeList = true;
                    }
                }
            }
        }

        // Written back only when a name came from the users map, so unchanged runs skip the state
        // write.
        if (writeList) mAgent.getState().put("assemblies", list);

        mResponse.setResult(list);
    }

    public static class Request extends AgentRequest {
        public Request() {}
    }

    public static class Response extends AgentResponse {
        private List<AssemblyEntry> mResult;

        public Response() {
            super();
        }

        public void setResult(List<AssemblyEntry> result) {
            mResult = result;
        }

        public List<AssemblyEntry> getResult() {
            return mResult;
        }
    }
}
