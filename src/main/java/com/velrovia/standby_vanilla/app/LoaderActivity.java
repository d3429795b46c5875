package com.velrovia.standby_vanilla.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.StartServiceUtil;

/**
 * Launcher. Makes sure StandByService runs, then opens LoginActivity when no credentials are
 * stored, otherwise the screen after login (see nextScreen).
 */
public class LoaderActivity extends Activity {

    private static final String TAG = LoaderActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartServiceUtil.startStandByService(this, new Intent(this, StandByService.class), TAG);

        // Logout blanks the stored password, so an empty one means nobody is logged in.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Intent next;
        if (sp.getString(StandByService.XMPP_PASSWORD_KEY, "").equals("")) {
            next = new Intent(this, LoginActivity.class)
                    .putExtra(StandByService.LOGIN_STATE_FIELDNAME, StandByService.LOGIN_STATE__NOCREDENTIALS);
        } else {
            next = nextScreen(this);
        }
        startActivity(next);
        finish();
    }

    /**
     * OnboardingActivity while the app_show_onboarding setting is on and the onboarding was not
     * finished yet, otherwise MainActivity. A running MainActivity is brought back, not stacked.
     */
    static Intent nextScreen(Context context) {
        AppSettings settings = ((StandByApplication) context.getApplicationContext()).getAppSettings();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean onboarding = settings.getBoolSetting(AppSettings.SHOW_ONBOARDING)
                && !sp.getBoolean(OnboardingActivity.DID_FINISH_ONBOARDING, false);
        return new Intent(context, onboarding ? OnboardingActivity.class : MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
