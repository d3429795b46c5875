/*
 * Shows an integer count as text and hides itself completely when the count is zero, so a badge
 * appears only for nonzero values.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;

public class BubbleView extends TextView {

    int mBubble = 0;

    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setBubble(0);

        // Index 0 is the first attribute of the BubbleView styleable, resolved through defStyle;
        // if it is unset, resource id 0 clears the background.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleView, defStyle, 0);

        this.setBackgroundResource(a.getResourceId(0, 0));

        a.recycle();
    }

    public int getBubble() {
        return mBubble;
    }

    public void setBubble(int bubble) {
        setText(Integer.toString(bubble));
        if (bubble == 0)
            setVisibility(View.GONE);
        else
            setVisibility(View.VISIBLE);
        mBubble = bubble;
    }

}
