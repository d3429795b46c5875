package com.velrovia.standby_vanilla.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

/**
 * A timeslot
 */
public class Slot_Old {

	/* Local Database Key Constants */
	public static final String KEY_ID = "_id";
	public static final String KEY_VALUE = "value";
	public static final String KEY_START = "start";
	public static final String KEY_END = "end";
	public static final String KEY_REPEAT = "repeat";

	private int mId;
	private int mValue;
	private long mStart;
	private long mEnd;
	private int mRepeat;

	/**
	 * Empty slot
	 */
	public Slot_Old() {
		// Passing null skips the copy, so every field starts at zero.
		this(null);
	}

	/**
	 * Copy constructor
	 */
	public Slot_Old(Slot_Old source) {
		if (source != null) {
			mId = source.mId;
			mValue = source.mValue;
			mStart = source.mStart;
			mEnd = source.mEnd;
			mRepeat = source.mRepeat;
		}
	}

    /**
     * GETTERS / SETTERS
     */

	/**
	 * @return the internal id
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @param id the internal id to set
	 */
	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return mValue;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(int value) {
		mValue = value;
	}

	/**
	 * @return the start time
	 */
	public long getStart() {
		return mStart;
	}

	/**
	 * @param start the start time to set
	 */
	public void setStart(long start) {
		mStart = start;
	}

	/**
	 * @return the end time
	 */
	public long getEnd() {
		return mEnd;
	}

	/**
	 * @param end the end time
	 */
	public void setEnd(long end) {
		mEnd = end;
	}

	/**
	 * @return the repeat
	 */
	public int getRepeat() {
		return mRepeat;
	}

	/**
	 * @param repeat the repeat to set
	 */
	public void setRepeat(int repeat) {
		mRepeat = repeat;
	}

    /**
     * UTILITIES
     */

	public Slot_Old putInExtras(Bundle bundle) {
		// Writes all five fields under the KEY_* names and returns this for chaining;
		// getFromExtras reads the same keys back.
		bundle.putInt(KEY_ID, mId);
		bundle.putInt(KEY_VALUE, mValue);
		bundle.putLong(KEY_START, mStart);
		bundle.putLong(KEY_END, mEnd);
		bundle.putInt(KEY_REPEAT, mRepeat);
		return this;
	}

	public Slot_Old getFromExtras(Bundle bundle) {
		// The current values serve as defaults, so a key missing from the bundle leaves that field
		// unchanged.
		mId = bundle.getInt(KEY_ID, mId);
		mValue = bundle.getInt(KEY_VALUE, mValue);
		mStart = bundle.getLong(KEY_START, mStart);
		mEnd = bundle.getLong(KEY_END, mEnd);
		mRepeat = bundle.getInt(KEY_REPEAT, mRepeat);
		return this;
	}

	public Slot_Old putInContentValues(ContentValues values) {
		// The id column is written too, so a slot with no id set writes id 0.
		values.put(KEY_ID, mId);
		values.put(KEY_VALUE, mValue);
		values.put(KEY_START, mStart);
		values.put(KEY_END, mEnd);
		values.put(KEY_REPEAT, mRepeat);
		return this;
	}

	public Slot_Old getFromCursor(Cursor cursor) {
		// The cursor must sit on a row holding all five columns; an absent column gives index -1,
		// and the read then throws.
		mId = cursor.getInt(cursor.getColumnIndex(KEY_ID));
		mValue = cursor.getInt(cursor.getColumnIndex(KEY_VALUE));
		mStart = cursor.getLong(cursor.getColumnIndex(KEY_START));
		mEnd = cursor.getLong(cursor.getColumnIndex(KEY_END));
		mRepeat = cursor.getInt(cursor.getColumnIndex(KEY_REPEAT));
		return this;
	}

	@Override
	public String toString() {
		// Example: "#3: value 1 from 1000 to 2000 (repeat 0)".
		return "#" + mId + ": value " + mValue + " from " + mStart + " to " + mEnd + " (repeat " + mRepeat + ")";
	}

	@Override
	public boolean equals(Object o) {
		// All five fields must match, the id included.
		if (o instanceof Slot_Old) {
			Slot_Old slot = (Slot_Old) o;
			return (slot.mId == this.mId && slot.mValue == this.mValue && slot.mStart == this.mStart
					&& slot.mEnd == this.mEnd && slot.mRepeat == this.mRepeat);
		} else {
			return false;
		}
	}

}
