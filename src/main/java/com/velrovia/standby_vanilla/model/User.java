package com.velrovia.standby_vanilla.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A member. Stored with Jackson (agent state "users") and with Gson ("all_users_names"), whose
 * readers look for the field names id and firstName.
 */
public class User {

    private String id;
    private String firstName;
    private String lastName;
    private String phoneAddress;
    private String avatarId;

    public User() {
    }

    public User(String id, String firstName, String lastName, String phoneAddress, String avatarId) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneAddress = phoneAddress;
        this.avatarId = avatarId;
    }

    /**
     * "first last" without empty parts; the id when both names are empty.
     */
    public static String getDisplayName(String firstName, String lastName, String id) {
        String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        return name.length() > 0 ? name : id;
    }

    @JsonIgnore
    public String getDisplayName() {
        return getDisplayName(firstName, lastName, id);
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneAddress() {
        return phoneAddress;
    }

    public String getAvatarId() {
        return avatarId;
    }
}
