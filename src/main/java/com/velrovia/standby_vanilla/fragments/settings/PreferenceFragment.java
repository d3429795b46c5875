/*
 * onCreate creates a PreferenceManager with the activity and request code 100. Every screen
 * operation then goes through call, which looks up a declared PreferenceManager method by name and
 * parameter types and invokes it reflectively. While the ListView exists, the current screen is
 * bound to it after view creation and after each change that setPreferences reports. onDestroy has
 * the manager dispatch the activity's destruction. Any reflective failure becomes an
 * IllegalStateException naming the method.
 */
package com.velrovia.standby_vanilla.fragments.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * An androidx Fragment that shows an android.preference screen in a ListView, like the framework
 * PreferenceFragment. The PreferenceManager is built through its hidden constructor and the
 * screen is handled through its hidden methods.
 */
public abstract class PreferenceFragment extends Fragment {

    /**
     * Given to the PreferenceManager constructor as its first request code.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(android.app.Activity.class, int.class);
            c.setAccessible(true);
            mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create a PreferenceManager", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        return mList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a screen change after the view is gone skips binding in bindPreferences.
        mList = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Closes the dialogs the preferences may still show.
        call("dispatchActivityDestroy", new Class<?>[0]);
        super.onDestroy();
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) call("getPreferenceScreen", new Class<?>[0]);
    }

    /**
     * Replaces the shown screen; null clears it.
     */
    public void setPreferenceScreen(PreferenceScreen screen) {
        // setPreferences reports whether the screen changed, and binding is redone only then;
        // setting the same screen again leaves the list as it is.
        if ((Boolean) call("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen)) {
            bindPreferences();
        }
    }

    /**
     * Inflates the XML preferences and adds them to the current screen (a new one if there is none).
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // The current screen is passed in so the inflated items join it. The result goes through
        // setPreferenceScreen, which rebinds only if the screen differs.
        setPreferenceScreen((PreferenceScreen) call("inflateFromResource",
                new Class<?>[]{android.content.Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen()));
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceManager.findPreference(key);
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        // Before onCreateView or after onDestroyView there is no list; onViewCreated binds the
        // screen once the list exists.
        if (mList == null) {
            return;
        }
        if (screen != null) {
            screen.bind(mList);
        } else {
            mList.setAdapter(null);
        }
    }

    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod needs the exact declared parameter types, and args must follow
            // them in the same order.
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            // An exception thrown inside the method arrives wrapped by invoke and is wrapped again
            // below.
            return m.invoke(mPreferenceManager, args);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager." + name + " failed", e);
        }
    }
}
