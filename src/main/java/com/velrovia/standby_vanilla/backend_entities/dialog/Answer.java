/*
 * Holds an answer record of three mutable strings: an identifier, its text and a callback value,
 * none of them validated.
 */
package com.velrovia.standby_vanilla.backend_entities.dialog;

import java.util.UUID;

public class Answer {
	
	private String answerID = null;
	private String answerText = null;
	private String callback = null;
	
	/**
	 * Leaves every field as an empty string rather than null.
	 */
	public Answer() {
		this("", "", "");
	}
	
	
	/**
	 * Generates a random UUID string as the identifier, so each call gets a fresh one.
	 */
	public Answer(String answerText, String callback) {
		this(UUID.randomUUID().toString(), answerText, callback);
	}
	
	public Answer(String answerID, String answerText, String callback) {
		this.answerID = answerID;
		this.answerText = answerText;
		this.callback = callback;
	}


	public String getAnswerID() {
		return answerID;
	}


	public void setAnswerID(String answerID) {
		this.answerID = answerID;
	}


	public String getAnswerText() {
		return answerText;
	}


	public void setAnswerText(String answerText) {
		this.answerText = answerText;
	}


	public String getCallback() {
		return callback;
	}


	public void setCallback(String callback) {
		this.callback = callback;
	}

}
