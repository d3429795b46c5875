/*
 * Shows the settings menu as a list of four entries, each with a label and an icon. A tap on an
 * entry opens the matching screen through MainActivity.setFragment, passing the entry's label and
 * the new fragment's class name.
 */
package com.velrovia.standby_vanilla.fragments.drawermenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.BaseListItemAdapter;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.fragments.ProfileFragment;
import com.velrovia.standby_vanilla.fragments.RequirementsFragment;
import com.velrovia.standby_vanilla.fragments.settings.AlarmSettingsFragment;
import com.velrovia.standby_vanilla.fragments.settings.PresenceSettingsFragment;
import com.velrovia.standby_vanilla.model.BaseListItem;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    MainActivity mainActivity;
    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_layout_base_screen, container, false);

        // Cached here for the click listener and for onResume, which both cast-free call
        // MainActivity methods.
        mainActivity = (MainActivity) getActivity();

        listView = (ListView) viewRoot.findViewById(R.id.base_screen_list_view);

        // List order defines the click positions below: 0 profile, 1 presence, 2 alarm, 3
        // requirements. The add calls and the switch cases must stay in the same order.
        final ArrayList<BaseListItem> baseListItems = new ArrayList<BaseListItem>();

        baseListItems.add(new BaseListItem(getResources().getString(R.string.settings_screen_my_profile), R.drawable.settings_my_profile_icon));
        baseListItems.add(new BaseListItem(getResources().getString(R.string.settings_screen_presence_settings), R.drawable.settings_presence_settings_icon));
        baseListItems.add(new BaseListItem(getResources().getString(R.string.settings_screen_alarm_settings), R.drawable.settings_alarm_settings_icon));
        baseListItems.add(new BaseListItem(getResources().getString(R.string.settings_screen_requirements), R.drawable.settings_requirements_icon));

        listView.setAdapter(new BaseListItemAdapter(getActivity(), baseListItems));
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            Fragment mFragment;
            switch (position) {
                case 0:
                    Bundle bundleProfile = new Bundle();
                    // The profile screen is opened with IS_USERS_PROFILE set to true.
                    bundleProfile.putBoolean(ProfileFragment.IS_USERS_PROFILE, true);

                    mFragment = new ProfileFragment();
                    mFragment.setArguments(bundleProfile);

                    break;
                case 1:
                    mFragment = new PresenceSettingsFragment();

                    break;
                case 2:
                    mFragment = new AlarmSettingsFragment();

                    break;
                case 3:
                    mFragment = new RequirementsFragment();

                    break;
                default:
                    // Any position outside 0 to 3 leaves mFragment null, and the tap does nothing.
                    mFragment = null;
            }

            if (mFragment != null) {
                // The title comes from the tapped entry, so it always matches the label shown in
                // the list.
                mainActivity.setFragment(mFragment, baseListItems.get(position).getName(), mFragment.getClass().getName() , true);
            }
        });

        return viewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setTitleByClass(this);
    }
}
