package com.velrovia.standby_vanilla.agent;

/**
 * AgentEvent has no functionality as such, it acts just as a descriptor for the two events in the system: {@link AgentRequest} and {@link AgentResponse},
 * allowing the communication via the {@link java.lang.Object} type.
 *
 */
public abstract interface AgentEvent {
}
