/*
 * Wraps one nullable Boolean state, set at construction and replaceable through setState.
 */
package com.velrovia.standby_vanilla.events;

public class HeadsetPlugChangeEvent {

    private Boolean state;

    public HeadsetPlugChangeEvent(Boolean state) {
        setState(state);
    }

    public Boolean getState() {
        return this.state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }
}
