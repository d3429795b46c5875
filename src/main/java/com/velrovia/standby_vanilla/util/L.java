package com.velrovia.standby_vanilla.util;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Logging with MessageFormat placeholders, e.g. L.d("Got {0} messages", n). The tag is the
 * simple name of the calling class. A message without arguments is logged as it is.
 */
public class L {

    public static void v(String f, Object... a) {
        Log.v(tag(), format(f, a));
    }

    public static void d(String f, Object... a) {
        Log.d(tag(), format(f, a));
    }

    public static void i(String f, Object... a) {
        Log.i(tag(), format(f, a));
    }

    public static void w(String f, Object... a) {
        Log.w(tag(), format(f, a));
    }

    public static void e(String f, Object... a) {
        Log.e(tag(), format(f, a));
    }

    private static String format(String f, Object[] a) {
        return a.length == 0 ? f : MessageFormat.format(f, a);
    }

    private static String tag() {
        String c = new Throwable().getStackTrace()[2].getClassName();
        return c.substring(c.lastIndexOf('.') + 1);
    }
}
