package com.velrovia.standby_vanilla.agent;

/**
 * A response that can hand over a follow-up request once the agent call has finished.
 *
 */
public abstract class AgentPipe extends AgentResponse {

    private Throwable mThrowable;

    public AgentPipe() {
        this(null);
    }

    public AgentPipe(Throwable throwable) {
        mThrowable = throwable;
    }

    public boolean continueOnError() {
        return false;
    }

    @Override
    public Throwable getThrowable() {
        return mThrowable;
    }

    @Override
    public void setThrowable(Throwable throwable) {
        mThrowable = throwable;
    }

    public abstract AgentRequest getNextRequest();
}
