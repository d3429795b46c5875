package com.velrovia.standby_vanilla.model;

/**
 * A location from /network/locationgroups; a sublocation names its parent, a top-level one has a
 * null parent. Sorted by name, ignoring case.
 */
public class LocationGroups implements Comparable<LocationGroups> {

    private String id;
    private String name;
    private String parent_id;
    private String parent_name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParent_id() {
        return parent_id;
    }

    public String getParent_name() {
        return parent_name;
    }

    @Override
    public int compareTo(LocationGroups other) {
        return String.CASE_INSENSITIVE_ORDER.compare(name != null ? name : "", other.name != null ? other.name : "");
    }
}
