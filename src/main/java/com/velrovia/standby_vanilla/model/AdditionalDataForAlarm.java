package com.velrovia.standby_vanilla.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of POST /incident/preset/{id}: {"feed":[items],"locations":"Major[, Minor]" or a location
 * id, or null}.
 */
public class AdditionalDataForAlarm {

    private AdditionalAlarmDataItem[] feed;
    private String location;

    public AdditionalDataForAlarm(AdditionalAlarmDataItem[] feed, String location) {
        this.feed = feed;
        this.location = location;
    }

    public AdditionalAlarmDataItem[] getFeed() {
        return feed;
    }

    @JsonProperty("locations")
    public String getLocation() {
        return location;
    }
}
