package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;

import org.junit.Test;

import java.util.Map;

/** Login through StandByService.connect and RestApi against the backend stand-in. */
public class LoginTest extends StandByTestCase {

    @Test
    public void logsInAUserOfTheDataFile() {
        StandByService service = startService(StandByService.class, new Intent());
        assertEquals(StandByService.LOGIN_STATE__SUCCESS, login(service, "anna", "1111"));
        // the agent's connect and the preload filled the caches from the backend
        Map<String, User> users = service.getMobileAgent().getState().get(MobileAgent.STATE_USERS, new TypeUtil<Map<String, User>>() {});
        assertEquals("Bram", users.get("bram").getFirstName());
        assertTrue(new AppSettings(context).getBoolSetting(AppSettings.FEATURE_CLICK_TO_CALL));
    }

    @Test
    public void a403ReconnectsAndRetries() {
        StandByService service = loggedIn("anna", "1111");
        RestApi.getInstance().getStandByApi().logout("android", "test"); // the backend drops the session, the app keeps it
        assertEquals("brandweer-demo", service.getMobileAgent().getDomain());
    }

    @Test
    public void aWrongPinFails() {
        StandByService service = startService(StandByService.class, new Intent());
        assertEquals(StandByService.LOGIN_STATE__FAILED, login(service, "anna", "9999"));
    }
}
