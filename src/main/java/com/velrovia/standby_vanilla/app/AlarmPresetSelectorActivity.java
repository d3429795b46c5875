/*
 * Shows an alarm preset picker with a countdown, and raises a silent alarm if the user picks
 * nothing in time. onCreate sizes the window, reads the trigger delay setting and requests the
 * StandBy service. Once the service is ready, a background thread refreshes the presets.
 * buildSelector is then reached from onAlarmPresetsResponse, or with an empty map if the refresh
 * throws. buildSelector shows the dialog and starts a CountDownTimer. Picking a preset posts
 * TriggerAlarmPresetByIdEvent and expiry posts TriggerSilentAlarmEvent, while the dismiss and
 * cancel listeners stop the timer and finish the activity. onDestroy uses the countDownTimer and
 * selectorDialog fields to tear both down.
 */
package com.velrovia.standby_vanilla.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.backend_entities.incident.AlarmConfiguration;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.events.TriggerAlarmPresetByIdEvent;
import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.runnables.AlarmPresetsRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.StringsPair;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class AlarmPresetSelectorActivity extends BaseActivity {
    private static final String TAG = AlarmPresetSelectorActivity.class.getCanonicalName();

    /**
     * Lets the anonymous callbacks and runnables below refer to the activity without writing
     * AlarmPresetSelectorActivity.this.
     */
    private final AlarmPresetSelectorActivity self = this;

    private CountDownTimer countDownTimer;
    /**
     * Seconds to wait before the silent alarm fires; buildSelector multiplies it by 1000 to get
     * the timer length.
     */
    private Integer alarmTriggerDelayInSeconds;
    private StandByService standByService;
    private AlertDialog selectorDialog;

    public AlarmPresetSelectorActivity() {
        this.alarmTriggerDelayInSeconds = 10; // Defaults to 10 secs
        // Stays null until the requestService callback passes in the service.
        this.standByService = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Start: centering the Activity and it's content

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Dialog-style width of 80% of the screen, e.g. 1080 px wide gives (int) 864.0 = 864 px.
        int width = (int) (dm.widthPixels * 0.80);

        setContentView(R.layout.login_location_activity);

        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        String delayInSecondsStr = getStandByApplication().getAppSettings().getStringSetting("mobile_alarm_trigger_delay");

        // An empty setting keeps the 10 second default; any other value is parsed as whole
        // seconds, e.g. "15" gives a 15 second countdown.
        if (!delayInSecondsStr.equals("")) {
            this.alarmTriggerDelayInSeconds = Integer.parseInt(delayInSecondsStr);
        }

        // The callback only forwards to onStandByServiceReady, so the preset refresh starts only
        // after the service is bound.
        requestService(new onStandByServiceReady() {
            @Override
            public void onStandByServiceReady(StandByService standByService) {
                self.onStandByServiceReady(standByService);
            }
        });
    }

    @Override
    protected void onStandByServiceReady(StandByService standByService) {
        Log.w(TAG, "[PresenceLocationActivity] onStandByServiceReady");

        // Stored before loading, because the background thread reads standByService to build the
        // refresh request.
        self.standByService = standByService;

        loadActivitySpecificData();
    }

    public void loadActivitySpecificData() {
        // Refresh the alarm presets off the UI thread
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long timeRefreshStart = System.currentTimeMillis();

                            // Runs the refresh synchronously on this worker thread, so the network
                            // work stays off the UI thread and the timing below covers the whole
                            // refresh.
                            AlarmPresetsRefreshRunnable run = new AlarmPresetsRefreshRunnable(
                                    standByService.getMobileAgent(),
                                    new AlarmPresetsRefreshRunnable.Request(),
                                    new AlarmPresetsRefreshRunnable.Response(),
                                    standByService
                            );

                            run.run();

                            long timeRefreshEnd = System.currentTimeMillis();

                            long timeSpent = timeRefreshEnd - timeRefreshStart;

                            Log.w(TAG, "Loading presence locations took; " + timeSpent + " ms");

                            // On success no dialog is built here; processActivitySpecificData runs
                            // on the UI thread, and onAlarmPresetsResponse is the method in this
                            // class that builds the selector from a Response.
                            self.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            self.processActivitySpecificData();
                                        }
                                    }
                            );
                        } catch (Throwable e) {
                            e.printStackTrace();

                            // On any failure an empty selector is still shown on the UI thread, so
                            // the countdown runs and the silent alarm can fire.
                            self.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            self.buildSelector(new HashMap<String, AlarmConfiguration>());
                                        }
                                    }
                            );
                        }
                    }
                }
        ).start();
    }



    public void processActivitySpecificData() {
    }

    @Override
    public void onDestroy() {
        // Stops the timer so onFinish cannot post a silent alarm after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (selectorDialog != null) {
            // The listeners are removed before dismiss so that tearing down the dialog does not
            // send the tracker events or call finish again during destroy.
            selectorDialog.setOnDismissListener(null);
            selectorDialog.setOnCancelListener(null);
            selectorDialog.dismiss();
        }
        super.onDestroy();
    }


    @Subscribe
    public void onAlarmPresetsResponse(AlarmPresetsRefreshRunnable.Response response) {
        // A response carrying a throwable shows an empty selector, so the countdown still runs.
        if (response.getThrowable() == null) {
            Map<String, AlarmConfiguration> configurations = new HashMap<String, AlarmConfiguration>();

            try {
                // If getResult throws, the empty map created above is used instead.
                configurations = response.getResult();
            } catch (Exception e) {
                e.printStackTrace();
            }

            System.out.println(configurations);

            buildSelector(configurations);

        } else {
            buildSelector(new HashMap<String, AlarmConfiguration>());
        }

    }

    /**
     * Build the alarm presets selector
     */
    private void buildSelector(Map<String, AlarmConfiguration> presets) {
        // Each call creates a new dialog and a new timer and stores both in fields, so onDestroy
        // can cancel the latest pair.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);

        builderSingle.setTitle(this.getResources().getString(R.string.alarm_preset_title) + " " + "\n");

        final ArrayAdapter<StringsPair<String, String>> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.select_dialog_singlechoice);

        // Each adapter item pairs the preset id (first) with its display name (second); the id is
        // what gets posted when the item is chosen.
        for (Map.Entry<String, AlarmConfiguration> entry : presets.entrySet()) {
            String k = entry.getKey();
            AlarmConfiguration v = entry.getValue();

            arrayAdapter.add(new StringsPair<String, String>(k, v.getName()));
        }



        //We need to sort this selector by name
        arrayAdapter.sort(
                (o1, o2) -> o1.second.compareTo(o2.second)
        );

        // dismiss here triggers the onDismiss listener set below, which cancels the timer and
        // finishes the activity.
        builderSingle.setNegativeButton(this.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position in the sorted adapter, so the id is read from the adapter
                // and not from the presets map.
                StringsPair<String, String> entry = arrayAdapter.getItem(which);
                String presetId = entry.first;

                System.out.println("Chosen preset ID: " + presetId);

                EasyTracker.getTracker(getApplicationContext()).sendEvent("AlarmByPresetId", "Selected", presetId, null);

                BusProvider.getBus().post(new TriggerAlarmPresetByIdEvent(presetId));

                dialog.dismiss();
            }
        });

        // The listeners are attached to the dialog returned by show(), so they cover this dialog
        // instance.
        AlertDialog dialog = builderSingle.show();
        this.selectorDialog = dialog;

        // Picking an item, pressing Cancel and the timer's onFinish all end in dismiss, so this
        // listener is where the activity closes on each of those paths.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The null check is needed because countDownTimer is only assigned after these
                // listeners are set.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                EasyTracker.getTracker(getApplicationContext()).sendEvent("AlarmByPresetId", "Selector", "Dismissed", null);
                finish();
            }
        });

        // Back press or touching outside cancels the dialog; this listener then stops the timer
        // and closes the activity.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                EasyTracker.getTracker(getApplicationContext()).sendEvent("AlarmByPresetId", "Selector", "Cancel", null);
                finish();
            }
        });


        //And here is a count down timer which is needed to trigger the alarm in case user did not choose one;
        //the remaining seconds are shown in the dialog title

        this.countDownTimer = new CountDownTimer(alarmTriggerDelayInSeconds * 1000, 1000) {
            @Override
            public void  onTick(long millisUntilFinished) {
                // Runs for the trigger delay and ticks every 1000 ms. Integer division shows whole
                // seconds, e.g. 9950 ms shows 9.
                Log.w(TAG, "[CountDownTimer] Trigger default alarm in... " + millisUntilFinished / 1000);
                // Replaces the title with the remaining seconds each tick, e.g. a delay of 15
                // gives a 15000 ms timer whose titles count down from 14.
                dialog.setTitle(AlarmPresetSelectorActivity.this.getResources().getString(R.string.alarm_preset_title) + " " + "(" + millisUntilFinished / 1000 + ")" + "\n");
            }


            // Runs only if no dismissal cancelled the timer first, so expiry without a choice is
            // what triggers the silent alarm.
            @Override
            public void onFinish() {
                Log.w(TAG, "[CountDownTimer] onFinish, going to send alarm");

                EasyTracker.getTracker(getApplicationContext()).sendEvent("AlarmByPresetId", "Send", "CountDownTimer", null);

                BusProvider.getBus().post(new TriggerSilentAlarmEvent("AlarmPresetSelectorActivity"));

                // The dismiss reaches the onDismiss listener, which finishes the activity;
                // cancelling the already finished timer there has no effect.
                dialog.dismiss();
            }
        }.start();
    }
}
