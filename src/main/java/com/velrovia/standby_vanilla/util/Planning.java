package com.velrovia.standby_vanilla.util;

import android.util.Log;

import com.velrovia.standby_vanilla.model.Slot_Old;

public class Planning {
	
	/**
	 * The checks run in order: an available value wins over repeat, and repeat wins over the time
	 * window.
	 */
	public static boolean shouldRunShortagePrecheck(Slot_Old slot) {

		// If the value is going to be 'Available', a shortage precheck is unnecessary
		if (slot.getValue() == 0) {
			Log.w("Precheck", "No - Going available so it's not needed");
			return false;
		}

		// If the slot is repeating, a shortage precheck is necessary
		if (slot.getRepeat() == 1) {
			Log.w("Precheck", "Yes - It's a repeating timeslot");
			return true;
		}

		// If the current time is between the start and finish of the slot,
		// a shortage precheck is necessary (note that Slot time stamps are in seconds)
		long now = System.currentTimeMillis() / 1000;
		// Both bounds are inclusive, so a slot from 100 to 200 matches when now is 100 or 200.
		if (slot.getStart() <= now && slot.getEnd() >= now) {
			Log.w("Precheck", "Yes - Going not available or eligible around NOW, so it's needed");
			return true;
		}

		Log.w("Precheck", "No - Doesnt match any filters");

		return false;
	}

}
