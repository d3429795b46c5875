/*
 * List preference whose choices are rebuilt each time its dialog opens: first the app's own alarm
 * sound, then every alarm sound the device's RingtoneManager lists. Names and Uri strings are kept
 * in two parallel lists, so the entry at each index is shown with the value at the same index.
 */
package com.velrovia.standby_vanilla.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.velrovia.standby_vanilla.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarm sound picker: the app's own alarm sound (raw/whoop) plus the device's alarm sounds.
 * The chosen sound is stored as a Uri string under the key.
 */
public class ExtraAlarmSoundPreference extends ListPreference {

    public ExtraAlarmSoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        List<CharSequence> names = new ArrayList<>();
        List<CharSequence> uris = new ArrayList<>();
        // The app's sound is always entry 0, labelled with the app name, so the list is never
        // empty even without device sounds.
        names.add(getContext().getString(R.string.app_name));
        uris.add("android.resource://" + getContext().getPackageName() + "/raw/whoop");

        RingtoneManager rm = new RingtoneManager(getContext());
        rm.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = rm.getCursor();
        // A null cursor leaves only the app's own sound; the cursor position is the index that
        // getRingtoneUri expects.
        while (cursor != null && cursor.moveToNext()) {
            names.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            uris.add(rm.getRingtoneUri(cursor.getPosition()).toString());
        }

        // Set before the superclass builds the dialog, which reads these arrays to fill the list
        // and mark the stored value.
        setEntries(names.toArray(new CharSequence[0]));
        setEntryValues(uris.toArray(new CharSequence[0]));
        super.onPrepareDialogBuilder(builder);
    }
}
