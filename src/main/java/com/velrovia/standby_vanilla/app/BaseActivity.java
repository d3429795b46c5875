package com.velrovia.standby_vanilla.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.NavigationAdapter;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.dialogs.WarningDialogs;
import com.velrovia.standby_vanilla.fragments.FlexwerkAppFragment;
import com.velrovia.standby_vanilla.fragments.ProfileFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.AgendaFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.AlarmFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.DashboardWebviewFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.HelpFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.MembersPresenceFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.MessagesFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.SettingsFragment;
import com.velrovia.standby_vanilla.fragments.settings.DevSettingsFragment;
import com.velrovia.standby_vanilla.receivers.NetworkConnectionUpdateReceiver;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.GetUserInfo;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Base for the app's activities. It binds StandByService on demand and hands it to queued
 * callbacks, builds the navigation drawer from the pages map, and keeps a counted loading dialog.
 * It also keeps per-key refresh timestamps in the default shared preferences.
 */
public class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

	/**
	 * This enum refers to the implementation logic behind the menu item in the navigation drawer
	 */
	public enum MENU_TYPE {
		FRAGMENT, 	// Loads a normal fragment
		ACTIVITY, 	// Starts another activity
		ACTION		// Performs an action
	}
	
	/**
	 * This enum refers to the type of action that can be done (through MENU_TYPE)
	 */
	public enum ACTION_TYPE {
		LOGOUT 		// Opens the logout dialog
	}

	/**
	 * Base tag which can be overwritten.
	 */
	public static String BASETAG = "com.velrovia.standby_vanilla.app.BaseActivity";

	/**
	 * Private activity self reference
	 */
	private BaseActivity self = this;
	
	/**
	 * Integer referring to the last active menu item
	 */
	private int _lastKnownActiveItem = 0;
	
	/**
	 * Navigation drawer layout
	 */
	private DrawerLayout mDrawerLayout = null;
	
	/**
	 * Refresh time interval (in case a refresh is required). 120 seconds for now.
	 * Change this value to minimize or maximum the amount of refresh requests
	 */
	private static final int refreshInterval = ( 2 * (60 * 1000));
	
	/**
	 * Current activity is binding to the service StandByService
	 */
	protected boolean isBinding = false;
	
	/**
	 * Delay showing the loading overlay (disabled).
	 */
	private static final boolean FORCE_LOADING_OVERLAY_DELAY = false;

	/**
	 * Loading type for service requests (shows no message)
	 */
	public static final int LOADING_TYPE_SERVICE_REQUEST = 1;

	/**
	 * Refers to loading general content (fragments/activities, and the extra content in the app)
	 */
	public static final int LOADING_TYPE_GENERAL = 2;

	public static final int LOADING_TYPE_CURRENT = 3;
	public static final int LOADING_TYPE_AGENDA = 4;
	public static final int LOADING_TYPE_GROUPS = 5;
	public static final int LOADING_TYPE_LOAD_STATES = 7;
	public static final int LOADING_TYPE_UPDATE_AGENDA_QUICK = 8;
	public static final int LOADING_TYPE_ASSEMBLIES = 9;
	public static final int LOADING_TYPE_GROUP_DETAILS = 10;
	public static final int LOADING_TYPE_MESSAGES_ALERTS = 11;
	public static final int LOADING_TYPE_MESSAGES_INOUTBOX = 12;
	public static final int LOADING_TYPE_MEMBERS_PRESENCE = 13;
	public static final int LOADING_TYPE_SET_INCIDENT_RESPONSE = 14;
	public static final int LOADING_TYPE_SHORTAGE_PRECHECK = 14;

	/**
	 * Request code for picking a picture
	 */
	public static final int REQUEST_CODE_PICTURE = 200;

	/**
	 * Drawer titles and toggle
	 */
	private String mDrawerTitle 		= null;
	private ActionBarDrawerToggle mDrawerToggle = null;
	private String mTitle 				= null;
	
	
	/**
	 * Profile photo in the drawer menu
	 */
	private String profilePhoto = null;
	
	/**
	 * Current menu adapter (for changing active items)
	 */
	NavigationAdapter navAdapter = null;
	
	/**
	 * Refers the current drawer layout controller (where the menu is being rendered)
	 */
	private LinearLayout mDrawer 		= null;
	
	/**
	 * Refers to the listview in the drawer controller above
	 */
	private ListView mDrawerList 		= null;
	
	/**
	 * Refers to the username in the drawer controller above
	 */
	private TextView mDrawerUser 		= null;
	
	/**
	 * Refers to the container which wraps around the image in the drawer controller above
	 */
	private RelativeLayout mDrawerImageContainer = null;
	
	/**
	 * Refers to the imageview where the image is in the drawer controller above
	 */
	private ImageView mDrawerImage 		= null;

	/**
	 * All fragments and activities that the menu in the navigation drawer contains
	 */
	private final LinkedHashMap<String, HashMap<String, Object>> pages = new LinkedHashMap<String, HashMap<String, Object>>();
	
	/**
	 * Reference to the bound StandByService
	 */
	public StandByService standByService;
	
	/**
	 * On {@link StandByService} ready callback. All fragments can implement this method,
	 * and will be notified once the {@link StandByService} is ready to be used.
	 */
	private ArrayList<onStandByServiceReady> oers = new ArrayList<onStandByServiceReady>();
	
	/**
	 * Internal connection object for binding
	 */
	private ServiceConnection mConnection;
	
	/**
	 * Refers to the currently visible dialog
	 */
	private ProgressDialog dialog = null;
	
	/**
	 * Active loading screens
	 */
    private int activeLoadingScreens = 0;

    /**
     * First click on back button
     */
    private long mBackPressed;
    /**
     * Interval between clicks
     */
    private static final int TIME_INTERVAL = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.d(BASETAG, "onCreate");

		super.onCreate(savedInstanceState);

		// Registering on the bus here is paired with unregistering in onDestroy, so @Subscribe
		// methods only get events between the two calls.
		BusProvider.getBus().register(this);

		try {
			// The support action bar can be null before a toolbar is set. Any exception is
			// ignored, so activities without an action bar still start.
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} catch (Exception e) { }

		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	public void onBackPressed() {

		if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawers();
			return;
		}

		// With a single entry left, the first back press only shows a toast. A second press within
		// TIME_INTERVAL (2000 ms) pops that last entry, and onBackStackChanged then finishes the
		// activity.
		if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
			if(mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
				super.onBackPressed();
				syncActiveItemInMenu();
			} else {
				mBackPressed = System.currentTimeMillis();
				Toast.makeText(this, getResources().getString(R.string.press_back_exit), Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onBackPressed();
			syncActiveItemInMenu();
		}
	};

	@Override
	public void onBackStackChanged() {
		final FragmentManager fragMgr = getSupportFragmentManager();
		int backStackCount = fragMgr.getBackStackEntryCount();
		Log.w(BASETAG, "Back-stack: " + backStackCount);

		// An empty back stack means the last entry was popped. The activity closes instead of
		// showing an empty content frame.
		if(backStackCount == 0) {
			finish();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if(mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		if(mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawers();
		}
	}

	@Override
	public void onPause() {
		unbindService();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Croutons are cleared and the bus unregistered before teardown, so no alert or event
		// reaches this finished activity.
		Crouton.clearCroutonsForActivity(this);
		BusProvider.getBus().unregister(this);

		// The loading dialog is dismissed here so its window does not outlive the activity.
		if(dialog != null) dialog.dismiss();

		unbindService();
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		unbindService();
		super.onStop();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	public void syncActiveItemInMenu() {
		Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		int _activeIndex = 0;
		
		if(curFragment != null) {
			_activeIndex = getPositionByFragment(curFragment.getClass().getSimpleName());
		}
		Log.w(BASETAG, "Active menu item for this fragment: " + _activeIndex);
		
		// Keep a memory of the current active menu item, since the menu can be rebuilt
		_lastKnownActiveItem = _activeIndex;

		// Update the active menu item
		if(navAdapter != null) {
			navAdapter.setActive(_activeIndex);
			navAdapter.notifyDataSetChanged();
		} else {
			// Nav adapter not set yet
			Log.w(BASETAG, "NavAdapter not yet set (=null), currently cannot set active item.");
		}
	}

	/**
	 * Prepare the navigation drawer parent layout, and if not set,
	 * don't try to add the side menu and other stuff around that.
	 */
	public void tryEnableNavigationDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		if(mDrawerLayout != null) {
			Log.w(BASETAG, "[NAV] Setup nav drawer layout");
			setupNavigationDrawer();
		} else {
			Log.w(BASETAG, "[NAV] Don't setup nav drawer layout, layout is null");
		}
	}

    public void setupNavigationDrawer() {
		Log.w(BASETAG, "[NAV] setupNavigationDrawer");

		// Prepare app settings
		final AppSettings settings = getStandByApplication().getAppSettings();

		// Settings
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		mDrawer			 	= (LinearLayout) findViewById(R.id.drawer);
		mDrawerList 		= (ListView) findViewById(R.id.drawer_menu);

		// Setup drawer header
		LayoutInflater inflater = getLayoutInflater();
		final View listHeaderView = inflater.inflate(R.layout.drawer_list_header, null);

		// Header views
		mDrawerImageContainer = (RelativeLayout) listHeaderView.findViewById(R.id.drawer_image_container);
		mDrawerUser 		= (TextView) listHeaderView.findViewById(R.id.drawer_top_username);
		mDrawerImage 		= (ImageView) listHeaderView.findViewById(R.id.drawer_top_image);
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Load drawer shadow image
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open , R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};

		// Use the toolbar as action bar for the nav drawer
		setSupportActionBar(toolbar);
		
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// A back-stack count of 1 is the root page started from the drawer. Any other
				// count shows an up arrow that acts as back and locks the drawer closed. At the
				// root, the drawer icon opens the drawer again.
				if(getSupportFragmentManager().getBackStackEntryCount() != 1) {
					mDrawerToggle.setDrawerIndicatorEnabled(false);
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					toolbar.setNavigationOnClickListener(v -> onBackPressed());
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				} else {
					mDrawerToggle.setDrawerIndicatorEnabled(true);
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					mDrawerToggle.syncState();
					toolbar.setNavigationOnClickListener(v -> mDrawerLayout.openDrawer(Gravity.START));
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);;
				}
			}
		});

		// When clicking on the header, open the profile fragment
		listHeaderView.setOnClickListener(v -> {
			setFragment(new ProfileFragment(), getResources().getString(R.string.settings_screen_my_profile), ProfileFragment.class.getName(), true);
			mDrawerLayout.closeDrawers();
		});

		// Add header to menu
		mDrawerList.addHeaderView(mDrawerImageContainer);

		// Grab the screen height for dynamic height
		Display display = getWindowManager().getDefaultDisplay();
		// The header image is capped at a third of the screen height, with a tenth as its minimum.
		// height/3 is integer division before the rounding. For example, 1920 px gives a maximum
		// of 640 and a minimum of 192.
		int height = display.getHeight();

		// Dynamic setting for header image max height & minimal height (don't let the image get bigger then 1/3 of the screen
		mDrawerImage.setMaxHeight(Math.round(height/3));
		mDrawerImage.setMinimumHeight(Math.round(height/10));

		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		final DashboardWebviewFragment newFragment = new DashboardWebviewFragment();

		// The activity and fragment pages (in the top level drawer menu)
		HashMap<String, Object> hm;

		// Dashboard
		hm = new HashMap<String, Object>();
		// pages is a LinkedHashMap, so insertion order here is the menu order and the index used
		// by selectItem, getPositionByFragment and the adapter. Running this again replaces
		// entries under the same keys in their first slots. Entries added by an earlier run stay
		// in the map.
		hm.put("name", getResources().getString(R.string.navigation_dashboard));
		hm.put("class", DashboardWebviewFragment.class);
		hm.put("type", MENU_TYPE.FRAGMENT);
		hm.put("icon", R.drawable.menu_dashboard_icon);
		pages.put("Dashboard", hm);

		// Alarms
		if(settings.getBoolSetting("page_alarms")) {
			hm = new HashMap<String, Object>();
			hm.put("name", getResources().getString(R.string.navigation_alarm));
			hm.put("class", AlarmFragment.class);
			hm.put("type", MENU_TYPE.FRAGMENT);
			hm.put("icon", R.drawable.menu_alarms_icon);
			pages.put("Alarming", hm);
		}
		
		// Presence
		if(settings.getBoolSetting("page_presence")) {
			hm = new HashMap<String, Object>();
			hm.put("name", getResources().getString(R.string.navigation_presence));
			hm.put("class", MembersPresenceFragment.class);
			hm.put("type", MENU_TYPE.FRAGMENT);
			hm.put("icon", R.drawable.help_presence_icon);
			pages.put("Presence", hm);
		}

		// Agenda
		if(settings.getBoolSetting("page_agenda")) {
			hm = new HashMap<String, Object>();
			hm.put("name", getResources().getString(R.string.navigation_my_agenda));
			hm.put("class", AgendaFragment.class);
			hm.put("type", MENU_TYPE.FRAGMENT);
			hm.put("icon", R.drawable.menu_agenda_icon);
			pages.put("Agenda", hm);
		}

		// Messages
		if(settings.getBoolSetting("page_messages")) {
			hm = new HashMap<String, Object>();
			hm.put("name", getResources().getString(R.string.navigation_messages));
			hm.put("class", MessagesFragment.class);
			hm.put("type", MENU_TYPE.FRAGMENT);
			hm.put("icon", R.drawable.menu_messages_icon);
			pages.put("Messages", hm);
		}

		// Flexwerkapp fragment
		if(settings.getBoolSetting("flexwerk_in_app")) {
			hm = new HashMap<String, Object>();
			hm.put("name", "Flexwerkapp");
			hm.put("class", FlexwerkAppFragment.class);
			hm.put("type", MENU_TYPE.FRAGMENT);
			hm.put("icon", R.drawable.menu_flexwerk_icon);
			pages.put("Fexwerkapp", hm);
		}

		// Settings
		hm = new HashMap<String, Object>();
		hm.put("name", getResources().getString(R.string.navigation_settings));
		hm.put("class", SettingsFragment.class);
		hm.put("type", MENU_TYPE.FRAGMENT);
		hm.put("icon", R.drawable.menu_settings_icon);
		pages.put("Settings", hm);

		// Help
		hm = new HashMap<String, Object>();
		hm.put("name", getResources().getString(R.string.navigation_help));
		hm.put("class", HelpFragment.class);
		hm.put("type", MENU_TYPE.FRAGMENT);
		hm.put("icon", R.drawable.menu_help_icon);
		pages.put("Help", hm);
		

		// Developer settings
		if(preferences.getBoolean("IS_DEVELOPER", false)) {
			hm = new HashMap<String, Object>();
			hm.put("name", getResources().getString(R.string.navigation_dev));
			hm.put("class", DevSettingsFragment.class);
			hm.put("type", MENU_TYPE.FRAGMENT);
			hm.put("icon", R.drawable.menu_developer_mode_icon);
			pages.put("Dev", hm);
		}

		// Logout
		hm = new HashMap<String, Object>();
		hm.put("name", getResources().getString(R.string.navigation_logout));
		hm.put("action", ACTION_TYPE.LOGOUT);
		hm.put("type", MENU_TYPE.ACTION);
		hm.put("icon", R.drawable.menu_logout_icon);
		pages.put("Logout", hm);


		// Add adapter to the drawer
		navAdapter = new NavigationAdapter(this, pages);
		// The active item is restored from _lastKnownActiveItem because the menu can be rebuilt
		// after the user has moved to another page.
		navAdapter.setActive(_lastKnownActiveItem);
		mDrawerList.setAdapter(navAdapter);

		// Handle clicks on menu items
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// The Dashboard is placed only when the content frame is empty. The back stack is cleared
		// first and the Dashboard is pushed as its only entry, so the count-of-1 root rule above
		// holds.
		if(getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			setFragment(newFragment, getTitleByFragment(DashboardWebviewFragment.class.getSimpleName()), DashboardWebviewFragment.class.getName(), true, true);
			syncActiveItemInMenu();
		}
		
		requestService(new onStandByServiceReady() {
			@Override
			public void onStandByServiceReady(StandByService service) {
				try {
					// Fill the drawer header with the user's name and photo
					GetUserInfo currentUser = new GetUserInfo(BaseActivity.this);
		    		String name = "";
		    		// The drawer shows an empty name when the user has no full name.
		    		if(!currentUser.getFullName().equals("")) {
		    			name = currentUser.getFullName();
		    		}
					String username = service.getMobileAgent().getUsername();
					profilePhoto = RestApi.getInstance().getPhotoUrl(username, "", 500, 450);
					// The photo loads asynchronously into the header image. Any failure in filling
					// the header is only logged.
					Picasso.with(self).load(profilePhoto).into(mDrawerImage);
					mDrawerUser.setText("\n" + name + "\n");
					mDrawerUser.setBackgroundColor(getResources().getColor(R.color.semitransparent));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

    }
    
	private class DrawerItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, final View view, int position, long id) {
			Log.w(BASETAG, "[NAV] Click item: " + position);
			// position counts the ListView header. Only the fragment branch subtracts
			// getHeaderViewsCount to get the pages index. Clicking the header yields null data,
			// which selectItem ignores.
			HashMap<String, Object> data = (HashMap<String, Object>) mDrawerList.getItemAtPosition(position);
			
			if(data != null && data.containsKey("type")) {
				MENU_TYPE type = (MENU_TYPE) data.get("type");
				
				if(type.equals(MENU_TYPE.ACTIVITY)) {
					// Load activity
					openActivity(position, data);
					view.setSelected(false);
				} else if(type.equals(MENU_TYPE.ACTION)) {
					// Action
					runAction(position, data);
					view.setSelected(false);
				} else {
					// Loading a full fragment
					selectItem(position - mDrawerList.getHeaderViewsCount(), data);
					view.setSelected(true);
				}
			} else {
				// Loading a full fragment
				selectItem(position - mDrawerList.getHeaderViewsCount(), data);
				view.setSelected(true);
			}
		}
	}

	/**
	 * Select a menu item
	 * @param position
	 */
	public void selectItem(int position) {
		Log.w(BASETAG, "[NAV] Select item: " + position);
		ArrayList<HashMap<String, Object>> mpages = new ArrayList<HashMap<String, Object>>(pages.values());
		// position is a pages index with no header offset. A value outside 0 to pages.size()-1
		// throws IndexOutOfBoundsException.
		selectItem(position, mpages.get(position));
	}
	private void selectItem(int position, HashMap<String, Object> data) {
		selectItem(position, data, true);
	}
	private void selectItem(int position, HashMap<String, Object> data, boolean addToBackStack) {
		Log.w(BASETAG, "[NAV] Selected item: " + data);

		if(data != null && data.containsKey("class")) {

			// Instanciate the class
			Class<?> cls = (Class<?>) data.get("class");
			String title = data.get("name").toString();

			Fragment fragment = null;

			Log.w(BASETAG, "[NAV] Loading item: " + cls);
			// The fragment is created from its class name. Its arguments carry the menu position
			// and the class name.
			fragment = Fragment.instantiate(this, cls.getName());
			Bundle args = new Bundle();
			args.putInt("position", position);
			args.putString("fragmentName", cls.getName());
			fragment.setArguments(args);

			// Load the fragment
			setFragment(fragment, title, cls.getName(), addToBackStack);

			// Sync the active menu
			_lastKnownActiveItem = position;
			navAdapter.setActive(position);
			navAdapter.notifyDataSetChanged();

			// Close drawer layout
			mDrawerLayout.closeDrawer(mDrawer);

		} // has data with class param

	}

	public void setFragment(Fragment f, String title, String name, boolean putOnStack) {
		setFragment(f, title, name, putOnStack, false);
	}
	
	public void setFragment(Fragment f, String title, String name, boolean putOnStack, boolean add) {
		
		try {
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			
			// Skip if this fragment is already the current one
			Fragment curFragment = null;
			try {
				curFragment =  fm.findFragmentById(R.id.content_frame);
				
				// Fragments are compared by class, not by instance. Asking for the fragment type
				// that is already showing returns early, without touching the back stack or the
				// title.
				if(curFragment != null && curFragment.getClass().equals(f.getClass())) {
					Log.w(BASETAG, "This fragment is already the current one: " + name);
					return;
				}
				
			} catch (Exception e) { 
				e.printStackTrace();
			}
			
			if(add) {
				ft.add(R.id.content_frame, f);	
			} else {
				ft.replace(R.id.content_frame, f);
			}
			
			boolean alreadyInBackstack = false;
			// Pops every entry above the back-stack entry with this name and leaves that entry on
			// top. It returns true only when such an entry exists. The transaction built above is
			// then never committed, so the fragment already on the stack is shown again rather
			// than f.
			alreadyInBackstack = fm.popBackStackImmediate(name, 0);
			
			if(putOnStack) {
				ft.addToBackStack(name);
				Log.w(BASETAG, "Added to the backstack: " + name);
			}
			
			
			// Commits only for a fragment that is not on the back stack yet.
			// executePendingTransactions runs it at once, so callers can query the content frame
			// right after this returns.
			if(!alreadyInBackstack) {
				ft.commit();
				fm.executePendingTransactions();
				
			}
			
			// Set a title
			if(title == null) {
				setTitle(this.getTitleByFragment(f.getClass().getSimpleName()));
			} else {
				setTitle(title);
			}
			
		} catch(Exception e) {
			Log.w(BASETAG, "Cannot set a current fragment in the content_frame for this activity (Does this activity even have a content_frame layout element?)");
			e.printStackTrace();
		}
	}
	
	/**
	 * Get's the title by requesting a fragment name
	 * @param fragment
	 * @return
	 */
	public String getTitleByFragment(String fragment) {
		Log.w(BASETAG, "Trying to find title for fragment: " + fragment);
		
		Collection<HashMap<String, Object>> ps = pages.values();
		
		try {
			
			Iterator<HashMap<String, Object>> i = ps.iterator();
			while(i.hasNext()) {
				HashMap<String, Object> m = i.next();
				if(m.containsKey("class")) {
					Class<?> c = (Class<?>) m.get("class");
					
					// Matching uses the simple class name and ignores case. The first entry that
					// matches wins, and "" is returned when none does.
					if(c.getSimpleName().equalsIgnoreCase(fragment)) {
						Log.w(BASETAG, "Found title for fragment: " + m.get("name"));
						return m.get("name").toString();
					}
				}
				
			}

		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Get's the position of a menu instance by requesting a fragment name
	 * This position is sometimes needed for setting the active item in the nav menu
	 * @param fragment
	 * @return
	 */
	public int getPositionByFragment(String fragment) {
		Log.w(BASETAG, "Trying to find menu position for fragment: " + fragment);
		
		Collection<HashMap<String, Object>> ps = pages.values();
		
		try {
			
			Iterator<HashMap<String, Object>> i = ps.iterator();
			int _index = 0;
			while(i.hasNext()) {
				HashMap<String, Object> m = i.next();
				// Logout has no "class" entry. When the search reaches it, the getSimpleName call
				// throws and the catch leads to the 0 fallback.
				Class<?> c = (Class<?>) m.get("class");
				
				if(c.getSimpleName().equalsIgnoreCase(fragment)) {
					Log.w(BASETAG, "Found menu position for fragment: " + m.get("name"));
					return _index;
				}
				
				_index++;
			}

		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		// 0 is the Dashboard, so a fragment with no menu entry marks the Dashboard as active.
		return 0;
	}

	/**
	 * Can be called from every activity & fragment class instead of the normal setTitle(String)
	 * This class retrieves the correct title and fills it within the action bar
	 * @param cls
	 */
	public void setTitleByClass(Object cls) {
		setTitle(getTitleByFragment(cls.getClass().getSimpleName()));
	}
	
	/**
	 * Sets the title and forces a redraw of the action bar
	 * @param title
	 */
	public void setTitle(String title) {
		Log.w(BASETAG, "[NAV] Set actionbar title: " + mTitle);
		mTitle = title;
		
		// A null title updates mTitle but leaves the action bar text as it was.
		if(mTitle != null) {
			getSupportActionBar().setTitle(mTitle);
		}
	}

	/**
	 * Opens another activity
	 * @param position
	 * @param hm
	 */
	private void openActivity(int position, HashMap<String, Object> hm) {
		startActivity(new Intent(this, (Class<?>) hm.get("class")));
	}

	/**
	 * Runs an action
	 * @param position
	 * @param data
	 */
	private void runAction(int position, HashMap<String, Object> data) {
		ACTION_TYPE at = (ACTION_TYPE) data.get("action");
		
		if(at.equals(ACTION_TYPE.LOGOUT)) {
			
			// Warning dialog appears
			WarningDialogs.logoutWarningDialog(this, standByService);
		}
	}
	
	/**
	 * Binds the service to the current activity (if not yet done)
	 */
	private void bindService() {
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				
				// Grab unique reference
				StandByService.StandByServiceBinder mBinder = (StandByService.StandByServiceBinder) binder;
				standByService = mBinder.getService();
				
				Log.i(BASETAG, "[onServiceConnected] [Binding] Binding successful, service set");

				// Send to all oers
				for(Iterator<onStandByServiceReady> i = oers.iterator(); i.hasNext(); ) {
				    // Each callback runs once and is removed through the iterator, so a later
				    // connection does not call it again.
				    onStandByServiceReady oer = i.next();
				    
				    oer.onStandByServiceReady(standByService);
				    i.remove();
				    
				    Log.w(BASETAG, "[Binding] Triggered callback: " + oer.toString());
				    onStopServiceRequest();
				}
				
				isBinding = false;
			}
			
			public void onServiceDisconnected(ComponentName className) {
				Log.e(BASETAG, "[onServiceDisconnected] [Binding] Binding stopped, service reset");
				standByService = null;
			}
		};

		// Bind
		Log.i(BASETAG, "[bindService] [Binding] Binding the StandByService to this activity");
		bindService(new Intent(this, StandByService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Destroys current binding
	 */
	private void unbindService() {
		isBinding = false;

		// This is called from onPause, onStop and onDestroy. Setting mConnection to null makes the
		// later calls no-ops, so unbind runs once per bind.
		if(mConnection != null) {
			Log.i(BASETAG, "[unbindService] Unbinding the StandByService from this activity");
			unbindService(mConnection);
		}
		
		mConnection = null;
	}
	
	/**
	 * Adds a new Object element to the stack
	 * @param oer
	 */
	public void requestService(onStandByServiceReady oer) {
		Log.w(BASETAG, "[Binding] requestService");
		onStartServiceRequest();

		// Add the callback Object element to the stack
		oers.add(oer);
		Log.w(BASETAG, "[Binding] Callback queue: " + oers.toString());
		
		// Callbacks queue in oers. If nothing is bound and no bind is running, a bind starts. If
		// the service is already set, the whole queue runs at once on this thread. While a bind is
		// running, the callbacks wait for onServiceConnected.
		if(standByService == null && !isBinding) {
			// Activate binding
			Log.w(BASETAG, "[Binding] Start binding (isBinding set to true)");
			isBinding = true;
			bindService();
		} else {
			// Binding is already done (or busy doing that) and the service reference is stored in a variable within this activity
			Log.w(BASETAG, "[Binding] Service not null, or already binding");
			
			if(!isBinding) {
				Log.w(BASETAG, "[Binding] Binding already done: send callbacks");
				for(Iterator<onStandByServiceReady> i = oers.iterator(); i.hasNext(); ) {
					onStandByServiceReady oer2 = i.next();
					
					oer2.onStandByServiceReady(standByService);
					i.remove();
					
					Log.w(BASETAG, "[Binding] Triggered callback: " + oer2.toString());
				}
				
 			} else {
				Log.w(BASETAG, "[Binding] Wait for the first binding to finish and receive callbacl");
			}
		}
		
	}
	
	/**
	 * Dispatch service request to inherited activities.
	 */
	protected void onStartServiceRequest() { }
	
	/**
	 * Dispatch finished service request to inherited activities.
	 */
	protected void onStopServiceRequest() { }

	/**
	 * Dispatch onStandByServiceReady to inherited activities.
	 * @param standByService
	 */
	protected void onStandByServiceReady(StandByService standByService) { }

	/**
	 * Checks if there is a loading screen visible already, if not add it with the correct text.
	 * @param loadingType
	 */
	public void startLoadingScreen(int loadingType) {
		// Counts nested requests. Each call to startLoadingScreen should be matched by one call to
		// hideLoadingScreen. The dialog is built only when the count goes from 0 to 1.
		activeLoadingScreens++;
		
		Log.w(BASETAG, "LoadingScreen startLoadingScreen: " + loadingType);
		
		String loadingMessage = getResources().getString(R.string.loading_dialog);
		
		// Only GENERAL and SERVICE_REQUEST change the text; SERVICE_REQUEST shows no text. All
		// other loading types keep the default loading message.
		switch(loadingType) {
			case LOADING_TYPE_GENERAL:
				loadingMessage = getResources().getString(R.string.loading_dialog_general);
				break;
				
			case LOADING_TYPE_SERVICE_REQUEST:
				loadingMessage = "";
				break;
		}

		// The loading dialog is not visible, create new instance & set loading text (yes, only once!)
		if(activeLoadingScreens == 1) {
			
			// Prepare dialog
			dialog = new ProgressDialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);

		}
		
		// The message is set on every call, so the dialog shows the text of the most recent
		// request.
		dialog.setMessage(loadingMessage);
		
		// Show dialog
		if(!isFinishing()) {
			if(dialog != null) {
				dialog.show();
			}
		}

	}

	/**
	 * Checks how many loading screens are active. If 1, then dismiss loadingscreen, in other cases lower the stack + 1.
	 */
	public void hideLoadingScreen() {
		// Above 1 the count only drops by one and the dialog stays. At 1 or below the dialog is
		// dismissed and the count still drops by one.
		if(activeLoadingScreens > 1) {
			activeLoadingScreens = (activeLoadingScreens-1);
			Log.w(BASETAG, "Loading screens left: " + activeLoadingScreens);
		} else {
			Log.w(BASETAG, "LoadingScreen hideLoadingScreen");
			Log.w(BASETAG, "LoadingScreen (" + activeLoadingScreens + ") Dialog dismissed");
			if(dialog != null) {
				dialog.dismiss();
			}
			activeLoadingScreens--;
			Log.w(BASETAG, "Loading screens left: " + activeLoadingScreens);
		}
	}
	
	private void dismissLoadingDialog() {
		if(dialog != null) {
			Log.w(BASETAG, "LoadingScreen (" + activeLoadingScreens + ") Dialog dismissed");
			dialog.dismiss();
		} else {
			Log.w(BASETAG, "LoadingScreen (" + activeLoadingScreens + ") Dialog is null, not dismissed");
		}
	}
	
	/**
	 * Hook for hiding the loading screen from an inheriting activity; does nothing here.
	 */
	public void manuallyHideLoadingScreen() { }
	
	/**
	 * @return application's own application class for easy access in this activity
	 */
	public StandByApplication getStandByApplication() {
		// Assumes the manifest's application class is StandByApplication; any other class makes
		// this cast throw.
		return ((StandByApplication) getApplication());
	}

	/**
	 * @return Checks if the device is online
	 */
	public boolean isDeviceOnline() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        if (netInfo == null || !netInfo.isConnected()) {
            return false;
        } else {
            return true;
        }
	}

	/**
	 * Util function
	 * @return true when device is offline
	 */
	public boolean notifyIfOffline() {
		return notifyIfOffline(this);
	}
	
	/**
	 * Util function
	 * @return true when device is offline
	 */
	public boolean notifyIfOffline(Activity a) {
		if(!isDeviceOnline()) {
			// Tracker
			EasyTracker.getTracker(getApplicationContext()).sendEvent("Error", "Device", "Offline", null );
			// The alert is shown on the activity passed in, which may differ from this one.
			Crouton.makeText(a, getString(R.string.offlinepanic), Style.ALERT).show();
			return true;
		}
		return false;
	}
	
	/**
	 * Pull broadcastevent in app.
	 * Parent activity can inherit this for their own need.
	 * 
	 * @param net
	 */
	@Subscribe
	public void onNetworkConnectionUpdate(NetworkConnectionUpdateReceiver.NetworkConnectionUpdateEvent net) { }
	
	/**
	 * Checks if a refresh is required
	 * @param key
	 * @return
	 */
	public boolean needRefresh(Object key) {
		// The key is the object's canonical class name, so all instances of one class share one
		// timestamp. Anonymous and local classes have no canonical name, and their key becomes
		// "null".
		return needRefresh(key.getClass().getCanonicalName());
	}
	public boolean needRefresh(String key) {
		// Refresh is due once the stored time plus refreshInterval (120000 ms) is at or before
		// now. A missing key reads as 0, so the first check always returns true.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		// Calculate the last refresh
        final long lastRefresh = (settings.getLong("lastrefresh_" + key, 0) + refreshInterval);
        final long searchTime = System.currentTimeMillis();
        final boolean needRefresh = (lastRefresh <= System.currentTimeMillis()) ? true : false;
        
        // Whole seconds until the next refresh. For example, stored at T and checked at T+30000
        // gives 120000-30000 = 90000 ms, or 90 seconds to go. A negative value is the time since
        // the refresh became due.
        final long refreshTime = ((lastRefresh - searchTime) / 1000);
        
        if(refreshTime > 0) {
        	Log.w(BASETAG, "Need refresh: " + key + " = " + needRefresh + " [" + refreshTime + " seconds to go until refresh]");
        } else {
        	Log.w(BASETAG, "Need refresh: " + key + " = " + needRefresh + " [" + (refreshTime*-1) + " seconds ago was the last refresh]");
        }
        
        return needRefresh;
	}
	
	/**
	 * Sets now as the latest refresh time
	 * @param key
	 */
	public void setLatestRefreshNow(Object key) {
		setLatestRefreshNow(key.getClass().getCanonicalName());
	}
	public void setLatestRefreshNow(String key) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		Log.w(BASETAG, "Refresh key name: " + key + " set to " + System.currentTimeMillis());
		
		settings.edit().putLong("lastrefresh_" + key, System.currentTimeMillis()).commit();
	}
	
	/**
	 * Resets the time (set to 0) so the user can refresh
	 * @param key
	 */
	public void resetLastRefreshTime(Object key) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String keyName = key.getClass().getCanonicalName();
		
		Log.w(BASETAG, "Reset key name: " + keyName + " set to 0");
		
		// Storing 0 makes the next needRefresh call return true.
		settings.edit().putLong("lastrefresh_" + keyName, 0).commit();
	}
	public void resetLastRefreshTime(String key) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		Log.w(BASETAG, "Reset key name: " + key + " set to 0");
		
		settings.edit().putLong("lastrefresh_" + key, 0).commit();
	}
	
	/**
	 * Shows or hides the refresh indicator of a swipe layout on the UI thread
	 * 
	 * @param swipeLayout
	 */
	public void startRefreshing(final SwipeRefreshLayout swipeLayout) {
		// The change is posted to the UI thread, so this may be called from background threads.
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	swipeLayout.setRefreshing(true);
		    } 
		});
	}
	public void stopRefreshing(final SwipeRefreshLayout swipeLayout) {
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	swipeLayout.setRefreshing(false);
		    } 
		});
	}
}
