/*
 * Spinner that passes each constructor through to Spinner and then applies the same padding on all
 * sides, so layouts and code get identical spacing whichever form builds it.
 */
package com.velrovia.standby_vanilla.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class LoginSpinner extends Spinner {
    public LoginSpinner(Context context) {
        super(context);
        init();
    }

    /**
     * TargetApi only silences lint for this mode overload; it does not stop the call on older
     * releases.
     */
    @TargetApi(11)
    public LoginSpinner(Context context, int mode) {
        super(context, mode);
        init();
    }

    public LoginSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(11)
    public LoginSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
        init();
    }

    @TargetApi(21)
    public LoginSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
        init();
    }

    private void init() {
        final float scale = getResources().getDisplayMetrics().density;

        // 6 dp rounded to whole pixels; at density 1.5 this is (int)(9 + 0.5) = 9 px.
        int pad = (int) (6 * scale + 0.5f); // padding in pixels

        setPadding(pad, pad, pad, pad);
    }
}
