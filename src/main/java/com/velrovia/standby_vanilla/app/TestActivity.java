package com.velrovia.standby_vanilla.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.events.StandByServiceStateChangeEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Test screen that binds to StandByService, listens on the Otto bus and starts a sample loader
 * once the service is ready.
 */
@Deprecated
public class TestActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<String> {

    public static String TAG = TestActivity.class.getCanonicalName();

    /**
     * Reference to this activity for use inside inner classes
     */
    private final TestActivity self = this;
    private String someData = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.w(TAG, "[MainActivity] onCreate");

        // The service arrives asynchronously. The loader is started only from this callback, after
        // super has handled the service.
        requestService(new onStandByServiceReady() {
            @Override
            public void onStandByServiceReady(StandByService theService) {
                self.onStandByServiceReady(theService);
            }
        });
    }



    @Override
    protected void onStandByServiceReady(StandByService theService) {
        super.onStandByServiceReady(theService);
        Log.w(TAG, "[TestActivity] onStandByServiceReady");
        // Loader id 1337 must match the id destroyed in onStop.
        getSupportLoaderManager().initLoader(1337, null, this);
    }

    /****************
     * ANDROID STATES
     ****************/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        // onPrepareOptionsMenu runs each time the menu is shown, so the menu is cleared before
        // inflating or the items would be duplicated.
        menu.clear();
        menuInflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only prepare data when the service binding is complete
        if(item.getItemId() == R.id.action_refresh && super.standByService != null) {
            self.loadActivitySpecificData();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStartServiceRequest() {
        super.onStartServiceRequest();

        Log.e(TAG, "onStartServiceRequest");
    }

    @Override
    public void onStopServiceRequest() {
        Log.e(TAG, "onStopServiceRequest");
        super.onStopServiceRequest();
    }

    /**
     * Shows the loading screen, then passes someData back to the UI thread from a worker thread.
     * The screen is hidden in processActivitySpecificData, so every path has to reach it. The
     * catch only covers failures in starting the thread.
     */
    private void loadActivitySpecificData() {
        Log.w(TAG, "[MainActivity] loadActivitySpecificData");
        startLoadingScreen(LOADING_TYPE_GENERAL);

        try {

            // Run a thread to not block the UI Thread
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Now run the response part on the UI Thread aka Main Thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            self.processActivitySpecificData(self.someData);
                        }
                    });
                }
            });
            thread.start();

        } catch (Exception e) {
            Log.w(TAG, "[asyncCall] Could not get the activity specific data");
            Crouton.showText(this, getResources().getString(R.string.error_no_result), Style.ALERT);
            e.printStackTrace();
            hideLoadingScreen();
        }
    }

    /**
     * Ends the loading screen started by loadActivitySpecificData. It is also reached from
     * onLoadFinished.
     */
    private void processActivitySpecificData(String data) {
        Log.w(TAG, "Wow, done: " + data);
        hideLoadingScreen();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.w(TAG, "[MainActivity] onResume");
        // We only prepare data when the service binding is complete
        if (super.standByService != null) {
            self.loadActivitySpecificData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Let us know where the state of the background service
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        // The bus registration made in onStart ends here, together with the loader.
        super.onStop();
        //Make sure we do not have any memory leaks
        BusProvider.getBus().unregister(this);
        getSupportLoaderManager().destroyLoader(1337);
    }

    /******************
     * Otto Subscribers
     *****************/
    @Subscribe
    public void onSomeNewDataInComing(StandByServiceStateChangeEvent e) {
        Log.w(TAG, "[MainActivity] onSomeNewDataInComing");

        // We only prepare data when the service binding is complete
        if (super.standByService != null && e.getState().equals("CONSTANTE__HAS_NEW_DATA")) {
            self.loadActivitySpecificData();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens a logout confirmation. Yes logs out the service if it is bound and then
        // finishes. No only closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.logout_dialog_title))
                .setMessage(getResources().getString(R.string.logout_dialog_text))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (standByService != null) {
                            standByService.logout();
                        }
                        self.finish();

                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), null)
                .show();
    }




    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Called by initLoader for id 1337. It captures the service that is bound at that moment.
        return new SampleLoader(this, standByService);
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        processActivitySpecificData(data);
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }

    /**
     * Keeps its last result in mData. On start it delivers any cached result, and it loads again
     * when content has changed or nothing is cached.
     */
    static public class SampleLoader extends AsyncTaskLoader<String> {

        private String mData;
        private StandByService service;

        public SampleLoader(Context context, StandByService service) {
            super(context);
            this.service = service;
        }

        @Override
        public String loadInBackground() {
            mData = null;
            return mData;
        }

        /**
         * Called on the main thread with each finished load.
         */
        @Override
        public void deliverResult(String data) {
            if (isReset()) {
                // An async query came in while the loader is stopped.  We
                // don't need the result.
                releaseResources(data);
                return;
            }
            String oldData = mData;
            mData = data;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(data);
            }

            // At this point we can release the resources associated with
            // 'oldApps' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldData != null && oldData != data) {
                releaseResources(oldData);
            }
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                // Deliver any previously loaded data immediately.
                deliverResult(mData);
            }
            // A new load is forced when nothing is cached or when a content change was flagged
            // since the last load.
            if (takeContentChanged() || mData == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // Ensure the loader is stopped
            onStopLoading();

            // At this point we can release the resources associated with 'apps'
            // if needed.
            if (mData != null) {
                releaseResources(mData);
                mData = null;
            }
        }

        @Override
        public void onCanceled(String data) {
            // A cancelled result is never delivered, so its resources are released here.
            super.onCanceled(data);
            releaseResources(data);
        }

        /**
         * A String holds no resources, so there is nothing to release and the cache is kept.
         */
        private void releaseResources(String data)
        {
            // Nothing to release for a String.
        }
    }
}
