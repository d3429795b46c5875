package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TimePicker;

/**
 * 24-hour time picker that keeps its parent from intercepting its touch events
 */

public class ScrollableTimePicker extends TimePicker {

    public ScrollableTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIs24HourView(true);
    }

    public ScrollableTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIs24HourView(true);
    }

    public ScrollableTimePicker(Context context) {
        super(context);
        setIs24HourView(true);
    }

    /*
    On touch down, asks the parent not to intercept the following touch events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ViewParent p = getParent();
            if (p != null) {
                // The parent clears this request when the gesture ends, so it is made again on
                // every down.
                p.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Returning false never takes the gesture from the picker's own children, so its spinners
        // still receive every move.
        return false;
    }
}
