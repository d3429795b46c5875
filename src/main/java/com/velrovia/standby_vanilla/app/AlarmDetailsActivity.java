package com.velrovia.standby_vanilla.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.fragments.AlarmDetailsFragment;
import com.velrovia.standby_vanilla.fragments.AlarmDetailsReceiversFragment;
import com.velrovia.standby_vanilla.receivers.NetworkConnectionUpdateReceiver;
import com.astuetz.PagerSlidingTabStrip;
import com.squareup.otto.Subscribe;

/**
 * Activity to show alarm and responders details
 *
 */
public class AlarmDetailsActivity extends BaseActivity {
    /**
     * Logging tag built from the canonical class name.
     */
    public static final String TAG = AlarmDetailsActivity.class.getCanonicalName();


    private PagerSlidingTabStrip mTabs;
    private ViewPager mPager;
    private AlarmDetailsFragment mFragment;
    FragmentStatePagerAdapter adapterViewPager;//Instance of pager: responders and details

    private String _incidentId; // Received from the intent

    private Boolean isComingFromAlarmScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        //We need to enable optional calback to parent activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.alarm_details_fragment);

        mPager = (ViewPager) findViewById(R.id.vpPager);
        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        // getItem reads _incidentId when a page fragment is built, not when the adapter is
        // created.
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapterViewPager);

        // attach the pager to the activity via the PagerSlidingTabStrip
        mTabs.setShouldExpand(true);
        mTabs.setIndicatorColor(getResources().getColor(R.color.red));
        mTabs.setIndicatorHeight(4);
        mTabs.setViewPager(mPager);

        // Activity started from Code (intent)
        Bundle extras = getIntent().getExtras();
        // Without an "incident_id" extra, _incidentId stays null and both pages are built with a
        // null ID.
        if (extras != null && extras.containsKey("incident_id")) {
            _incidentId = extras.getString("incident_id");

            isComingFromAlarmScreen = extras.getBoolean("is_coming_from_alarm_screen", false);

            Log.w(TAG, "Incident ID from AlarmFragment: " + _incidentId);
        }

        // Page 0 is the responders page and page 1 the details page. Without extras the flag stays
        // false, so the details page is shown.
        if (isComingFromAlarmScreen) {
            //In case we arrive here, from the alarm screen: show the responders page
            mPager.setCurrentItem(0);
        } else {
            //Otherwise show the alarm details page
            mPager.setCurrentItem(1);
        }
    }

    /**
     *
     * @return incident ID
     */
    public String get_incidentId() {
        return this._incidentId;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no menu item is passed on to other handlers.
        if (item.getItemId() == android.R.id.home) {
            handleBackOption();
        }

        return true;
    }


    @Override
    public void onBackPressed() {
        handleBackOption();
    }


    /**
     * As task root there is no activity to go back to, so MainActivity is opened instead of
     * leaving the app. Otherwise the normal back handling applies.
     */
    private void handleBackOption() {
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }


    /****************************
     * Events
     ***************************/
    /**
     * Handles an update to the Internet connection status
     */
    @Subscribe
    @Override
    public void onNetworkConnectionUpdate(NetworkConnectionUpdateReceiver.NetworkConnectionUpdateEvent event) {
        // Otto only registers @Subscribe methods declared on the registered class itself. This
        // override keeps the base handler receiving events on this screen.
        super.onNetworkConnectionUpdate(event);
    }


    //Adapter for the ViewPager
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Must match the positions handled in getItem and getPageTitle.
         */
        private int NUM_ITEMS = 2;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: // Fragment # 0 - This will show the responders
                    return AlarmDetailsReceiversFragment.newInstance(1, "Page # 1", _incidentId);
                case 1: // Fragment # 1 - This will show the alarm details
                    return AlarmDetailsFragment.newInstance(2, "Page # 2", _incidentId);
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getResources().getString(R.string.alarm_details_page_responders);
            } else if (position == 1) {
                return getResources().getString(R.string.alarm_details_page);
            }

            return "";
        }
    }
}
