package com.velrovia.standby_vanilla.model;

/**
 * A menu row: a name and a drawable resource id.
 */
public class BaseListItem {

    private String name;
    private int iconSource;

    public BaseListItem(String name, int iconSource) {
        this.name = name;
        this.iconSource = iconSource;
    }

    public String getName() {
        return name;
    }

    public int getIconSource() {
        return iconSource;
    }
}
