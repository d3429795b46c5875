/*
 * Keeps one user's session with the StandBy backend and caches server data in a per-user State.
 * connect() saves the credentials to default shared preferences and to the state. It then calls
 * reconnect(), which posts refresh requests to the bus and loads geofence data, location
 * identifiers and group members. Most fetch methods share a two-attempt loop. On a first-attempt
 * HTTP 403 they call RestApi reconnect and try once more. The getters read back what the refresh
 * methods stored under the STATE_* and literal keys. setContext must run before anything that
 * touches preferences, State or Storage.
 */
package com.velrovia.standby_vanilla.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.backend_entities.timeline.Slot;
import com.velrovia.standby_vanilla.data_deprecated.Storage;
import com.velrovia.standby_vanilla.events.GeofenceStateEvent;
import com.velrovia.standby_vanilla.events.GeofenceTransitionUserAvailability;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.AssemblyEntry;
import com.velrovia.standby_vanilla.model.Availability;
import com.velrovia.standby_vanilla.model.LocationIdentifier;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.AlertRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.GroupsMembersRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.MessageRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.SlotRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.storage.State;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.GeofenceData;
import com.velrovia.standby_vanilla.util.L;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import retrofit.RetrofitError;

/**
 * The mobile agent class.
 * <p/>
 *
 */
public class MobileAgent {

    public static String TAG = MobileAgent.class.getCanonicalName();

    private static final String VERSION = "1";

    /**
     * Static, so it is shared by every instance; it backs the shared preferences, the lazily
     * created State and the Storage passed to slot refreshes.
     */
    private static Context context;

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * Empty until connect(). getState() builds its State from this value on first use.
     */
    private String username = "";
    private String password = "";
    private String passwordOriginal = "";
    /**
     * Filled by loadGeofenceData and also written to the state under "geo_lat", "geo_long" and
     * "geo_radius".
     */
    private double LAT;
    private double LONG;
    private float RADIUS;
    /**
     * State keys for the account credentials, written by setAccount and removed by removeAccount.
     */
    private static String STATE_XMPPUSERNAME = "xmppUsername";
    private static String STATE_XMPPPASSWORD = "xmppPassword";
    public static final String STATE_USERS = "users";
    public static final String STATE_SLOTS = "slots";
    public static final String STATE_STATELABELS = "statelabels";
    public static final String STATE_ASSEMBLIES = "assemblies";
    public static final String STATE_MESSAGES = "messages";

    public static final String STATE_CURRENTSLOT = "currentslot";
    public static final String STATE_GROUPS = "groups";
    public static final String STATE_GROUPS_WEEK_BALANCE = "groupsweekbalance";
    public static final String STATE_ALLSLOTS = "allslots";
    public static final String STATE_QUESTIONS = "questions";
    public static final String STATE_SSIDS_FIELD = "ssids";


    public static final String STATE_GROUPDETAILS = "groupDetails";
    public static final String STATE_LOCATION_IDENTIFIERS_FIELD = "location_identifiers";


    /**
     * Created on the first getState() call and reused afterwards.
     */
    private State _stateReference = null;

    /**
     * Our ctor.
     *
     */
    public MobileAgent() {

    }

    /**
     * Connect to the agent
     *
     */
    public void connect(final String xmppUsername, final String xmppPassword, String originalPassword) throws Exception {
        // Order matters here: the fields, then preferences, then the account in state, then
        // reconnect(). If reconnect() throws, the account keys are removed from state and the
        // exception is rethrown, but the preference entries stay written.
        this.username = xmppUsername;
        this.password = xmppPassword;
        this.passwordOriginal = originalPassword;


        System.out.println("MobileAgent: connectUser -> " + xmppUsername);

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPreferencesEditor = p.edit();

        sharedPreferencesEditor.putString(context.getString(R.string.sp_xmpp_username_key), xmppUsername);
        sharedPreferencesEditor.putString(context.getString(R.string.sp_xmpp_password_key), xmppPassword);
        sharedPreferencesEditor.putString(context.getString(R.string.sp_xmpp_original_password_key), originalPassword);
        // commit() writes synchronously before the account is set up.
        sharedPreferencesEditor.commit();

        setAccount(xmppUsername, xmppPassword, StandByService.MOBILE_AGENT_RESOURCE);

        try {
            reconnect();
        } catch (Exception e) {
            removeAccount(xmppUsername, xmppPassword);
            throw e;
        }


    }

    public void reconnect() throws Exception {
        System.err.println("Reconnect method is called.");

        String xmppUsername = getUsername();


        System.out.println("MobileAgent: reconnect -> " + xmppUsername);


        System.out.println("MobileAgent: setAccount + register: " + xmppUsername + ",  android");


        // Only posts the alert and message refresh requests; other components handle them.
        checkMessages(false);

        // Geofence errors are swallowed inside loadGeofenceData, so a failure there does not stop
        // the two loads that follow.
        loadGeofenceData();

        loadLocationIdentifierInfo();

        // Runs the group-member refresh synchronously on this thread.
        loadGroupMembers();
    }

    /**
     * Clears only the preference file named "agent_" plus the username; the default preferences
     * written by connect() and the cached State reference are left as they are.
     */
    public void logout() {
        // Clear the agent's own shared preferences.

        SharedPreferences managerState = context.getSharedPreferences("agent_" + this.getUsername(), Context.MODE_PRIVATE);
        if(managerState != null) {
            SharedPreferences.Editor editor = managerState.edit();
            editor.clear();
            editor.commit();
        }

    }

    /**
     * Get the agent ID, which in this case is the agent username.
     *
     */
    public String getId() {
        return getUsername();
    }

    /**
     * Get the username of our agent
     *
     */
    public String getUsername() {
        return username;
    }

    /**
     * Get the password of our agent
     *
     */
    public String getPassword() {
        // Reads the value setAccount stored in state, not the password field set by connect().
        return getState().get(STATE_XMPPPASSWORD, String.class);
    }

    private void checkMessages(Boolean alarmingEnabled){
        refreshNotifications(alarmingEnabled);
        refreshMessages();
    }

    public void refreshNotifications(Boolean alarmingEnabled) {
        Log.d(TAG, "refreshNotifications called");
        // setAlarmingEnabled returns the request, so it can be built and posted in one expression.
        BusProvider.getBus().post(new AlertRefreshRunnable.Request().setAlarmingEnabled(alarmingEnabled));
    }

    public void refreshMessages() {
        Log.d(TAG, "refreshMessages called from");
        BusProvider.getBus().post(new MessageRefreshRunnable.Request());
    }

    /**
     * Any failure is caught and printed, so GeofenceStateEvent(true) is posted only after the
     * coordinates have been stored.
     */
    private void loadGeofenceData () {
        Log.w(GeofenceData.TAG, "Trying to get geofence data from remote agent");
        try {
            com.velrovia.standby_vanilla.backend_entities.GeofenceData geofenceData = getGeofenceData();
            LAT = geofenceData.getLatitude();
            LONG = geofenceData.getLongitude();
            RADIUS = geofenceData.getRadius();
            getState().put("geo_lat", LAT);
            getState().put("geo_long", LONG);
            getState().put("geo_radius", RADIUS);
            Log.w(GeofenceData.TAG, "Geofence using data: Lat: " + LAT + ", Lng: " + LONG + ", Radius: " + RADIUS);
            BusProvider.getBus().post(new GeofenceStateEvent(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadLocationIdentifierInfo() {


        List<String> ssidsFromLI = new ArrayList<String>();


        List<LocationIdentifier> locationIdentifiers = null;

        // The first pass runs with retry 2. A 403 calls reconnect, and the loop runs once more
        // with retry 1. Success sets retry to 0 to end the loop. Unlike the other fetches, every
        // other error is swallowed here, leaving locationIdentifiers null and skipping both blocks
        // below.
        for (int retry = 2; retry > 0; retry--) {
            try {
               locationIdentifiers = RestApi.getInstance().getStandByApi().getLocationIdentifiers();
                retry = 0;
            } catch (RetrofitError e) {

                if (retry > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                }

            }

        }


        // The list goes to the state and, as JSON, to default preferences under
        // "settings_location_identifiers".
        if(locationIdentifiers != null) {
            getState().put(STATE_LOCATION_IDENTIFIERS_FIELD, locationIdentifiers);

            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor sharedPreferencesEditor = p.edit();

            try {
                // If serialization fails it is only printed, and the commit still runs without
                // that key.
                sharedPreferencesEditor.putString("settings_location_identifiers", JOM.getInstance().writeValueAsString(locationIdentifiers));
            } catch (Exception e) {
                e.printStackTrace();
            }



            sharedPreferencesEditor.commit();
        }


        // SSIDs from all identifiers are flattened into one list with duplicates kept. Identifiers
        // with ["a","b"] and ["b"] give ["a","b","b"].
        if(locationIdentifiers != null) {

            for (LocationIdentifier li : locationIdentifiers) {
                ssidsFromLI.addAll(li.getSsids());
            }

            getState().put(STATE_SSIDS_FIELD, ssidsFromLI);
        }


    }

    public String getDomain() {
        // Same two-attempt pattern, but any error other than a first-attempt 403 is rethrown to
        // the caller. Only the first element of the returned list is used.
        for (int retry = 2; retry > 0; retry--) {
            try {
                List<String> domain = RestApi.getInstance().getStandByApi().getDomain();

                return domain.get(0);
            } catch (RetrofitError e) {
                if (retry > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    throw e;
                }
            }

        }
        return null;
    }





    public void loadGroupMembers() {
        // No service is passed, and the runnable runs synchronously.
        GroupsMembersRefreshRunnable r = new GroupsMembersRefreshRunnable(
                this,
                new GroupsMembersRefreshRunnable.Request(),
                new GroupsMembersRefreshRunnable.Response(),
                null);
        r.run();
    }


    public com.velrovia.standby_vanilla.backend_entities.GeofenceData getGeofenceData() throws Exception {

        // A first-attempt 403 triggers reconnect and a second try; every other RetrofitError is
        // rethrown.
        for (int retry = 2; retry > 0; retry--) {

            try {
                return RestApi.getInstance().getStandByApi().getGeofenceData();

            } catch (RetrofitError e) {
                if (retry > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();

                } else {
                    throw e;
                }
            }


        }

        return null;
    }





    public void refreshCurrentTabData(long dateFrom, long dateTo, boolean withStates, boolean withAssemblies) throws Exception {
        long start = System.currentTimeMillis();

        Map<String, Object> response = new HashMap<String, Object>();

        // Two-attempt fetch; a 403 on the second attempt, or any other error, is rethrown.
        for (int retry = 2; retry > 0; retry--) {





            try {

                response = RestApi.getInstance().getStandByApi().getCurrent(dateFrom, dateTo, withStates, withAssemblies);

                retry = 0;
            } catch (RetrofitError e) {
                if (retry > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();

                } else {
                    throw e;
                }
            }


        }


        long now = System.currentTimeMillis();
        long took = now - start;
        Log.d(TAG, "Loading current data took " + took + " ms");


        // The three blocks below cache the response under "statelabels", "groupsweekbalance" and
        // "slots", the keys getCurrentTabData reads back.
        if (response != null) {


            Set<String> statelabels = new HashSet<String>();
            if (response.get("states") != null) {
                List<String> stateList = (List) response.get("states");
                if (stateList.size() > 0) {
                    statelabels.addAll(stateList);
                }
            }
            // The empty label is always added, so states ["available"] give {"available", ""}, and
            // a missing list gives {""}.
            if (!statelabels.contains("")) {
                statelabels.add("");
            }
            getState().put("statelabels", statelabels);


            // Stored as returned, including null when the response has no "balance" key.
            Map<String, List<Map<String, Object>>> perGroupBalance = (Map) response.get("balance");
            getState().put("groupsweekbalance", perGroupBalance);

            if (response.get("slots") != null) {
                ObjectMapper om = JOM.getInstance();

                // Converts in two steps: first to a list of maps, then each map to a Slot. Slots
                // are replaced only when the response carries "slots".
                List<HashMap<String, Object>> props = om.convertValue(response.get("slots"), List.class);
                List<Slot> slots = new ArrayList<Slot>();

                for (HashMap<String, Object> prop : props) {
                    Slot newSlot = om.convertValue(prop, Slot.class);
                    slots.add(newSlot);
                }

                getState().put("slots", slots);
            }
        }


    }

    /**
     * Rebuilds a map with the same keys as the server response, filled from the cached state.
     * Callers can then use cached data without a network call.
     */
    public Map<String, Object> getCurrentTabData() {

        Map<String, Object> currentTabData = new HashMap<String, Object>();

        currentTabData.put("states", getState().get("statelabels", new TypeUtil<Set<String>>() {
        }));
        currentTabData.put("balance", getState().get("groupsweekbalance", new TypeUtil<Map<String, List<Map<String, Object>>>>() {
        }));

        try {
            // Assemblies are cached only by refreshAssemblies, so a failed read is logged and the
            // key is left out of the map.
            List<AssemblyEntry> assemblies = getState().get("assemblies", new TypeUtil<LinkedList<AssemblyEntry>>() {
            });
            currentTabData.put("assemblies", assemblies);
        } catch (Exception e) {
            Log.w(TAG, "CurrentTabData response probably contains no 'assemblies' (on request), thats fine");
        }

        currentTabData.put("slots", getState().get("slots", new TypeUtil<List<Slot>>() {
        }));

        return currentTabData;
    }





    public List<AssemblyEntry> refreshAssemblies() throws Exception {

        List<Map<String, String>> asmsSimple = new ArrayList<Map<String, String>>();

        // Two-attempt fetch; a second 403 or any other error is rethrown before the state is
        // touched.
        for (int retry = 2; retry > 0; retry--) {
            try {
                asmsSimple = RestApi.getInstance().getStandByApi().getAssemblies();
                retry = 0;
            } catch (RetrofitError e) {
                if (retry > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    throw e;
                }
            }
        }

        List<AssemblyEntry> asms = new LinkedList<AssemblyEntry>();
        // Each map entry becomes one AssemblyEntry with the value passed first and the key second.
        // [{"k1":"v1","k2":"v2"}] gives (v1,k1) then (v2,k2).
        for (Map<String, String> entry : asmsSimple) {
            for (Map.Entry<String, String> asmEntry : entry.entrySet()) {
                AssemblyEntry newAsm = new AssemblyEntry(asmEntry.getValue(), asmEntry.getKey());
                asms.add(newAsm);
            }
        }

        getState().put("assemblies", asms);
        return asms;
    }

    public List<AssemblyEntry> getAssemblies() {
        return getState().get("assemblies", new TypeUtil<List<AssemblyEntry>>(){});
    }



    /**
     * Adds the incoming messages to those already stored, and the SortedSet decides ordering and
     * duplicates. If reading the state throws, only the incoming set is written. If messages is
     * null, the existing set is written back unchanged.
     */
    public void mergeMessagesToState(SortedSet<Message> messages) {
        L.d("Merge {0} messages into messages in the state", messages != null ? messages.size() : "null");

        SortedSet<Message> messageToWriteToState = null;

        try{

            messageToWriteToState = getMessagesFromState();
            if(messageToWriteToState == null) {
                messageToWriteToState = new TreeSet<>();
            }

            if(messages.size() > 0) {
                messageToWriteToState.addAll(messages);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if(messageToWriteToState == null) {
            messageToWriteToState = messages;
        }

        getState().put("messages",  messageToWriteToState);
    }

    /**
     * Replaces the stored messages wholesale, unlike mergeMessagesToState.
     */
    public void persistMessagesToState(SortedSet<Message> messages) {
        L.d("Persist {0} messages to State", messages != null ? messages.size() : "null");
        getState().put("messages",  messages);
    }

    public SortedSet<Message> getMessagesFromState() throws Exception {
        L.d("getMessagesFromState");
        return getState().get("messages", new TypeUtil<SortedSet<Message>>(){});
    }

    public void persistQuestionsToState(List<Question> questions) {
        L.d("Persist {0} questions to State", questions != null ? questions.size() : "null");
        getState().put("questions", questions);
    }

    public List<Question> getQuestionsFromState() {
        L.d("getQuestionsFromState");
        return getState().get("questions", new TypeUtil<List<Question>>(){});
    }



    // Fetch the state labels from the server and store them, together with the empty label, in the state
    public void refreshStateLabels() {


        try {

            Set<String> statelabels = new TreeSet<String>();

                // A first-attempt 403 triggers reconnect and a retry. Any other failure reaches
                // the outer catch, which only logs, so the previously stored labels stay.
                for (int retry = 2; retry > 0; retry--) {
                    try {
                        statelabels = RestApi.getInstance().getStandByApi().getStateLabels();
                        retry = 0;
                    } catch (RetrofitError e) {

                        if (retry > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                            RestApi.getInstance().reconnect();
                        } else {
                            throw e;
                        }
                    }
                }

                // Adds the empty label to the set returned by the API before storing it, matching
                // what refreshCurrentTabData stores.
                statelabels.add("");

                getState().put("statelabels", statelabels);

        } catch (Exception e) {
            Log.e(TAG, "failed to get state labels");
        }

    }

    public Set<String> getStateLabels() {
        Set<String> statelabels = getState().get("statelabels", new TypeUtil<Set<String>>(){});
        if(statelabels == null || statelabels.size() <= 1) { // <= 1 since the '' should always be available
            // The defaults are written back to state, so later reads find them without this
            // fallback.
            statelabels = new HashSet<String>();
            statelabels.add("available");
            statelabels.add("unavailable");
            statelabels.add("");
            getState().put("statelabels", statelabels);
        }
        return statelabels;
    }

    public void getCurrentAvailability() {
        getCurrentAvailability(true);
    }

    /**
     * Returns at once; the slot refresh and lookup run on a new thread. The event stays "unknown"
     * when there is no current slot or the JSON fails to parse. It is posted whenever
     * postTransitionEvent is true, even after such a failure.
     */
    public void getCurrentAvailability(final boolean postTransitionEvent) {
        Thread t = new Thread(new Runnable() {
            public void run() {


                String event = "unknown";
                try {
                    SlotRefreshRunnable r = new SlotRefreshRunnable(
                            MobileAgent.this,
                            new SlotRefreshRunnable.Request(),
                            new SlotRefreshRunnable.Response(),
                            null,
                            new Storage(MobileAgent.context.getApplicationContext(), "standby", 1));
                    r.run();


                    if (MobileAgent.this.getCurrentSlot() != null) {
                        // The slot value holds Availability JSON.
                        Availability curAvail = new ObjectMapper().readValue(MobileAgent.this.getCurrentSlot().getValue(), Availability.class);
                        Log.w(TAG, "Current slot status: " + curAvail.getEvent());
                        event = curAvail.getEvent();
                    }

                    Log.w(TAG, "Current slot status: " + event);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (postTransitionEvent) {
                    BusProvider.getBus().post(new GeofenceTransitionUserAvailability(event));
                }
            }
        });


        t.start();
    }


    /**
     * Waits at most 10 seconds for the slot refresh. After that it reads whatever current slot the
     * state holds, while the thread may still be running.
     */
    public Availability getLastKnownCurrentAvailability() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                SlotRefreshRunnable r = new SlotRefreshRunnable(
                        MobileAgent.this,
                        new SlotRefreshRunnable.Request(),
                        new SlotRefreshRunnable.Response(),
                        null,
                        new Storage(MobileAgent.context.getApplicationContext(), "standby", 1));
                r.run();
            }
        });


        t.start();

        try {
            t.join(10000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(getCurrentSlot() != null) {
            try {
                Availability curAvail = new ObjectMapper().readValue(getCurrentSlot().getValue(), Availability.class);
                Log.w(TAG, "Current slot status: " + curAvail.getEvent());
                return curAvail;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when there is no current slot or its value fails to parse.
        return new Availability();

    }

    /**
     * A stored slot counts only while now lies between start and end, both inclusive. With start
     * 100 and end 200, a now of 200 returns it and 201 returns null.
     */
    private Slot getCurrentSlot() {
        Slot currentSlot = getState().get(STATE_CURRENTSLOT, Slot.class);
        long nowMillis = System.currentTimeMillis();
        if (currentSlot != null && currentSlot.getStart() <= nowMillis && currentSlot.getEnd() >= nowMillis) {
            return currentSlot;
        } else {
            return null;
        }
    }

    /**
     * Stores the credentials and resource in this user's state; getPassword reads the password
     * back from here.
     */
    public void setAccount(String xmppUserName, String xmppPassword, String xmppResource) {
        State agentState = getState();

        agentState.put(STATE_XMPPUSERNAME, xmppUserName);
        agentState.put(STATE_XMPPPASSWORD, xmppPassword);
        agentState.put("agent_resource", xmppResource);
    }

    public void removeAccount(String xmppUserName, String xmppPassword) {
        State agentState = getState();

        agentState.remove(STATE_XMPPUSERNAME);
        agentState.remove(STATE_XMPPPASSWORD);
        agentState.remove("agent_resource");
    }



    /**
     * Built once from the username at first call. If this runs before connect(), the reference is
     * bound to the empty username and is not rebuilt later.
     */
    public State getState() {
        if (_stateReference == null)
            _stateReference = new State(context, getUsername());
        return _stateReference;
    }


    public String getDataType() {
        return "android";
    }

}
