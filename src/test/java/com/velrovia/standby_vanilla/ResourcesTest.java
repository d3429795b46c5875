package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resources: R from aapt, binary resources read by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void inflatesALayoutAndReadsAString() {
        Context context = RuntimeEnvironment.getApplication();
        View login = LayoutInflater.from(context).inflate(R.layout.activity_login, null);
        assertNotNull(login.findViewById(R.id.login_button));
        assertEquals("StandBy", context.getString(R.string.app_name));
        assertEquals(BuildConfig.APPLICATION_ID, context.getPackageName());
    }
}
