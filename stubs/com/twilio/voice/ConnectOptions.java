package com.twilio.voice;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Twilio's call options (the served SDK needs native code that cannot run here): the
 * access token and the parameters handed to the app's voice application.
 */
public class ConnectOptions {

    private final String mAccessToken;
    private final Map<String, String> mParams;

    private ConnectOptions(Builder builder) {
        mAccessToken = builder.mAccessToken;
        mParams = builder.mParams;
    }

    String getAccessToken() {
        return mAccessToken;
    }

    Map<String, String> getParams() {
        return mParams;
    }

    public static class Builder {

        private final String mAccessToken;
        private Map<String, String> mParams = new HashMap<>();

        public Builder(String accessToken) {
            mAccessToken = accessToken;
        }

        public Builder params(Map<String, String> params) {
            mParams = new HashMap<>(params);
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
