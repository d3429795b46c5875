package com.velrovia.standby_vanilla.model;

/**
 * A push-to-talk participant: user id and whether they hold the floor.
 */
public class UserVoip {

    private String userName;
    private boolean isTalking;

    public UserVoip(String userName, String avatarId, boolean isTalking) {
        this.userName = userName;
        this.isTalking = isTalking;
    }

    public String getUserName() {
        return userName;
    }

    public boolean getIsTalking() {
        return isTalking;
    }
}
