package com.velrovia.standby_vanilla.events;

/**
 * No payload; the event type alone is the signal.
 */
public class TriggerUserResourceRemoteServerUpdateEvent {

    /**
     * Broadcast to trigger an update of user resource data to the remote server.
     */
    public TriggerUserResourceRemoteServerUpdateEvent() { }
}
