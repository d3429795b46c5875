package com.velrovia.standby_vanilla.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.VoipChannelsListActivity;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.RequestPermissions;

/**
 * Class containing warning dialogs used in the app
 */
public class WarningDialogs {

    /**
     * Asks the user to confirm logging out; on confirmation the service logs out and the activity finishes.
     *
     * @param activity activity to show the dialog in
     * @param service  service to log out, may be null
     */
    public static void logoutWarningDialog(Activity activity, StandByService service) {
        // The dialog uses the framework AlertDialog. The other dialogs in this class use the
        // appcompat builder.
        AlertDialog.Builder builder = new
                AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(activity.getResources().getString(R.string.logout_dialog_title))
                .setMessage(activity.getResources().getString(R.string.logout_dialog_text))
                .setPositiveButton(activity.getResources().getString(R.string.logout_negative_button_text), null)
                .setNegativeButton(activity.getResources().getString(R.string.logout_positive_button_text),
                        (dialog, which) -> {
                            // A null service skips the logout call, but the activity still
                            // finishes.
                            if (service != null) {
                                service.logout();
                            }
                            activity.finish();
                        });
        builder.show();
    }

    /**
     * The DrawOverlay permission is a special permission. It is not granted in the same way as
     * other PERMISSION_. We can get it only from the settings. We cannot deny it or allow it in
     * the run time, only thing to do is to tell user how to grant this permission by himself.
     *
     * @param activity Activity
     */
    public static androidx.appcompat.app.AlertDialog.Builder drawOverlayDialog(final Activity activity) {
        // The builder is returned unshown, so the caller decides when to show it.
        androidx.appcompat.app.AlertDialog.Builder
                builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.draw_overlay_permission_dialog_title))
                .setMessage(activity.getResources().getString(R.string.draw_overlay_permission_dialog_message))
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> {
                            dialog.dismiss();
                            final Intent drawOverlaySettingsIntent = new Intent
                                    (Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + activity.getPackageName()));
                            // Request code 0 comes back to this activity's onActivityResult when
                            // the user returns from the overlay settings screen.
                            activity.startActivityForResult(drawOverlaySettingsIntent, 0);
                        })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert);
        return builder;
    }

    /**
     * Shows an information dialog
     *
     * @param title title of the dialog
     * @param msg   message of the dialog
     */
    public static void requirementInfoDialog(Activity activity, String title, String msg) {
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_menu_info_details).show();
    }

    /**
     * showing dialog for user to Accept or decline incident
     *
     * @param context            context
     * @param countDownTimer     time to accept or decline the incident
     * @param title              title to display for the dialog
     * @param positiveButtonText text to display for the positive button
     * @param negativeButtonText text to display for the negative button
     * @param positiveColor      background color for the accept button
     * @param negativeColor      background color for the decline button
     * @param showNegativeButton true if negative button to be shown
     * @param startCountDown     true if count down is to started
     * @param incidentId         incident to open details for, may be null
     */

    public static void alarmFlowDialog(Context context,
                                       CountDownTimer countDownTimer,
                                       String title,
                                       String positiveButtonText,
                                       String negativeButtonText,
                                       int positiveColor,
                                       int negativeColor,
                                       boolean showNegativeButton,
                                       boolean startCountDown,
                                       String incidentId) {

        // The context must be an Activity. The cast throws otherwise, and both buttons finish this
        // activity.
        final Activity mActivity = (Activity) context;


        // Any running countdown stops while the dialog is up. CountDownTimer.start on accept
        // restarts it from its full duration.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        Dialog dialog = new Dialog(context);
        // Not cancelable, so the dialog only closes through its buttons.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alarm_flow_dialog_layout);

        TextView alarmFlowTitle = dialog.findViewById(R.id.alarm_flow_dialog_title);
        alarmFlowTitle.setText(title);

        TextView alarmFlowAcceptText = dialog.findViewById(R.id.alarm_flow_positive_button_text);
        TextView alarmFlowDeclineText = dialog.findViewById(R.id.alarm_flow_negative_button_text);
        alarmFlowAcceptText.setText(positiveButtonText);
        alarmFlowDeclineText.setText(negativeButtonText);

        final CardView alarmFlowAcceptButton = dialog.findViewById(R.id.alarm_flow_dialog_positive_button);
        final CardView alarmFlowDeclineButton = dialog.findViewById(R.id.alarm_flow_dialog_negative_button);

        alarmFlowAcceptButton.setCardBackgroundColor(positiveColor);
        alarmFlowDeclineButton.setCardBackgroundColor(negativeColor);

        if (showNegativeButton) {
            alarmFlowDeclineButton.setVisibility(View.VISIBLE);
        } else {
            alarmFlowDeclineButton.setVisibility(View.GONE);
        }


        alarmFlowAcceptButton.setOnClickListener(view1 -> {
            // In countdown mode, accept restarts the timer and keeps the activity open. Otherwise
            // it opens the incident details, if there is an id, and closes this activity.
            if (startCountDown) {
                countDownTimer.start();
                dialog.dismiss();
            } else {

                if (incidentId != null) {
                    // The extras name the incident and the page MainActivity is asked to show.
                    Intent mainActivityIntent = new Intent(context, MainActivity.class);
                    mainActivityIntent.putExtra("incident_id", incidentId);
                    mainActivityIntent.putExtra("navigate_to","page_alarm_details");
                    context.startActivity(mainActivityIntent);
                }

                // The activity finishes even when no incident id was given.
                mActivity.finish();
            }
        });

        alarmFlowDeclineButton.setOnClickListener(view1 -> {

            // Outside countdown mode, declining also opens the channel list. In both modes the
            // activity finishes.
            if (!startCountDown) {
                Intent channelListActivityIntent = new Intent(context, VoipChannelsListActivity.class);
                mActivity.startActivity(channelListActivityIntent);
            }

            mActivity.finish();

        });

        dialog.show();
    }

    /**
     * A dialog to show user the reason for location permission.
     * Also with a user interface for guiding in changing location permissions
     */

    public static void locationPermissionDisclosureDialog(final Activity activity,
                                                          boolean isLocationDenied) {

        // The soft keyboard is hidden first so it does not cover the dialog. getCurrentFocus is
        // null when no view has focus.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
        dialog.setTitle(activity.getResources().getString(R.string.background_permission_disclaimer_title))
                .setMessage(activity.getResources().getString(R.string.background_permission_disclaimer_text))
                .setNegativeButton(android.R.string.yes, (dialog1, which) -> {
                    // isLocationDenied selects between re-requesting location and running the
                    // general permission check.
                    if (isLocationDenied) {
                        // Nothing happens if background location is already granted.
                        if (!CheckPermissions.checkAccessBackgroundPermissions(activity)) {
                            // shouldShowRequestPermissionRationale exists only from API 23, so
                            // older versions request directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // A false rationale after a denial means the system prompt will
                                // not appear again, so the app settings page is opened instead.
                                if (activity.shouldShowRequestPermissionRationale
                                        (Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    RequestPermissions.requestLocationPermission(activity);
                                } else {
                                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:com.velrovia.standby")));
                                }
                            } else {
                                RequestPermissions.requestLocationPermission(activity);
                            }
                        }
                    } else {
                        CheckPermissions.checkPermissions(activity);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * A dialog informing the user about successful submission of logs
     *
     * @param context Activity context
     */

    public static void successfulLogSendDialog(final Context context) {
        // The context must be a MainActivity. The cast throws otherwise.
        MainActivity activity = (MainActivity) context;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(activity.getResources().getString(R.string.report_issue_logs_sent_dialog_title))
                .setMessage(activity.getResources().getString(R.string.report_issue_logs_sent_dialog_message))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Pops back to the first back stack entry and resyncs the menu after each pop,
                    // so the menu matches the visible fragment.
                    while (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
                        activity.getSupportFragmentManager().popBackStackImmediate();
                        activity.syncActiveItemInMenu();
                    }
                    dialog.dismiss();
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .show();
    }

    /**
     * A dialog informing the user about the steps to disable auto-revoke app permission feature
     *
     * @param context Context
     */

    public static void revokePermissionDialog(final Context context) {
        // The context must be a MainActivity. The cast throws otherwise.
        MainActivity activity = (MainActivity) context;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setMessage(activity.getResources().
                getString(R.string.disable_auto_revoke_permission_Android_11))
                .setPositiveButton(R.string.ok_continue_alert_button_text, (dialog, id) -> {
                    // The request is only made on Android 11 (API 30) and above. Older versions
                    // just dismiss.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        RequestPermissions.requestDisableAutoRevokePermission(activity);
                    }
                    dialog.dismiss();
                })
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .show();
    }

}
