/*
 * Holds one question with its answers, metadata and read state. compareTo orders questions by
 * creation time, newest first, then by questionID. equals and hashCode use questionID alone, so
 * hash-based collections match a question by ID whatever its time.
 */
package com.velrovia.standby_vanilla.backend_entities.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An alert question with its answers and metadata. Equal by questionID; sorted newest first,
 * then by questionID.
 */
public class Question implements Comparable<Question> {

	public enum STATE {
		NEW, READ, TRASH
	}

	private String questionID;
	private String questionText;
	private long creationTime;
	private STATE state;
	/**
	 * Starts as an empty list, but setAnswers stores whatever it is given, null included.
	 */
	private List<Answer> answers = new ArrayList<Answer>();
	private Map<String, Object> metadata;

	public String getQuestionID() {
		return questionID;
	}

	public void setQuestionID(String questionID) {
		this.questionID = questionID;
	}

	public String getQuestionText() {
		return questionText;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public STATE getState() {
		return state;
	}

	public void setState(STATE state) {
		this.state = state;
	}

	public List<Answer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<Answer> answers) {
		this.answers = answers;
	}

	public Map<String, Object> getMetadata() {
		return metadata;
	}

	public void setMetadata(Map<String, Object> metadata) {
		this.metadata = metadata;
	}

	@Override
	public int compareTo(Question other) {
		if (creationTime != other.creationTime) {
			return creationTime > other.creationTime ? -1 : 1;
		}
		if (questionID == null || other.questionID == null) {
			// At equal times a null ID sorts before any non-null one, and two null IDs compare
			// equal.
			return questionID == other.questionID ? 0 : (questionID == null ? -1 : 1);
		}
		return questionID.compareTo(other.questionID);
	}

	@Override
	public boolean equals(Object o) {
		// A question with a null ID equals only another question whose ID is also null.
		return o instanceof Question && Objects.equals(questionID, ((Question) o).questionID);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(questionID);
	}
}
