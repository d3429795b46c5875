/*
 * Plain time span of two longs with two int values whose meaning depends on the caller, immutable
 * once built except through subclasses or reflection.
 */
package com.velrovia.standby_vanilla.model;

/**
 * A time span with two values: a state index (UserSlot) or present/required counts (GroupSlot).
 */
public class Slot {

    private long start;
    private long end;
    private int val1;
    private int val2;

    /**
     * An empty slot has start, end, val1 and val2 all zero.
     */
    public Slot() {
    }

    public Slot(long start, long end, int val1, int val2) {
        this.start = start;
        this.end = end;
        this.val1 = val1;
        this.val2 = val2;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getVal1() {
        return val1;
    }

    public int getVal2() {
        return val2;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass prints its own name; new Slot(0, 60, 2, 3)
        // prints "Slot[0-60: 2/3]".
        return getClass().getSimpleName() + "[" + start + "-" + end + ": " + val1 + "/" + val2 + "]";
    }
}
