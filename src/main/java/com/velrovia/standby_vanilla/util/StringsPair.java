package com.velrovia.standby_vanilla.util;

import android.util.Pair;

/**
 * Used for choices with text.
 *
 * Lists that use this class can use the second parameter as id for looking up the 
 * corresponding text.
 *
 */
public class StringsPair<K, V> extends Pair<K, V>
{
    public StringsPair(K arg0, V arg1)
    {
        super(arg0, arg1);
    }

    /**
     * List adapters display toString(), so the second value is what users see; a null second
     * throws here.
     */
    @Override
    public String toString()
    {
        return second.toString();
    }
}
