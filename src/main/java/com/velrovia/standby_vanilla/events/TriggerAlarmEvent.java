/*
 * Carries a composed alarm's fields unchanged from the poster to its handler. Every field is final
 * and is set once in the constructor.
 */
package com.velrovia.standby_vanilla.events;

import java.util.List;

/**
 * Request to send a composed alarm to the given receivers.
 */
public class TriggerAlarmEvent {

    private final String text;
    private final int priority;
    private final String location;
    private final String locationIdForFilters;
    private final List<String> receivers;
    /**
     * A Boolean rather than a boolean, so it can also be null.
     */
    private final Boolean groupCall;

    public TriggerAlarmEvent(String text, int priority, String location, String locationIdForFilters,
                             List<String> receivers, Boolean groupCall) {
        this.text = text;
        this.priority = priority;
        this.location = location;
        this.locationIdForFilters = locationIdForFilters;
        // The list is kept as given, not copied, so later changes made by the poster show through
        // getReceivers.
        this.receivers = receivers;
        this.groupCall = groupCall;
    }

    public String getText() {
        return text;
    }

    public int getPriority() {
        return priority;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationIdForFilters() {
        return locationIdForFilters;
    }

    public List<String> getReceivers() {
        return receivers;
    }

    public Boolean getGroupCall() {
        return groupCall;
    }
}
