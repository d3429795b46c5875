package com.velrovia.standby_vanilla.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velrovia.standby_vanilla.events.StartCallingEvent;
import com.velrovia.standby_vanilla.runnables.StartCallingRunnable;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.squareup.otto.Subscribe;

/**
 * Click-to-call a colleague (extras "uuid" and "tel"): asks the backend to set up the call, and
 * calls the number directly when the backend cannot.
 */
public class CallingActivity extends BaseActivity {

    private String mTel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTel = getIntent().getStringExtra("tel");
        final String uuid = getIntent().getStringExtra("uuid");
        requestService(service -> BusProvider.getBus().post(new StartCallingEvent(uuid)));
    }

    @Subscribe
    public void onStartCallingResponse(StartCallingRunnable.Response response) {
        if (response.getThrowable() != null || !response.getResult()) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mTel)));
        }
        finish();
    }
}
