/*
 * Shows a priority badge: the label over a placeholder until a priority is known, then the label
 * and the number on one line with a background color chosen by the number. The XML constructor
 * draws the placeholder first and then applies the priority attribute if the layout sets one.
 */
package com.velrovia.standby_vanilla.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;

public class PriorityTextView extends TextView {

    private String prioText = "PRIO";

    public PriorityTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PriorityTextView);
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                // Matches the first attribute index of the styleable; only attributes actually
                // present in the XML are visited, so without one the placeholder stays.
                case 0: // priority attribute
                    setPriority(a.getInt(attr, 0));
                    break;
            }
        }
        a.recycle();
    }

    private void init() {
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        SpannableString msg1 = new SpannableString(prioText);
        SpannableString msg2 = new SpannableString("?");

        msg1.setSpan(new RelativeSizeSpan(0.9f), 0, msg1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        msg2.setSpan(new RelativeSizeSpan(2f), 0, msg2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        setText(TextUtils.concat(msg1, "\n", msg2));
    }

    public void setPriority(Integer priority) {
        // Null is shown as 0 and gets the unknown-priority color.
        if (priority == null) priority = 0;

        SpannableString msg1 = new SpannableString(prioText);
        SpannableString msg2 = new SpannableString(priority.toString());

        msg1.setSpan(new RelativeSizeSpan(0.8f), 0, msg1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        msg2.setSpan(new RelativeSizeSpan(0.8f), 0, msg2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        setText(TextUtils.concat(msg1, " ", msg2));

        // Only 1, 2 and 3 have their own colors; any other value, including 0 and negatives, falls
        // to the unknown color.
        if (priority == 1) {
            setBackgroundColor(getResources().getColor(R.color.red));
        } else if (priority == 2) {
            setBackgroundColor(getResources().getColor(R.color.prio_2));
        } else if (priority == 3) {
            setBackgroundColor(getResources().getColor(R.color.prio_3));
        } else {
            setBackgroundColor(getResources().getColor(R.color.prio_unknown));
        }

        invalidate();
    }
}
