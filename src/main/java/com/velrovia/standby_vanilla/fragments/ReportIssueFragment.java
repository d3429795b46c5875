/*
 * Shows an issue-report form whose name, telephone and email fields are pre-filled from the user
 * data stored as JSON in the default shared preferences. Pressing send checks the fields and marks
 * empty ones with a red border. Name and description are required, plus at least one of email or
 * telephone. When the form passes, the fragment asks MainActivity for the StandByService, builds a
 * message from the form and the local settings text, and opens a mail app chooser. Setup must run
 * in order: onCreate sets the activity and preferences, then onCreateView binds the views, wires
 * the listeners and applies the stored data.
 */
package com.velrovia.standby_vanilla.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.AppLogsActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.dialogs.WarningDialogs;
import com.velrovia.standby_vanilla.events.logevents.ReportIssueAppLogEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.FetchLocalSettingsInfoForLogs;
import com.fasterxml.jackson.core.type.TypeReference;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class ReportIssueFragment extends Fragment {
    private static final String TAG = ReportIssueFragment.class.getCanonicalName();
    /**
     * Form inputs bound in onCreateView. loadUserData pre-fills name, telephone and email, and the
     * send handler checks all four, then reads them again when the service is ready.
     */
    private EditText description,
            name,
            telephone,
            email;
    private Button sendButton;
    private LinearLayout viewLogs;
    /**
     * Taken from getActivity() in onCreate with an unchecked cast, so the fragment must be hosted
     * by MainActivity. It supplies the preferences, the alert frame and the service request.
     */
    private MainActivity mainActivity;
    /**
     * Must be set in onCreate, before onCreateView calls loadUserData, which reads the stored user
     * data from it.
     */
    private SharedPreferences preferences;
    /**
     * Spinners shown when the logs screen opens or a report starts. onResume hides both, so they
     * clear when the user comes back from the logs activity or the mail chooser.
     */
    private ProgressBar progressBarViewLogs,
            progressBarSendLogs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView runs before onResume, so both bars are bound by the time this runs.
        progressBarViewLogs.setVisibility(View.INVISIBLE);
        progressBarSendLogs.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_report_issue, container, false);

        viewLogs = (LinearLayout) view.findViewById(R.id.report_issue_view_logs_layout);
        description = (EditText) view.findViewById(R.id.report_issue_description_edit_text);
        name = (EditText) view.findViewById(R.id.report_issue_name);
        telephone = (EditText) view.findViewById(R.id.report_issue_telephone);
        email = (EditText) view.findViewById(R.id.report_issue_email);
        sendButton = (Button) view.findViewById(R.id.report_issue_send_button);
        progressBarViewLogs = (ProgressBar) view.findViewById(R.id.report_issue_view_logs_progress_bar);
        progressBarSendLogs = (ProgressBar) view.findViewById(R.id.report_issue_send_progress_bar);

        // Listeners are wired and the stored data applied only after every lookup above, since
        // both use these fields.
        initializeViewActions();
        loadUserData();

        return view;
    }

    public void loadUserData() {
        Map<String, Object> data = new HashMap<String, Object>();
        String fullname;
        String emailAddress;
        String telephoneNumber;

        try {
            // If reading or parsing throws, data stays the empty map created above and the fields
            // keep their text. A log event is posted on the bus instead.
            String _data = preferences.getString("user_data", "");
            data = JOM.getInstance().readValue(_data, new TypeReference<HashMap<String, Object>>() { });
        } catch (Exception e) {
            e.printStackTrace();
            BusProvider.getBus().post(new ReportIssueAppLogEvent().setText("Couldn't read user data because of error: " + e));
        }

        // Each key is copied only when it is present with a non-null value. A non-string value is
        // shown through toString, so a stored number 5551234 becomes the text 5551234.
        if (data.containsKey("fullname") && data.get("fullname") != null) {
            fullname = data.get("fullname").toString();
            name.setText(fullname);
        }

        if (data.containsKey("phonenumber") && data.get("phonenumber") != null) {
            telephoneNumber = data.get("phonenumber").toString();
            telephone.setText(telephoneNumber);
        }

        if (data.containsKey("email") && data.get("email") != null) {
            emailAddress = data.get("email").toString();
            email.setText(emailAddress);
        }
    }


    private void initializeViewActions() {
        viewLogs.setOnClickListener(v -> {

            // The spinner stays visible until onResume runs again when the user returns from the
            // logs activity.
            progressBarViewLogs.setVisibility(View.VISIBLE);
            startActivity(new Intent(getActivity(),AppLogsActivity.class));
        });


        sendButton.setOnClickListener(v -> {

            // All four checks run without short-circuiting. In one click, every empty field gets
            // the red border and every filled field gets the normal one.
            boolean isDescriptionOk = true;
            boolean isNameOk = true;
            boolean isTelephoneOk = true;
            boolean isEmailOk = true;

            if (description.getText().toString().equals("")) {
                isDescriptionOk = false;
                description.setBackground(getResources().getDrawable(R.drawable.edit_text_border_red_report_issue_screen));
            } else {
                description.setBackground(getResources().getDrawable(R.drawable.edit_text_border_report_issue_screen));
            }

            if (name.getText().toString().equals("")) {
                isNameOk = false;
                name.setBackground(getResources().getDrawable(R.drawable.edit_text_border_red_report_issue_screen));
            } else {
                name.setBackground(getResources().getDrawable(R.drawable.edit_text_border_report_issue_screen));
            }

            if (telephone.getText().toString().equals("")) {
                isTelephoneOk = false;
                telephone.setBackground(getResources().getDrawable(R.drawable.edit_text_border_red_report_issue_screen));
            } else {
                telephone.setBackground(getResources().getDrawable(R.drawable.edit_text_border_report_issue_screen));
            }

            if (email.getText().toString().equals("")) {
                isEmailOk = false;
                email.setBackground(getResources().getDrawable(R.drawable.edit_text_border_red_report_issue_screen));
            } else {
                email.setBackground(getResources().getDrawable(R.drawable.edit_text_border_report_issue_screen));
            }

            // Name and description are required, plus at least one way to get in touch
            if (!isNameOk || !isDescriptionOk || !(isEmailOk || isTelephoneOk)) {
                // Clears any alert still on screen, so repeated failed clicks do not stack
                // messages. It then returns without sending.
                Crouton.cancelAllCroutons();
                Crouton.makeText(mainActivity, "Please fill the missing fields", Style.ALERT, ((MainActivity) getActivity()).getContentFrame()).show();
                return;
            }

            // Reached only when name and description are filled and at least one contact is given.
            // For example, an empty email with telephone 123 passes. The resets below then clear
            // the red border that the empty email got above, so no field stays highlighted while
            // sending.
            progressBarSendLogs.setVisibility(View.VISIBLE);
            this.description.setBackground(getResources().getDrawable(R.drawable.edit_text_border_report_issue_screen));
            this.name.setBackground(getResources().getDrawable(R.drawable.edit_text_border_report_issue_screen));
            this.telephone.setBackground(getResources().getDrawable(R.drawable.edit_text_border_report_issue_screen));
            this.email.setBackground(getResources().getDrawable(R.drawable.edit_text_border_report_issue_screen));

            // With no activity attached, no request is made and the spinner stays visible until
            // the next onResume.
            if (mainActivity != null) {
                mainActivity.requestService(this::onStandByServiceReady);
            }
        });
    }

    /**
     * Reads the form again at callback time, so edits made after the click are included. The body
     * is a fixed opening line, then name, email, telephone and description, then a separator, then
     * the text FetchLocalSettingsInfoForLogs builds from the activity and service.
     */
    protected void onStandByServiceReady(final StandByService es) {
        final String fullname,
                emailAddress,
                telephoneNumber;

        fullname = name.getText().toString();
        emailAddress = email.getText().toString();
        telephoneNumber = telephone.getText().toString();
        String description = this.description.getText().toString();

        Log.d(TAG, "[ReportIssueFragment] onStandByServiceReady");
        final String details = "Full name: " + fullname + "\nEmail: " + emailAddress + "\nTelephone: " + telephoneNumber + "\n\nDescription: " + description;
        final String mailBody = "I want to mention ...\n\n" + details + " \n\r\n\r- - - -\n\r\n\r The Logs: \n\r ";
        String completeBody = mailBody + FetchLocalSettingsInfoForLogs.fetchLocalSettings(mainActivity, es);

        sendLogsViaGmailClient(completeBody);
    }

    private void sendLogsViaGmailClient(String mailBody) {

        // ACTION_SENDTO with a bare mailto: URI limits the targets to apps that handle mailto
        // links. Recipient, subject and body go in as extras, and the chooser makes the user pick
        // an app each time.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:"));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "StandBy Android app logs");
        sendIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
        startActivity(Intent.createChooser(sendIntent, "Send via..."));

    }

    private void sendLogsToBackend(StandByService es, String logs) {
        new Thread(() -> {

            String username = es.getMobileAgent().getUsername();
            String subject = "StandBy Android app logs";
            if (username != null && !username.equals(""))
                subject = subject + " (" + username + ")";
            int tries = 2;
            do {
                try {
                    final Map response = RestApi.getInstance().getStandByApi().uploadLogs(subject, description.getText().toString(), name.getText().toString(), telephone.getText().toString(), email.getText().toString(), logs);
                    tries = 0;

                    mainActivity.runOnUiThread(() -> {

                        BusProvider.getBus().post(new ReportIssueAppLogEvent().setTicketId((String) response.get("ticket")).setText("An issue has been reported"));
                        WarningDialogs.successfulLogSendDialog(mainActivity);
                        progressBarSendLogs.setVisibility(View.INVISIBLE);
                    });

                } catch (RetrofitError e) {
                    if (tries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                        RestApi.getInstance().reconnect();
                    } else {
                        mainActivity.runOnUiThread(() -> Crouton.showText(mainActivity, mainActivity.getString(R.string.error_no_result), Style.ALERT, mainActivity.getContentFrame()));
                        BusProvider.getBus().post(new ReportIssueAppLogEvent().setText("Couldn't send report issue because of error: " + e));
                        mainActivity.runOnUiThread(() -> progressBarSendLogs.setVisibility(View.INVISIBLE));
                        tries = 0;
                    }
                }

            } while (--tries > 0);
        }).start();
    }
}
