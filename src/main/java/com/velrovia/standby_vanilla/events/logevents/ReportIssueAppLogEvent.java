/*
 * Log event that adds a ticket ID to the base event and renders it, with any text, under a fixed
 * "Report Issue" header.
 */
package com.velrovia.standby_vanilla.events.logevents;

public class ReportIssueAppLogEvent extends AppLogEvent {

    private String ticketId;

    public ReportIssueAppLogEvent() {
        super();
        this.category = getClass().getCanonicalName();
    }


    public String getTicketId() {
        return ticketId;
    }

    public ReportIssueAppLogEvent setTicketId(String ticketId) {
        this.ticketId = ticketId;
        return this;
    }

    @Override
    public String toString() {
        // Each line ends in a newline plus a space; a null ticket ID or text is left out.
        String logLine = super.getTimestamp() + "Category: Report Issue\n ";

        if (getTicketId() != null)
            logLine += "• Ticket ID: " + getTicketId() + "\n ";
        if (getText() != null)
            logLine += "• Info: " + getText();

        return logLine;
    }
}
