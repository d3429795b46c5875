/*
 * Shows an onboarding page whose image acts as a button that sends a test alarm to the logged-in
 * user. A click starts a background thread running sendAlarm, which builds the request map and
 * calls the REST API, retrying once after a reconnect when the first call fails with HTTP 403.
 * After a successful send it tells the hosting OnboardingActivity that the onboarding has been
 * seen; on any other failure it shows the error as a toast on the UI thread.
 */
package com.velrovia.standby_vanilla.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.OnboardingActivity;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

public class SendingAlarmOnboardingFragment extends Fragment {

    /**
     * Cleared and refilled by setUpTheAlarm, so it holds exactly one entry, the username.
     */
    private List<String> alarmReceivers = new ArrayList<>();
    private OnboardingActivity onboardingActivity;
    /**
     * Taken from USER_LOGGED; null when no arguments are set, in which case that null becomes the
     * only receiver.
     */
    private String username;
    private boolean isGroupcallEnabled;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_onboarding, container, false);

        if (getArguments() != null) {
            username = getArguments().getString(OnboardingActivity.USER_LOGGED);
            // getBoolean returns false when the key is missing.
            isGroupcallEnabled = getArguments().getBoolean(OnboardingActivity.IS_GROUPCALL_ENABLED);
        }

        TextView mTitle = (TextView) view.findViewById(R.id.onboarding_title_id);
        TextView mDescTitle = (TextView) view.findViewById(R.id.onboarding_description_title_id);
        TextView mDescText = (TextView) view.findViewById(R.id.onboarding_description_id);
        ImageView mImage = (ImageView) view.findViewById(R.id.onboarding_image_placeholder_id);

        mTitle.setText(getResources().getString(R.string.onboarding_sending_alarm_title_text));
        mDescTitle.setText(getResources().getString(R.string.onboarding_sending_alarm_description_title_text));
        mDescText.setText(getResources().getString(R.string.onboarding_sending_alarm_description_text));

        mImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_alarm_button));

        // The click listener goes on the image view itself, so the picture acts as the send
        // button.
        setUpTheAlarm(mImage);

        return view;
    }

    private void setUpTheAlarm(ImageView imageButton) {

        // The logged-in user is the receiver and, through receivers.get(0), also the initiator.
        alarmReceivers.clear();
        alarmReceivers.add(username);

        imageButton.setOnClickListener(v -> {

         // The network call runs off the main thread, where Android refuses network access. Each
         // click starts its own thread, so two clicks send two alarms.
         new Thread(() -> sendAlarm(alarmReceivers, "Test alarm", 1, isGroupcallEnabled)).start();
        });
    }

//    Sends a test alarm and, once it is sent, marks the onboarding as seen.
    private void sendAlarm(List<String> receivers, String text, int priority, Boolean isGroupcallEnabled) {
        // At most two attempts. A 403 on the first attempt reconnects before retrying. Any other
        // failure shows a toast and ends the loop.
        for(int tries = 2; tries > 0; tries--) {
            // The map is rebuilt on each attempt; initiator is receivers.get(0), the username
            // added in setUpTheAlarm.
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("receivers", receivers);
            parameters.put("priority", priority);
            parameters.put("text", text);
            parameters.put("alarmToApp", true);
            parameters.put("alarmToPager", true);
            parameters.put("enableAlarmAppResponse", true);
            parameters.put("presentOnly", false);
            parameters.put("enableGroupPhoneCallResponse", isGroupcallEnabled);
            parameters.put("initiator", receivers.get(0));
            parameters.put("presentAtExactLocationName", false);
            parameters.put("type", "PRIVATE");

            try {

                RestApi.getInstance().getStandByApi().sendAlarm(parameters);

            } catch (final RetrofitError e) {
                // Trace: a 403 on the first attempt (tries 2) reconnects and continues to a second
                // attempt; on that attempt tries is 1, so any error, a 403 included, goes to the
                // toast branch. An error without a response goes straight to the toast.
                if (tries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    // getActivity() is null once the fragment is detached; the toast is then
                    // skipped and the method still returns.
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // The toast is posted through runOnUiThread because this code runs on the
                        // background thread.
                        activity.runOnUiThread(() -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show());
                    }
                    return;
                }
                continue;
            }

            // The cast needs an OnboardingActivity host; a NullPointerException from a detached
            // fragment is recorded with Crashlytics, and a RetrofitError thrown by the update call
            // is shown as a toast.
            try {
                try {
                    ((OnboardingActivity) getActivity()).updateWhenUserHasSeenTheOnboarding();
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } catch (final RetrofitError e) {
                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            // Returns after one successful send so the loop never sends a second alarm.
            return;
        }
    }
}
