package com.twilio.voice;

/**
 * Stand-in for Twilio's call error (the served SDK needs native code that cannot run here).
 */
public class CallException extends Exception {

    private final int mErrorCode;

    public CallException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
