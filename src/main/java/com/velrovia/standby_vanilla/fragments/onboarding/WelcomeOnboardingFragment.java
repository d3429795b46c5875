/*
 * Shows the welcome page of onboarding. onCreateView inflates the shared onboarding layout and
 * fills its title, description heading and description with the welcome strings. It then chooses
 * one of six images by the language code and image variant passed in the fragment arguments.
 */
package com.velrovia.standby_vanilla.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.OnboardingActivity;

public class WelcomeOnboardingFragment extends Fragment {

    /**
     * Image variant from the arguments; 3 and 2 select those images, and any other value selects
     * variant 1, such as the 0 that getInt yields when the key is absent.
     */
    private int imageSelection;
    /**
     * Language code from the arguments; the English images need exactly "en", and any other code
     * gets the Dutch ones.
     */
    private String language;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_layout_onboarding, container, false);

        // When no arguments exist, language stays null and imageSelection stays 0, so the
        // arguments must be supplied before the language check below.
        if (getArguments() != null){
            language = getArguments().getString(OnboardingActivity.SYSTEM_LANGUAGE);
            imageSelection = getArguments().getInt(OnboardingActivity.APP_ONBOARDING_SHOW_DASHBOARD_IMAGE);
        }

        TextView screenTitle = contentView.findViewById(R.id.onboarding_title_id);
        TextView descriptionTextTitle = contentView.findViewById(R.id.onboarding_description_title_id);
        TextView descriptionText = contentView.findViewById(R.id.onboarding_description_id);
        ImageView screenImage = contentView.findViewById(R.id.onboarding_image_placeholder_id);

        screenTitle.setText(getResources().getString(R.string.onboarding_welcome_title_text));
        descriptionTextTitle.setText(getResources().getString(R.string.onboarding_welcome_description_title_text));
        descriptionText.setText(getResources().getString(R.string.onboarding_welcome_description_text));

        // Example: "en" with variant 2 gives onboarding_absent_eng2, and "de" with variant 0 gives
        // onboarding_absent_dutch1.
        if (language.equals("en")){
            if (imageSelection == 3){
                screenImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_absent_eng3));
            } else if (imageSelection == 2){
                screenImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_absent_eng2));
            } else {
                screenImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_absent_eng1));
            }

        } else {
            if (imageSelection == 3){
                screenImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_absent_dutch3));
            } else if (imageSelection == 2){
                screenImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_absent_dutch2));
            } else {
                screenImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_absent_dutch1));
            }
        }
        return contentView;
    }
}
