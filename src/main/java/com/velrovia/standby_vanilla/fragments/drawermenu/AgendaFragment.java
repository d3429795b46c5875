/*
 * Drawer screen that lists two agenda entries, "my agenda" and "roles agenda". Tapping an entry
 * asks MainActivity to show MyAgendaFragment or RolesAgendaFragment, passing the entry's name and
 * the fragment's class name.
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
import com.velrovia.standby_vanilla.fragments.MyAgendaFragment;
import com.velrovia.standby_vanilla.fragments.RolesAgendaFragment;
import com.velrovia.standby_vanilla.model.BaseListItem;
import com.viewpagerindicator.BubbleTabListFragment;

import java.util.ArrayList;

public class AgendaFragment extends Fragment {

    MainActivity mainActivity;
    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_layout_base_screen, container, false);
        // Cached here and used by the click listener and onResume. onCreateView runs before
        // onResume, so it is set by then.
        mainActivity = (MainActivity) getActivity();
        listView = (ListView) rootView.findViewById(R.id.base_screen_list_view);

        // Final so the click lambda can capture it and read the tapped entry's name.
        final ArrayList<BaseListItem> baseListItems = new ArrayList<BaseListItem>();
        // Add list items;
        BaseListItem myAgendaBaseListItem = new BaseListItem(getResources().getString(R.string.agenda_screen_my_agenda), R.drawable.agenda_my_agenda_icon);
        BaseListItem rolesAgendaBaseListItem = new BaseListItem(getResources().getString(R.string.agenda_screen_roles_agenda), R.drawable.agenda_roles_agenda_icon);
        baseListItems.add(myAgendaBaseListItem);
        baseListItems.add(rolesAgendaBaseListItem);

        BaseListItemAdapter baseListItemAdapter = new BaseListItemAdapter(getActivity(), baseListItems);
        listView.setAdapter(baseListItemAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            BubbleTabListFragment fragment = null;

            // Positions follow the order in which the items were added. A new entry needs a
            // matching case, or its fragment stays null and the tap does nothing.
            switch (position) {
                case 0:
                    fragment = new MyAgendaFragment();
                    break;
                case 1:
                    fragment = new RolesAgendaFragment();
                    break;
            }

            if(fragment != null) {
                // The last argument is passed as true for both entries.
                mainActivity.setFragment(fragment, baseListItems.get(position).getName(), fragment.getClass().getName(), true);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setTitleByClass(this);
    }
}
