package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.velrovia.standby_vanilla.app.LoginActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.service.StandByService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The login screen: the stored server is offered, the bound StandByService logs in, the dashboard opens. */
public class LoginActivityTest extends StandByTestCase {

    @Test
    public void loggingInOpensTheDashboard() {
        bind(startService(StandByService.class, new Intent()));
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.login_username)).setText("anna");
        ((EditText) login.findViewById(R.id.login_password)).setText("1111");
        login.findViewById(R.id.login_button).performClick();
        waitUntil(login::isFinishing, 30);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
    }
}
