/*
 * Builds the server picker from the known backends and the stored endpoint, checks the typed user
 * name and PIN, then stores the chosen endpoint. It posts a LoginEvent once StandByService is
 * started and handed over by requestService. The status line shows the text for a LOGIN_STATE__*
 * value, taken from the intent at creation, from a new intent or from a LoginStateChangeEvent. On
 * success it instead opens the screen that LoaderActivity.nextScreen picks and closes itself.
 * Choosing the entry without an endpoint opens a dialog; the address typed there is inserted
 * before that entry and used to log in at once.
 */
package com.velrovia.standby_vanilla.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.ServersAdapter;
import com.velrovia.standby_vanilla.events.LoginEvent;
import com.velrovia.standby_vanilla.events.LoginStateChangeEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppConfig;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.Cryptography;
import com.velrovia.standby_vanilla.util.StartServiceUtil;
import com.velrovia.standby_vanilla.views.LoginEditTextView;
import com.velrovia.standby_vanilla.views.LoginSpinner;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Login with user name, PIN and server. Posts a LoginEvent for StandByService and shows the
 * outcome carried by LoginStateChangeEvent or the loginrefer extra.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Passed to startStandByService when the login starts the service.
     */
    private static final String TAG = LoginActivity.class.getCanonicalName();

    /**
     * The last server entry; it has no endpoint and asks for a server address.
     */
    private static final String OTHER_SERVER = "Other server...";

    /**
     * A state missing from this map, or a null state when the intent has no extra, yields a null
     * text, which leaves the status line empty.
     */
    private static final HashMap<String, String> STATE_TEXTS = new HashMap<>();
    static {
        STATE_TEXTS.put(StandByService.LOGIN_STATE__NOCREDENTIALS, "Log in with your user name and PIN");
        STATE_TEXTS.put(StandByService.LOGIN_STATE__FAILED, "Login failed: check your user name, PIN and server");
        STATE_TEXTS.put(StandByService.LOGIN_STATE__FAILED_SYSTEM, "Login failed: system error, please try again later");
        STATE_TEXTS.put(StandByService.LOGIN_STATE__LOGOUT, "You have been logged out");
    }

    private SharedPreferences mPrefs;
    private LoginEditTextView mUsername;
    private LoginEditTextView mPassword;
    private LoginSpinner mServer;
    private TextView mStatus;
    /**
     * Each entry maps "name" to the shown label and "endpoint" to the URL, or to null for the
     * "other" entry. Entries added after the adapter is built are followed by
     * notifyDataSetChanged.
     */
    private final ArrayList<HashMap<String, Object>> mServers = new ArrayList<>();
    private ServersAdapter mServersAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mUsername = findViewById(R.id.login_username);
        mPassword = findViewById(R.id.login_password);
        mServer = findViewById(R.id.login_server);
        mStatus = findViewById(R.id.login_status);

        // The known backends, or only those of the forced type. Without a forced backend, a stored
        // endpoint that is not among them (one typed earlier) comes first and "other" comes last.
        // The stored endpoint is selected, else the preferred server name, else the first entry.
        String stored = mPrefs.getString(StandByService.HTTP_ENDPOINT, "");
        String[][] known = {
                {StandByService.HTTP_ENDPOINT_NEW_SB_BE, "new"},
                {StandByService.HTTP_ENDPOINT_OLD_SB_BE, "old"},
                {StandByService.HTTP_ENDPOINT_OLD_SB_BE2, "old"}};
        for (String[] host : known) {
            // Example: with a forced backend of type "old", the "new" row is skipped, the two old
            // hosts remain, and no "other" entry is added below.
            if (!AppConfig.ACTIVITY_LOGIN_FORCE_BACKEND || host[1].equals(AppConfig.ACTIVITY_LOGIN_FORCE_BACKEND_TYPE)) {
                mServers.add(server(host[0], "https://" + host[0]));
            }
        }
        // Looked up before "other" or a typed entry is added. It is -1 when the stored endpoint,
        // or an empty one, matches no known endpoint.
        int position = indexOf("endpoint", stored);
        if (!AppConfig.ACTIVITY_LOGIN_FORCE_BACKEND) {
            mServers.add(server(OTHER_SERVER, null));
            if (position < 0 && !stored.equals("")) {
                // A stored address typed earlier serves as both name and endpoint and goes to
                // index 0, shifting the known entries down by one.
                mServers.add(0, server(stored, stored));
                position = 0;
            }
        }
        if (position < 0) {
            // With a forced backend, a stored endpoint outside it is never added, so this fallback
            // also covers that case.
            position = Math.max(indexOf("name", AppConfig.ACTIVITY_LOGIN_PREFERRED_SERVER_NAME), 0);
        }
        mServersAdapter = new ServersAdapter(this, mServers);
        mServer.setAdapter(mServersAdapter);
        mServer.setSelection(position);

        findViewById(R.id.login_button).setOnClickListener(v -> login());
        showState(getIntent().getStringExtra(StandByService.LOGIN_STATE_FIELDNAME));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showState(intent.getStringExtra(StandByService.LOGIN_STATE_FIELDNAME));
    }

    /**
     * A null endpoint marks the entry that asks for an address.
     */
    private static HashMap<String, Object> server(String name, String endpoint) {
        HashMap<String, Object> server = new HashMap<>();
        server.put("name", name);
        server.put("endpoint", endpoint);
        return server;
    }

    /**
     * Compares with Objects.equals, so a null value finds the "other" entry; returns the first
     * match or -1.
     */
    private int indexOf(String key, String value) {
        for (int i = 0; i < mServers.size(); i++) {
            if (Objects.equals(mServers.get(i).get(key), value)) {
                return i;
            }
        }
        return -1;
    }

    private void showState(String state) {
        mStatus.setText(STATE_TEXTS.get(state));
    }

    private void login() {
        // The "other" entry has a null endpoint, so pressing login with it selected opens the
        // address dialog instead.
        Object endpoint = mServersAdapter.getItem(mServer.getSelectedItemPosition()).get("endpoint");
        if (endpoint == null) {
            askServer();
            return;
        }

        // Only the user name is trimmed; the PIN is used exactly as typed.
        String username = mUsername.getText().toString().trim();
        String pin = mPassword.getText().toString();
        // StandByService ignores a login without user name or password, so it is refused here.
        if (username.equals("") || pin.equals("")) {
            showState(StandByService.LOGIN_STATE__FAILED);
            return;
        }

        // commit writes synchronously, so the endpoint is stored before the event exists, and it
        // becomes the entry preselected on the next visit.
        mPrefs.edit().putString(StandByService.HTTP_ENDPOINT, endpoint.toString()).commit();
        mStatus.setText(R.string.loading_dialog_please_wait);

        // The PIN is sent as its MD5; the typed PIN travels as the original password.
        final LoginEvent event = new LoginEvent(username, Cryptography.md5(pin), pin, endpoint.toString(),
                mPrefs.getString(StandByService.LOGIN_LOCATION_LEVEL, ""), "LoginActivity");

        // Started as well as bound, so the service outlives this screen.
        StartServiceUtil.startStandByService(this, new Intent(this, StandByService.class), TAG);
        // The post waits until requestService hands over the service.
        requestService(service -> BusProvider.getBus().post(event));
    }

    /**
     * Asks for a server address, adds it as an entry before "other", selects it and logs in.
     */
    private void askServer() {
        final LoginEditTextView input = new LoginEditTextView(this);
        input.setId(R.id.login_server);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this)
                .setTitle(OTHER_SERVER)
                .setView(input)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    String url = input.getText().toString().trim();
                    // An empty address closes the dialog with nothing added and no login.
                    if (url.equals("")) {
                        return;
                    }
                    // Inserted at size-1 so "other" stays last, leaving the new entry at size-2
                    // after the insert. Example: three known entries plus other make 4; the
                    // address goes to index 3, other moves to 4, and 5-2=3 is selected.
                    mServers.add(mServers.size() - 1, server(url, url));
                    mServersAdapter.notifyDataSetChanged();
                    mServer.setSelection(mServers.size() - 2);
                    login();
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    @Subscribe
    public void onLoginStateChange(LoginStateChangeEvent event) {
        // The constant comes first, so a null state falls through to showState instead of
        // throwing.
        if (StandByService.LOGIN_STATE__SUCCESS.equals(event.getState())) {
            // nextScreen's CLEAR_TOP and SINGLE_TOP flags are kept; the success state and the
            // first-login flag travel as extras.
            startActivity(LoaderActivity.nextScreen(this)
                    .putExtra(StandByService.LOGIN_STATE_FIELDNAME, StandByService.LOGIN_STATE__SUCCESS)
                    .putExtra(MainActivity.IS_FIRST_TIME_LOGIN, true));
            finish();
        } else {
            showState(event.getState());
        }
    }
}
