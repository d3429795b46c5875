/*
 * Builds an onboarding slideshow on AppIntro, choosing which slides appear from app settings and
 * handing every slide the same argument bundle (group-call flag, logged-in username, system
 * language, dashboard image number). onCreate first works out whether group calls are available,
 * from VoIP capability or a stored conference number. It then adds only the slides whose settings
 * flags are on, and jumps straight to MainActivity if none qualify. Skipping or finishing records
 * completion in shared preferences and sends it to the server on a background thread before moving
 * to MainActivity.
 */
package com.velrovia.standby_vanilla.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.fragments.onboarding.AlarmingOnboardingFragment;
import com.velrovia.standby_vanilla.fragments.onboarding.AppSettingsOnboardingFragment;
import com.velrovia.standby_vanilla.fragments.onboarding.DashboardOnboardingFragment;
import com.velrovia.standby_vanilla.fragments.onboarding.GroupCallTelephoneOnboardingFragment;
import com.velrovia.standby_vanilla.fragments.onboarding.GroupCallVoipOnboardingFragment;
import com.velrovia.standby_vanilla.fragments.onboarding.SendingAlarmOnboardingFragment;
import com.velrovia.standby_vanilla.fragments.onboarding.UploadingImageOnboardingFragment;
import com.velrovia.standby_vanilla.fragments.onboarding.WelcomeOnboardingFragment;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.github.paolorotolo.appintro.AppIntro;

import java.util.HashMap;
import java.util.Locale;

import retrofit.RetrofitError;

public class OnboardingActivity extends AppIntro {

    public static String TAG = "com.velrovia.standby_vanilla.app.OnboardingActivity";

    /**
     * Keys under which onCreate stores values in the argument bundle shared by every slide
     * fragment.
     */
    public static String IS_GROUPCALL_ENABLED = "is_groupcall_enabled";
    public static String USER_LOGGED = "user_logged";
    public static String SYSTEM_LANGUAGE = "system_language";
    public static String APP_ONBOARDING_SHOW_DASHBOARD_IMAGE = "app_onboarding__show_dashboard_image";
    private static final String IS_FIRST_TIME_LOGIN = "is_first_time_login";
    /**
     * Used both as the shared-preferences key and as the resource name sent to the server.
     */
    public static final String DID_FINISH_ONBOARDING = "did_finish_onboarding";
    private SharedPreferences prefs;
    /**
     * Resource map sent to the server; it is filled on a worker thread and kept across calls, so a
     * repeat call overwrites the same single key.
     */
    HashMap<String, Boolean> resources = new HashMap<>();

    /**
     * One Bundle instance is passed to every fragment via setArguments, so all slides read
     * identical values.
     */
    private Bundle bundle = new Bundle();

    String conferenceCallNumber, userLoggedIn;
    Boolean isGroupcallEnabled = false;
    String systemLanguage;
    /**
     * Set by each addSlide branch; if it stays false, onCreate redirects to MainActivity.
     */
    Boolean hasAtLeastOneScreenToShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Need to know if the groupcall is enabled or not, depending if the user has telephone or VoIP
        AppSettings appSettings = ((StandByApplication) getApplication()).getAppSettings();
        conferenceCallNumber = prefs.getString("CHANNEL_PHONE_CONFERENCE", "");
        userLoggedIn = prefs.getString(StandByService.XMPP_USERNAME_KEY, "");
        systemLanguage = Locale.getDefault().getLanguage();

        // Checking if the groupcall is enabled
        if (appSettings.getBoolSetting("app_voip__can_call_voip") || appSettings.getBoolSetting("page_alarms_create_type_group_call")) {
            // VoIP capability wins; otherwise a telephone group call counts only with a non-empty
            // conference number. Example: VoIP false, group-call type true, number "" leaves the
            // flag false.
            if (appSettings.getBoolSetting("app_voip__can_call_voip")) {
                isGroupcallEnabled = true;
            } else {
                if (conferenceCallNumber != null && !conferenceCallNumber.equals("")) {
                    isGroupcallEnabled = true;
                }
            }
        }

        // We will get the number for the image injected
        try {
            // A non-numeric setting makes parseInt throw NumberFormatException, as does null, and
            // the catch then stores 1 instead.
            bundle.putInt(APP_ONBOARDING_SHOW_DASHBOARD_IMAGE, Integer.parseInt(appSettings.getStringSetting("app_onboarding__show_dashboard_image")));

        } catch (NumberFormatException nfe) {
            bundle.putInt(APP_ONBOARDING_SHOW_DASHBOARD_IMAGE, 1);
        }

        // Setting the bundle
        bundle.putBoolean(IS_GROUPCALL_ENABLED, isGroupcallEnabled);
        bundle.putString(USER_LOGGED, userLoggedIn);
        bundle.putString(SYSTEM_LANGUAGE, systemLanguage);

        // The different fragments
        Fragment welcome = new WelcomeOnboardingFragment();
        // Every fragment below gets this same bundle object.
        welcome.setArguments(bundle);
        Fragment dashboard = new DashboardOnboardingFragment();
        dashboard.setArguments(bundle);
        Fragment alarming = new AlarmingOnboardingFragment();
        alarming.setArguments(bundle);
        Fragment groupCallVoIP = new GroupCallVoipOnboardingFragment();
        groupCallVoIP.setArguments(bundle);
        Fragment groupCallTelephone = new GroupCallTelephoneOnboardingFragment();
        groupCallTelephone.setArguments(bundle);
        Fragment settings = new AppSettingsOnboardingFragment();
        settings.setArguments(bundle);
        Fragment picture = new UploadingImageOnboardingFragment();
        picture.setArguments(bundle);
        Fragment sendingAlarm = new SendingAlarmOnboardingFragment();
        sendingAlarm.setArguments(bundle);

        // Slides appear in the order they are added here: presence, sending, receiving, group
        // call, requirements, profile picture, test alarm.
        if (appSettings.getBoolSetting("app_onboarding__show_presence")) {
            addSlide(welcome);
            hasAtLeastOneScreenToShow = true;
        }
        if (appSettings.getBoolSetting("app_onboarding__show_sending_alarm")) {
            addSlide(dashboard);
            hasAtLeastOneScreenToShow = true;
        }
        if (appSettings.getBoolSetting("app_onboarding__show_receiving_alarm")) {
            addSlide(alarming);
            hasAtLeastOneScreenToShow = true;
        }

        // Repeats the availability rule from above, so at most one group-call slide is added: the
        // VoIP one when VoIP is possible, else the telephone one when a conference number exists.
        if (appSettings.getBoolSetting("app_onboarding__show_groupcall")) {
            if (appSettings.getBoolSetting("app_voip__can_call_voip") || appSettings.getBoolSetting("page_alarms_create_type_group_call")) {
                if (appSettings.getBoolSetting("app_voip__can_call_voip")) {
                    addSlide(groupCallVoIP);
                    hasAtLeastOneScreenToShow = true;
                } else {
                    if (conferenceCallNumber != null && !conferenceCallNumber.equals("")) {
                        addSlide(groupCallTelephone);
                        hasAtLeastOneScreenToShow = true;
                    }
                }
            }
        }
        if (appSettings.getBoolSetting("app_onboarding__show_requirements_screen")) {
            addSlide(settings);
            hasAtLeastOneScreenToShow = true;
        }

        if (appSettings.getBoolSetting("app_onboarding__show_profile_picture")) {
            addSlide(picture);
            hasAtLeastOneScreenToShow = true;
        }
        if (appSettings.getBoolSetting("app_onboarding__show_test_alarm")) {
            addSlide(sendingAlarm);
            hasAtLeastOneScreenToShow = true;
        }

        // If there are no screen enabled
        if (!hasAtLeastOneScreenToShow) {
            // This path starts MainActivity without calling updateWhenUserHasSeenTheOnboarding, so
            // no completion flag is saved. The rest of onCreate still runs after goToMain returns.
            goToMain();
        }

        // Coloring
        setSeparatorColor(getResources().getColor(R.color.transparent));
        setIndicatorColor(getResources().getColor(R.color.onboarding_text_accent), getResources().getColor(R.color.grey));
        setNextArrowColor(getResources().getColor(R.color.onboarding_text_accent));
        setColorSkipButton(getResources().getColor(R.color.onboarding_text_accent));
        setColorDoneText(getResources().getColor(R.color.onboarding_text_accent));

        // We need to show the skip/next button by default
        showSkipButton(true);

        // Activate the vibration
        setVibrate(true);
        // Used together with setVibrate(true) above, which turns vibration on.
        setVibrateIntensity(1);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // After skipping the onboarding, the user has seen the onboarding
        updateWhenUserHasSeenTheOnboarding();
        // The completion flag is written before goToMain, because goToMain finishes this activity.
        goToMain();

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // After finishing the onboarding, the user has seen the onboarding
        updateWhenUserHasSeenTheOnboarding();
        goToMain();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // Adds nothing beyond the AppIntro behaviour.
        super.onSlideChanged(oldFragment, newFragment);
    }

    private void goToMain() {
        Log.w(TAG,"[OnboardingActivity] Going to Main");

        // Trigger an update of the user resources from the remote server
        BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());

        Intent toMain = new Intent(this, MainActivity.class);
        // Extras read by MainActivity; the first-time-login flag is always true from this screen.
        toMain.putExtra("loginrefer", "loginsuccessful");
        // If is the first time for the user
        toMain.putExtra(IS_FIRST_TIME_LOGIN, true);

        // Clear the activities on top and reuse a running MainActivity.
        toMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity and delivers
        // the intent to it instead of creating a new instance.
        startActivity(toMain);
        // Finishing removes the onboarding screen from the back stack, so Back from MainActivity
        // does not return here.
        finish();
    }

    public void updateWhenUserHasSeenTheOnboarding() {
        // Saved on the client side as well as on the server, since the server call can fail

        SharedPreferences.Editor editor = prefs.edit();
        // apply() writes asynchronously, but the in-memory value is visible at once to later reads
        // of these preferences.
        editor.putBoolean(DID_FINISH_ONBOARDING, true);
        editor.apply();

        // The REST call runs on a plain thread off the main thread. A RetrofitError is only
        // logged, and the locally saved flag remains set.
        new Thread(() -> {
            try {
                resources.put(DID_FINISH_ONBOARDING, true);
                RestApi.getInstance().getStandByApi().setResources(resources);
            } catch (RetrofitError e) {
                Log.i(TAG,"[RESOURCES][Onboarding] Couldn't set the resource(s)");
                e.printStackTrace();
            }
        }).start();
    }
}
