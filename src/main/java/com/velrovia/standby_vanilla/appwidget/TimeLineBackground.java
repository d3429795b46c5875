/*
 * Fills a horizontal row with equal-width blocks, one for each whole 50 dp of view width, each
 * standing for half an hour from the current half hour. getBlockCount computes the count and
 * caches it in _count. getEndTime reads that cache, so its result depends on the most recent
 * getBlockCount call and the offset passed to it.
 */
package com.velrovia.standby_vanilla.appwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.velrovia.standby_vanilla.R;

import java.util.Calendar;

public class TimeLineBackground extends LinearLayout {

	private static final String TAG = TimeLineBackground.class.getCanonicalName();

	private int _count = 0;
	float mDensity;

	public TimeLineBackground(Context context, AttributeSet attrs) {
		super(context, attrs);

		mDensity = getResources().getDisplayMetrics().density;
	}

	public void populate() {

		int count = getBlockCount(0);

        // build an inflater
        LayoutInflater inflater = LayoutInflater.from(getContext());

        removeAllViews();

		for (int i = 0; i < count; i++) {

            // create a new view and inflate it
            View view = inflater.inflate(R.layout.current_timeline_block, null);
            // A zero width with weight 1 gives every block an equal share of the row.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            addView(view, params);
        }

        requestLayout();
	}

	public int getBlockCount() {
		return getBlockCount(0);
	}

	/**
	 * Width 1080 px at density 3 is 360 dp; with offset 0, floor(360 / 50) gives 7 blocks. Before
	 * layout the width is 0, so the count is 0 and populate adds nothing.
	 */
	public int getBlockCount(int offset) {
        // determine how many blocks we can use - dp
        _count = (int) Math.floor((((float) getWidth() / mDensity) - offset) / 50f);

		return _count;
	}

	/**
	 * For example, 14:47:12 becomes 14:30:00.000.
	 */
	public long getStartTime() {

		// get current time
		Calendar startAt = Calendar.getInstance();

		// Rounds down to the half hour; seconds and milliseconds are cleared.
		startAt.set(Calendar.SECOND, 0);
		startAt.set(Calendar.MILLISECOND, 0);
		if (startAt.get(Calendar.MINUTE) < 30) {
			startAt.set(Calendar.MINUTE, 0);
		} else {
			startAt.set(Calendar.MINUTE, 30);
		}

		return startAt.getTimeInMillis();
	}

	public long getEndTime() {
		return (getStartTime() + (_count * 30L * 60L * 1000L));
	}
}
