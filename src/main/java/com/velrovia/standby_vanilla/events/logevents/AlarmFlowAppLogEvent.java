/*
 * Carries the incident ID, response ID and screen for one alarm-flow step. Setters return the same
 * object so calls can be chained, and toString writes a timestamped block with one bullet line for
 * each field that is set.
 */
package com.velrovia.standby_vanilla.events.logevents;

public class AlarmFlowAppLogEvent extends AppLogEvent {

    private String incidentId;
    private String responseId;
    private String screen;

    public AlarmFlowAppLogEvent() {
        super();
        // The category holds the runtime class's canonical name, but toString below prints a fixed
        // label and never reads it.
        this.category = getClass().getCanonicalName();
    }

    public String getIncidentId() {
        return incidentId;
    }

    public AlarmFlowAppLogEvent setIncidentId(String incidentId) {
        this.incidentId = incidentId;
        return this;
    }

    public String getResponseId() {
        return responseId;
    }

    public AlarmFlowAppLogEvent setResponseId(String responseId) {
        this.responseId = responseId;
        return this;
    }

    public String getScreen() {
        return screen;
    }

    public AlarmFlowAppLogEvent setScreen(String screen) {
        this.screen = screen;
        return this;
    }

    @Override
    public String toString() {
        // These lines end in a bare newline, so each bullet starts at column zero. Null fields are
        // left out, and Info comes last with no trailing newline.
        String logLine = super.getTimestamp() + "Category: Alarm flow\n";

        if (getIncidentId() != null)
            logLine += "• Incident ID: " + getIncidentId() + "\n";
        if (getResponseId() != null)
            logLine += "• Response ID: " + getResponseId() + "\n";
        if (getScreen() != null)
            logLine += "• Screen: " + getScreen() + "\n";
        if (getText() != null)
            logLine += "• Info: " + getText();

        return logLine;
    }
}
