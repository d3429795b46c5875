/*
 * Serializable record of a snapshot: an id, a timestamp, reason text, a nested list of station
 * strings, a map of selected agents with participation states, and a list of groups with names and
 * positions. Besides plain getters and setters, update_participation changes one agent's
 * participation in place, and toString gives a short summary.
 */
package com.velrovia.standby_vanilla.backend_entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Snapshot implements Serializable {
    private static final long serialVersionUID = 12345678987654322L;
	
	String	id;
	long	timestamp;
	String	reason;
	ArrayList<ArrayList<String>>	station;
	/**
	 * Starts empty, so update_participation and toString work before setSelection is called.
	 * setSelection can replace it with any HashMap.
	 */
	Map<String,Snapshot_selected>	selection				= new HashMap<String,Snapshot_selected>();
	ArrayList<Snapshot_group>		map;								// group map with the label and the position

	
	public String getID() {
		return this.id;
	}
	
	
	public long getTimestamp() {
		return this.timestamp;
	}
	
	
	public String getReason() {
		return this.reason;
	}
	
	
	public ArrayList<ArrayList<String>> getStation() {
		return this.station;
	}
	
	
	public Map<String,Snapshot_selected> getSelection() {
		return this.selection;
	}
	
	
	public List<Snapshot_group> getMap() {
		return this.map;
	}
	
	
	public void setID(String id) {
		this.id = id;
	}
	
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	
	public void setReason(String reason) {
		this.reason = reason;
	}


	public void setStation(ArrayList<ArrayList<String>> station) {
		this.station = station;
	}
	
	
	public void setSelection(HashMap<String,Snapshot_selected> selection) {
		this.selection = selection;
	}
	
	
	public void setMap(ArrayList<Snapshot_group> map) {
		this.map = map;
	}
	
	
	/**
	 * Finds the first entry, in HashMap iteration order, whose agent id equals selection_id, sets
	 * its participation and stops; if none matches, nothing changes. Every entry checked before a
	 * match needs a non-null agent id. The put stores the same object under the same key, so the
	 * key set stays unchanged during the iteration.
	 */
	public void update_participation( String selection_id, int state ){
	    for(String id : selection.keySet()){
	    	Snapshot_selected sel = selection.get(id);
	    	if(sel.getAgentID().equals(selection_id)){
	    		sel.setParticipate(state);
	    		selection.put(id, sel);

	    		break;
	    	}
	    }
	}


	@Override
	public String toString() {
		// Reports only counts for station and selection; map is not included.
		StringBuilder builder = new StringBuilder();
		builder.append( " id:" + id );
		builder.append( " time:" + timestamp );
		builder.append( " desc:'" + reason + "'" );
		if( station != null )
			builder.append( " station:" + station.size() );
		if( selection != null )
			builder.append( " select:" + selection.size() );
		return builder.toString();
	}

	
	public static class Snapshot_group implements Serializable {
		String	groupId;
		String	name;
		float	position;

		
		public String getGroupID() {
			return this.groupId;
		}
		
		
		public String getName() {
			return this.name;
		}
		
		
		public float getPosition() {
			return this.position;
		}
		
		
		public void setGroupID(String id) {
			this.groupId = id;
		}
		
		
		public void setName(String name) {
			this.name = name;
		}
		
		
		public void setPosition(float position) {
			this.position = position;
		}
	}

	
	public static class Snapshot_selected implements Serializable {
		String	agentId;
		int		participate;
		

		public String getAgentID() {
			return this.agentId;
		}
		
		
		public void setAgentID(String id) {
			this.agentId = id;
		}
		
		
		public int getParticipate() {
			return this.participate;
		}
		
		
		public void setParticipate(int participate) {
			this.participate = participate;
		}
	}
}
