/*
 * Opens the alarm, presence, developer and geofence settings fragments in turn in a logged-in
 * MainActivity. For each one it finds a known checkbox in the list and taps it, then checks that
 * the stored preference flipped.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.fragments.settings.AlarmSettingsFragment;
import com.velrovia.standby_vanilla.fragments.settings.DevSettingsFragment;
import com.velrovia.standby_vanilla.fragments.settings.GeofenceSettingsFragment;
import com.velrovia.standby_vanilla.fragments.settings.PreferenceFragment;
import com.velrovia.standby_vanilla.fragments.settings.PresenceSettingsFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Each settings screen opens in MainActivity with its preferences listed; a tap on a checkbox stores the setting. */
public class SettingsScreensTest extends StandByTestCase {

    @Test
    public void settingsScreensShowAndStoreTheirPreferences() {
        loggedIn("anna", "1111");
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        MainActivity activity = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Parallel arrays: keys[i] is a checkbox preference on screens[i].
        PreferenceFragment[] screens = {new AlarmSettingsFragment(), new PresenceSettingsFragment(),
                new DevSettingsFragment(), new GeofenceSettingsFragment()};
        String[] keys = {activity.getString(R.string.setting_alarm_vibrate_key),
                activity.getString(R.string.setting_presence_show_tip_notifications_key),
                activity.getString(R.string.setting_enable_entered_geo_list_key), "geofencing_indoor_status"};
        for (int i = 0; i < screens.length; i++) {
            activity.setFragment(screens[i], "", screens[i].getClass().getName(), true);
            // Idling commits the fragment transaction, so the fragment's view and list exist.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(screens[i], activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
            ListView list = screens[i].getView().findViewById(android.R.id.list);
            CheckBoxPreference p = (CheckBoxPreference) screens[i].findPreference(keys[i]);
            int position = -1;
            while (list.getItemAtPosition(++position) != p) assertTrue(position < list.getCount());
            boolean before = p.isChecked();
            list.performItemClick(null, position, 0);
            // The stored default is the old value. If the click stored nothing, the read returns
            // the old value and the assertion fails; for example, false must read back as true.
            assertEquals(!before, prefs.getBoolean(keys[i], before));
        }
        // Destroyed here already; the base class skips activities that are destroyed.
        controller.pause().stop().destroy();
    }
}
