package com.velrovia.standby_vanilla.backend_entities.timeline;

/**
 * A timeline slot: {"start","end","value"}, times in epoch ms. The value is kept as sent: JSON
 * text ({"event"|"weekly":...}) from the slot calls, a plain state label from the monitors call.
 */
public class Slot {

	private long start;
	private long end;
	private String value;

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
