package com.velrovia.standby_vanilla.backend_entities.incident;

import java.io.Serializable;

@SuppressWarnings("serial")
public class UpscalingAlarmConfiguration implements Serializable {
	/**
	 * Upscaling starts enabled by default.
	 */
	private Boolean status								= true;
	
	// The minimum amount of responders required
	private Integer minimumRequiredAmountOfResponders	= 1;	

	// The type of response from alarmees
	public enum RESPONSE_TYPE {
		ACCEPTED,		// The user responded from the alarm app
		RECEIVED,		// The user received the alert
		READ			// The user has read the message
	}
	/**
	 * Defaults to ACCEPTED. Enum values are serialized by name, so renaming a constant breaks
	 * stored data.
	 */
	private RESPONSE_TYPE requiredResponseType	= RESPONSE_TYPE.ACCEPTED;
									
	// The amount of alarmees that will be alerted per iteration
	private Integer amountOfAlarmeesPerIteration = minimumRequiredAmountOfResponders;
	
	// Whether the amount of alarmees per iteration is determined dynamically
	private Boolean dynamicAmountOfAlarmeesPerIteration = false;
	
	// The interval time between each iteration
	private Integer iterationIntervalTimeInSeconds		= 10;
	
	// The maximum amount of iterations
	private Integer maxAmountofIterations				= null;
	
	public UpscalingAlarmConfiguration() {
		
	}

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public Integer getMinimumRequiredAmountOfResponders() {
		return minimumRequiredAmountOfResponders;
	}

	public void setMinimumRequiredAmountOfResponders(Integer minimumRequiredAmountOfResponders) {
		this.minimumRequiredAmountOfResponders = minimumRequiredAmountOfResponders;
	}

	public RESPONSE_TYPE getRequiredResponseType() {
		return requiredResponseType;
	}

	public void setRequiredResponseType(RESPONSE_TYPE requiredResponseType) {
		this.requiredResponseType = requiredResponseType;
	}

	public Integer getAmountOfAlarmeesPerIteration() {
		return amountOfAlarmeesPerIteration;
	}

	public void setAmountOfAlarmeesPerIteration(Integer amountOfAlarmeesPerIteration) {
		this.amountOfAlarmeesPerIteration = amountOfAlarmeesPerIteration;
	}

	public Boolean getDynamicAmountOfAlarmeesPerIteration() {
		return dynamicAmountOfAlarmeesPerIteration;
	}

	public void setDynamicAmountOfAlarmeesPerIteration(Boolean dynamicAmountOfAlarmeesPerIteration) {
		this.dynamicAmountOfAlarmeesPerIteration = dynamicAmountOfAlarmeesPerIteration;
	}

	public Integer getIterationIntervalTimeInSeconds() {
		return iterationIntervalTimeInSeconds;
	}

	public void setIterationIntervalTimeInSeconds(Integer iterationIntervalTimeInSeconds) {
		this.iterationIntervalTimeInSeconds = iterationIntervalTimeInSeconds;
	}
	
	public Integer getMaxAmountofIterations() {
		return maxAmountofIterations;
	}

	public void setMaxAmountofIterations(Integer maxAmountofIterations) {
		this.maxAmountofIterations = maxAmountofIterations;
	}
}
