package com.velrovia.standby_vanilla.agent;

/**
 * AgentRequest is a base class for all requests towards the {@link com.velrovia.standby_vanilla.agent.AgentRunnable} objects.
 *
 */
public abstract class AgentRequest implements AgentEvent {
}
