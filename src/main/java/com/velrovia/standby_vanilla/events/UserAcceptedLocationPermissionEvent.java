package com.velrovia.standby_vanilla.events;

/**
 * Tells that the user has accepted the location permission.
 * No payload is needed, the event itself is the signal.
 */
public class UserAcceptedLocationPermissionEvent {
}
