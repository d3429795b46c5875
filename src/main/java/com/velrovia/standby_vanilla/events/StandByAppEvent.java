package com.velrovia.standby_vanilla.events;

/**
 * An app event (type plus extra data) whose latest occurrence per type the service keeps.
 * The timestamp is the creation time in epoch milliseconds.
 */
public class StandByAppEvent {

    private final String eventType;
    private final String extraData;
    private final long timestamp = System.currentTimeMillis();

    public StandByAppEvent(String eventType, String extraData) {
        this.eventType = eventType;
        this.extraData = extraData;
    }

    public String getEventType() {
        return eventType;
    }

    public String getExtraData() {
        return extraData;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
