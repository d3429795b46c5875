/*
 * Records one responder's reaction to an incident: initial availability, confirmation with its
 * time, presence with the first time it became true, and the first received and read status times.
 * initResponder sets the starting state, then confirm, statusUpdate and becomePresent stamp
 * System.currentTimeMillis as events arrive. asMap and fromMap convert this state to and from a
 * string-keyed map using the same ten keys.
 */
package com.velrovia.standby_vanilla.backend_entities.incident;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class IncidentResponder implements Serializable {
	/**
	 * Public, and set neither by the constructor nor by initResponder; only direct assignment or
	 * fromMap fills it.
	 */
	public String incidentID;
     private String id;
     private Boolean initialAvailability = null;
     private Boolean confirmed    = null;
     private long    confirmationTime    = 0;
     private Boolean present   = null;
     private long    firstPresentTime   = 0;
     private long   stateReceivedTimestamp = 0;
     private long   stateReadTimestamp = 0;
     /**
      * Stamped when the object is built; fromMap overwrites it, with 0 if the key is missing.
      */
     private long	 creationTime		= System.currentTimeMillis();
     
     public IncidentResponder() {
           this.id = null;
           this.confirmed = null;
           this.confirmationTime = 0;
           this.present = null;
           this.firstPresentTime = 0;
     }

     // Store the responder's confirmation and its time.
     public void confirm(Boolean confirmed) {
           // Unlike becomePresent, every call overwrites confirmationTime, so it reflects the
           // latest call; passing null clears confirmed yet still stamps a time.
           this.confirmed = confirmed;
           this.confirmationTime = System.currentTimeMillis();
     }
     
     public void statusUpdate(String status)
     {
    	 if(status == null)
    		 return;

		 // Matching ignores case and each timestamp is set only once: received followed by
		 // RECEIVED keeps the first time, and any other status is ignored.
		 if(status.equalsIgnoreCase("received") && stateReceivedTimestamp == 0)
			 stateReceivedTimestamp = System.currentTimeMillis();
		 else if(status.equalsIgnoreCase("read") && stateReadTimestamp == 0)
			 stateReadTimestamp = System.currentTimeMillis();
     }
     
     public void initResponder(String ID, Boolean initialAvailability, Boolean present) {
           this.id = ID;
           this.initialAvailability = initialAvailability;

           // With present true, becomePresent stamps firstPresentTime only if this responder was
           // not already present, so a repeated initResponder keeps the original time; false or
           // null is stored as given and leaves firstPresentTime unchanged.
           if (present != null && present) {
           	// Only set if the user wasn't marked present already
           	becomePresent();
              this.present = true;
           } else {
              this.present = present;
           }
     }

     // When the responder becomes present. If attr. yet unassigned, assign the
     // present time.
     public void becomePresent() {

           // After setPresent(false) or a null state, becoming present again overwrites any
           // earlier firstPresentTime.
           if (present != null && present) {
              return;
           }

           present = true;
           firstPresentTime = System.currentTimeMillis();
     }
     
     public String getID() { return id; }
     public Boolean getInitialAvailability() { return initialAvailability; }
     public Boolean getConfirmed() { return confirmed; }
     public long getConfirmationTime() { return confirmationTime; }
     public Boolean getPresent() { return present; }
     public long getFirstPresentTime() { return firstPresentTime; }
     public long getStateReceivedTimestamp() { return stateReceivedTimestamp; }
     public long getStateReadTimestamp() { return stateReadTimestamp; }
     
     public void setID(String ID) { this.id = ID; }
     public void setInitialAvailability(Boolean initialAvailability) { this.initialAvailability = initialAvailability; }
     public void setConfirmed(Boolean confirmed) { this.confirmed = confirmed; }
     public void setConfirmationTime(long confirmationTime) { this.confirmationTime = confirmationTime; }
     public void setPresent(Boolean present) { this.present = present; }
     public void setFirstPresentTime(long earliestPresentTime) { this.firstPresentTime = earliestPresentTime; }
     public void setStateReceivedTimestamp(long timestamp) { this.stateReceivedTimestamp = timestamp; }
     public void setStateReadTimestamp(long timestamp) { this.stateReadTimestamp = timestamp; }
     public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	
	/**
	 * Uses the keys that fromMap reads, so the two round-trip; the primitive times are boxed as
	 * Long.
	 */
	public Map<String, Object> asMap() {
     	Map<String, Object> r = new HashMap<String, Object>();
     	
     	r.put("incidentID", incidentID);
     	r.put("id", id);
     	r.put("initialAvailability", initialAvailability);
     	r.put("confirmed", confirmed);
     	r.put("confirmationTime", confirmationTime);
     	r.put("present", present);
     	r.put("firstPresentTime", firstPresentTime);
     	r.put("stateReceivedTimestamp", stateReceivedTimestamp);
     	r.put("stateReadTimestamp", stateReadTimestamp);
     	r.put("creationTime", creationTime);
     	
     	return r;
     }
     
     /**
      * Null becomes 0 and a Double is truncated, for example 2.9 gives 2; any other type is parsed
      * from its text, so "1700" gives 1700, while non-numeric text throws NumberFormatException.
      */
     private static long object_toLong(Object val)
     {
    	 if(val == null)
    		 return 0;
    	 
    	 if(val.getClass() == Integer.class)
    		 return ((Integer)val).intValue();
    	 else if(val.getClass() == Long.class)
    		 return ((Long)val).longValue();
    	 else if(val.getClass() == Double.class)
    		 return ((Double)val).longValue();
    	 else
    		 return Long.parseLong(val.toString());
     }
     
     /**
      * An Integer is true when nonzero, but other types go through Boolean.parseBoolean, which is
      * true only for the text true in any case; a Long 1 therefore yields false.
      */
     private static Boolean object_toBoolean(Object val)
     {
    	 if(val == null)
    		 return null;
    	 
    	 if(val.getClass() == Boolean.class)
    		 return ((Boolean)val).booleanValue();
    	 else if(val.getClass() == Integer.class)
    		 return ((Integer)val).intValue() != 0;
    	 else
    		 return Boolean.parseBoolean(val.toString());
     }
     
     /**
      * Overwrites all ten fields, so a missing key gives null for the String and Boolean fields
      * and 0 for the times; a non-String id value throws ClassCastException.
      */
     public void fromMap(Map<String, Object> map) {
     	incidentID 				= (String) map.get("incidentID");
     	id 						= (String) map.get("id");
     	initialAvailability		= object_toBoolean(map.get("initialAvailability"));
     	confirmed				= object_toBoolean(map.get("confirmed"));
     	confirmationTime		= object_toLong(map.get("confirmationTime"));
     	present					= object_toBoolean(map.get("present"));
     	firstPresentTime		= object_toLong(map.get("firstPresentTime"));
     	stateReceivedTimestamp  = object_toLong(map.get("stateReceivedTimestamp"));
     	stateReadTimestamp  	= object_toLong(map.get("stateReadTimestamp"));
     	creationTime			= object_toLong(map.get("creationTime"));	
     }
}
