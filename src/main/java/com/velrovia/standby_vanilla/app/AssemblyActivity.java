package com.velrovia.standby_vanilla.app;

import android.os.Bundle;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.fragments.AssemblyFragment;

/**
 * Hosts AssemblyFragment (the assemblies by role). The intent extras ("active") become its
 * arguments.
 */
public class AssemblyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setFragment places fragments in R.id.content_frame.
        setContentView(R.layout.fragment_host);

        AssemblyFragment fragment = new AssemblyFragment();
        fragment.setArguments(getIntent().getExtras());
        setFragment(fragment, null, AssemblyFragment.class.getName(), false);
    }
}
