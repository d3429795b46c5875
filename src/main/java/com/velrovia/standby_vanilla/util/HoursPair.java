package com.velrovia.standby_vanilla.util;

import android.util.Pair;

/**
 * Extension of Pair class to have a simpler toString (only the second value instead of Android debug format)
 */
public class HoursPair<K, V> extends Pair<K, V> {
    public HoursPair(K first, V second) {
        super(first, second);
    }

    @Override
    public String toString() {
        // second must be non-null or this throws; first is never printed.
        return second.toString();
    }

}
