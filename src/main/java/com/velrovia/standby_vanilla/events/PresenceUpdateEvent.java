/*
 * Wraps one Settings.PRESENCE_STATES value, null until set; the setter returns this for chaining.
 */
package com.velrovia.standby_vanilla.events;

import com.velrovia.standby_vanilla.util.Settings;

public class PresenceUpdateEvent {

    /**
     * getPresenceState returns null if setPresenceState was never called.
     */
    private Settings.PRESENCE_STATES presenceState = null;

    public Settings.PRESENCE_STATES getPresenceState() {
        return this.presenceState;
    }

    public PresenceUpdateEvent setPresenceState(Settings.PRESENCE_STATES presenceState) {
        this.presenceState = presenceState;

        return this;
    }
}
