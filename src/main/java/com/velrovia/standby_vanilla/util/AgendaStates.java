/*
 * Holds a fixed registry of six agenda states, each tying an index and a label to Android string,
 * color and two drawable resource ids. The static block builds every State, and each State
 * constructor puts itself into two static maps: one keyed by index and one by lowercased label.
 * The two lookup methods read those maps. The maps are declared above the static block, and static
 * initializers run in source order, so both maps exist before the first State registers.
 */
package com.velrovia.standby_vanilla.util;

import com.velrovia.standby_vanilla.R;

import java.util.HashMap;

/**
 * List and definition of agenda states, looked up by index or by label.
 */
public class AgendaStates {

    /** Map of states, keyed by state label */
    private static HashMap<String, State> sLabelMap = new HashMap<String, State>();
    /** Index map */
    private static HashMap<Integer, State> sIndexMap = new HashMap<Integer, State>();
    
    /**
     * Immutable value for one state. Its public constructor also registers it, so building a State
     * anywhere else adds it to the shared lookups.
     */
    public static class State {
        public final int mIndex;
        public final String mLabel;
        public final int mNameRes;
        public final int mColorRes;
        public final int mDrawableOnceRes;
        public final int mDrawableWeeklyRes;
        
        public State(int index, String label, int nameRes, int colorRes, int drawableOnceRes, int drawableWeeklyRes) {
            this.mIndex = index;
            this.mLabel = label;
            this.mNameRes = nameRes;
            this.mColorRes = colorRes;
            this.mDrawableOnceRes = drawableOnceRes;
            this.mDrawableWeeklyRes = drawableWeeklyRes;
            // HashMap.put replaces on a duplicate key, so a second State with the same index or
            // lowercased label would hide the earlier one from lookups.
            sIndexMap.put(mIndex, this);
            sLabelMap.put(mLabel.toLowerCase(),this);
        }
    }
    
    //
    // All states (each State registers itself in the maps)
    //
    static {
        // All six states share R.drawable.state_blank_weekly as their weekly drawable and differ
        // only in their once drawable.
        new State(
                0, "available",
                R.string.state_available, R.color.user_state_available,
                R.drawable.state_available_once, R.drawable.state_blank_weekly);
        
        new State(
                1, "unavailable",
                R.string.state_unavailable, R.color.user_state_unavailable,
                R.drawable.state_unavailable_once, R.drawable.state_blank_weekly);
        
        new State(
                2, "",
                R.string.state_noplanning, R.color.user_state_noplanning,
                R.drawable.state_noplanning, R.drawable.state_blank_weekly);
        
        new State(
                3, "available (Beschikbaar Noord)",
                R.string.state_available_north, R.color.user_state_available_north,
                R.drawable.state_available_north_once, R.drawable.state_blank_weekly);
        
        new State(
                4, "available (Beschikbaar Zuid)",
                R.string.state_available_south, R.color.user_state_available_south,
                R.drawable.state_available_south_once, R.drawable.state_blank_weekly);
        
        new State(
                5, "available (Schipper van dienst)",
                R.string.state_available_skipper, R.color.user_state_available_skipper,
                R.drawable.state_available_skipper_once, R.drawable.state_blank_weekly);
    }
    
    /**
     * Get the State matching a specific state label.
     * Returns null if the state is not known.
     */
    public static State getStateByLabel(String label) {
        // The argument is lowercased like the stored keys, so "Available" finds index 0. A null
        // label throws NullPointerException instead of returning null.
        return sLabelMap.get(label.toLowerCase());
    }
    
    /**
     * Get the State matching a specific state index
     */
    public static State getStateByIndex(int index) {
        // The int is boxed to an Integer key, and an index with no State, such as 6, gives null.
        return sIndexMap.get(index);
    }

    /**
     * Prevent instantiation
     */
    private AgendaStates() {
    }

}
