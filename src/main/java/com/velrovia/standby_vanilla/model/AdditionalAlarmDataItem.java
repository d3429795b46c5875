/*
 * Immutable pair of a feed entry's kind and content, built by the caller and written out by
 * Jackson through its two getters as type and value.
 */
package com.velrovia.standby_vanilla.model;

/**
 * A feed item of an alarm: {"type":"audio"|"message","value":...}.
 */
public class AdditionalAlarmDataItem {

    private String type;
    private String value;

    public AdditionalAlarmDataItem(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
