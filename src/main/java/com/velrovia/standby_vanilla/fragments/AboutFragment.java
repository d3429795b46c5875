/*
 * Builds the about screen: it inflates the layout, fills a version label from the package info and
 * build config, and wires two listeners. The version code is read as a release time in seconds and
 * formatted as a weekday-and-date string inside the app's version template. Tapping the privacy
 * label opens a web page chosen by the device language. Repeated touches on the version label
 * count toward setting a developer flag in the default shared preferences, with progress messages
 * shown in the host MainActivity's content frame.
 */
package com.velrovia.standby_vanilla.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.BuildConfig;
import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.MainActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d("About", "onCreateView");

		// Inflated with a null parent, so the root's layout parameters are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.about_fragment, null);

		String aboutVersionName = getResources().getString(R.string.app_version_and_name);
		String appName = getResources().getString(R.string.app_name);

		String versionName = "";
		// Both values keep these defaults if the package lookup throws, so a failed lookup shows
		// an empty version name and the date of time zero.
		long versionCode = 0;
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),  0).versionName;
			versionCode = Long.parseLong(String.valueOf(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The version code holds the release time in seconds
		long releaseTimestamp = versionCode * 1000;

		SimpleDateFormat formatter = new SimpleDateFormat("EEEE d MMMM yyyy");

		// The template receives version name, app name and formatted date as its three arguments,
		// in that order.
		String versionString = String.format(aboutVersionName, versionName, appName, formatter.format(new Date(releaseTimestamp)));
		versionString += "\n\r\n\r";
		versionString += BuildConfig.FLAVOR + " / " + BuildConfig.BUILD_TYPE + " / " + versionName + " / " + versionCode;

		TextView version = (TextView) view.findViewById(R.id.app_version_and_name);
		version.setText(versionString);
		TextView privacyStatementLabel = (TextView) view.findViewById(R.id.privacy_statement_label);
		// A device language of "nl" keeps the first address; any other language switches to the
		// second one.
		privacyStatementLabel.setOnClickListener(v -> {
			String url = "https://vendor.example/privacyverklaring/";
			if (!Locale.getDefault().getLanguage().equals("nl")) {
				url = "https://vendor.example/en/privacyverklaring/";
			}

			startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)));
		});
		final Activity activity = getActivity();

		// Tapping the version text repeatedly enables developer mode
		version.setOnTouchListener(new View.OnTouchListener() {

			// Both fields live in the listener instance, so the count carries across touches for
			// as long as this view exists.
			boolean mFirstClick = false;
			int mClickCounter = 0;

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				// Every touch event is counted, not just taps. The counter must pass 15, so the
				// 17th event writes IS_DEVELOPER once; later events fall to the else branch and
				// keep counting without showing anything new.
				if (mClickCounter > 15 && !mFirstClick) {
					mFirstClick = true;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					// commit writes synchronously, so the flag is stored before the message
					// appears.
					prefs.edit().putBoolean("IS_DEVELOPER", true).commit();
					Crouton.showText(activity, "Developer debug mode activated, extra menu item added, but first force close andopen the app", Style.INFO, ((MainActivity)AboutFragment.this.getActivity()).getContentFrame());
				}
				else {
					mClickCounter++;
					try {
						if (mClickCounter == 5) {
							Crouton.showText(activity, "Go, go, go...", Style.INFO, ((MainActivity)AboutFragment.this.getActivity()).getContentFrame());
						}
						else if (mClickCounter == 10) {
							Crouton.showText(activity, "Almost...", Style.INFO, ((MainActivity)AboutFragment.this.getActivity()).getContentFrame());
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Returning true consumes each event, including those after the flag is set.
				return true;
			}
		});
		return view;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

}
