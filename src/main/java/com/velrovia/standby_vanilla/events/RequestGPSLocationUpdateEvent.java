package com.velrovia.standby_vanilla.events;

public class RequestGPSLocationUpdateEvent {

    /**
     * The delay is stored exactly as given, and no range check is made here.
     */
    private int _delay = 0;

    /**
     * Broadcast to trigger a GPS location update.
     *
     * @param delay Delay before sending the GPS location, 0 for right away
     */
    public RequestGPSLocationUpdateEvent(int delay) {
        _delay = delay;
    }

    /**
     *
     * @return delay
     */
    public int getDelay() {
        return _delay;
    }
}
