/*
 * Has no fields; an instance carries no data beyond its type.
 */
package com.velrovia.standby_vanilla.events;

public class TriggerKeepAliveSignalToRemoteServerEvent {
    public TriggerKeepAliveSignalToRemoteServerEvent() {}
}
