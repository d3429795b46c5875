package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts for the screens, in the device's locale and time zone.
 */
public class DateFormatter {

    /** Time of day, e.g. 14:05. */
    public static String formatTime(Date d) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(d);
    }

    /** Time of day with seconds, e.g. 14:05:09. */
    public static String formatTimeFull(Date d) {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(d);
    }

    /** Date with year, e.g. 5 March 2025. */
    public static String formatDay(Context c, Date d) {
        return DateUtils.formatDateTime(c, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /** Weekday and date, e.g. Wednesday, 5 March, with the year when showYear is set. */
    public static String dateWithDay(Context c, Date d, boolean showYear) {
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE;
        return DateUtils.formatDateTime(c, d.getTime(), showYear ? flags | DateUtils.FORMAT_SHOW_YEAR : flags);
    }

    /** Date and time, e.g. 5 March, 14:05. */
    public static String formatDateTime(Context c, Date d) {
        return DateUtils.formatDateTime(c, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /** Range of date and time, e.g. 5 March, 14:05 – 16:00. */
    public static String formatDateTime(Context c, Date from, Date to) {
        return DateUtils.formatDateRange(c, from.getTime(), to.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
