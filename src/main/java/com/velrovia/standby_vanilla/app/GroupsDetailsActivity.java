package com.velrovia.standby_vanilla.app;

import android.os.Bundle;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.fragments.GroupsDetailsFragment;

/**
 * Hosts GroupsDetailsFragment for one group. The intent extras ("groupId", optional "time")
 * become its arguments.
 */
public class GroupsDetailsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setFragment places fragments in R.id.content_frame.
        setContentView(R.layout.fragment_host);

        GroupsDetailsFragment fragment = new GroupsDetailsFragment();
        fragment.setArguments(getIntent().getExtras());
        setFragment(fragment, null, GroupsDetailsFragment.class.getName(), false);
    }
}
