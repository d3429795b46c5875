package com.velrovia.standby_vanilla.app;

import android.os.Bundle;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.fragments.AlarmComposeFragment;

/**
 * Hosts AlarmComposeFragment, where an alarm is composed and sent.
 */
public class AlarmComposeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setFragment places fragments in R.id.content_frame.
        setContentView(R.layout.fragment_host);

        setFragment(new AlarmComposeFragment(), null, AlarmComposeFragment.class.getName(), false);
    }
}
