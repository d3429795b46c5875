/*
 * Shows the platform date or time picker, preset from a timestamp in seconds, and reports the
 * edited value to one listener as a Calendar. The same timestamp rebuilds the result, so setDate
 * keeps the original time of day and setTime keeps the original date, while -1 means the current
 * time. setOnDateTimeChangeListener must be called before the user confirms a picker, since the
 * callbacks call the listener without a null check.
 */
package com.velrovia.standby_vanilla.dialogs;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;

import java.util.Calendar;

public class DateTimePickerDialog {

    private OnDateTimeChangeListener onDateTimeChangeListener;

    public interface OnDateTimeChangeListener {

        public void onDateTimeChange(Calendar c);
    }

    public DateTimePickerDialog() {

    }

    public void setOnDateTimeChangeListener(OnDateTimeChangeListener listener) {
        onDateTimeChangeListener = listener;
    }

    /**
     * dateSeconds is in seconds and is multiplied by 1000 for Calendar; -1 seeds the picker with
     * the current time.
     */
    public void setDate(Context context, final long dateSeconds) {
        // Get current date
        final Calendar date = Calendar.getInstance();

        // Set given date
        if (dateSeconds != -1)
            date.setTimeInMillis(dateSeconds * 1000);
        else
            date.setTimeInMillis(System.currentTimeMillis());

        // Get date from user
        DatePickerDialog dpd = new DatePickerDialog(context, (view, year, monthOfYear, dayOfMonth) -> {
            // Store old data for use
            Calendar c = Calendar.getInstance();

            // Set given date
            if (dateSeconds != -1)
                c.setTimeInMillis(dateSeconds * 1000);

            // Set date
            c.set(Calendar.YEAR, year);
            // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged. With -1
            // the Calendar holds the moment of confirmation, so the time of day comes from then,
            // not from when the picker opened.
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // Propagate change
            onDateTimeChangeListener.onDateTimeChange(c);
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        dpd.show();
    }

    /**
     * Seeds the picker the same way as setDate; the picker opens in 24-hour mode.
     */
    public void setTime(Context context, final long dateSeconds) {
        // Get current date
        final Calendar date = Calendar.getInstance();

        // Set given date
        if (dateSeconds != -1)
            date.setTimeInMillis(dateSeconds * 1000);
        else
            date.setTimeInMillis(System.currentTimeMillis());

        // Get time from user
        TimePickerDialog tpd = new TimePickerDialog(context, (view, hourOfDay, minute) -> {
            // Store old data for use
            Calendar c = Calendar.getInstance();

            // Set given date
            if (dateSeconds != -1)
                c.setTimeInMillis(dateSeconds * 1000);

            // Set time
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are zeroed so the result falls exactly on the picked
            // minute; the day stays that of dateSeconds, or is today for -1.
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            // Propagate change
            onDateTimeChangeListener.onDateTimeChange(c);
        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true);

        tpd.show();
    }

}
