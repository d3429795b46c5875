package com.twilio.voice;

/**
 * Stand-in for Twilio's push-registration callback (the served SDK needs native code that cannot run here).
 */
public interface RegistrationListener {

    void onRegistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
