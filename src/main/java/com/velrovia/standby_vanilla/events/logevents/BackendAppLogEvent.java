/*
 * Describes one backend request for the log: method, status code, base URL, path and elapsed time,
 * with setters that can be chained. toString puts every set field on a single comma-separated line
 * under a timestamped header. It then places Info either on a new line or straight after the
 * header, depending on whether any field was printed.
 */
package com.velrovia.standby_vanilla.events.logevents;

public class BackendAppLogEvent extends AppLogEvent {

    private String requestEndpoint;
    private String requestPath;
    private String requestMethod;
    /**
     * Both elapsedTime and statusCode use -1 to mean "not set", so a value of 0 is still printed.
     */
    private long elapsedTime = -1;
    private int statusCode = -1;

    public BackendAppLogEvent() {
        super();
        this.category = getClass().getCanonicalName();
    }

    public String getRequestEndpoint() {
        return requestEndpoint;
    }

    public BackendAppLogEvent setRequestEndpoint(String requestEndpoint) {
        this.requestEndpoint = requestEndpoint;
        return this;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public BackendAppLogEvent setRequestPath(String requestPath) {
        this.requestPath = requestPath;
        return this;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public BackendAppLogEvent setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public BackendAppLogEvent setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public BackendAppLogEvent setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    @Override
    public String toString() {
        // newLineFlag records whether any field was written to the shared line, and that decides
        // where Info goes.
        boolean newLineFlag = false;
        String logLine = super.getTimestamp() + "Category: Backend request" +"\n ";

        // The fields share one line and each ends in ", ", so the last field printed keeps a
        // trailing separator.
        if (getRequestMethod() != null) {
            logLine += "• Method: " + getRequestMethod() + ", ";
            newLineFlag = true;
        }
        if (getStatusCode() != -1) {
            logLine += "• Status code: " + getStatusCode() + ", ";
            newLineFlag = true;
        }
        if (getRequestEndpoint() != null) {
            logLine += "• Base URL: " + getRequestEndpoint() + ", ";
            newLineFlag = true;
        }
        if (getRequestPath() != null) {
            logLine += "• Path: " + getRequestPath() + ", ";
            newLineFlag = true;
        }
        if (getElapsedTime() != -1) {
            logLine += "• Elapsed time: " + getElapsedTime() + " ms, ";
            newLineFlag = true;
        }
        // Example: method GET, status 200 and text "ok" give " • Method: GET, • Status code: 200,
        // " and then " • Info: ok" on a new line. With no fields set, Info follows the header line
        // directly.
        if (getText() != null) {
            if (newLineFlag) {
                logLine += "\n \u2022 Info: " + getText();
            } else {
                logLine += "• Info: " + getText();
            }
        }

        return logLine;
    }
}
