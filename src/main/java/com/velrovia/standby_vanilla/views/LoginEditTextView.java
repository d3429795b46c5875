/*
 * Text input field that gives itself equal padding on all four sides, whichever constructor builds
 * it.
 */
package com.velrovia.standby_vanilla.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class LoginEditTextView extends EditText {
    public LoginEditTextView(Context context) {
        super(context);
        init();
    }

    public LoginEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final float scale = getResources().getDisplayMetrics().density;

        // Converts 12 dp to pixels, rounding to the nearest; at density 2.0 this is (int)(24 +
        // 0.5) = 24 px.
        int pad = (int) (12 * scale + 0.5f); // padding in pixels

        setPadding(pad, pad, pad, pad);
    }
}
