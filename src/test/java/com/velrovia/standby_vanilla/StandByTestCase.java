package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.events.LoginEvent;
import com.velrovia.standby_vanilla.events.LoginStateChangeEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.Cryptography;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Base of the app's tests: the backend stand-in on a free port with the app pointed at it
 * (pref http_api_endpoint), services run as the phone would, and waiting for worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandByTestCase {

    protected Context context;
    protected BackendServer backend;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        context = RuntimeEnvironment.getApplication();
        new AppSettings(context); // AppSettings keeps its preferences in a static: point it at this test's context
        // Spinners tell their listener of a new selection later, as on a phone (Robolectric does it at
        // once by default, so AgendaEditActivity's two listeners would call each other forever).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        backend = BackendServer.launch(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(StandByService.HTTP_ENDPOINT, endpoint()).commit();
    }

    @After
    public void stopAll() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isDestroyed()) activities.get(i).pause().stop().destroy();
        }
        for (ServiceController<?> service : services) service.destroy();
        Crouton.cancelAllCroutons(); // the next test's croutons would wait for these
        backend.stop();
        // The app's process would end here; its bus is static and outlives the test. Fragments that stay on
        // it after they are destroyed (the app never takes them off) must not take the next test's events.
        try {
            Field registered = BusProvider.getBus().getClass().getDeclaredField("registered");
            registered.setAccessible(true);
            for (Object subscriber : new ArrayList<>((Set<?>) registered.get(BusProvider.getBus()))) {
                BusProvider.getBus().unregister(subscriber);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected String endpoint() {
        return "http://127.0.0.1:" + backend.getPort();
    }

    /** Creates and starts a service as the system would; it is destroyed after the test. */
    protected <T extends Service> T startService(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /**
     * Creates, starts and resumes an activity as the system would (intent null: the launch intent); it is
     * destroyed after the test, as a live one would still take the bus's events in the next test.
     */
    protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller;
    }

    /** Logs in through StandByService.connect with the LoginEvent that LoginActivity posts; returns the outcome. */
    protected String login(StandByService service, String user, String pin) {
        final String[] state = {null};
        Object listener = new Object() {
            @Subscribe
            public void onLoginStateChange(LoginStateChangeEvent e) {
                state[0] = e.getState();
            }
        };
        BusProvider.getBus().register(listener);
        service.connect(new LoginEvent(user, Cryptography.md5(pin), pin, endpoint(), "", "test"));
        waitUntil(() -> state[0] != null, 30);
        BusProvider.getBus().unregister(listener);
        return state[0];
    }

    /** Lets activities bind this service as BaseActivity does. */
    protected void bind(StandByService service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, StandByService.class), service.onBind(null));
    }

    /** Starts StandByService, logs the user in (asserting success) and lets activities bind it. */
    protected StandByService loggedIn(String user, String pin) {
        StandByService service = startService(StandByService.class, new Intent());
        assertEquals(StandByService.LOGIN_STATE__SUCCESS, login(service, user, pin));
        bind(service);
        return service;
    }

    /** The next activity of this class that the app started, skipping the others it started before; null if none. */
    protected Intent nextStarted(Class<? extends Activity> cls) {
        for (Intent i; (i = shadowOf((Application) context).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Runs the main looper (worker threads post to it) until the condition holds; fails after the given seconds. */
    protected void waitUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Another user's phone sends alarm template p1 (to Ploeg Noord: anna, bram, carla) with this feed; returns the incident id. */
    protected String alarmFrom(String user, String pin, String feed) throws IOException {
        ObjectMapper json = new ObjectMapper();
        String session = json.readTree(call("POST", "/login", null, json.writeValueAsString(Map.of("uuid", user, "pass", Cryptography.md5(pin)))))
                .get("X-SESSION_ID").asText();
        return json.readTree(call("POST", "/incident/preset/p1", session, "{\"feed\":" + feed + "}")).get(0).asText();
    }

    private String call(String method, String path, String session, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint() + path).openConnection();
        c.setRequestMethod(method);
        if (session != null) c.setRequestProperty("X-SESSION_ID", session);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps the item with this name in the navigation drawer (BaseActivity's drawer menu). */
    protected void drawer(Activity activity, String name) {
        ListView menu = activity.findViewById(R.id.drawer_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i) instanceof Map && name.equals(((Map<?, ?>) menu.getItemAtPosition(i)).get("name"))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + name);
    }

    /** Taps the dashboard page's tile that calls this method of the page's "Android" bridge. */
    protected static void tapTile(Activity main, String method) throws ReflectiveOperationException {
        Object bridge = shadowOf((WebView) main.findViewById(R.id.wv)).getJavascriptInterface("Android");
        Method call = bridge.getClass().getMethod(method);
        call.setAccessible(true);
        call.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text shown under the view, one text view a line. */
    protected static String shownText(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(shownText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Taps the row of the list that shows this text. */
    protected static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownText(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + shownText(list));
    }

    /** The next activity this one started, past the battery-optimisation requests that the requirement checks make. */
    protected static Intent nextStarted(Activity activity) {
        Intent next;
        do next = shadowOf(activity).getNextStartedActivity();
        while (next != null && Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(next.getAction()));
        return next;
    }
}
