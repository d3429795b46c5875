/*
 * Exposes IncidentData's fields through public getters and setters and rebuilds an incident from a
 * generic string-keyed map, converting loosely typed numbers and the nested alarm configuration.
 * Unknown JSON properties are ignored when Jackson binds this class.
 */
package com.velrovia.standby_vanilla.backend_entities.incident;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

@SuppressWarnings("serial")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Incident_row extends IncidentData implements Serializable {
	/**
	 * Fixed so stored serialized rows stay readable; changing it breaks deserialization of
	 * existing data.
	 */
	static final long serialVersionUID = 6671765928528261957L;

	public Incident_row()
	{
		
	}
	
	/**
	 * Jackson names the getID and setID property id, the same key that fromMap reads.
	 */
	public String getID() { return id; }
	public String getType() { return type; }
	public Integer getPriority() { return priority; }
	public String getTitle() { return title; }
	public String getText() { return text; }
	public long getExpiryTime() {return expiryTime; }

	public String getCreationSource() { return creationSource; }
	public long getCreationTime() { return creationTime; }

	public String getClosingSource() { return closingSource; }
	public long getClosingTime() { return closingTime; }

	public String getLocation() { return location; }
	public AlarmConfiguration getAlarmConfiguration() { return alarmConfiguration; }
	
	public void setID (String val) { id = val; } 
	public void setType (String val) { type = val; }
	public void setPriority (Integer val) { priority = val; }
	public void setTitle (String val) { title = val; }
	public void setText (String val) { text = val; }
	public void setExpiryTime (long val) { expiryTime = val; }

	public void setCreationSource (String val) { creationSource = val; }
	public void setCreationTime (long val) { creationTime = val; }

	public void setClosingSource (String val) { closingSource = val; }
	public void setClosingTime (long val) { closingTime = val; }

	public void setLocation (String val) { location = val; }
	public void setAlarmConfiguration (AlarmConfiguration val) { alarmConfiguration = val; }
	
	/**
	 * Same conversion as IncidentResponder's helper: null gives 0 and a Double is truncated toward
	 * zero.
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
	 * Null stays null, unlike object_toLong's 0; a Long is narrowed with intValue, so 4294967297
	 * becomes 1, and a Double reaches parseInt, where text such as 2.0 throws
	 * NumberFormatException.
	 */
	private static Integer object_toInteger(Object val)
    {
   	 if(val == null)
   		 return null;
   	 
   	 if(val.getClass() == Integer.class)
   		 return ((Integer)val).intValue();
   	 else if(val.getClass() == Long.class)
   	 	 return ((Long)val).intValue();
   	 else
   		 return Integer.parseInt(val.toString());
    }
	
	/**
	 * Missing keys overwrite the defaults with null, so type loses UNKNOWN and title and text lose
	 * their empty strings.
	 */
	public void fromMap(Map<String, Object> map) {
		id 					= (String) map.get("id");
		type 				= (String) map.get("type");
		priority			= object_toInteger(map.get("priority"));
		title 				= (String) map.get("title");
		text 				= (String) map.get("text");
		expiryTime			= object_toLong(map.get("expiryTime"));	

		creationSource 		= (String) map.get("creationSource");
		creationTime		= object_toLong(map.get("creationTime"));	

		closingSource 		= (String) map.get("closingSource");
		closingTime			= object_toLong(map.get("closingTime"));	

		location 			= (String) map.get("location");
		
		try {
			// Round-trips the nested value through a JSON string so Jackson can bind a plain map
			// to AlarmConfiguration; a missing key writes null and reads back null, and keys that
			// match no property raise an IOException that is caught, leaving the field null.
			ObjectMapper mapper = new ObjectMapper();
			alarmConfiguration = mapper.readValue(mapper.writeValueAsString(map.get("alarmConfiguration")), AlarmConfiguration.class);
		} catch (IOException e) {
			alarmConfiguration = null;
			e.printStackTrace();
		}
	}
	
    @Override
    public String toString() {
        // Lists only five fields, each label padded so the colons line up.
        String res = "";

        res += "   id:" + id + "\n";
        res += " type:" + type + "\n";
        res += " prio:" + priority + "\n";
        res += "title:" + title + "\n";
        res += " text:" + text + "\n";

        return res;
  }
}
