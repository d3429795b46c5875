package com.twilio.voice;

/**
 * Stand-in for Twilio's registration error (the served SDK needs native code that cannot run here).
 */
public class RegistrationException extends Exception {

    private final int mErrorCode;

    public RegistrationException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
