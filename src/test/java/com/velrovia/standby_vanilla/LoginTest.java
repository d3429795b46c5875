package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velrovia.standby_vanilla.service.StandByService;

import org.junit.Test;

/** Login through StandByService.connect and RestApi against the backend stand-in. */
public class LoginTest extends StandByTestCase {

    @Test
    public void logsInAUserOfTheDataFile() {
        StandByService service = startService(StandByService.class, new Intent());
        assertEquals(StandByService.LOGIN_STATE__SUCCESS, login(service, "anna", "1111"));
    }

    @Test
    public void aWrongPinFails() {
        StandByService service = startService(StandByService.class, new Intent());
        assertEquals(StandByService.LOGIN_STATE__FAILED, login(service, "anna", "9999"));
    }
}
