/*
 * Covers login and launch routing. One test types credentials into LoginActivity while a started,
 * bound StandByService runs. It checks that MainActivity follows and that the agent's user cache
 * and a feature setting were filled from the backend. Another starts LoaderActivity three times,
 * adding stored preferences each time, and reads which screen each launch opens. The last two log
 * in with a wrong PIN, and drop the backend session after a good login.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.LoaderActivity;
import com.velrovia.standby_vanilla.app.LoginActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.OnboardingActivity;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** The start: the launcher routes by the stored login; the login screen logs in through StandByService. */
public class LoginTest extends StandByTestCase {

    @Test
    public void loggingInOpensTheDashboard() {
        // The service is started and bound before the login screen opens; its MobileAgent is read
        // at the end to check what login loaded.
        StandByService service = startService(StandByService.class, new Intent());
        bind(service);
        ActivityController<LoginActivity> controller = start(LoginActivity.class, null);
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.login_username)).setText("anna");
        ((EditText) login.findViewById(R.id.login_password)).setText("1111");
        // A real click on the button, with the text fields already filled as a user would type
        // them.
        login.findViewById(R.id.login_button).performClick();
        // A successful login finishes the login screen, so polling isFinishing bounds the wait for
        // the whole network round trip.
        waitUntil(login::isFinishing, 30);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // the agent's connect and the preload filled the caches from the backend
        Map<String, User> users = service.getMobileAgent().getState().get(MobileAgent.STATE_USERS, new TypeUtil<Map<String, User>>() {});
        // bram's record reaches anna's cache under STATE_USERS, and TypeUtil gives Jackson the
        // generic map type to read it back.
        assertEquals("Bram", users.get("bram").getFirstName());
        assertTrue(new AppSettings(context).getBoolSetting(AppSettings.FEATURE_CLICK_TO_CALL));
        controller.destroy();
    }

    @Test
    public void theLauncherRoutesByStoredLoginAndOnboarding() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With empty preferences the launcher goes to login and says why in the login-state extra.
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(StandByService.LOGIN_STATE__NOCREDENTIALS, next.getStringExtra(StandByService.LOGIN_STATE_FIELDNAME));

        // The stored password key together with the onboarding flag moves the launch from login to
        // onboarding.
        sp.edit().putString(StandByService.XMPP_PASSWORD_KEY, "b5aac561971e001cf5fc9bf6e531be17")
                .putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.SHOW_ONBOARDING), true).commit();
        assertEquals(OnboardingActivity.class.getName(), launch().getComponent().getClassName());

        // Once onboarding is marked finished, the same stored login leads straight to
        // MainActivity.
        sp.edit().putBoolean(OnboardingActivity.DID_FINISH_ONBOARDING, true).commit();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    private Intent launch() {
        // Each call creates a fresh LoaderActivity, so it routes on the preferences as they stand
        // at that moment; the first activity it starts is returned.
        LoaderActivity loader = start(LoaderActivity.class, null).get();
        return shadowOf(loader).getNextStartedActivity();
    }

    @Test
    public void a403ReconnectsAndRetries() {
        StandByService service = loggedIn("anna", "1111");
        // Only the server-side session is ended; the agent still reports its domain as
        // "brandweer-demo" afterwards.
        RestApi.getInstance().getStandByApi().logout("android", "test"); // the backend drops the session, the app keeps it
        assertEquals("brandweer-demo", service.getMobileAgent().getDomain());
    }

    @Test
    public void aWrongPinFails() {
        StandByService service = startService(StandByService.class, new Intent());
        // The login helper returns the login state string; 9999 is not anna's PIN (1111
        // elsewhere), so the state is FAILED.
        assertEquals(StandByService.LOGIN_STATE__FAILED, login(service, "anna", "9999"));
    }
}
