/*
 * Records the details of one raised alarm as a log event: priority, IDs, sender, message,
 * location, the user's response, sound settings, volume and group-call state. Setters return the
 * same object so they can be chained. toString turns every field that holds a value into a bullet
 * line under a timestamped header. Sentinel values and boxed Booleans decide which fields count as
 * unset and are skipped.
 */
package com.velrovia.standby_vanilla.events.logevents;

public class AlarmingAppLogEvent extends AppLogEvent {

    /**
     * Zero marks an unset priority. toString skips it, so a real priority of 0 never appears in
     * the log.
     */
    private int alarmPriority = 0;
    private String alarmId;
    private String alarmSender;
    private String alarmMessage;
    private String alarmLocation;
    private String alarmAudio;
    /**
     * The Boolean fields are boxed so that null can mean "not recorded" while false is still
     * printed.
     */
    private Boolean userResponse;
    private Boolean alarmSoundEnabled;
    private Boolean alarmSoundWhenMutedEnabled;
    /**
     * -1 marks an unset volume, so a volume of 0 is still logged.
     */
    private int alarmVolume = -1;
    private String alarmSound;
    private Boolean hasGroupCall;

    public AlarmingAppLogEvent() {
        super();
        // The category holds the runtime class's canonical name, but toString prints its own fixed
        // label instead.
        this.category = getClass().getCanonicalName();
    }

    public int getAlarmPriority() {
        return alarmPriority;
    }

    public AlarmingAppLogEvent setAlarmPriority(int alarmPriority) {
        this.alarmPriority = alarmPriority;
        return this;
    }

    public String getAlarmAudio() {
        return alarmAudio;
    }

    public AlarmingAppLogEvent setAlarmAudio(String alarmAudio) {
        this.alarmAudio = alarmAudio;
        return this;
    }

    public String getAlarmSender() {
        return alarmSender;
    }

    public AlarmingAppLogEvent setAlarmSender(String alarmSender) {
        this.alarmSender = alarmSender;
        return this;
    }

    public String getAlarmMessage() {
        return alarmMessage;
    }

    public AlarmingAppLogEvent setAlarmMessage(String alarmMessage) {
        this.alarmMessage = alarmMessage;
        return this;
    }

    public String getAlarmLocation() {
        return alarmLocation;
    }

    public AlarmingAppLogEvent setAlarmLocation(String alarmLocation) {
        this.alarmLocation = alarmLocation;
        return this;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public AlarmingAppLogEvent setAlarmId(String alarmId) {
        this.alarmId = alarmId;
        return this;
    }

    public Boolean getUserResponse() {
        return userResponse;
    }

    public AlarmingAppLogEvent setUserResponse(Boolean userResponse) {
        this.userResponse = userResponse;
        return this;
    }

    public Boolean getAlarmSoundEnabled() {
        return alarmSoundEnabled;
    }

    public AlarmingAppLogEvent setAlarmSoundEnabled(Boolean alarmSoundEnabled) {
        this.alarmSoundEnabled = alarmSoundEnabled;
        return this;
    }

    public Boolean getAlarmSoundWhenMutedEnabled() {
        return alarmSoundWhenMutedEnabled;
    }

    public AlarmingAppLogEvent setAlarmSoundWhenMutedEnabled(Boolean alarmSoundWhenMutedEnabled) {
        this.alarmSoundWhenMutedEnabled = alarmSoundWhenMutedEnabled;
        return this;

    }

    public int getAlarmVolume() {
        return alarmVolume;
    }

    public AlarmingAppLogEvent setAlarmVolume(int alarmVolume) {
        this.alarmVolume = alarmVolume;
        return this;
    }

    public String getAlarmSound() {
        return alarmSound;
    }

    public AlarmingAppLogEvent setAlarmSound(String alarmSound) {
        this.alarmSound = alarmSound;
        return this;
    }

    public Boolean getHasGroupCall() {
        return hasGroupCall;
    }

    public AlarmingAppLogEvent setHasGroupCall(Boolean hasGroupCall) {
        this.hasGroupCall = hasGroupCall;
        return this;
    }

    @Override
    public String toString() {
        // Every line ends in a newline plus one space, which indents the next bullet by one
        // character. The order of the checks, not the order the fields are declared, sets the
        // order of the output lines; for example, Response comes before Audio recording.
        String logLine = super.getTimestamp() + "Category: Alarming\n ";

        // Example: priority 2 and alarm ID "a1" with nothing else set give the header, then " •
        // Prio: 2" and " • Alarm ID: a1" on separate lines.
        if (getAlarmPriority() != 0)
            logLine += "• Prio: " + getAlarmPriority() + "\n ";
        if (getAlarmId() != null)
            logLine += "• Alarm ID: " + getAlarmId() + "\n ";
        if (getAlarmSender() != null)
            logLine += "• Sender: " + getAlarmSender() + "\n ";
        if (getAlarmMessage() != null)
            logLine += "• Message: " + getAlarmMessage() + "\n ";
        if (getAlarmLocation() != null)
            logLine += "• Location: " + getAlarmLocation() + "\n ";
        if (getUserResponse() != null)
            logLine += "• Response: " + getUserResponse() + "\n ";
        if (getAlarmAudio() != null) {
            logLine += "• Audio recording: " + getAlarmAudio() + "\n ";
        }
        if (getAlarmSoundEnabled() != null) {
            logLine += "• Is alarm sound enabled: " + getAlarmSoundEnabled() + "\n ";
        }
        if (getAlarmSoundWhenMutedEnabled() != null) {
            logLine += "• Is alarm when muted enabled: " + getAlarmSoundWhenMutedEnabled() + "\n ";
        }
        // The test is against -1 rather than 0, so a volume of 0 counts as a real value.
        if (getAlarmVolume() != -1) {
            logLine += "• Alarm volume: " + getAlarmVolume() + "\n ";
        }
        if (getAlarmSound() != null) {
            logLine += "• Alarm sound: " + getAlarmSound() + "\n ";
        }
        if (getHasGroupCall() != null) {
            logLine += "• Has group call: " + getHasGroupCall() + "\n ";
        }
        // Info goes last with no trailing newline; the leading newline of the next event's
        // timestamp starts a new line.
        if (getText() != null) {
            logLine += "• Info: " + getText();
        }

        return logLine;
    }
}
