/*
 * Builds the app-settings onboarding page from the shared onboarding layout with fixed title and
 * description strings. The image depends on two arguments: SYSTEM_LANGUAGE chooses the English or
 * Dutch set, and APP_ONBOARDING_SHOW_DASHBOARD_IMAGE chooses the screen within that set.
 */
package com.velrovia.standby_vanilla.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.OnboardingActivity;

public class AppSettingsOnboardingFragment extends Fragment {

    private String language;
    /**
     * Picks the screenshot variant: 3 and 2 select the matching image, and any other value selects
     * the first.
     */
    private int imageSelection;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_onboarding, container, false);

        if (getArguments() != null) {
            // The arguments must carry SYSTEM_LANGUAGE, because language is dereferenced below.
            language = getArguments().getString(OnboardingActivity.SYSTEM_LANGUAGE);
            // getInt returns 0 when the key is missing, and 0 falls through to the first image.
            imageSelection = getArguments().getInt(OnboardingActivity.APP_ONBOARDING_SHOW_DASHBOARD_IMAGE);
        }

        TextView mTitle = (TextView) view.findViewById(R.id.onboarding_title_id);
        TextView mDescTitle = (TextView) view.findViewById(R.id.onboarding_description_title_id);
        TextView mDescText = (TextView) view.findViewById(R.id.onboarding_description_id);
        ImageView mImage = (ImageView) view.findViewById(R.id.onboarding_image_placeholder_id);

        mTitle.setText(getResources().getString(R.string.onboarding_app_settings_title_text));
        mDescTitle.setText(getResources().getString(R.string.onboarding_app_settings_description_title_text));
        mDescText.setText(getResources().getString(R.string.onboarding_app_settings_description_text));

        // An exact, case-sensitive "en" selects the English set; any other value selects the Dutch
        // set.
        if (language.equals("en")) {
            if (imageSelection == 3) {
                mImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_req_screen_eng3));
            }
            else if (imageSelection == 2) {
                mImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_req_screen_eng2));
            }
            else {
                mImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_req_screen_eng1));
            }
        }
        else {
            if (imageSelection == 3) {
                mImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_req_screen_dutch3));
            }
            else if (imageSelection == 2) {
                mImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_req_screen_dutch2));
            }
            else {
                mImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_req_screen_dutch1));
            }
        }

        return view;
    }
}
