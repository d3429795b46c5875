package com.velrovia.standby_vanilla.model;

/**
 * A collection of sublocations under a location; members are location ids. The name may be null.
 */
public class Zone {

    private String name;
    private String[] members;

    public String getName() {
        return name;
    }

    public String[] getMembers() {
        return members;
    }
}
