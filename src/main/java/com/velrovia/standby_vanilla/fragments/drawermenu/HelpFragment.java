/*
 * Drawer screen that lists five help entries. A tap either replaces the main content through
 * MainActivity.setFragment or starts a separate activity. Onboarding and logs open as activities;
 * report issue, presence help and about open as fragments.
 */
package com.velrovia.standby_vanilla.fragments.drawermenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.BaseListItemAdapter;
import com.velrovia.standby_vanilla.app.AppLogsActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.OnboardingActivity;
import com.velrovia.standby_vanilla.fragments.AboutFragment;
import com.velrovia.standby_vanilla.fragments.PresenceHelpWebviewFragment;
import com.velrovia.standby_vanilla.fragments.ReportIssueFragment;
import com.velrovia.standby_vanilla.model.BaseListItem;

import java.util.ArrayList;

public class HelpFragment extends Fragment {

    MainActivity mainActivity;
    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_layout_base_screen, container, false);
        // Cached for the click listener and onResume, both of which run after this assignment.
        mainActivity = (MainActivity) getActivity();
        listView = (ListView) rootView.findViewById(R.id.base_screen_list_view);

        // Final so the click lambda can capture it and look up the tapped entry's name.
        final ArrayList<BaseListItem> baseListItems = new ArrayList<BaseListItem>();
        // Add list items;
        BaseListItem onboardingBaseListItem = new BaseListItem(getResources().getString(R.string.help_screen_onboarding), R.drawable.help_onboarding_icon);
        BaseListItem reportIssueBaseListItem = new BaseListItem(getResources().getString(R.string.help_screen_report_issue), R.drawable.help_report_issue);
        BaseListItem helpPresenceBaseListItem = new BaseListItem(getResources().getString(R.string.help_screen_presence), R.drawable.help_presence_icon);
        BaseListItem viewLogsBaseListItem = new BaseListItem(getResources().getString(R.string.help_screen_view_logs), R.drawable.help_ic_logs_icon);
        BaseListItem aboutBaseListItem = new BaseListItem(getResources().getString(R.string.settings_screen_about), R.drawable.settings_about_icon);
        baseListItems.add(onboardingBaseListItem);
        baseListItems.add(reportIssueBaseListItem);
        baseListItems.add(helpPresenceBaseListItem);
        baseListItems.add(viewLogsBaseListItem);
        baseListItems.add(aboutBaseListItem);

        BaseListItemAdapter baseListItemAdapter = new BaseListItemAdapter(getActivity(), baseListItems);
        listView.setAdapter(baseListItemAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            Fragment fragment = null;

            // Each case sets either fragment or activityClass, never both.
            Class<?> activityClass = null;

            // Cases follow insertion order: 0 onboarding, 1 report issue, 2 presence help, 3 logs,
            // 4 about. Reordering the adds without updating these cases would open the wrong
            // screen.
            switch (position) {
                case 0:
                    activityClass = OnboardingActivity.class;
                    break;
                case 1:
                    fragment = new ReportIssueFragment();
                    break;
                case 2:
                    fragment = new PresenceHelpWebviewFragment();
                    break;
                case 3:
                    activityClass = AppLogsActivity.class;
                    break;
                case 4:
                    fragment = new AboutFragment();
                    break;
            }

            // A fragment goes to MainActivity with the entry name and its class name. A position
            // outside 0–4 sets neither value, so nothing happens.
            if(fragment != null) {
                mainActivity.setFragment(fragment, baseListItems.get(position).getName(), fragment.getClass().getName(), true);
            } else {
                if(activityClass != null) {
                    // The activity is started on top of MainActivity rather than shown inside it.
                    startActivity(new Intent(getActivity(), activityClass));
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title from this fragment's class each time the screen comes back into view.
        mainActivity.setTitleByClass(this);
    }
}
