package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Twilio voice call (the served SDK needs native code that cannot run here). It
 * carries no audio. As the voice service does, it posts the call to the voice application's webhook
 * (the URL after '@' in the access token, "twilio-&lt;n&gt;/&lt;identity&gt;@&lt;url&gt;") with the
 * caller, the call's parameters and its status, then reports ringing and connected; after disconnect
 * it posts the status "completed" and reports disconnected.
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
    /** The webhook's posts, in the call's order. */
    private final ExecutorService mWebhook = Executors.newSingleThreadExecutor();
    private final String mSid = "CA" + UUID.randomUUID().toString().replace("-", "");
    private final ConnectOptions mOptions;
    private final Listener mListener;
    private boolean mMuted;
    private volatile boolean mDisconnected;

    Call(ConnectOptions options, Listener listener) {
        mOptions = options;
        mListener = listener;
    }

    void connect() {
        mWebhook.execute(() -> {
            try {
                webhook("in-progress");
                mHandler.post(() -> {
                    if (mDisconnected) return;
                    mListener.onRinging(this);
                    mListener.onConnected(this);
                });
            } catch (IOException e) {
                mHandler.post(() -> mListener.onConnectFailure(this, new CallException(31000, String.valueOf(e))));
            }
        });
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
        mWebhook.execute(() -> {
            try {
                webhook("completed");
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        mWebhook.shutdown();
        mHandler.post(() -> mListener.onDisconnected(this, null));
    }

    /** Posts the call's status, caller and parameters to the voice application's webhook. */
    private void webhook(String status) throws IOException {
        String token = mOptions.getAccessToken();
        int at = token.indexOf('@');
        if (at < 0) throw new IOException("the access token names no voice application");
        StringBuilder query = new StringBuilder("?CallSid=" + mSid + "&CallStatus=" + status + "&From="
                + URLEncoder.encode("client:" + token.substring(token.indexOf('/') + 1, at), "UTF-8"));
        for (Map.Entry<String, String> p : mOptions.getParams().entrySet()) {
            query.append('&').append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(token.substring(at + 1) + query).openConnection();
        try {
            c.setRequestMethod("POST");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("webhook answered " + c.getResponseCode());
        } finally {
            c.disconnect();
        }
    }
}
