/*
 * Process-wide application object that subscribes itself to the Otto bus, starts Firebase with
 * Crashlytics collection enabled, and configures Meridian at startup. It also lazily creates the
 * Storage and AppSettings objects and keeps them in static fields, so each is built once per
 * process on first request.
 */
package com.velrovia.standby_vanilla.app;

import android.app.Application;
import android.util.Log;

import com.arubanetworks.meridian.Meridian;
import com.velrovia.standby_vanilla.data_deprecated.Storage;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

public class StandByApplication extends Application {

    private static final String TAG = StandByApplication.class.getCanonicalName();

    private static Storage gStorage = null;
    private static AppSettings appSettings = null;

    /**
     * The instance is kept in a static field, so later calls, even through another reference to
     * the application, return the same object.
     */
    public Storage getStorage() {

        if(gStorage == null) {
            gStorage = new Storage(this, "standby", 1);
        }

        return gStorage;
    }

    public AppSettings getAppSettings() {
        if(appSettings == null) {
            appSettings = new AppSettings(this);
        }

        return appSettings;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        BusProvider.getBus().register(this);

        Log.d(TAG, "Init Firebase (FCM)");

        FirebaseApp.initializeApp(getBaseContext());

        // Enabling collection before sendUnsentReports lets crash reports saved during an earlier
        // run upload now.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().sendUnsentReports();
        // Crashlytics init done
        if (FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()) {
            Log.w(TAG, "[Crashlytics] App crashed in previous session.");
        }

        Meridian.configure(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "onTerminate");
        BusProvider.getBus().unregister(this);
    }

    /**
     * Otto wraps any posted event that has no subscriber in a DeadEvent; the log names the
     * original event's class, the wrapper class and the poster.
     */
    @Subscribe
    public void onDeadEvent(DeadEvent event) {
        Log.e(TAG, "unhandled otto event " + event.event.getClass().getCanonicalName() + " : " + event.getClass().getCanonicalName() + " from " + event.source.toString());
    }
}
