package com.velrovia.standby_vanilla.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.jackson.TypeUtil;

import java.io.IOException;

/**
 * State class for storing an objects persistent state data.
 */
public class State {

    /** Class tag used for logging. */
    public static String TAG = State.class.getName();

    /** Application context. */
    private Context _ctx;

    /** UUID for agent. */
    private String _uuid;

    /** Shared preferences for persistent storage. */
    private SharedPreferences _sp;

    /**
     * Constructor.
     *
     * @param ctx Context
     * @param uuid Agent UUID
     */
    public State(Context ctx, String uuid) {
        // Set values
        _ctx = ctx;
        _uuid = uuid;

        // Get shared preferences for agent UUID.
        _sp = _ctx.getSharedPreferences("agent_" + uuid, Context.MODE_PRIVATE);
    }

    /**
     * Stores the object as JSON under the given key; an empty string is stored if serialization fails.
     */
    public void put(String key, Object obj) {
        Log.w(TAG, "[State] Put " + key + ": " + obj);

        // Stays empty if serialization throws, so a failed put still overwrites the key and
        // discards its previous value.
        String json = "";

        try {
            json = JOM.getInstance().writeValueAsString(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = _sp.edit();
        editor.putString(key, json);
        // commit writes to disk synchronously on the calling thread before returning.
        editor.commit();
    }

    public void remove(String key) {
        Log.w(TAG, "[State] Remove " + key);

        SharedPreferences.Editor editor = _sp.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Generic get method using the <code>Class</code> class to map the return object to (this is less correct compared to the other method using TypeUtil).
     * Returns null if the stored value can't be read.
     */
    public <T> T get(String key, Class<T> type) {
        Log.w(TAG, "[State] Get " + key + ": " + type);

        // A missing key reads as an empty string, the same value a failed put stores, so both
        // cases take the same parse path.
        String json = _sp.getString(key, "");
        T ret = null;

        try {
            // Only IOException is caught here; any other exception propagates to the caller.
            ret = JOM.getInstance().readValue(json, type);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Generic get method using the TypeUtil class to map the return object to.
     * Returns null if the stored value can't be read.
     */
    public <T> T get(String key, TypeUtil<T> type) {
        Log.w(TAG, "[State] Get " + key + ": " + type);

        String json = _sp.getString(key, "");
        T ret = null;

        try {
            ret = JOM.getInstance().readValue(json, type.getJavaType());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

}
