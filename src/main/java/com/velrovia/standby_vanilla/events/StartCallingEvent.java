/*
 * Holds a single uuid string, set by the constructor through setUuid and replaceable later.
 */
package com.velrovia.standby_vanilla.events;

public class StartCallingEvent {

    private String uuid;

    public StartCallingEvent(String uuid){
        setUuid(uuid);
    }

    public String getUuid(){
        return this.uuid;
    }

    public void setUuid(String uuid){
        this.uuid = uuid;
    }
}
