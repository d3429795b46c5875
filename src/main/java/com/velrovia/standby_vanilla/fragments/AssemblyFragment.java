/*
 * Shows assembly entries in a list tab, sorted by role. Each time the tab is selected or resumed,
 * it asks the hosting AssemblyActivity for the StandByService. On a worker thread, it then runs
 * AssemblyRefreshRunnable when the activity reports that a refresh is due, and always runs
 * AssemblyGetRunnable afterwards, with a loading screen shown meanwhile. Results come back through
 * Otto @Subscribe handlers: refresh errors raise an alert, and fetched entries are sorted and
 * handed to the list adapter.
 */
package com.velrovia.standby_vanilla.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.AssemblyAdapter;
import com.velrovia.standby_vanilla.app.AssemblyActivity;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.common.StandByListTabFragment;
import com.velrovia.standby_vanilla.model.AssemblyEntry;
import com.velrovia.standby_vanilla.runnables.AssemblyGetRunnable;
import com.velrovia.standby_vanilla.runnables.AssemblyRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class AssemblyFragment extends StandByListTabFragment {
	private static final String TAG = AssemblyFragment.class.getCanonicalName();
	
	private final AssemblyFragment self = this;
	
	private boolean mActive;
	
	AssemblyActivity aa;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		
		// The arguments bundle must be set before creation, because it is read without a null
		// check; a missing "active" key yields false.
		mActive = getArguments().getBoolean("active");
	}
	
	@Override
	public void onFragmentSelected() {
		// Track the current fragment
		EasyTracker.getTracker(getContext()).sendView(TAG);
		Log.w(TAG, "[Analytics] Send view: " + TAG);		    		
		
		loadData();
	}
	
	public void loadData() {
		// aa is reassigned on every call, so loadActivitySpecificData and its UI-thread callbacks
		// use the current host activity.
		aa = (AssemblyActivity) getActivity();
		aa.requestService(new onStandByServiceReady() {
			@Override
			public void onStandByServiceReady(StandByService service) {
				self.onStandByServiceReady(service);
			}
		});
	}
	
	private StandByService es = null;
	private boolean needRefresh = false;
	
	protected void onStandByServiceReady(StandByService es) {
		Log.w(TAG, "[AssemblyFragment] onStandByServiceReady");
		self.es = es;
		loadActivitySpecificData();	
	}
	
	
	public void loadActivitySpecificData() {
		// The loading screen is shown before the thread starts. It is hidden on the success path,
		// through processActivitySpecificData, and also on the failure path.
		aa.startLoadingScreen(BaseActivity.LOADING_TYPE_ASSEMBLIES);
		new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// Cache time measuring for debug purposes
				long start = System.currentTimeMillis();
				
				// The activity decides per fragment whether a refresh is due. When it is, the
				// refresh time is stamped before the refresh runs, and the get always follows, so
				// the list is filled either way.
				needRefresh = ((AssemblyActivity) getActivity()).needRefresh(self);
				
				if (needRefresh) {
					((AssemblyActivity) getActivity()).setLatestRefreshNow(self);
					new AssemblyRefreshRunnable(es.getMobileAgent(), new AssemblyRefreshRunnable.Request(), new AssemblyRefreshRunnable.Response(), es).run();
				}
				
				new AssemblyGetRunnable(es.getMobileAgent(), new AssemblyGetRunnable.Request(), new AssemblyGetRunnable.Response(), es).run();
												
				// Measure how much time loading took
				long elapsed = System.currentTimeMillis() - start;
				Log.w(TAG, "Loading assemblies took; " + elapsed + " ms");
				
				aa.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					self.processActivitySpecificData();
				}
				});
				
			}catch (Throwable t) {
				// Any throwable from either runnable shows an alert and hides the loading screen.
				t.printStackTrace();				
				aa.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Crouton.showText(aa, "Could not execute get assemblies", Style.ALERT);
					aa.hideLoadingScreen();
				}
				});
			}
		}
		}).start();
	}
	
	public void processActivitySpecificData() {			
		aa.hideLoadingScreen();
	}
	
	@Override
	public void refresh(boolean forceRefresh) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When offline, the item is consumed and neither the refresh action nor the close action
		// runs.
		if (((AssemblyActivity) getActivity()).notifyIfOffline())
			return true;
		
		int id = item.getItemId();
		switch (id) {
		// The refresh action resets the activity's refresh time for this fragment and then calls
		// loadData. loadActivitySpecificData then asks the activity, through needRefresh, whether
		// to run the refresh.
		case R.id.action_refresh:
			// Track refresh event
			EasyTracker.getTracker(getContext()).sendEvent("App", "Refresh", "Agenda", null);
			
			((AssemblyActivity) getActivity()).resetLastRefreshTime(this);
			loadData();
			break;
		case R.id.action_close:
			getActivity().finish();
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected ModelListAdapter<AssemblyEntry> onCreateModelListAdapter(Context context) {
		return new AssemblyAdapter(context);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");
		try {
			// An exception while setting the empty text is only printed, so view creation still
			// completes.
			setEmptyText(getString(R.string.assembly_nonefound));
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	@Subscribe
	public void onAssemblyRefreshResponse(AssemblyRefreshRunnable.Response response) {
		Log.i(TAG, "onAssemblyRefreshResponse");
		
		Throwable t = response.getThrowable();
		// Only failures produce feedback here, and earlier alerts are cancelled first so that a
		// single message shows.
		if (t != null){
			Crouton.cancelAllCroutons();
			Crouton.makeText(getActivity(), t.getMessage(), Style.ALERT).show();
		}
	}
	
	@Subscribe
	public void onAssemblyGetResponse(AssemblyGetRunnable.Response response) {
		Log.i(TAG, "onAssemblyGetResponse");
					
		List<AssemblyEntry> ls = response.getResult();
	    // A null or empty result leaves the adapter's current data untouched.
	    if (ls != null && ls.size() > 0) {
	    	// Sort entries by role, ignoring case
	    	List<AssemblyEntry> sortedSet = new ArrayList<AssemblyEntry>();
	    	Comparator<AssemblyEntry> byRole = (
	    			new Comparator<AssemblyEntry>() {
				        @Override
				        public int compare(AssemblyEntry one, AssemblyEntry other) {
				            return one.getRole().compareToIgnoreCase(other.getRole());
				        }
				    }
	    	);
	    	    	
	    	// Entries are moved through the iterator from ls into the copy, which empties ls;
	    	// after sorting, ls is refilled and the same list object goes to the adapter. Because
	    	// case is ignored, roles "driver", "Chief" and "assistant" end up ordered as
	    	// assistant, Chief, driver.
	    	for (Iterator<AssemblyEntry> it = ls.iterator(); it.hasNext(); ) {
	    		AssemblyEntry entry = it.next();
	    		
	    		sortedSet.add(entry);
	    		it.remove();
	    	}
	    	Collections.sort(sortedSet, byRole);

	    	ls.addAll(sortedSet);	    	
	    	getListAdapter().setData(ls);  
	    }
	}
	
	@Override
	public int getTitleId() {
		return R.string.tab_current;
	}

	@Override
	public int getIconId() {
		return 0;	
	}

	@Override
	public void onRefreshDone() {
	}
}
