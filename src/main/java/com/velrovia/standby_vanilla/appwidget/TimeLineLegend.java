/*
 * Labels each half-hour block with its start time. It uses the same start time as the other
 * timeline rows but counts blocks with 32 dp less width.
 */
package com.velrovia.standby_vanilla.appwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.util.DateFormatter;

import java.util.Date;

public class TimeLineLegend extends TimeLineBackground {

	private static final String TAG = TimeLineLegend.class.getCanonicalName();

	public TimeLineLegend(Context context, AttributeSet attrs) {
		super(context, attrs);

		mDensity = getResources().getDisplayMetrics().density;
	}

	@Override
	public void populate() {

		// The 32 dp offset shrinks the count: 360 dp gives floor(328 / 50) = 6 labels instead of
		// 7. This call also sets the cached count that getEndTime reads.
		int count = getBlockCount(32);
		long startTime = getStartTime();

        // build an inflater
        LayoutInflater inflater = LayoutInflater.from(getContext());

        removeAllViews();

		for (int i = 0; i < count; i++) {

            // create a new view and inflate it
            View view = inflater.inflate(R.layout.current_timelegend_block, null);

			// set the time label
            TextView text = (TextView) view.findViewById(R.id.timetextlabel);
            text.setText(DateFormatter.formatTime(new Date(startTime)));
			// Adds 1,800,000 ms so each label is 30 minutes after the one before it.
			startTime += (30 * 60 * 1000);

            // add the block view
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            addView(view, params);
        }

		requestLayout();
	}

}
