package com.velrovia.standby_vanilla.agent;

/**
 * AgentResponse is the base class for all responses of the {@link com.velrovia.standby_vanilla.agent.AgentRunnable} objects,
 * posted on the bus when the runnable has finished. It is an error response when a throwable is set.
 *
 */
public abstract class AgentResponse implements AgentEvent {

    private Throwable mThrowable;

    public AgentResponse() {
    }

    public AgentResponse(Throwable throwable) {
        mThrowable = throwable;
    }

    public boolean isError() {
        return getThrowable() != null;
    }

    public Throwable getThrowable() {
        return mThrowable;
    }

    public void setThrowable(Throwable throwable) {
        mThrowable = throwable;
    }
}
