/*
 * Hosts a two-page ViewPager for one incident, with a PagerSlidingTabStrip above it: page 0 lists
 * the responders and page 1 shows the incident details. onCreate keeps the hosting MainActivity
 * and registers the fragment on the event bus. onCreateView reads the incident id from the
 * arguments, builds the child-fragment adapter and picks the starting page.
 */
package com.velrovia.standby_vanilla.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.astuetz.PagerSlidingTabStrip;

@Deprecated
public class AlarmDetailsFragmentBase extends Fragment {
	private String _incidentId;
	private Boolean isComingFromAlarmScreen=false;
	
	public static final String TAG = AlarmDetailsFragmentBase.class.getCanonicalName();
	
	FragmentStatePagerAdapter adapterViewPager;
	private PagerSlidingTabStrip mTabs;
	private ViewPager mPager;
	
	private MainActivity ma;
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		ma = ((MainActivity) getActivity());
		BusProvider.getBus().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		super.onCreateView(inflater, parent, savedInstanceState);
		View v = inflater.inflate(R.layout.alarm_details_fragment, parent, false);
		
		// Init basic stuff
		final Bundle bundle = this.getArguments();
		// The alarm-screen flag is read only when "incident_id" is present; without that key
		// _incidentId stays null and both pages are created with a null id.
		if (bundle != null && bundle.containsKey("incident_id")) {
			_incidentId = bundle.getString("incident_id", "");
			isComingFromAlarmScreen =  bundle.getBoolean("is_coming_from_alarm_screen", false);
			Log.w(TAG, "Incident ID from AlarmFragment: " + _incidentId);
		}
		
		// TODO: DO HANDLING FOR WHEN NULL

		mPager = (ViewPager) v.findViewById(R.id.vpPager);
		mTabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
		
		// The child fragment manager is used because the pages live inside this fragment rather
		// than directly in the activity.
		adapterViewPager = new MyPagerAdapter(getChildFragmentManager());
		mPager.setAdapter(adapterViewPager);
		// Arriving from the alarm screen opens the responders page (0); any other entry opens the
		// details page (1).
		if(isComingFromAlarmScreen) {
			mPager.setCurrentItem(0);
		}
		else {
			mPager.setCurrentItem(1);
		}
		

		mTabs.setShouldExpand(true);
		mTabs.setIndicatorColor(getResources().getColor(R.color.red));
		mTabs.setIndicatorHeight(4);
		
		// The strip is bound after the adapter is set, so it can build one tab per page from
		// getPageTitle.
		mTabs.setViewPager(mPager);
		
		return v;		
	}
		
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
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
			// Position 0 maps to the receivers fragment and position 1 to the details fragment,
			// matching the titles in getPageTitle; both pages get the incident id read in
			// onCreateView.
			switch (position) {
			case 0:
				return AlarmDetailsReceiversFragment.newInstance(2, "Page # 2", _incidentId);
			case 1:
				return AlarmDetailsFragment.newInstance(1, "Page # 1", _incidentId);
			default:
				return null;
			}
		}
		
	    @Override
	    public CharSequence getPageTitle(int position)
	    {
	        if (position == 0)
	            return getResources().getString(R.string.alarm_details_page_responders);
	        else if (position == 1)
	            return getResources().getString(R.string.alarm_details_page);
	                
	        // Any position other than 0 or 1 gets an empty title.
	        return "";
	    }
	}	
}
