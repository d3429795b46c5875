package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a Twilio voice call (the served SDK needs native code that cannot run here). It
 * carries no audio: it only reports ringing, connected and, after disconnect, disconnected.
 */
public class Call {

    public interface Listener {
        void onRinging(Call call);

        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Listener mListener;
    private boolean mMuted;
    private boolean mDisconnected;

    Call(Listener listener) {
        mListener = listener;
    }

    void connect() {
        mHandler.post(() -> mListener.onRinging(this));
        mHandler.post(() -> mListener.onConnected(this));
    }

    public void mute(boolean mute) {
        mMuted = mute;
    }

    /**
     * Drops any state not yet reported and reports the call disconnected (no error).
     */
    public void disconnect() {
        if (mDisconnected) return;
        mDisconnected = true;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(() -> mListener.onDisconnected(this, null));
    }
}
