package com.velrovia.standby_vanilla.appwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.backend_entities.timeline.Slot;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.util.AgendaStates;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class TimeLineBar extends TimeLineBackground {

	public static final String TAG = TimeLineBar.class.getCanonicalName();

	public TimeLineBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void populate(List<Slot> slots) {
		// A null list leaves the current children in place.
		if (slots == null) {
			return;
		}

		// determine how many blocks to show
		int count = getBlockCount(0);

		// get current time
		Calendar startAt = Calendar.getInstance();
		startAt.set(Calendar.SECOND, 0);
		startAt.set(Calendar.MILLISECOND, 0);
		if (startAt.get(Calendar.MINUTE) < 30) {
			startAt.set(Calendar.MINUTE, 0);
		} else {
			startAt.set(Calendar.MINUTE, 30);
		}

		// determine current interval start/end time
		long start = startAt.getTimeInMillis();
		// Same window as the background. With 7 blocks it spans 3.5 hours, and 30L keeps the
		// product in long arithmetic.
		long end = (start + (count * 30L * 60L * 1000L));

		// the total slots time
		double total = (double) (end - start);

		// the previous end time, init same as start
		long previousEnd = start;

		removeAllViews();

		// parse json objects
		ObjectMapper mapper = JOM.getInstance();
		JsonNode root;
		JsonNode value;

		int color = R.color.transparent;

		for (Slot s : slots) {

			// Slots wholly outside the window are skipped; one starting exactly at end is kept
			// with zero width.
			if ((s.getStart() > end) || (s.getEnd() < start)) {
				continue;
			}

			// get the actual start/end times so no element will be negative
			long actualStart = Math.max(s.getStart(), start);
			long actualEnd = Math.min(s.getEnd(), end);

			// the duration of the slot we're about to add
			double duration = actualEnd - actualStart;

			// the filler is the difference between the previous element and the current one
			long fillerDuration = (actualStart - previousEnd);
			// Children are added in list order, so slots must be sorted by start. An overlapping
			// slot gives a negative gap and gets no filler.
			if (fillerDuration > 0) {
				View filler = new View(getContext());
				filler.setBackgroundColor(getResources().getColor(R.color.transparent));
				// Weight is the share of the window: a 30-minute gap in a 3.5-hour window is about
				// 0.14.
				LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, (float) fillerDuration / (float) total);
				addView(filler, params);

				Log.d(TAG, "weight filler " + ((float) (previousEnd - actualStart) / (float) total));
			}

			// add the actual slot
			View child = new View(getContext());
			
			// on a parse error the colour of the previous slot is kept
			try {
				root = mapper.readTree(s.getValue());
				// The state label comes from "event", falling back to "weekly".
				if (root.has("event")) {
					value = root.get("event");
				} else {
					value = root.get("weekly");
				}
				if (value != null) {
					AgendaStates.State cs = AgendaStates.getStateByLabel(value.textValue());
					color = cs.mColorRes;
				}
			} catch (IOException e) {
				Log.w(TAG, "Failed to parse slot value", e);
			}
			child.setBackgroundColor(getResources().getColor(color));
			LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, (float) ((double) actualEnd - (double) actualStart) / (float) total);
			addView(child, params);

			Log.d(TAG, "weight slot   " + ((float) duration / (float) total));

            previousEnd = actualEnd;
		}

		// add the last filler
		if (end > previousEnd) {
			long fillerDuration = (end - previousEnd);
			View filler = new View(getContext());
			filler.setBackgroundColor(getResources().getColor(R.color.transparent));
			LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, (float) fillerDuration / (float) total);
			addView(filler, params);

			Log.d(TAG, "weight last   " + ((float) (end - previousEnd) / (float) total));
		}

        requestLayout();
	}

}
