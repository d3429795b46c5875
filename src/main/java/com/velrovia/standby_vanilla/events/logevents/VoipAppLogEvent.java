/*
 * Log event that adds the screen name to the base event and renders it, with any text, under a
 * fixed VoIP header.
 */
package com.velrovia.standby_vanilla.events.logevents;

public class VoipAppLogEvent extends AppLogEvent {

    private String screen;

    public VoipAppLogEvent() {
        super();
        this.category = getClass().getCanonicalName();
    }

    public String getScreen() {
        return screen;
    }

    public VoipAppLogEvent setScreen(String screen) {
        this.screen = screen;
        return this;
    }

    @Override
    public String toString() {
        // Lines end in a bare newline, so the bullets are not indented, and null fields are
        // skipped.
        String logLine = super.getTimestamp() + "Category: VoIP\n";

        if (getScreen() != null)
            logLine += "• Screen: " + getScreen() + "\n";
        if (getText() != null)
            logLine += "• Info: " + getText();

        return logLine;
    }
}
