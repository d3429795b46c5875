package com.velrovia.standby_vanilla.events;

/**
 * Outcome of a login attempt, one of the StandByService LOGIN_STATE__* values.
 */
public class LoginStateChangeEvent {

    private final String state;

    public LoginStateChangeEvent(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
