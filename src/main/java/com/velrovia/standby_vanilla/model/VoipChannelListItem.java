/*
 * Immutable row of a room list holding three strings that the caller formats, including the
 * participant count, which is kept as text ready to show.
 */
package com.velrovia.standby_vanilla.model;

/**
 * A VoIP room row: id, name and participant count as text.
 */
public class VoipChannelListItem {

    private String roomId;
    private String roomName;
    /**
     * Text, not a number, so an adapter can show it unchanged, e.g. "3".
     */
    private String numberOfHosts;

    public VoipChannelListItem(String roomId, String roomName, String numberOfHosts) {
        this.roomId = roomId;
        this.roomName = roomName;
        this.numberOfHosts = numberOfHosts;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getNumberOfHosts() {
        return numberOfHosts;
    }
}
