/*
 * Pairs an incident id with a boolean response. The constructor sets both, and the setters return
 * this so calls can be chained.
 */
package com.velrovia.standby_vanilla.events;

public class IncidentResponseEvent {

    private String incidentId;
    /**
     * The default true is always replaced, because the sole constructor calls setResponse with its
     * argument.
     */
    private boolean response = true;

    public IncidentResponseEvent(String incidentId, boolean response) {
        setIncidentId(incidentId);
        setResponse(response);
    }

    public String getIncidentId(){
        return this.incidentId;
    }

    public IncidentResponseEvent setIncidentId(String uuid){
        this.incidentId = uuid;
        return this;
    }

    public boolean getResponse(){
        return this.response;
    }

    public IncidentResponseEvent setResponse(boolean response){
        this.response = response;
        return this;
    }
}
