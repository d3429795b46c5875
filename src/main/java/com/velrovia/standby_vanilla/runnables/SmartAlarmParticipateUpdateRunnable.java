/*
 * Declares a class with no members.
 */
package com.velrovia.standby_vanilla.runnables;

public class SmartAlarmParticipateUpdateRunnable {

}
