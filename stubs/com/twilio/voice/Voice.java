package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Twilio's Voice SDK entry point: the served SDK needs native code built for Android
 * devices, which cannot run here. No audio: connect tells the voice application named in the access token
 * (the backend's webhook) that the call joins, then reports the call's states to the listener on the main
 * looper; register always succeeds.
 */
public abstract class Voice {

    public enum RegistrationChannel {
        FCM
    }

    private static String sRegion;

    public static String getVersion() {
        return "stand-in";
    }

    public static void setRegion(String region) {
        sRegion = region;
    }

    public static Call connect(Context context, ConnectOptions connectOptions, Call.Listener listener) {
        Call call = new Call(connectOptions, listener);
        call.connect();
        return call;
    }

    public static void register(String accessToken, RegistrationChannel registrationChannel, String registrationToken,
                                RegistrationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onRegistered(accessToken, registrationToken));
    }
}
