/*
 * Base log event. It stores its creation time in milliseconds plus optional text and a category,
 * and renders them as one timestamped entry. Subclasses reuse getTimestamp and getText to build
 * their own layouts.
 */
package com.velrovia.standby_vanilla.events.logevents;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLogEvent {

    protected Long timestamp;
    protected String text;
    protected String category;

    public AppLogEvent () {
        // The time is stamped once, at construction; setTimestamp can overwrite it.
        this.timestamp = System.currentTimeMillis();
    }

    public String getTimestamp() {
        // A new formatter is built on every call, so no SimpleDateFormat state is shared between
        // calls. It uses the default time zone and locale. If the timestamp was set to null,
        // unboxing it for new Date throws.
        String pattern = "d-MM-yy HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        String date = formatter.format(new Date(timestamp));
        // The leading newline makes every rendered event start on its own line.
        return "\n[" + date + "]: ";
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public AppLogEvent setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public String getCategory() {
        return category;
    }

    public AppLogEvent setCategory(String category) {
        this.category = category;
        return this;
    }

    @Override
    public String toString() {
        String logLine = this.getTimestamp();

        if (this.getCategory() != null) {
            logLine += "Category: " + this.getCategory() + "\n ";
        }

        if (this.getText() != null)
            logLine += "• Info: " + this.getText();

        return logLine;
    }
}
