/*
 * Builds the telephone group-call onboarding page from the shared onboarding layout, filling
 * title, description heading and description from fixed strings and picking the image by the
 * SYSTEM_LANGUAGE argument, English for "en" and Dutch otherwise.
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

public class GroupCallTelephoneOnboardingFragment extends Fragment {

    /**
     * Set from the fragment arguments in onCreateView and left null when there are none.
     */
    private String language;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_onboarding, container, false);

        if (getArguments() != null) {
            // The arguments must carry SYSTEM_LANGUAGE, because language is dereferenced below
            // without a check.
            language = getArguments().getString(OnboardingActivity.SYSTEM_LANGUAGE);
        }

        TextView mTitle = (TextView) view.findViewById(R.id.onboarding_title_id);
        TextView mDescTitle = (TextView) view.findViewById(R.id.onboarding_description_title_id);
        TextView mDescText = (TextView) view.findViewById(R.id.onboarding_description_id);
        ImageView mImage = (ImageView) view.findViewById(R.id.onboarding_image_placeholder_id);

        // The texts come from resources and follow the device locale; only the image follows the
        // argument.
        mTitle.setText(getResources().getString(R.string.onboarding_group_call_telephone_title_text));
        mDescTitle.setText(getResources().getString(R.string.onboarding_group_call_telephone_description_title_text));
        mDescText.setText(getResources().getString(R.string.onboarding_greoup_call_telephone_description_text));

        // Case-sensitive: only "en" gives the English image, so "EN" or "en-US" give the Dutch
        // one.
        if (language.equals("en")) {
            mImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_portophone_eng));
        } else {
            mImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_portophone_dutch));
        }

        return view;
    }
}
