/*
 * Tab indicator that works exactly like BubbleTabPageIndicator except for its default style: a
 * styleId of zero or less selects the sub-page indicator style attribute instead.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

import com.velrovia.standby.R;

public class BubbleSubPageIndicator extends BubbleTabPageIndicator {

	public BubbleSubPageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BubbleSubPageIndicator(Context context, AttributeSet attrs, int styleId) {
		super(context, attrs, styleId <= 0 ? R.attr.vpiBubbleSubPageIndicatorStyle : styleId);
	}
}
