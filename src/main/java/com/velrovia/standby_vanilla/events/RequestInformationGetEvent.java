package com.velrovia.standby_vanilla.events;

import retrofit.Profiler;

/**
 * Profiler data of one finished backend request, turned into a backend log event by the service.
 */
public class RequestInformationGetEvent {

    private final Profiler.RequestInformation requestInfo;
    private final long elapsedTime;
    private final int statusCode;

    public RequestInformationGetEvent(Profiler.RequestInformation requestInfo, long elapsedTime, int statusCode) {
        this.requestInfo = requestInfo;
        this.elapsedTime = elapsedTime;
        this.statusCode = statusCode;
    }

    public Profiler.RequestInformation getRequestInfo() {
        return requestInfo;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
