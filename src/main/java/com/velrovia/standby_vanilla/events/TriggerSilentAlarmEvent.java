package com.velrovia.standby_vanilla.events;

public class TriggerSilentAlarmEvent {

    /**
     * The constructor always replaces the "unknown" default, even with null.
     */
    private String _origin = "unknown";

    /**
     * Triggers a silent alarm.
     *
     * @param origin Origin from which the event is called
     */
    public TriggerSilentAlarmEvent(String origin) {
        _origin = origin;
    }

    public String getOrigin() {
        return _origin;
    }
}
