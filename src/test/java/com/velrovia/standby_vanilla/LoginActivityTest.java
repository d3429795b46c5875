package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.velrovia.standby_vanilla.app.LoaderActivity;
import com.velrovia.standby_vanilla.app.LoginActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.OnboardingActivity;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher routes by the stored login; the login screen logs in through StandByService and opens the dashboard. */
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

    @Test
    public void theLauncherRoutesByStoredLoginAndOnboarding() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(StandByService.LOGIN_STATE__NOCREDENTIALS, next.getStringExtra(StandByService.LOGIN_STATE_FIELDNAME));

        sp.edit().putString(StandByService.XMPP_PASSWORD_KEY, "b59c67bf196a4758191e42f76670ceba")
                .putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.SHOW_ONBOARDING), true).commit();
        assertEquals(OnboardingActivity.class.getName(), launch().getComponent().getClassName());

        sp.edit().putBoolean(OnboardingActivity.DID_FINISH_ONBOARDING, true).commit();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    private Intent launch() {
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        return shadowOf(loader).getNextStartedActivity();
    }
}
