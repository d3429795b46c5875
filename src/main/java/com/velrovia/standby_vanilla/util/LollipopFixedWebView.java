/*
 * A WebView whose constructors all pass their context through getFixedContext before it reaches
 * the WebView superclass.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }


    /**
     * Only on API 21 and 22 is the context replaced by one created from a new, empty
     * Configuration; on every other version the caller's context is returned unchanged.
     */
    private static Context getFixedContext(Context context) {
        Configuration configuration;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            configuration = new Configuration();
            return context.createConfigurationContext(configuration);
        }

        return context;
    }

}
