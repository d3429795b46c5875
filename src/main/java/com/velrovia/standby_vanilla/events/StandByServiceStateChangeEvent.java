/*
 * Wraps a nullable Boolean state given at construction. setState can replace it, and null is kept
 * as given.
 */
package com.velrovia.standby_vanilla.events;

public class StandByServiceStateChangeEvent {

    private Boolean state;

    public StandByServiceStateChangeEvent(Boolean state) {
        setState(state);
    }

    public Boolean getState() {
        return this.state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }
}
