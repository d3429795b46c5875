/*
 * Shows a text report of local settings, built by FetchLocalSettingsInfoForLogs from this activity
 * and the StandBy service. The text view stays empty until requestService calls back with the
 * service.
 */
package com.velrovia.standby_vanilla.app;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.FetchLocalSettingsInfoForLogs;

public class AppLogsActivity extends BaseActivity {
    private final AppLogsActivity self = this;
    private TextView logsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_app_logs);

        logsView = (TextView) findViewById(R.id.presence_logs);

        // The method reference points at the overridden onStandByServiceReady, so the log text is
        // filled in once the service is available.
        requestService(self::onStandByServiceReady);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Logs");
    }

    @Override
    protected void onStandByServiceReady(StandByService standByService) {
        Log.w("AppLogActivity", "[AppLogActivity] onStandByServiceReady");

        // The report is built and set in the callback, so it matches the service state at the
        // moment the service becomes ready.
        String logMsg = FetchLocalSettingsInfoForLogs.fetchLocalSettings(self, standByService);

        logsView.setText(logMsg);
    }
}
