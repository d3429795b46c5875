/*
 * Lets the user compose an alarm from recipients chosen in a dialog list of groups and users, a
 * message that can be filled from templates, a priority, a location and an optional group call,
 * and then posts it on the bus as a TriggerAlarmEvent. Once the activity hands over the
 * StandByService, two background threads refresh group members and locations. Their responses
 * reach the @Subscribe handlers, which fill the recipient adapter and rebuild the location
 * spinner. The label list and the id list for locations are index-aligned, and the send action
 * relies on that pairing.
 */
package com.velrovia.standby_vanilla.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.RecipientAdapterAlarm;
import com.velrovia.standby_vanilla.app.AlarmComposeActivity;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.events.TriggerAlarmEvent;
import com.velrovia.standby_vanilla.model.Group;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.runnables.AlarmSendRunnable;
import com.velrovia.standby_vanilla.runnables.GroupsMembersGetRunnable;
import com.velrovia.standby_vanilla.runnables.GroupsMembersRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.LocationsRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.BubbleTabFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class AlarmComposeFragment extends BubbleTabFragment
{

    /**
     * Serves as the log tag and also as the view name sent to analytics in onFragmentSelected.
     */
    private static final String TAG = AlarmComposeFragment.class.getCanonicalName();


    /**
     * Gives the anonymous callbacks and runnables below a direct reference to the fragment for
     * calling its methods.
     */
    private final AlarmComposeFragment self = this;
    /**
     * Stays null until onStandByServiceReady runs, and the background loaders dereference it, so
     * they must only start from that callback.
     */
    private StandByService standByService = null;

    private CheckBox _cbGroupCall;
    private EditText _tvAlarmText;
    /**
     * Holds the location label as it appears in the spinner, which is the stored location plus the
     * current-location suffix. Sending compares the selected label with it to map the label back
     * to _lastDefaultLocation.
     */
    private String _lastLocation;
    /**
     * Holds the raw location read from preferences in onCreateView, with an empty string when none
     * is stored. It is what gets sent when the suffixed label is selected.
     */
    private String _lastDefaultLocation;
    private TextView _tvReceivers;
    private Spinner _spinnerTemplate;
    private Spinner _spinnerPriority;
    private AppSettings _appSettings;
    private RecipientAdapterAlarm _recipientAdapter;
    private ListView _recipientListView;
    private Dialog _receiversDialog;
    private Spinner _spinnerLocation;

    /**
     * Read in onCreate, before onCreateView needs it to hide the checkbox. When it is false, the
     * send path ignores the checkbox and always sends false.
     */
    private Boolean _showGroupCall = false;

    /**
     * The ordinals of these constants are the row view types, and generateRecipientListFromRows
     * compares against GROUP.ordinal() to tell group rows from user rows.
     */
    public static enum VIEW_TYPES {GROUP, USER}

    /**
     * Assigned in onCreate by casting the host, so this fragment only works inside
     * AlarmComposeActivity. loadData checks it for null because onResume may fire before it is
     * set.
     */
    AlarmComposeActivity activity;
    
	/**
	 * Holds the spinner labels. Entry i pairs with locationIdsArray entry i, except for a default
	 * location appended after the sorted entries, which has no id.
	 */
	ArrayList<String> locationArray = new ArrayList<String>();
    ArrayList<String>locationIdsArray = new ArrayList<String>();
    /**
     * The comparator ignores case, so names differing only in case share one entry. For example,
     * "Office" then "office" leaves one key, "Office", holding the id of the later put. Iteration
     * yields keys in case-insensitive alphabetical order.
     */
    TreeMap<String, String> locationsCollection = new TreeMap<String, String>(
			new Comparator<String>(){
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.toLowerCase().compareTo(rhs.toLowerCase());
				}
            });

    
    /**
     * Builds the recipient list view here rather than in onCreateView, so it outlives view
     * recreation and the lazily built dialog can reuse it with its checked state. The adapter
     * starts with null items until processGroups fills it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setHasOptionsMenu(true);
        activity = (AlarmComposeActivity)getActivity();
        _appSettings = ((AlarmComposeActivity) getActivity()).getStandByApplication().getAppSettings();
        // Must be read before onCreateView, which decides from it whether the group-call checkbox
        // is shown.
        _showGroupCall = _appSettings.getBoolSetting("page_alarms_create_type_group_call");

        LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);

        _recipientListView = (ListView) layoutInflater.inflate(R.layout.message_select_recipient, null);
        _recipientAdapter = new RecipientAdapterAlarm(activity, null);
        _recipientListView.setAdapter(_recipientAdapter);

        // Requests the service; loadData repeats this request on every resume and tab selection,
        // so each of those restarts both loads.
        activity.requestService(new onStandByServiceReady() {
            @Override
            public void onStandByServiceReady(StandByService service) {
                self.onStandByServiceReady(service);
            }
        });

    }
    
    /**
     * Stores the service, then starts the group and location loads; both run on their own new
     * threads, so each call starts two threads.
     */
    protected void onStandByServiceReady(StandByService service) {
        Log.w(TAG, "[AlarmComposeFragment] onStandByServiceReady");
        self.standByService = service;
        self.loadActivitySpecificData();
        self.loadActivityLocationData();
    }

    /**
     * Runs a group-members refresh and then a get, synchronously and in that order, on one
     * background thread, so the get reads refreshed data. The get's Response type is what
     * onGroupOverviewResponse subscribes to.
     */
    public void loadActivitySpecificData() {

        // Only covers creating and starting the thread; failures inside run() are caught by the
        // inner catch and reported on the UI thread instead.
        try {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        long groupsRefreshRequestTime = System.currentTimeMillis();

                        activity.setLatestRefreshNow(self);

            			new GroupsMembersRefreshRunnable(standByService.getMobileAgent(), 
            					new GroupsMembersRefreshRunnable.Request(), new GroupsMembersRefreshRunnable.Response(), 
            					standByService).run();

                        // Do get request
                        new GroupsMembersGetRunnable(standByService.getMobileAgent(), 
                				new GroupsMembersGetRunnable.Request(), new GroupsMembersGetRunnable.Response(), 
        				 standByService).run();

                        // The measured time spans both the refresh and the get, since both calls
                        // run back to back before this line.
                        long freshGroupsRequestTime = System.currentTimeMillis() - groupsRefreshRequestTime;
                        Log.w(TAG, "Loading group members took; " + freshGroupsRequestTime + " ms");
                        
                        // Hops back to the UI thread before calling into the fragment, because
                        // view work must not happen on the loader thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                self.processActivitySpecificData();
                            }
                        });

                    } catch (Throwable e) {
                        e.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Crouton.showText(activity, "Could not execute get group members", Style.ALERT);
                                activity.hideLoadingScreen();
                            }
                        });
                    }
                }
            }).start();

        } catch (Exception e) {
            Log.w(TAG, "[asyncCall] Could not get the activity specific data");
            Crouton.showText(activity, getResources().getString(R.string.error_no_result), Style.ALERT);
            e.printStackTrace();
            activity.hideLoadingScreen();
        }
    }
    
    /**
     * Called on the UI thread after each background load finishes; its body is empty, so the
     * visible results come from the bus handlers.
     */
    public void processActivitySpecificData()
    {
    }
    
	/**
	 * Refreshes the location list on a background thread, passing the mobile agent's username as
	 * the uuid; the resulting Response type is what onLocationsResponse subscribes to.
	 */
	public void loadActivityLocationData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long locationsRefreshRequestTime = System.currentTimeMillis();

					// Refresh locations list before getting it.
		            new LocationsRefreshRunnable(standByService.getMobileAgent(), 
		            		new LocationsRefreshRunnable.Request().setUuid(standByService.getMobileAgent().getUsername()),
		            		new LocationsRefreshRunnable.Response(), 
		            		standByService).run();
		            
					// The elapsed time covers only the refresh call made just above.
					long freshLocationsRequestTime = System.currentTimeMillis() - locationsRefreshRequestTime;
					Log.w(TAG, "Loading locations took; " + freshLocationsRequestTime + " ms");
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							self.processActivitySpecificData();
						}
					});

				} catch (Throwable e) {
					e.printStackTrace();
					// On failure only the stack trace is printed; the runnable posted to the UI
					// thread does nothing.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							
						}
					});
				}
			}
		}).start();
	}
	
    /**
     * Rebuilds the location spinner from a successful response and does nothing when the response
     * carries a throwable. It uses _spinnerLocation and _lastLocation, which onCreateView sets, so
     * the view must exist first. For example, with items {name Office, id 7}, {name Lab} and
     * stored location Lab, the labels become ["Lab" plus the suffix, "Office"] and the ids become
     * ["", "7"].
     */
    @Subscribe
    public void onLocationsResponse(LocationsRefreshRunnable.Response response) {
        if (response.getThrowable() == null) {
        	
            // Starts as an empty list, so if getData throws, the loop below runs zero times and
            // only the placeholder or default entry ends up in the spinner.
            List<HashMap<String, String>> itemsTemp = new ArrayList<HashMap<String,String>>();
            
            try {
            	itemsTemp = response.getData();	
            } catch (Exception e){
            	e.printStackTrace();
            }

            // Ensure that the array is clean
            locationArray = new ArrayList<String>();
            locationIdsArray = new ArrayList<String>();
            locationsCollection.clear();
            
    		for (HashMap<String, String> item : itemsTemp)
    		{
    			if (item.containsKey("name"))
    			{
    				String location = item.get("name").toString();

    				// Gives the server entry matching the stored location the same suffixed label
    				// shown initially, and records it so that it can be selected below and mapped
    				// back when sending.
    				if (location.equals(_lastDefaultLocation)) {
    					location = location + " " + getResources().getString(R.string.current_location_alarm);
    					_lastLocation = location;
    				}
    				
    				// An item without an id is stored with an empty id, keeping the two lists the
    				// same length for every server entry.
    				if (item.containsKey("id"))
    					locationsCollection.put(location, item.get("id"));
    				else
    					locationsCollection.put(location, "");
    			}
    		}
    		
    		// Create array items and their locationIDs in the same order, to be matched when
    		// spinner item is selected
    		for (Map.Entry<String, String> entry : locationsCollection.entrySet()) {
    			locationArray.add(entry.getKey());
    			locationIdsArray.add(entry.getValue());
    		}
    		
    		// Add the default location if it is set but missing from the array
    		if(!locationArray.contains(_lastLocation) && !_lastLocation.equals(""))
    			locationArray.add(_lastLocation);
    		
            // Adds the placeholder so the spinner is never empty; the send action detects this
            // exact label to mean that no location was chosen.
            if(locationArray.isEmpty()) {
                locationArray.add(getResources().getString(R.string.no_location_alarm));
            }
            
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.custom_spinner_item, locationArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            _spinnerLocation.setAdapter(adapter);
            
			// getPosition finds the suffixed current-location label when it is among the labels,
			// so a rebuild keeps the current location preselected.
			if (!_lastLocation.equals(null))
			{
				int position = adapter.getPosition(_lastLocation);
				_spinnerLocation.setSelection(position);
			}
    		
        }
    }
	    
    /**
     * Builds the dialog only once and reuses it afterwards. The same list view and its checked
     * positions therefore persist between openings, and the list view never gets a second parent.
     */
    private void displayChooseRecipientsDialog()
    {
        if (_receiversDialog == null)
        {
            _receiversDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.alarm_compose_select_recipients)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Display the names of the selected rows in the textview
                            displayChosenRecipientsInLabel();
                            dialog.dismiss();
                        }
                    })
                    .setView(_recipientListView)
                    .create();

        }

        _receiversDialog.show();

    }

    /**
     * Joins the names of the checked rows with ", " and strips the trailing separator. For
     * example, "Group: Team" and "Bob" give "Group: Team, Bob, ", which becomes "Group: Team,
     * Bob". With an empty list it returns early and leaves the label unchanged.
     */
    private void displayChosenRecipientsInLabel()
    {
        if (_recipientListView.getCount() == 0)
        {
            return;

        }

        // Show the chosen receivers in the receivers field
        StringBuilder recipientNames = new StringBuilder(_recipientListView.getCount() * 2);

        ArrayList<Row> selectedRows = extractSelectedRows(_recipientListView
                .getCheckedItemPositions());
        for (int count = selectedRows.size(), i = 0; i < count; i++)
        {
            Row selectedRow = selectedRows.get(i);
            recipientNames.append(selectedRow.getDisplayName());
            recipientNames.append(", ");

        }

        String recipientNamesText = recipientNames.toString();
        // The length reaches two only when at least one name plus its separator was appended. When
        // nothing is checked the text stays empty and the label is cleared.
        if (recipientNames.length() >= 2)
        {
            recipientNamesText = recipientNamesText.substring(0, recipientNamesText.length() - 2);
        }

        // Display the result list
        _tvReceivers.setText(recipientNamesText);
        // Lets the label scroll so that long recipient lists remain readable inside its fixed
        // size.
        _tvReceivers.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Walks adapter positions 0 to count - 1 and keeps the rows whose position is checked, so the
     * result is in adapter order, with groups first and then users. Null or empty checked
     * positions give an empty list.
     */
    private ArrayList<Row> extractSelectedRows(SparseBooleanArray checkedPositions)
    {
        ArrayList<Row> selectedRows = new ArrayList<Row>();
        if (checkedPositions == null || checkedPositions.size() == 0)
        {
            return selectedRows;

        }

        for (int count = _recipientAdapter.getCount(), i = 0; i < count; i++)
        {
            if (checkedPositions.get(i))
            {
                selectedRows.add(_recipientAdapter.getItem(i));

            }

        }

        return selectedRows;
    }

    /**
     * Sets the title, then reloads through loadData, so returning to the screen re-requests the
     * service and refetches groups and locations.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        ((BaseActivity) getActivity()).setTitleByClass(this);

        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Pausing reuses the deselection hook, which here only logs.
        onFragmentDeselected();
    }

    @Override
    public void onFragmentDeselected() {
        Log.d(TAG, "onFragmentDeselected");
    }

    /**
     * Reports a screen view to analytics under TAG and then reloads the data, just as onResume
     * does.
     */
    @Override
    public void onFragmentSelected() {
        Log.d(TAG, "onFragmentSelected");

        EasyTracker.getTracker(getContext()).sendView(TAG);

        Log.w(TAG, "[Analytics] Send view: " + TAG);

        loadData();
	}
    
    @Override
    public int getTitleId() {
        return R.string.tab_alarms;
    }

    @Override
    public int getIconId() {
        return 0;
    }

    @Override
    public Handler getRefreshHandler() {
        return null;
    }

    /**
     * Skips the request when activity is still null, that is, before onCreate has assigned it.
     */
    public void loadData() {
        if (activity != null) {
            activity.requestService(new onStandByServiceReady() {
                @Override
                public void onStandByServiceReady(StandByService service) {
                    self.onStandByServiceReady(service);
                }
            });
        }
    }

    public void refresh(boolean forceLoad) {
    }

    public void onRefreshDone() {
        Log.d(TAG, "onRefreshDone()");
    }
  
    /**
     * Clears the menu and inflates the main menu again on every prepare. Of the items this method
     * touches, only send is shown; the profile, two-level login, geofence, about and logout items
     * are hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	Log.w("OnprepareOptions", "..");
        final MenuInflater inflater = getActivity().getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        menu.findItem(R.id.action_message_send).setVisible(true);
        menu.findItem(R.id.action_settings_profile).setVisible(false);
		menu.findItem(R.id.action_settings_two_level_login).setVisible(false);
		menu.findItem(R.id.action_settings_geofence).setVisible(false);
		menu.findItem(R.id.action_about).setVisible(false);
		menu.findItem(R.id.action_logout).setVisible(false);
    }
    
    /**
     * Inflates the form and wires the receivers label to the recipients dialog. It sets up the
     * priority and template spinners, then seeds the location spinner with only the stored
     * location or a placeholder until onLocationsResponse replaces the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.alarm_compose_fragment, null);
        _tvReceivers = (TextView) v.findViewById(R.id.alarm_compose_receiver);

        _cbGroupCall = (CheckBox) v.findViewById(R.id.check_group_call);
        _spinnerPriority = (Spinner) v.findViewById(R.id.alarm_compose_spinner_prio);
        _tvAlarmText = (EditText) v.findViewById(R.id.alarm_compose_message);
        
        // When group calls are disabled, the checkbox and its separator are both hidden, so no
        // stray divider is left in the form.
        if(!_showGroupCall)
        {
            View dividerGroupCall = v.findViewById(R.id.separator_group_call);

            _cbGroupCall.setVisibility(View.GONE);
            dividerGroupCall.setVisibility(View.GONE);
        }

        _tvReceivers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    displayChooseRecipientsDialog();
			}
		});
        
        // Position 0, 1 or 2 in this array maps to priority 1, 2 or 3 when sending.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.priority_list, R.layout.custom_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerPriority.setAdapter(adapter);
        
        _spinnerTemplate = (Spinner) v.findViewById(R.id.auto_complete_alarm_template);
        
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this.activity, R.array.alarm_template_titles, R.layout.custom_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerTemplate.setAdapter(adapter2);
        // Position 0 is selected at start, and the listener ignores it. As a result, neither the
        // initial selection nor returning to the first title overwrites the message.
        _spinnerTemplate.setSelection(0);       
        _spinnerTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view,
        			int position, long id) {
        		if (position > 0) {
        		    checkIfTextMessageIsEmpty(position);
        		}
        	}
        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {
        	}
        });
        
        // Both fields start from the same preference value; _lastLocation then gets the suffix
        // while _lastDefaultLocation keeps the raw text.
        _lastLocation = _lastDefaultLocation = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString("presence_local_location", "");
				
				
		ArrayList<String> initialLocationOptions = new ArrayList<String>();
		if (!_lastLocation.equals(""))
		{
		    _lastLocation = _lastLocation + " " + getResources().getString(R.string.current_location_alarm);
		    initialLocationOptions.add(_lastLocation);
		}

		if (initialLocationOptions.isEmpty()){
			initialLocationOptions.add(getResources().getString(R.string.no_location_alarm));
		}
		
		_spinnerLocation = (Spinner) v.findViewById(R.id.alarm_compose_spinner_location);
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(activity, R.layout.custom_spinner_item, initialLocationOptions);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinnerLocation.setAdapter(adapter3);
		
		return v;
    }

    /**
     * Asks for confirmation before a template replaces a non-empty message and applies it at once
     * when the field is empty. Cancelling keeps the text but leaves the template spinner on the
     * chosen title.
     */
    public void checkIfTextMessageIsEmpty(final int position)
    {
        String oldMessage = _tvAlarmText.getText().toString();
        if (oldMessage.length() != 0)
        {
            // Present confirmation dialog to ask user if he wants to give up his latest changes
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.overwrite_changes_alarm))
                    .setNegativeButton(getString(R.string.overwrite_changes_alarm_cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // do nothing
                        }
                    })
                    .setPositiveButton(getString(R.string.overwrite_changes_alarm_confirm), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            setPresetText(position);
                        }
                    })
                    .show();
        }
        else
        {
            // Set text immediately if original message field is empty
            setPresetText(position);
        }
    }

    /**
     * The template texts are looked up with the same position as the titles array used by the
     * spinner, so the two resource arrays must stay in the same order.
     */
    public void setPresetText(int position) {
		String[] alarmTemplates = getResources().getStringArray(R.array.alarm_templates);
		if (position < alarmTemplates.length || alarmTemplates[position] == null)
			_tvAlarmText.setText(alarmTemplates[position]);
    	
    }
    
    /**
     * Shows a toast right away, then posts the event from a new thread. The caller finishes the
     * activity immediately afterwards, so nothing here waits for the send result.
     */
    private void sendAlarm(final List<String>recipients, final String text, final int priority, 
    		final String location, final String locationIdForFilters, final Boolean groupCall) {
    	Toast.makeText(activity, "Alarm", Toast.LENGTH_SHORT).show();
    	new Thread(new Runnable() {
		    
			@Override
			public void run() {
				try {
					BusProvider.getBus().post(new TriggerAlarmEvent(text, priority, location, locationIdForFilters, recipients, groupCall));
				} catch (Throwable e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						    Crouton.showText(activity, "Could not execute: AlarmSendRunnable",
                                    Style.ALERT, ((MainActivity)getActivity()).getContentFrame());
						}
					});
				}
			}
	    }).start();
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);
        // Puts focus in the message field once the view exists, since _tvAlarmText is only
        // assigned in onCreateView.
        _tvAlarmText.requestFocus();
	}

    

	@Override
	public void onDestroy()
	{
	    Log.w(TAG, "ondestroy");
	    super.onDestroy();
	    
	}
	
	/**
	 * When the device is offline, every item is consumed here and none of the actions below runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    if (activity.notifyIfOffline())
	        return true;

	    switch (item.getItemId())
	    {
            // The up button goes through the same discard check as the back key.
            case android.R.id.home:
                onCheckBackPressed();
                return true;
	        case R.id.action_message_send:
	            EasyTracker.getTracker(getContext()).sendEvent("Alarm", "Send", "Custom", null);
	            String message = _tvAlarmText.getText().toString();
	            // Detects the placeholder by comparing the selected label with the resource text,
	            // so a real location with that exact name would count as none.
	            boolean isNoLocationView = _spinnerLocation.getSelectedItem().toString().equals(getResources().getString(R.string.no_location_alarm));
	            
	            String selectedLocation = "";
	            String locationForFiltering = "";
	            if(!isNoLocationView) {
	                selectedLocation = (String) _spinnerLocation.getSelectedItem().toString();
	                // Maps the suffixed label back to the raw stored location. For example, "Lab"
	                // plus the suffix is sent as "Lab".
	                if (selectedLocation.equals(_lastLocation))
	                    selectedLocation = _lastDefaultLocation;
	                
	                // Uses the spinner position as an index into the parallel id list. Entries
	                // beyond that list, such as the appended default location, leave the filter id
	                // empty.
	                Integer locationIndex = _spinnerLocation.getSelectedItemPosition();
	                // The default location may be shown without a matching id
	                if (locationIndex != null && locationIndex < locationIdsArray.size())
	                	locationForFiltering = locationIdsArray.get(locationIndex);
	            }
	            
	            // Returns a set of user ids, so a user who is both picked directly and a member of
	            // a picked group is only sent once.
	            Set<String> recipientSet = generateRecipientListFromRows();

	            // Convert recipientSet to List, sendAlarm requires a List
                List<String> recipients = new ArrayList<String>(recipientSet);
	            
                Boolean groupCall = false;
                if (_showGroupCall) 
                    groupCall = _cbGroupCall.isChecked();
	            
                // Maps spinner positions 0, 1 and 2 to priorities 1, 2 and 3. Any other position,
                // such as -1 when nothing is selected, keeps priority 1.
                int prio = 1;
	            int spinnerPriorityPosition = _spinnerPriority.getSelectedItemPosition();
		        if( spinnerPriorityPosition == 1 )
		        {	
		        	prio = 2;
		        } 
		        else if( spinnerPriorityPosition == 2 )
		        {
		        	prio = 3;
		        }
	            
	            boolean hasRecipients = (recipients.size() != 0);
	            boolean hasMessage = (message.length() != 0);
	            
	            // Sends and closes only when there is both text and at least one recipient;
	            // otherwise a toast names what is missing and the form stays open.
	            if(hasMessage && hasRecipients) {
	                sendAlarm(recipients, message, prio, selectedLocation, locationForFiltering, groupCall);
	                activity.finish();
	            } else {
	                if (!hasRecipients && !hasMessage) Toast.makeText(activity, getResources().getString(R.string.alarm_missing_components), Toast.LENGTH_LONG).show();
	                else if (!hasRecipients && hasMessage) Toast.makeText(activity, getResources().getString(R.string.alarm_missing_components_receivers), Toast.LENGTH_LONG).show();
	                else if (hasRecipients && !hasMessage) Toast.makeText(activity, getResources().getString(R.string.alarm_missing_components_text), Toast.LENGTH_LONG).show();

	            } 
	            return true;
	        default:
                return super.onOptionsItemSelected(item);
	    }
	}
	    
    /**
     * Finishes at once when both the text and the recipient selection are empty; otherwise it asks
     * before discarding. Template, priority, location and group call are not considered.
     */
    public void onCheckBackPressed() {
        String composedAlarmText = _tvAlarmText.getText().toString();
        Set<String> recipientSet = generateRecipientListFromRows();
        if (composedAlarmText.length() == 0 && recipientSet.size() == 0) {
			getActivity().finish();
	    }
	    else {
	        
	        new AlertDialog.Builder(activity)
	        .setMessage(getString(R.string.confirm_cancel_alarm))
	        .setNegativeButton(getString(R.string.confirm_continue_editing_alarm),
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                // do nothing
	            }
	        })
	        .setPositiveButton(getString(R.string.confirm_back_overview_alarm),
        	        new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	getActivity().finish();
		                }
		            })
	        .show();
        }
	}
	
	/**
	 * Forwards to onCheckBackPressed, so the back key and the up button share one discard check.
	 */
	public void onBackPressed() {
		onCheckBackPressed();     
    }

    /**
     * Fills the recipient list on success and ignores a response with null groups. On failure it
     * cancels any queued croutons before showing the error message, so alerts do not pile up.
     */
    @Subscribe
    public void onGroupOverviewResponse(GroupsMembersGetRunnable.Response response)
    {
        if (response.getThrowable() == null)
        {
            if (response.getGroups() != null)
            {
                processGroups(response.getGroups());

            }

        }
        else
        {
            Throwable throwable = response.getThrowable();
            if (throwable != null)
            {
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, throwable.getMessage(), Style.ALERT).show();

            }

        }

    }

    /**
     * Builds the dialog rows, with the groups first and then the members of every group, each part
     * sorted. The TreeSet comparators also remove duplicates: groups with exactly equal names
     * collapse into one row, and a user who belongs to two groups appears once.
     */
    private void processGroups(Set<Group> groups)
    {
        ArrayList<Row> items = new ArrayList<Row>();


        // Add group rows, sorted by name
        SortedSet<Group> sortedGroups = new TreeSet<Group>(new Comparator<Group>()
        {
            @Override
            public int compare(Group group1, Group group2)
            {
                int nameCompare = group1.getName().toLowerCase().compareTo(group2.getName().toLowerCase());
                // Sorts names without regard to case and then breaks ties with case, so "team" and
                // "Team" stay as two separate rows.
                return nameCompare != 0 ? nameCompare : group1.getName().compareTo(group2.getName());

            }

        });
        sortedGroups.addAll(groups);
        for (Group group : sortedGroups)
        {
            items.add(new GroupRow(group));
        }


        // Add user rows, sorted by lastname or id if lastname is null, ascending, then
        // firstname if lastname is equal

        SortedSet<User> sortedUsers = new TreeSet<User>(new Comparator<User>()
        {
            @Override
            public int compare(User user1, User user2)
            {
                // Falls back to the id when the last name is null, so users without a last name
                // sort among the others by id.
                String lastName1 = user1.getLastName() == null ? user1.getId() : user1.getLastName();
                String lastName2 = user2.getLastName() == null ? user2.getId() : user2.getLastName();

                int lastNameCompare = lastName1.toLowerCase().compareTo(lastName2.toLowerCase());
                if (lastNameCompare != 0)
                {
                    return lastNameCompare;

                }

                // Uses the same id fallback for first names, applied only when the last names are
                // equal.
                String firstName1 = user1.getFirstName() == null ? user1.getId() : user1
                        .getFirstName();
                String firstName2 = user2.getFirstName() == null ? user2.getId() : user2
                        .getFirstName();

                // Return value depending on which firstname should come first, if last names are
                // equal
                int firstNameCompare = firstName1.toLowerCase().compareTo(firstName2.toLowerCase());
                if (firstNameCompare != 0)
                {
                    return firstNameCompare;

                }

                // Same names: tell different users apart by id, so only the same user collapses
                String id1 = user1.getId() == null ? "" : user1.getId();
                String id2 = user2.getId() == null ? "" : user2.getId();
                return id1.compareTo(id2);

            }

        });
        // Iterates the unsorted input set; the order does not matter because sortedUsers orders
        // and deduplicates every user.
        for (Group group : groups)
        {
            sortedUsers.addAll(group.getMemberUsers());
        }
        for (User user : sortedUsers)
        {
            items.add(new UserRow(user));
        }


        // Replaces all rows at once; the checked positions in _recipientListView are kept by
        // index, not by row.
        _recipientAdapter.setItems(items);
    }

	/**
	 * Group rows expand into their member ids and user rows add their own id, with the HashSet
	 * removing overlaps. For example, group G with members {u1, u2} plus user u2 gives {u1, u2}.
	 */
	private Set<String> generateRecipientListFromRows()
	{
	    Set<String> recipientList = new HashSet<String>();
	    ArrayList<Row> selectedRows = extractSelectedRows(_recipientListView
	            .getCheckedItemPositions());
	    for (Row row : selectedRows)
	    {
	        if (row.getViewType() == VIEW_TYPES.GROUP.ordinal())
	        {
	            recipientList.addAll(((GroupRow) row).getGroup().getMemberIds());
	        }
	        else
	        {
	            recipientList.add(row.getId());

	        }

	    }

	    return recipientList;
	}
	    

    /**
     * Ignores a null result and shows the success or failure crouton inside the compose layout,
     * which is looked up in the activity. A response carrying a throwable is ignored.
     */
    @Subscribe
    public void onAlarmSendResponse(AlarmSendRunnable.Response response)
    {
        if (response.getThrowable() == null)
        {
            Boolean result = response.getResult();
            if (result == null)
            {
                return;
            }
            LinearLayout withLayout  = (LinearLayout)activity.findViewById(R.id.alam_compose_fragment);
            Log.w(TAG, "Alarms overview: " + result);

            
            if( result )
            {
                Crouton.showText(activity, getResources().getString(R.string.alarm_send_success), Style.CONFIRM, withLayout);
                
            }
            else
            {
                Crouton.showText(activity, getResources().getString(R.string.alarm_send_failed), Style.ALERT, withLayout);
            }

        }

    }

    /**
     * Common shape for a row in the dialog; getViewType returns a VIEW_TYPES ordinal, and getId is
     * the id added to the recipients for a user row.
     */
    public interface Row
    {

        String getDisplayName();

        int getViewType();

        String getId();


    }


    /**
     * Wraps a group for the dialog list. Its id is not used when sending, because
     * generateRecipientListFromRows expands a group row into its member ids.
     */
    class GroupRow implements Row
    {

        private Group group;


        GroupRow(Group group)
        {
            this.group = group;

        }


        @Override
        public String getDisplayName()
        {
            // The "Group: " prefix sets groups apart from users both in the dialog and in the
            // receivers label.
            return "Group: " + group.getName();

        }


        @Override
        public int getViewType()
        {
            return VIEW_TYPES.GROUP.ordinal();

        }


        Group getGroup()
        {
            return group;

        }

        @Override
        public String getId() {
            return group.getId();
        }


    }


    /**
     * Wraps one user, whose id is added to the recipient set directly when the row is checked.
     */
    class UserRow implements Row
    {

        private User user;


        UserRow(User user)
        {
            this.user = user;

        }


        @Override
        public String getDisplayName()
        {
            return user.getDisplayName();

        }


        @Override
        public int getViewType()
        {
            return VIEW_TYPES.USER.ordinal();

        }

        @Override
        public String getId() {
            return user.getId();
        }
    }

	

}
