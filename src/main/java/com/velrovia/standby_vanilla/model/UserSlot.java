/*
 * Slot owned by one user, with owner id, names and an optional User. Both slot values are set from
 * a single value. Sorting groups slots by val1, with 0 first, 1 last and other values ascending in
 * between, then by last name and first name ignoring case. Equality checks owner id, both values,
 * start and end, but ignores names and the User.
 */
package com.velrovia.standby_vanilla.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * User timeslot
 */
public class UserSlot extends Slot implements Comparable<UserSlot> {

    private String mOwnerId;
    private String mLastName;
    private String mFirstName;
    private User mUser;

    public UserSlot() {
        this(null, null, null, 0, 0, 0);
    }

    /**
     * The single value is passed to Slot as both val1 and val2.
     */
    public UserSlot(String owner_id, String last_name, String first_name, long start, long end, int value) {
        super(start, end, value, value);
        mOwnerId = owner_id;
        mLastName = last_name;
        mFirstName = first_name;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String owner_id) {
        mOwnerId = owner_id;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String last_name) {
        this.mLastName = last_name;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String first_name) {
        this.mFirstName = first_name;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    /**
     * Derived from the stored names and owner id and left out of JSON.
     */
    @JsonIgnore
    public String getDisplayName() {
        return User.getDisplayName(mFirstName, mLastName, mOwnerId);
    }

    @Override
    public int compareTo(UserSlot other) {
        // A null name is treated as an empty string, so slots with no name sort before named slots
        // with the same value.
        if (getVal1() == other.getVal1()) {
            String lhsLast = getLastName() != null ? getLastName() : "";
            String lhsFirst;
            String rhsLast = other.getLastName() != null ? other.getLastName() : "";
            String rhsFirst;
            // Lowercasing both sides makes "Smith" against "adams" compare "smith" with "adams",
            // which is positive, so Adams comes first.
            int result = lhsLast.toLowerCase().compareTo(rhsLast.toLowerCase());
            if (result == 0) {
                lhsFirst = getFirstName() != null ? getFirstName() : "";
                rhsFirst = other.getFirstName() != null ? other.getFirstName() : "";
                result = lhsFirst.toLowerCase().compareTo(rhsFirst.toLowerCase());
            }
            return result;
        } else if (getVal1() == 0) {
            return -1;
        } else if (getVal1() == 1) {
            return 1;
        } else if (other.getVal1() == 0) {
            return 1;
        } else if (other.getVal1() == 1) {
            return -1;
        } else {
            // This is reached only when neither value is 0 or 1, so plain numeric order applies.
            return getVal1() < other.getVal1() ? -1 : 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof UserSlot) {
            UserSlot other = (UserSlot) o;
            // Names and the attached User are not compared, so slots for the same owner and times
            // with different name spellings are equal.
            if (getOwnerId().equals(other.getOwnerId())
                && getVal1() == other.getVal1()
                && getVal2() == other.getVal2()
                && getEnd() == other.getEnd()
                && getStart() == other.getStart()) {
                result = true;
            }
        }
        return result;
    }
}
