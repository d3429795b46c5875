/*
 * A slot in a group listing, carrying either an owner's id and name or, when built as a header, a
 * header level.
 */
package com.velrovia.standby_vanilla.model;

public class GroupSlot extends Slot {

    private String ownerId;
    private String ownerName;
    private int headerLevel;

    /**
     * Delegates with null owner, zero times and zero values.
     */
    public GroupSlot() {
        this(null, null, 0, 0, 0, 0);
    }

    /**
     * headerLevel stays 0 here, which marks an owner row and not a header.
     */
    public GroupSlot(String ownerid, String ownername, long start, long end, int val1, int val2) {
        super(start, end, val1, val2);

        this.ownerId = ownerid;
        this.ownerName = ownername;
    }

    /**
     * Header rows get Slot's no-argument state and leave both owner fields null.
     */
    public GroupSlot(int headerLevel) {
        super();
        this.headerLevel = headerLevel;
    }


    public int getHeaderLevel() {
        return headerLevel;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }


}
