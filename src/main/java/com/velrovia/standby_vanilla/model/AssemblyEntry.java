package com.velrovia.standby_vanilla.model;

/**
 * One role and the user holding it (null when nobody does), from the {role: userId} maps of
 * /mobile/assemblies. The display name is filled in later from the cached users.
 */
public class AssemblyEntry {

    private String role;
    private String userId;
    private String displayName;

    public AssemblyEntry() {
    }

    public AssemblyEntry(String userId, String role) {
        this.userId = userId;
        this.role = role;
    }

    public String getRole() {
        return role;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
