/*
 * Extends the backend group entity with members kept on the client: a set of member ids and a set
 * of User objects. addMemberUser keeps both sets in step. Equality and hashing use only the base
 * id, so two instances with the same id match in sets and maps whatever their names or members.
 */
package com.velrovia.standby_vanilla.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

public class Group extends com.velrovia.standby_vanilla.backend_entities.Group {

    Set<String> memberIds = new HashSet<String>(8);
    Set<User> memberUsers = new HashSet<User>(8);


    public Group() {
        super();
    }

    public Group(String id, String name) {
        super(id, name);
    }

    public Group(com.velrovia.standby_vanilla.backend_entities.Group g) {
        this(g.getId(), g.getName());
    }


    public Set<String> getMemberIds() {
        return memberIds;
    }

    /**
     * Replaces the id set outright and leaves memberUsers as it was, so the two sets can drift
     * apart.
     */
    public void setMemberIds(Set<String> memberIds) {
        this.memberIds = memberIds;
    }

    /**
     * Adds only the id; no User is added alongside it.
     */
    public void addMemberId(String memberId) {
        memberIds.add(memberId);
    }

    @Override
    public boolean equals(Object o) {
        // Only this subclass passes the instanceof check, so a plain backend group never equals
        // one of these.
        if (o == null || !(o instanceof Group))
            return false;
        return ((Group) o).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    /**
     * Kept out of JSON, so only memberIds is serialized.
     */
    @JsonIgnore
    public Set<User> getMemberUsers() {
        return memberUsers;
    }

    public void addMemberUser(User u) {
        memberIds.add(u.getId());
        memberUsers.add(u);
    }
}
