/*
 * Shows who responded to one incident: counts of confirmed, declined and unknown answers, plus a
 * list ordered by answer that can be refreshed by swiping. On resume or refresh it asks the
 * hosting AlarmDetailsActivity for the StandByService. Once the service is handed back, it runs
 * AlarmsDetailsRefreshRunnable on a worker thread. Results arrive through the Otto @Subscribe
 * handler onAlarmsDetailsResponce, which fills the header counts and the list adapter. The
 * activity, service and views are kept in fields, so onCreate and onCreateView must have run
 * before a response is handled.
 */
package com.velrovia.standby_vanilla.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.AlarmReceiverAdapter;
import com.velrovia.standby_vanilla.app.AlarmDetailsActivity;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.backend_entities.incident.IncidentResponder;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.runnables.AlarmsDetailsRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.AvatarImageView;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.BubbleTabFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class AlarmDetailsReceiversFragment extends BubbleTabFragment implements SwipeRefreshLayout.OnRefreshListener{
	private AppSettings			_appSettings;
	private String 				title;
	private int 				page;
	
	/**
	 * self lets the anonymous Runnable and callback classes below reach this fragment's members
	 * directly.
	 */
	private final AlarmDetailsReceiversFragment self = this;
	private static final String TAG = AlarmDetailsReceiversFragment.class.getCanonicalName();
		
	private TextView _responderConfirmedText, _responderDeclinedText, _responderUnknownText;	
	private Boolean _showAvatars = false;
	private Boolean	_showAvail = true;
	private String _shape = "circle";
	private ListView _receiverList;
	private AvatarImageView _avatar;		
	private AlarmReceiverAdapter _listAdapter;
	
	// Incident id
	private String _incidentId;
	
	// Refresh layout
	private SwipeRefreshLayout swipeLayout;
		
	private AlarmDetailsActivity ma = null;
	
	/**
	 * Packs the page number, title and incident id into the argument bundle under "someInt",
	 * "someTitle" and "incidentId", and onCreate reads them back under the same keys. Because they
	 * are stored as fragment arguments, the values are restored when the framework recreates the
	 * fragment.
	 */
	public static AlarmDetailsReceiversFragment newInstance(int page, String title, String id) {
		AlarmDetailsReceiversFragment fragmentFirst = new AlarmDetailsReceiversFragment();
		Bundle args = new Bundle();
		args.putInt("someInt", page);
		args.putString("someTitle", title);
		args.putString("incidentId", id);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}
	
	// This method gets called automatically by android system at fragment creation
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		setHasOptionsMenu(false);
		
		// Fetch arguments from bundle and set title
		if (getArguments() != null) {
			page = getArguments().getInt("someInt", 0);
			title = getArguments().getString("someTitle");
			_incidentId = getArguments().getString("incidentId");
		}
		
		// The host must be an AlarmDetailsActivity; otherwise this cast throws ClassCastException.
		ma = ((AlarmDetailsActivity) getActivity());
		
		_appSettings =  ((AlarmDetailsActivity) getActivity()).getStandByApplication().getAppSettings();

		// Avatars stay hidden unless the "profilePhotosShow" setting is true, since _showAvatars
		// starts out false.
		if(_appSettings.getBoolSetting("profilePhotosShow")){
			_showAvatars = true;
		}
		Log.w(TAG, "Show avatars (settings value): " + _showAvatars);
		
		// The shape and availability settings overwrite the field defaults ("circle" and true)
		// with whatever the settings return.
		_shape = _appSettings.getStringSetting("profilePhotosShowShape");
		Log.w(TAG, "Avatars shape (settings value): " + _shape);
		
		_showAvail = _appSettings.getBoolSetting("profilePhotosShowAvailability");
		Log.w(TAG, "Avatars show avail (settings value): " + _showAvail);
	}

	/**
	 * Called once the activity has a service ready. Storing it in es before loading matters,
	 * because the worker thread reads es.
	 */
	protected void onStandByServiceReady(StandByService es) {
		Log.w(TAG, "[AlarmDetailsReceiversFragment] onStandByServiceReady");
		self.es = es;
		loadActivitySpecificData();				
	}

	public void loadActivitySpecificData() {
		// Loading runs off the UI thread. Both the success path and the failure path switch back
		// with runOnUiThread before touching any views.
		new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// Cache time measuring for debug purposes
				long start = System.currentTimeMillis();

				System.out.println(" test : getStandByActivity()");
				
				// The runnable runs synchronously on this worker thread. The Response object
				// passed to it is the type that onAlarmsDetailsResponce subscribes to.
				new AlarmsDetailsRefreshRunnable(es.getMobileAgent(), new AlarmsDetailsRefreshRunnable.Request(_incidentId), new AlarmsDetailsRefreshRunnable.Response(), es).run();

				// Measure how much time loading took
				long elapsed = System.currentTimeMillis() - start;
				Log.w(TAG, "Full loading took; " + elapsed + " ms");
				
				ma.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					self.processActivitySpecificData();
				}
				});
				
			}catch (Throwable t) {
				// Any throwable, including one from inside the runnable, is reported with an
				// alert. The swipe spinner is also stopped, so a failed load does not leave it
				// spinning.
				t.printStackTrace();				
				ma.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Crouton.showText(ma, "Could not execute: getCurrentTabData", Style.ALERT);
					swipeLayout.setRefreshing(false);
				}
				});
			}
		}
		}).start();
	}
	
	public void processActivitySpecificData() {
	}
	

	public void refresh(boolean forceRefresh) {	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		((BaseActivity) getActivity()).setTitleByClass(this);
		// Loading on every resume means that returning to this tab always requests the service
		// again and reloads the responders.
		loadData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		
		onFragmentDeselected();
	}
	
	@Override
	public void onFragmentDeselected() {
		Log.d(TAG, "onFragmentDeselected");
	}
	
	@Override
	public void onFragmentSelected() {
		// Track the current fragment
		Log.d(TAG, "onFragmentSelected");
		EasyTracker.getTracker(getContext()).sendView(TAG);	
		Log.w(TAG, "[Analytics] Send view: " + TAG);
	}
	
	public void loadData() {
		// If no host activity was captured in onCreate, no service is requested and nothing loads.
		if (ma != null) {
			ma.requestService(new onStandByServiceReady() {
				@Override
				public void onStandByServiceReady(StandByService service) {
					self.onStandByServiceReady(service);
				}
			});
		}
	}
	
	public void onRefreshDone() {
		Log.d(TAG, "onRefreshDone()");
	}

	private StandByService es = null;
	
	private boolean needRefresh = false;

  	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        
        View v = inflater.inflate(R.layout.alarm_details_receiver_fragment, null);
        
        // Instantiate text views
        _responderConfirmedText = (TextView) v.findViewById(R.id.text_confirmed_accepted);
        _responderDeclinedText = (TextView) v.findViewById(R.id.text_confirmed_rejected);
        _responderUnknownText= (TextView) v.findViewById(R.id.text_confirmed_unknown);
        
        // Make list view        
        _receiverList = (ListView) v.findViewById(R.id.listReceivers);
    
        // Refresh layout
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // Pull-to-refresh gestures are delivered to this fragment's onRefresh.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.group_state_shortage, 
                R.color.group_state_exact,
                R.color.group_state_surplus, 
                R.color.group_state_no_wish);
        
		return v;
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
	public Handler getRefreshHandler() {
		return null;
	}
	
	@Override
	public void onRefresh() {
    	// Track refresh event
		EasyTracker.getTracker(getContext()).sendEvent("App", "Refresh", "AlarmDetails", null);
		
		ma.resetLastRefreshTime(this);
		loadData();		
	}

	@Override	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);			
	}
	
	@Subscribe
	public void onAlarmsDetailsResponce(AlarmsDetailsRefreshRunnable.Response response) {
		Log.d(TAG, "onAlarmsDetailsResponce");
		// doneRefresh runs first, so it is reached even when the response carries an error or no
		// result and the method returns early below.
		doneRefresh(response);
		
		if (response.getThrowable() != null)
			return;

		if (response.getResult() == null) {
			return;
		}

		Incident_row incident = response.getResult();
        
        // Get the responders
        List<IncidentResponder> responders = response.getRespondersResult();
        
        List<IncidentResponder> unknownResponders = new ArrayList<IncidentResponder>();
        List<IncidentResponder> confirmedResponders = new ArrayList<IncidentResponder>();
        List<IncidentResponder> declinedResponders = new ArrayList<IncidentResponder>();
        List<IncidentResponder> orderedResponders = new ArrayList<IncidentResponder>();
                
        // Sort responders into categories based on their answer
        for (IncidentResponder res : responders) {
        	if (res != null) {
	        	// Sort responders by confirmed or not
	            if (res.getConfirmed() == null) {
	            	unknownResponders.add(res);
	            } else {
	            	if (res.getConfirmed() == true) {
	            		confirmedResponders.add(res);
	            	} else {
	            		declinedResponders.add(res);
	            	}
	            }
        	}
        }
        
        // Add and order responders
        orderedResponders.addAll(confirmedResponders);
        // Confirmed responders come first, then declined, then unknown, and each group keeps the
        // order it had in the response; the example above is ordered true, true, false, null.
        orderedResponders.addAll(declinedResponders);
        
        orderedResponders.addAll(unknownResponders);
		
		// Prepare count of confirmed/denied/unknown responses
        String numberOfUnknown 		= Integer.toString(unknownResponders.size());
        String numberOfConfirmed 	= Integer.toString(confirmedResponders.size());
        String numberOfDenied 		= Integer.toString(declinedResponders.size());
        
        // Set the header info
        _responderConfirmedText.setText(numberOfConfirmed);
        _responderDeclinedText.setText(numberOfDenied);
        _responderUnknownText.setText(numberOfUnknown);
        
        // The creation source of the alarm is read but not used
        incident.getCreationSource();
                
        // Create and populate a list adapter
        _listAdapter = new AlarmReceiverAdapter(ma, orderedResponders);
        // A new adapter is built from the ordered list on every response and replaces the previous
        // one; the spinner is stopped only after the views are filled.
        _receiverList.setAdapter(_listAdapter);
        
        // Update component states, done refreshing
        swipeLayout.setRefreshing(false);        
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When notifyIfOffline reports true, the item is consumed and no refresh runs.
		if (getStandByActivity().notifyIfOffline())
			return true;

		
		int id = item.getItemId();
		switch (id) {
		// The refresh action goes through onRefresh, so it is tracked and reloads the same way a
		// swipe does.
		case R.id.action_refresh:
			onRefresh();
			break;	
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}


}
