/*
 * Hosts the developer settings screen: onResume reloads the preference XML and its defaults.
 * onSharedPreferenceChanged logs changes to three settings; when the sync setting changes, it
 * posts a RequestSettingsReloadEvent on the bus and shows a toast. The bus and preference
 * listeners registered in onCreate are removed in onDestroy.
 */
package com.velrovia.standby_vanilla.fragments.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.events.RequestSettingsReloadEvent;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;

public class DevSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = DevSettingsFragment.class.getCanonicalName();

    private SharedPreferences prefs;
    private AppSettings _appSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BusProvider.getBus().register(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {

        // Clearing the current screen first means each resume builds the screen afresh from the
        // XML rather than adding to the one left by an earlier resume.
        if (getPreferenceScreen() != null) {
            setPreferenceScreen(null);
        }
        addPreferencesFromResource(R.xml.dev_settings);
        // With readAgain false, the XML defaults are written only if defaults have not been
        // applied before, so values the user already changed are kept.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.dev_settings, false);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StandByApplication app = (StandByApplication) getActivity().getApplication();
        // Read once the view exists; the cast needs the host's application object to be a
        // StandByApplication.
        _appSettings = app.getAppSettings();
    }

    @Override
    public void onDestroy() {
        BusProvider.getBus().unregister(this);
        // Unregistering keeps change callbacks from reaching a destroyed fragment.
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        if(key.equals(getResources().getString(
                R.string.setting_presence_presence_repeat_time_interval_key))) {
            Log.w(TAG, "Changed presence repeat interval.");
        }
        if(key.equals(getResources().getString(
                R.string.setting_force_enable_voip_key))) {
            Log.w(TAG, "Voip force state changed.");
        }
        if(key.equals(getResources().getString(
                R.string.setting_enable_entered_geo_list_key))) {
            Log.w(TAG, "Show entered geo list changed.");
        }
        // Any change of the sync key, whichever way it goes, triggers the reload; the event
        // reaches whatever is registered on the bus.
        if(key.equals(getResources().getString(R.string.sync_toggles_and_settings))) {
            Log.w(TAG, "Syncing toggles and settings..");
            BusProvider.getBus().post(new RequestSettingsReloadEvent());
            Toast.makeText(getActivity(), "Syncing...", Toast.LENGTH_LONG).show();
        }

    }

}
