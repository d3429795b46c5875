/*
 * Package-private serializable base holding an incident's fields; begin opens it with a fresh
 * random id and creation time, end closes it once, and isOpen reads the closing time.
 */
package com.velrovia.standby_vanilla.backend_entities.incident;

import java.io.Serializable;
import java.util.UUID;

class IncidentData implements Serializable {

    protected String     id = null;
    protected String   type = "UNKNOWN";
    protected Integer priority = 0;
    protected String  title = "";
    protected String   text = "";
    protected long expiryTime = 0;
    
    protected String     creationSource = null;
    protected long       creationTime   = 0;

    protected String     closingSource  = null;
    protected long       closingTime    = 0;

    protected String     location       = null;
    protected AlarmConfiguration alarmConfiguration = null;
    
    public IncidentData() {
    }
    
    /**
     * Resets the descriptive fields, stores the given source in text while clearing
     * creationSource, and returns the new id.
     */
    public String begin(String source) {

        id    = UUID.randomUUID().toString();
        type  = "UNKNOWN";
        title = "";
        text  = source;
        creationSource    = null;
        creationTime      = System.currentTimeMillis();
        location    = null;

        return id;
    }

    public void end(String source) {
        // A set closingTime makes repeat calls do nothing, so the first closing source and time
        // are kept.
        if (closingTime > 0) {
            return;
        }
        
        closingSource = source;
        closingTime   = System.currentTimeMillis();
    }


    /**
     * Returns true if open or false if closed.
     */
    public boolean isOpen() {
        return (closingTime == 0);
    }



    public boolean hasID(String id) {
        // Requires id to be set by begin or a setter; with id null this throws
        // NullPointerException.
        return this.id.equals(id);
    }
}
