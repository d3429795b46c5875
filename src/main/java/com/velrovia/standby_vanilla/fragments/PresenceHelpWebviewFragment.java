/*
 * Shows a bundled help page about presence detection in a WebView and feeds it a snapshot of the
 * device's presence-related state. On resume or swipe refresh, loadData asks the activity for the
 * service, and its callback starts a background thread that reads preferences, Wi-Fi status, the
 * last known location and the enabled location providers into a map. The map is handed to the UI
 * thread, stored in localState and passed to the page's setLocalStateData function. It is passed
 * only once the page has finished loading, and onPageFinished resends the stored map, so the data
 * arrives whichever of the two finishes second. The page can call back through an object exposed
 * as "Android" to open the members presence screen or the presence location settings.
 */
package com.velrovia.standby_vanilla.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.PresenceLocationActivity;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.fragments.drawermenu.MembersPresenceFragment;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.viewpagerindicator.BubbleTabFragment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class PresenceHelpWebviewFragment extends BubbleTabFragment implements
		SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = PresenceHelpWebviewFragment.class
			.getCanonicalName();

	/**
	 * Lets the anonymous callbacks below reach this fragment's fields and methods.
	 */
	private final PresenceHelpWebviewFragment self = this;

	private StandByService standByService = null;
	MainActivity mainActivity;

	SwipeRefreshLayout swipeLayout;
	WebView wv;
	private SharedPreferences prefs;
	private AppSettings _appSettings;

	/**
	 * Set by onPageFinished and cleared by onRefresh before a reload. While false,
	 * sendLocalStateDataToWebView does nothing, so no script call goes into a page that is still
	 * loading.
	 */
	boolean webviewFinishedLoading = false;

	private boolean needRefresh = false;

	/**
	 * Holds the latest snapshot and is replaced only on the UI thread. It starts empty, so the
	 * first onPageFinished sends an empty map; after a reload the previous snapshot is sent until
	 * a new one arrives.
	 */
	HashMap<String, Object> localState = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setHasOptionsMenu(false);
		mainActivity = (MainActivity) getActivity();
		_appSettings = getStandByApplication().getAppSettings();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		BusProvider.getBus().register(this);
	}


	@Override
	public void onDestroy() {
		// Relies on mainActivity having been cast from getActivity in onCreate.
		getFragmentManager().removeOnBackStackChangedListener(
				mainActivity);

		Log.w(TAG, "onDestroy");

		if (wv != null) {
			/**
			 * Stop showing the actual data when the view gets destroyed
			 */
			wv.stopLoading();
			// Detaching the client before destroy keeps onPageFinished from running against a
			// destroyed view.
			wv.setWebViewClient(null);
			wv.destroy();
		}

		super.onDestroy();
	}

	/**
	 * Called through loadData's service callback; it stores the service and then starts a fresh
	 * data collection.
	 */
	protected void onStandByServiceReady(StandByService standByService) {
		Log.w(TAG, "[PresenceHelpWebviewFragment] onStandByServiceReady");

		self.standByService = standByService;

		loadActivitySpecificData();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View rootView = inflater.inflate(
				R.layout.dashboard_web_fragment, null);

		swipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		// Posted so it runs once the layout is attached; the spinner stays on until onPageFinished
		// turns it off.
		swipeLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(true);
			}
		});

		wv = ((WebView) rootView.findViewById(R.id.wv));
		// Clearing with true also drops disk-cached files, so the help page is loaded from the
		// assets each time.
		wv.clearCache(true);

		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setSupportZoom(false);

		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Links clicked in the help page open in this same WebView rather than in another app.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				if (wv == null) {
					return;
				}

				swipeLayout.setRefreshing(false);

				webviewFinishedLoading = true;

				if (localState != null) {
					sendLocalStateDataToWebView(localState);
				}
			}
		});
		final Context context = this.getActivity();
		// Page scripts call these methods as Android.gotoPresenceScreen() and
		// Android.openPresenceSettings(). Bridge calls arrive on a WebView background thread,
		// which is why each one switches to the UI thread before touching the activity.
		wv.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void gotoPresenceScreen() {
				final BaseActivity ba = (BaseActivity) getActivity();
				ba.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Finds the drawer position registered under MembersPresenceFragment's
						// simple class name and switches to it.
						int position = ba.getPositionByFragment(MembersPresenceFragment.class.getSimpleName());
						ba.selectItem(position);

					}
				});
			}

			@JavascriptInterface
			public void openPresenceSettings() {
				BaseActivity ba = (BaseActivity) getActivity();
				ba.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Uses the context captured while the view was created.
						Intent intent = new Intent(context, PresenceLocationActivity.class);
						startActivity(intent);
					}
				});

			}
		}, "Android");

		try {
			getResources().getConfiguration().locale.getLanguage();
		} catch (Exception e) {
			e.printStackTrace();
		}


		// The rest of the state arrives later via sendLocalStateDataToWebView, after this load has
		// finished.
		wv.loadUrl("file:///android_asset/presence_detection_help.html");

		return rootView;
	}

	public void processActivitySpecificData() {
	}

	public void loadActivitySpecificData() {
		// Runs on its own thread because Tasks.await below blocks and may not be called on the
		// main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A fresh map is filled here and handed to the UI thread only once it is
				// complete.
				final HashMap<String, Object> localState = new HashMap<>();

				// "#NONE#" marks a presence value that was never saved, so the page can tell it
				// apart from an empty one.
				String presence_local_mode = prefs.getString("presence_local_mode", "#NONE#");
				String presence_local_state = prefs.getString("presence_local_state", "#NONE#");
				String presence_local_location = prefs.getString("presence_local_location", "#NONE#");
				String presence_local_minor_location = prefs.getString("presence_local_minor_location", "#NONE#");
				String presence_attempted_state = prefs.getString("presence_attempted_state", "#NONE#");
				String presence_attempted_minor_value = prefs.getString("presence_attempted_minor_value", "#NONE#");
				localState.put("mode", presence_local_mode);
				localState.put("presenceState", presence_local_state);
				localState.put("location", presence_local_location);
				localState.put("minorLocation", presence_local_minor_location);
				localState.put("lastAttemptedState", presence_attempted_state);
				localState.put("lastAttemptedMinor", presence_attempted_minor_value);


				// If the fragment is no longer attached, nothing further runs and the partly
				// filled map is dropped without being sent. getResources needs an attached
				// fragment.
				if (prefs != null && isAdded()) {

					// Defaults when unset: major detection "wifi", minor detection "", location
					// identifiers "bssid".
					String key_presence_detection_major = prefs.getString(getResources().getString(R.string.setting_presence_detection_major_key), "wifi");
					localState.put(getResources().getString(R.string.setting_presence_detection_major_key), key_presence_detection_major);
					String key_presence_detection_minor = prefs.getString(getResources().getString(R.string.setting_presence_detection_minor_key), "");
					localState.put(getResources().getString(R.string.setting_presence_detection_minor_key), key_presence_detection_minor);
					String key_presence_location_identifiers = prefs.getString("settings_location_identifiers", "bssid");
					localState.put("locationIdentifiers", key_presence_location_identifiers);

					// Stays null if the connectivity lookup throws, which counts below as Wi-Fi
					// being off.
					NetworkInfo wifi = null;
					try {
						ConnectivityManager connManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
						wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					} catch (Exception e) {
						e.printStackTrace();
					}

					WifiManager wifiMgr = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (wifiMgr.isWifiEnabled()) {
						localState.put("wifi_enabled", true);
					} else {
						localState.put("wifi_enabled", false);
					}
					// With no Wi-Fi NetworkInfo, wifi_enabled is overwritten to false whatever
					// WifiManager reported, and wifi_is_connected is left out of the map.
					if (wifi != null) {
						if (wifi.isConnected()) {
							localState.put("wifi_is_connected", true);

							WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

							if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
								// Strip the surrounding quote characters from the SSID
								String ssid = wifiInfo.getSSID().replace("\"","");
								// The SSID and BSSID keys are set only for a non-empty SSID. For
								// example, a reported "\"Home-Net\"" is stored as home-net.
								ssid = ssid.toLowerCase();
								localState.put("wifi_is_connected_with_ssid", ssid);

								localState.put("wifi_is_connected_with_bssid", wifiInfo.getBSSID());

							}
						} else {
							localState.put("wifi_is_connected", false);
						}
					} else {
						localState.put("wifi_enabled", false);
					}



					/**
					 * Read last known location
					 */
					String last_known_location_json = "";
					Location location = null;
					// The listener does nothing; the result is read by Tasks.await below, which
					// blocks this thread until the task completes.
					Task<Location> locationTask = LocationServices.getFusedLocationProviderClient(mainActivity).getLastLocation().addOnSuccessListener(mainActivity, new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location location) {
						}
					});

					try {
						// If the task fails or the wait is interrupted, location stays null and
						// the fallback entry is used.
						location = Tasks.await(locationTask);
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (location != null) {
						try {
							// The location is written as a JSON string and stored as a string
							// value, so the page receives it as nested JSON text. If serialization
							// fails, an empty string is stored.
							last_known_location_json = JOM.getInstance().writeValueAsString(location);
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
						localState.put("last_known_location", last_known_location_json);
					} else {
						// A fixed marker under the same key lets the page tell that no location
						// was known.
						localState.put("last_known_location", "{'error': 'location_unknown'}");
					}

					if (isLocationProviderEnabled()) {
						localState.put("location_provider_enabled", true);
					} else {
						localState.put("location_provider_enabled", false);
					}

					LocationManager locationManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
					// Passing true returns only the providers that are currently enabled.
					List<String> enabledProviders = locationManager.getProviders(true);

					localState.put("location_providers", enabledProviders);

					// The field swap and the WebView call both happen on the UI thread, because
					// WebView may only be used from that thread.
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							self.localState = localState;
							sendLocalStateDataToWebView(localState);

						}
					});
				}

			}
		}).start();
	}

	/**
	 * Serializes the map and runs it as a script call. If serialization fails, data_json stays
	 * empty and the page gets setLocalStateData() with no argument.
	 */
	public void sendLocalStateDataToWebView(HashMap<String, Object> data) {
		if (!webviewFinishedLoading) {
			return;
		}

		String data_json = "";
		try {
			data_json = JOM.getInstance().writeValueAsString(data);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

		// javascript: URLs are percent-decoded before they run, so each % is escaped first. For
		// example, a value "50%" goes in as "50%25" and reaches the script as "50%".
		wv.loadUrl("javascript:setLocalStateData(" + data_json.replace("%", "%25") + ")");


	}


	/**
	 * Does nothing when there is no activity. Otherwise the service callback leads to
	 * loadActivitySpecificData.
	 */
	public void loadData() {
		if (mainActivity != null) {
			mainActivity.requestService(new onStandByServiceReady() {
				@Override
				public void onStandByServiceReady(StandByService sbs) {
					self.onStandByServiceReady(sbs);
				}
			});
		}
	}

	public void onRefreshDone() {
	}

	public boolean isLocationProviderEnabled() {
		LocationManager service = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network_enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// True if either the GPS or the network provider is on.
		return enabled || network_enabled;
	}

	@Override
	public void onRefresh() {
		// Track the refresh event.
		EasyTracker.getTracker(getContext()).sendEvent("App",
				"Refresh", "PresenceHelp", null);

		getStandByActivity().resetLastRefreshTime(this);
		if (wv != null) {
			// Cleared before the reload, so no snapshot is pushed into the page being replaced.
			// onPageFinished then resends the stored map, and loadData collects a fresh one.
			webviewFinishedLoading = false;
			wv.reload();
		}
		loadData();
	}

	@Override
	public Handler getRefreshHandler() {
		// Returns no handler, so no periodic refresh is scheduled for this tab.
		return null;
	}

	@Override
	public void onFragmentSelected() {

	}

	@Override
	public void onFragmentDeselected() {

	}

	@Override
	public int getTitleId() {
		return R.string.tab_current;
	}

	public void refresh(boolean showProgress) {

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Stops early when detached, since the title update and loadData need the activity.
		if (!isAdded()) {
			return;
		}

		((BaseActivity) getActivity()).setTitleByClass(this);


		// Each resume collects and sends a fresh snapshot.
		loadData();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu");

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		switch (item.getItemId()) {
			case R.id.action_refresh:
				// Returning true marks the refresh item as handled here, so it is not passed to
				// the superclass.
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}



}
