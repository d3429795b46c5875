/*
 * Home screen widget provider for a presence button. On update, each instance shows either the
 * button, wired to broadcast update_presence back to this provider, or disabled text, depending on
 * the presence feature setting. When that broadcast arrives and a password is stored, it opens the
 * presence activity in a new task and asks it to show a toast; otherwise it shows a not-logged-in
 * toast.
 */
package com.velrovia.standby_vanilla.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.PresenceLocationActivity;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;

public class PresenceWidget extends AppWidgetProvider
{
    /**
     * Extra key, set to true on the intent that opens the presence activity from the widget.
     */
    public static final String FORCE_TOAST = "force_toast";
    public static final String UPDATE_PRESENCE = "update_presence";
    private String _defaultLoginCredentials = "";
    private String _loginCredentials = "";
    private boolean _defaultPresencePossible = false;
    private boolean _presencePossible = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {


        // Update each of the widgets
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++)
        {

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Read inside the loop, so every widget gets the same value; with no stored setting,
            // the default false shows the disabled text.
            _presencePossible = sharedPrefs.getBoolean(AppSettings.getAppSettingSharedPrefname("feature_presence"), _defaultPresencePossible);

            if(_presencePossible) {

                RemoteViews revs = new RemoteViews(context.getPackageName(), R.layout.presence_widget);


                // Intent broadcast back to this widget when the button is tapped
                Intent updatePresenceIntent = new Intent(context, PresenceWidget.class);

                // Set the action for the intent.
                // When the user touches the widget, onReceive will be called
                // and in 'onReceive' we pick the action as string and match it to our own actions
                updatePresenceIntent.setAction(UPDATE_PRESENCE);

                // Request code 0 and flags 0, with the same action and component each time, give
                // matching intents, so every widget's button shares one pending intent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0 , updatePresenceIntent, 0);

                // Here we register the pending intent with the button on the widget
                revs.setOnClickPendingIntent(R.id.presence_button, pendingIntent);

                revs.setViewVisibility(R.id.presence_button, View.VISIBLE);
                revs.setViewVisibility(R.id.presence_disabled_text, View.GONE);
                appWidgetManager.updateAppWidget(appWidgetIds[i], revs);
            } else {

                // The disabled layout attaches no click intent, so tapping it sends nothing.
                RemoteViews revs = new RemoteViews(context.getPackageName(), R.layout.presence_widget);

                revs.setViewVisibility(R.id.presence_button, View.GONE);
                revs.setViewVisibility(R.id.presence_disabled_text, View.VISIBLE);
                appWidgetManager.updateAppWidget(appWidgetIds[i], revs);

            }
        }
        
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
    }

    @Override
    public void onEnabled(Context context)
    {
    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read on every broadcast, not only update_presence; super.onReceive first dispatches the
        // framework's own widget actions, such as onUpdate.
        _loginCredentials = sharedPreferences.getString(StandByService.XMPP_PASSWORD_KEY, _defaultLoginCredentials);

        if(intent.getAction() != null && intent.getAction().equals(UPDATE_PRESENCE))
        {
            if (!_loginCredentials.equals("")) {

                Intent i_presenceUpdateActivity = new Intent(context, PresenceLocationActivity.class);
                i_presenceUpdateActivity.putExtra(FORCE_TOAST,true);
                // Needed because the activity is started from a receiver context, which has no
                // task of its own.
                i_presenceUpdateActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i_presenceUpdateActivity);

            } else {
                // An empty stored password counts as logged out.
                Toast.makeText(context, context.getString(R.string.widget_not_logged_in), Toast.LENGTH_LONG).show();
            }

        }
    }
}
