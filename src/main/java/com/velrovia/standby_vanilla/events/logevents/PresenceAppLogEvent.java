/*
 * Records the result of a presence check for the log: location type, mode, detection type, whether
 * presence was found, location and its ID, and a result flag. Setters return the same object so
 * they can be chained. toString writes every set field on one line after a timestamped header,
 * then adds Info on a new line if any field was written, or right after the header if none was.
 */
package com.velrovia.standby_vanilla.events.logevents;

public class PresenceAppLogEvent extends AppLogEvent {

    /**
     * The Boolean fields are boxed so that null means unset while false is still printed.
     */
    private Boolean presenceResultStatus;
    private String presenceLocationType;
    private String presenceMode;
    private String presenceType;
    private Boolean presencePresence;
    private String presenceLocation;
    private String presenceLocationId;

    public PresenceAppLogEvent() {
        super();
        // The category holds the runtime class's canonical name, but toString prints the fixed
        // label "Presence" instead.
        this.category = getClass().getCanonicalName();
    }

    public Boolean getPresenceResultStatus() {
        return presenceResultStatus;
    }

    public PresenceAppLogEvent setPresenceResultStatus(Boolean presenceResultStatus) {
        this.presenceResultStatus = presenceResultStatus;
        return this;
    }

    public String getPresenceLocationType() {
        return presenceLocationType;
    }

    public PresenceAppLogEvent setPresenceLocationType(String presenceLocationType) {
        this.presenceLocationType = presenceLocationType;
        return this;
    }

    public String getPresenceMode() {
        return presenceMode;
    }

    public PresenceAppLogEvent setPresenceMode(String presenceMode) {
        this.presenceMode = presenceMode;
        return this;
    }

    public String getPresenceType() {
        return presenceType;
    }

    public PresenceAppLogEvent setPresenceType(String presenceType) {
        this.presenceType = presenceType;
        return this;
    }

    public Boolean getPresencePresence() {
        return presencePresence;
    }

    public PresenceAppLogEvent setPresencePresence(Boolean presencePresence) {
        this.presencePresence = presencePresence;
        return this;
    }

    public String getPresenceLocation() {
        return presenceLocation;
    }

    public PresenceAppLogEvent setPresenceLocation(String presenceLocation) {
        this.presenceLocation = presenceLocation;
        return this;
    }

    public String getPresenceLocationId() {
        return presenceLocationId;
    }

    public PresenceAppLogEvent setPresenceLocationId(String presenceLocationId) {

        this.presenceLocationId = presenceLocationId;
        return this;
    }

    @Override
    public String toString() {
        // newLineFlag becomes true as soon as any field is appended, which moves Info onto its own
        // line.
        boolean newLineFlag = false;
        // The labels differ from the field names: presenceLocationType prints as "Level" and
        // presenceType as "Detection type".
        String logLine = super.getTimestamp() + "Category: Presence" +"\n ";

        if (getPresenceLocationType() != null) {
            logLine += "• Level: " + getPresenceLocationType() + ", ";
            newLineFlag = true;
        }
        if (getPresenceMode() != null) {
            logLine += "• Mode: " + getPresenceMode() + ", ";
            newLineFlag = true;
        }
        if (getPresenceType() != null) {
            logLine += "• Detection type: " + getPresenceType() + ", ";
            newLineFlag = true;
        }
        if (getPresencePresence() != null) {
            logLine += "• Presence: " + getPresencePresence() + ", ";
            newLineFlag = true;
        }
        if (getPresenceLocation() != null) {
            logLine += "• Location: " + getPresenceLocation() + ", ";
            newLineFlag = true;
        }
        if (getPresenceLocationId() != null) {
            logLine += "• Location ID: " + getPresenceLocationId() + ", ";
            newLineFlag = true;
        }
        // Result is printed last even though its field is declared first, and it ends in a space
        // instead of a comma.
        if (getPresenceResultStatus() != null) {
            logLine += "• Result: " + getPresenceResultStatus() + " ";
            newLineFlag = true;
        }
        // Example: mode "auto" and presence true with text "done" give " • Mode: auto, • Presence:
        // true, " and then " • Info: done" on the next line. With only text set, Info follows the
        // header directly.
        if (getText() !=  null) {
            if (newLineFlag) {
                logLine += "\n \u2022 Info: " + getText();
            } else {
                logLine += "• Info: " + getText();
            }
        }

        return logLine;
    }
}
