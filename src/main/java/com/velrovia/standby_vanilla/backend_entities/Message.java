/*
 * Holds one backend message with plain getters and setters. Only setReceiver copies its input,
 * into an insertion-ordered set that drops duplicates; null stays null. compareTo orders messages
 * by creation time, newest first, then by id.
 */
package com.velrovia.standby_vanilla.backend_entities;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A message as the backend sends it. Sorted newest first (the first element gives the "since" of
 * the next fetch), then by id, so distinct messages never compare equal in a SortedSet.
 */
public class Message implements Serializable, Comparable<Message> {

	private String id;
	private String state;
	private String sender;
	private Set<String> receiver;
	private String agent;
	private String box;
	private long creationTime;
	private String message;
	private String subject;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public Set<String> getReceiver() {
		return receiver;
	}

	public void setReceiver(Collection<String> receiver) {
		// Later changes to the caller's collection do not reach this message, and duplicate
		// receivers collapse into one.
		this.receiver = receiver != null ? new LinkedHashSet<String>(receiver) : null;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getBox() {
		return box;
	}

	public void setBox(String box) {
		this.box = box;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public int compareTo(Message other) {
		if (creationTime != other.creationTime) {
			// Example: times 200 and 100 give -1, so the message at 200 sorts first.
			return creationTime > other.creationTime ? -1 : 1;
		}
		if (id == null || other.id == null) {
			// At equal times a null id sorts before any non-null id, and two null ids compare
			// equal, so a SortedSet keeps only one of them.
			return id == other.id ? 0 : (id == null ? -1 : 1);
		}
		return id.compareTo(other.id);
	}
}
