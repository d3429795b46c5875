package com.velrovia.standby_vanilla.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.arubanetworks.meridian.editor.EditorKey;
import com.arubanetworks.meridian.location.MeridianLocation;
import com.arubanetworks.meridian.location.MeridianLocationManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Tasks;
import com.velrovia.standby_vanilla.service.GeofenceTransitionsIntentService;
import com.velrovia.standby_vanilla.service.MeridianBeaconScanService;
import com.velrovia.standby_vanilla.service.MultiGeofenceService;
import com.velrovia.standby_vanilla.service.StandByService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import nl.dorvonex.bluenet.ble.extended.structs.BleDevice;
import nl.dorvonex.bluenet.service.BleScanService;

import backend.BackendServer;

/**
 * Runs the app as a phone would (run-app.sh, README "Start the app"): the backend stand-in on a free
 * port as the stored server, the launcher activity, the services the app starts or binds, and the
 * steps read from the file named by -Dsteps or from standard input. Not a test: surefire skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppDriver.SystemBind.class, AppDriver.Browser.class, AppDriver.PlayServices.class, AppDriver.PermissionDialog.class,
        AppDriver.PlayLocation.class, AppDriver.MapScreen.class})
public class AppDriver {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The activity stack, top first. */
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /** The binder each service gave its first bind. */
    private final Map<ComponentName, IBinder> binders = new HashMap<>();
    /** Binds, which Robolectric lists with the starts. */
    private final List<Intent> binds = new ArrayList<>();
    /** The services started and not stopped since, and the service each open connection is bound to. */
    private final Set<ComponentName> started = new HashSet<>();
    private final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private static AppDriver phone;
    private Intent main;
    private int startId, toasts;
    private long lastSlice = System.nanoTime();

    @Test
    public void run() throws Exception {
        // --- The phone: a camera, Bluetooth and Bluetooth LE switched on, a paired LE alarm button.
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA,
                PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_BLUETOOTH_LE, PackageManager.FEATURE_WIFI}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        alarmButton = bluetooth.getRemoteDevice("C2:00:00:00:00:0B");
        shadowOf(alarmButton).setName("Alarm button");
        shadowOf(alarmButton).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(alarmButton).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bluetooth).setBondedDevices(Set.of(alarmButton));
        moveTo(START);
        // ---
        // A phone calls onServiceDisconnected only when the service's process dies, not on unbindService.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The screen is drawn frame by frame as on a phone, and what animates while drawn moves on (drawers,
        // scrolling, a view that animates out after it was removed).
        ShadowView.setUseRealDrawTraversals(true);
        BackendServer backend = BackendServer.launch(0);
        String endpoint = "http://127.0.0.1:" + backend.getPort();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(StandByService.HTTP_ENDPOINT, endpoint).commit();
        phone = this;
        // The installed app is signed (View logs and Report issue list the signatures).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("00")};
        main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("backend stand-in at " + endpoint + "; opening " + launcher.activityInfo.name);
        startActivity(new Intent(main));
        settle();
        screen();

        String file = System.getProperty("steps");
        BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] step = line.split("\\s+", 2);
            System.out.println("\n> " + line);
            try {
                slice(); // the time since the last step passes before this one (typed steps come late)
                System.out.println(step(step[0], step.length > 1 ? step[1] : ""));
                settle();
            } catch (Exception | Error e) {
                System.out.println("! " + e);
                e.printStackTrace();
            }
            screen();
        }
        backend.stop();
    }

    private String step(String command, String arg) throws Exception {
        if (pendingPermissions() != null && command.matches("tap|longtap|type|drawer|menu|page")) {
            return "the permission dialog covers the screen: allow or deny first";
        }
        switch (command) {
            case "tap":
                return tap(root(), arg);
            case "type": {
                String[] a = arg.split("\\s+", 2);
                View v = reach(root(), a[0]);
                if (!(v instanceof TextView)) return "no text field " + a[0];
                ((TextView) v).setText(a.length > 1 ? a[1] : "");
                return "typed into " + a[0];
            }
            case "back": {
                Dialog d = dialog();
                View popup = popup();
                if (popup != null) close(popup);
                else if (d != null) d.onBackPressed();
                else if (!stack.isEmpty()) stack.getFirst().get().onBackPressed();
                return "pressed back";
            }
            case "drawer": {
                DrawerLayout drawer = first(root(), DrawerLayout.class);
                if (drawer == null) return "no drawer";
                drawer.openDrawer(GravityCompat.START);
                settle();
                return "opened the drawer; " + tap(drawer, arg);
            }
            case "menu":
                return menu(arg);
            case "wait":
                pump(Math.round(Double.parseDouble(arg) * 1000));
                return "waited " + arg + " s";
            case "alarms": {
                ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
                List<String> fired = new ArrayList<>();
                for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                    fired.add(alarm.operation != null ? String.valueOf(shadowOf(alarm.operation).getSavedIntent()) : "listener");
                    alarms.fireAlarm(alarm);
                }
                return "fired " + fired.size() + " alarms " + fired;
            }
            case "longtap": {
                View v = reach(root(), arg);
                if (v == null) return "nothing to long-tap: " + arg;
                touch(v, ViewConfiguration.getLongPressTimeout() + 300);
                return "long-tapped " + arg;
            }
            case "scroll":
                return reach(root(), arg) != null ? "scrolled to " + arg : "nothing to scroll to: " + arg;
            case "notification":
                return notification(arg);
            case "launch":
                // The launcher icon: opens the app when it is closed, else shows it as it was.
                if (stack.isEmpty()) startActivity(new Intent(main));
                return "tapped the app's icon";
            case "restart": {
                // The phone ends the app's process: its activities and services go, stored preferences stay.
                while (!stack.isEmpty()) end(stack.getFirst());
                ShadowDialog.reset(); // its windows go with it
                for (ServiceController<? extends Service> s : services.values()) s.destroy();
                services.clear();
                binders.clear();
                binds.clear();
                started.clear();
                connections.clear();
                asked.clear();
                while (shadowOf(app).getNextStartedService() != null) continue;
                while (shadowOf(app).getNextStartedActivity() != null) continue;
                return "the app's process ended";
            }
            case "broadcast":
                return broadcast(arg);
            case "screen":
                return "the screen:";
            case "shot":
                return shot(arg);
            case "allow":
            case "deny":
                return answerPermissions(command.equals("allow"));
            case "wifi":
                return wifi(arg.split("\\s+"));
            case "geofence":
                return geofence(arg.split("\\s+"));
            case "beacon":
                return beacon(arg.split("\\s+"));
            case "meridian":
                return meridian(arg);
            case "button":
                return button();
            case "photo":
                return photo(arg);
            case "widget":
                return widget(arg.split("\\s+", 2));
            case "page":
                return page(arg.split("\\s+", 2));
            default:
                return "unknown step; steps: tap, longtap, scroll, type, back, drawer, menu, wait, alarms, notification, launch,"
                        + " restart, broadcast, screen, shot, allow, deny, wifi, geofence, beacon, meridian, button, photo, widget,"
                        + " page";
        }
    }

    /** Lets the phone run for the given real time: the main looper's clock follows it, worker threads run. */
    private void pump(long millis) throws Exception {
        long end = System.nanoTime() + millis * 1_000_000;
        while (System.nanoTime() < end) slice();
    }

    /**
     * Lets the phone run until the main looper has had nothing to do for a second, at most 5 s: a ticking
     * countdown keeps it busy, and the user may act before it ends.
     */
    private void settle() throws Exception {
        long end = System.nanoTime() + 5_000_000_000L, quiet = System.nanoTime() + 1_000_000_000L;
        while (System.nanoTime() < quiet && System.nanoTime() < end) {
            if (slice()) quiet = System.nanoTime() + 1_000_000_000L;
        }
    }

    /** The next 20 ms or so; true when the main looper, a service or an activity had work. */
    private boolean slice() throws Exception {
        Thread.sleep(20);
        long now = System.nanoTime(), elapsed = (now - lastSlice) / 1_000_000;
        lastSlice = now;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long next = looper.getNextScheduledTaskTime().toMillis();
        boolean busy = next > 0 && next <= SystemClock.uptimeMillis() + elapsed;
        looper.idleFor(Duration.ofMillis(elapsed));
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) {
            if (!binds.remove(i)) startService(i);
        }
        // A service ends once it is stopped (stopService, stopSelf) or was only bound, and no connection is bound to it.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; busy = true) started.remove(name(i));
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> s : new ArrayList<>(services.entrySet())) {
            if (shadowOf(s.getValue().get()).isStoppedBySelf()) {
                started.remove(s.getKey());
                ReflectionHelpers.setField(shadowOf(s.getValue().get()), "selfStopped", false);
            }
            if (started.contains(s.getKey()) || connections.containsValue(s.getKey())) continue;
            services.remove(s.getKey());
            binders.remove(s.getKey());
            s.getValue().destroy();
            busy = true;
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; busy = true) startActivity(i);
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) continue;
            end(c);
            if (!stack.isEmpty()) front(stack.getFirst());
            busy = true;
        }
        return busy;
    }

    /** Creates the service on its first start or bind, then runs the start. */
    private void startService(Intent intent) throws Exception {
        started.add(name(intent));
        service(intent).withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Opens an activity of the app as Android does: CLEAR_TOP (and single task) finishes the activities above an
     * open one of its class, and that one too unless it is single top; a single top one on top gets the intent,
     * brought back to the front when it was stopped; else a new one opens. Others leave the app.
     */
    private void startActivity(Intent intent) throws Exception {
        if (PERMISSION_DIALOG.equals(intent.getAction())) return; // the system's dialog: allow / deny answer it
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("(leaves the app: " + describe(intent) + ")");
            return;
        }
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        int mode = info.activityInfo.launchMode;
        boolean singleTask = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = singleTask || mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        ActivityController<? extends Activity> open = stack.stream().filter(c -> c.get().getClass() == cls).findFirst().orElse(null);
        if (open != null && (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            while (stack.getFirst() != open) end(stack.getFirst());
            if (!singleTop) end(open);
        }
        ActivityController<? extends Activity> top = stack.peekFirst();
        if (top != null && top.get().getClass() == cls && singleTop) {
            if (state(top).equals("STOPPED")) top.restart();
            top.newIntent(intent);
            front(top);
            return;
        }
        if (top != null && state(top).equals("RESUMED")) top.pause();
        stack.addFirst(Robolectric.buildActivity(cls, intent).setup());
        if (top != null && !state(top).equals("STOPPED")) top.stop();
    }

    /** The activity's lifecycle state as its controller has it (RESUMED, PAUSED, STOPPED, ...). */
    private static String state(ActivityController<? extends Activity> c) {
        return String.valueOf((Object) ReflectionHelpers.getField(c, "currentState"));
    }

    /** Takes the activity off the stack and destroys it, pausing and stopping it first where it still runs. */
    private void end(ActivityController<? extends Activity> c) {
        stack.remove(c);
        if (state(c).equals("RESUMED")) c.pause();
        if (!state(c).equals("STOPPED")) c.stop();
        c.destroy();
    }

    /** Brings the activity to the front: restarted when it was stopped, then resumed. */
    private static void front(ActivityController<? extends Activity> c) {
        if (state(c).equals("STOPPED")) c.restart();
        if (!state(c).equals("RESUMED")) c.resume();
    }

    /** The intent as the system's log shows it, with its extras; a chooser with the intent it offers. */
    private static String describe(Intent intent) {
        Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && offered != null) return "a chooser for " + describe(offered);
        StringBuilder s = new StringBuilder(new Intent(intent).replaceExtras((Bundle) null).toString());
        if (intent.getExtras() != null) {
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                Object v = intent.getExtras().get(key);
                String text = v instanceof Object[] ? Arrays.deepToString((Object[]) v) : String.valueOf(v);
                s.append("\n    ").append(key).append(" = ").append(text.length() > 500 ? text.substring(0, 500) + "..." : text);
            }
        }
        return s.toString();
    }

    private ComponentName name(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent()
                : app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
    }

    /** The running service, created (without a start) if it does not run yet. */
    private ServiceController<? extends Service> service(Intent intent) throws Exception {
        ComponentName name = name(intent);
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        return service;
    }

    /** A bind: creates the service if need be and asks it once for the binder its connections get. */
    private void bind(Intent intent, ServiceConnection connection) throws Exception {
        ServiceController<? extends Service> service = service(intent);
        ComponentName name = name(intent);
        if (!binders.containsKey(name)) binders.put(name, service.get().onBind(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binders.get(name));
        binds.add(intent);
        connections.put(connection, name);
    }

    /** The system's side of bindService and unbindService, which Robolectric leaves to the test. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class SystemBind extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            try {
                phone.bind(intent, connection);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            phone.connections.remove(connection);
            super.unbindService(connection);
        }
    }

    /** Google Play services, which the phone has installed (the app checks for it before geofencing). */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Play services' location APIs on a phone with location on: the settings check passes, geofences are added and
     * removed, and fixes (the last known one, and one for each request of updates) give the phone's place.
     */
    @Implements(LocationServices.class)
    public static class PlayLocation {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return api(FusedLocationProviderClient.class);
        }

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return api(FusedLocationProviderClient.class);
        }

        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context) {
            return api(GeofencingClient.class);
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Context context) {
            return api(SettingsClient.class);
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            return api(SettingsClient.class);
        }

        private static <T> T api(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
                switch (m.getName()) {
                    case "getLastLocation":
                        return Tasks.forResult(phone.place());
                    case "requestLocationUpdates":
                        if (args[1] instanceof LocationCallback) {
                            LocationCallback callback = (LocationCallback) args[1];
                            new Handler(args[2] != null ? (Looper) args[2] : Looper.getMainLooper())
                                    .post(() -> callback.onLocationResult(LocationResult.create(List.of(phone.place()))));
                        }
                        return Tasks.forResult(null);
                    case "removeLocationUpdates":
                    case "addGeofences":
                    case "removeGeofences":
                        return Tasks.forResult(null);
                    case "checkLocationSettings":
                        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
                    default:
                        return object(proxy, m, args);
                }
            }));
        }
    }

    /** Object's own methods for a stand-in made with Proxy. */
    private static Object object(Object proxy, Method m, Object[] args) {
        switch (m.getName()) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "stand-in " + proxy.getClass().getInterfaces()[0].getSimpleName();
            default:
                throw new UnsupportedOperationException(m.getName() + " is not on this phone");
        }
    }

    /** The phone's place, where it starts and where an exited geofence leaves it: in Amsterdam, outside every geofence. */
    private static final double[] START = {52.3676, 4.9041};
    private double[] place = START;

    /** A fix of the phone's place, as Play services and the location manager give it. */
    private Location place() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The phone moves there: the location manager's providers report it too. */
    private void moveTo(double[] where) {
        place = where;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = place();
            fix.setProvider(provider);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        }
    }

    /**
     * The map screen (SupportMapFragment). Play services draws maps, which is not rebuilt here: the fragment shows a
     * plain stand-in map, a text that lists what the app draws on it (markers, circles, the camera), and the app's
     * callbacks get a GoogleMap whose renderer is that stand-in.
     */
    @Implements(SupportMapFragment.class)
    public static class MapScreen {
        private TextView map;

        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            map = new TextView(inflater.getContext());
            map.setBackgroundColor(0xFFE0EED8);
            map.setTextColor(0xFF202020);
            map.setText("[map]");
            return map;
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            for (Field f : CameraUpdateFactory.class.getDeclaredFields()) {
                if (f.getType() == ICameraUpdateFactoryDelegate.class) ReflectionHelpers.setStaticField(f, renderer(f.getType(), this));
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap((IGoogleMapDelegate) renderer(IGoogleMapDelegate.class, this))));
        }

        /** The renderer's side of the map and of what is drawn on it: it writes each drawing into the map's text. */
        private static Object renderer(Class<?> type, MapScreen screen) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
                String drawn = null;
                switch (m.getName()) {
                    case "addMarker":
                        drawn = "marker " + ((MarkerOptions) args[0]).getTitle() + " at " + at(((MarkerOptions) args[0]).getPosition());
                        break;
                    case "addCircle":
                        drawn = "circle at " + at(((CircleOptions) args[0]).getCenter()) + ", radius " + ((CircleOptions) args[0]).getRadius() + " m";
                        break;
                    case "moveCamera":
                    case "animateCamera":
                    case "animateCameraWithCallback":
                    case "animateCameraWithDurationAndCallback":
                        drawn = "camera " + ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                        break;
                    case "setMyLocationEnabled":
                        drawn = (boolean) args[0] ? "my location at " + at(new LatLng(phone.place[0], phone.place[1])) : null;
                        break;
                    case "newLatLng":
                    case "newLatLngZoom":
                        return ObjectWrapper.wrap("on " + at((LatLng) args[0]) + (args.length > 1 ? ", zoom " + args[1] : ""));
                    case "newLatLngBounds":
                    case "newLatLngBoundsWithSize":
                        return ObjectWrapper.wrap("on " + at(((LatLngBounds) args[0]).southwest) + " to " + at(((LatLngBounds) args[0]).northeast));
                    case "setOnMapLoadedCallback": // the map has loaded: the callback's one method
                        for (Method loaded : m.getParameterTypes()[0].getDeclaredMethods()) {
                            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(args[0], loaded.getName()));
                        }
                        return null;
                    case "hashCode":
                    case "equals":
                    case "toString":
                        return object(proxy, m, args);
                }
                if (drawn != null && screen.map != null) screen.map.append("\n" + drawn);
                Class<?> r = m.getReturnType();
                return r.isInterface() ? renderer(r, screen) : ReflectionHelpers.defaultValueForType(r.getName());
            });
        }

        private static String at(LatLng p) {
            return String.format(java.util.Locale.ROOT, "%.5f, %.5f", p.latitude, p.longitude);
        }
    }

    /** A finger on the middle of the view's visible part: down, held for the given time, up. */
    private void touch(View v, long hold) throws Exception {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        long down = SystemClock.uptimeMillis();
        float x = r.exactCenterX(), y = r.exactCenterY();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        pump(hold);
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view, else swipes the lists and scroll views on screen, down then up, a page at a time until it shows. */
    private View reach(View root, String what) {
        View v = find(root, what);
        for (int dir : new int[] {1, -1}) {
            for (int i = 0; v == null && i < 100 && swipe(root, dir); i++) v = find(root, what);
        }
        return v;
    }

    /** Moves the first list or scroll view that can go further that way on by most of its height; false if none can. */
    private boolean swipe(View root, int dir) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            if (!v.canScrollVertically(dir)) continue;
            if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(dir * v.getHeight() * 2 / 3);
            else v.scrollBy(0, dir * v.getHeight() * 2 / 3);
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        return false;
    }

    /** Taps a notification (its content intent) or one of its buttons: the system sends the PendingIntent. */
    private String notification(String what) throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification s : manager.getActiveNotifications()) {
            Notification n = s.getNotification();
            if (what.equalsIgnoreCase(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(s.getTag(), s.getId());
                if (n.contentIntent == null) return "the notification does nothing";
                n.contentIntent.send();
                return "tapped the notification " + what;
            }
            for (Notification.Action a : n.actions != null ? n.actions : new Notification.Action[0]) {
                if (what.equalsIgnoreCase(String.valueOf(a.title))) {
                    a.actionIntent.send();
                    return "tapped the notification's button " + what;
                }
            }
        }
        return "no notification or button " + what;
    }

    /** The system's broadcast to the app's receivers: numbers as ints; a media button is the headset's key-down. */
    private String broadcast(String arg) {
        String[] a = arg.split("\\s+");
        Intent intent = new Intent(a[0]);
        for (int i = 1; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        if (Intent.ACTION_MEDIA_BUTTON.equals(a[0])) {
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        }
        app.sendBroadcast(intent);
        return "sent " + intent;
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** What takes touches: an open popup window, else the open dialog, else the top activity. */
    private View root() {
        Dialog d = dialog();
        View popup = popup();
        return popup != null ? popup : d != null ? d.getWindow().getDecorView() : stack.getFirst().get().getWindow().getDecorView();
    }

    /** The popup window shown last (a drop-down list, the overflow menu): a sub-window of the screen. */
    private static View popup() {
        View popup = null;
        for (View w : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews()) {
            if (w.isShown() && subWindow(w)) popup = w;
        }
        return popup;
    }

    private static boolean subWindow(View window) {
        return window.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) window.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                && ((WindowManager.LayoutParams) window.getLayoutParams()).type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
    }

    /** Taps the view as a finger: the view, list item or clickable view under it takes the touch. */
    private String tap(View root, String what) throws Exception {
        View v = reach(root, what);
        if (v == null) return "nothing to tap: " + what;
        touch(v, 0);
        return "tapped " + what;
    }

    /** The shown view with this id name, else the shown text view with this text, one that takes taps first. */
    private View find(View root, String what) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) if (what.equals(idName(v))) return v;
        View found = null;
        for (View v : views) {
            if (!(v instanceof TextView) || !((TextView) v).getText().toString().trim().equalsIgnoreCase(what)) continue;
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.isClickable() || p.getParent() instanceof AdapterView) return v;
            }
            if (found == null) found = v;
        }
        return found;
    }

    private <T extends View> T first(View root, Class<T> type) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    /**
     * The views on screen, top to bottom within each group (a list row may hold its header last): shown
     * and not scrolled or slid out of sight (closed drawers, other pages). Web views count when shown:
     * Robolectric gives them no size.
     */
    private void collect(View v, List<View> out) {
        if (!v.isShown() || !(v instanceof WebView) && !v.getGlobalVisibleRect(new Rect())) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            List<View> children = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) children.add(((ViewGroup) v).getChildAt(i));
            children.sort(Comparator.comparingInt(View::getTop));
            for (View child : children) collect(child, out);
        }
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Prints the visible text of the top activity and the open dialog, a new toast and the notifications. */
    private void screen() {
        if (stack.isEmpty()) System.out.println("[home screen: the app is closed]");
        else print(stack.getFirst().get().getClass().getSimpleName(), stack.getFirst().get().getWindow().getDecorView());
        Dialog d = dialog();
        if (d != null) print("dialog", d.getWindow().getDecorView());
        View popup = popup();
        if (popup != null) print("popup", popup);
        PermissionsRequest shown = pendingPermissions();
        if (shown != null) System.out.println("[permission request] " + String.join(", ", shown.requestedPermissions) + ": allow or deny");
        synchronized (Browser.scripts) {
            for (String script : Browser.scripts) {
                System.out.println("[page script] " + (script.length() > 160 ? script.substring(0, 160) + "..." : script));
            }
            Browser.scripts.clear();
        }
        if (ShadowToast.shownToastCount() > toasts) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT, "");
            StringBuilder buttons = new StringBuilder();
            for (Notification.Action a : n.actions != null ? n.actions : new Notification.Action[0]) {
                buttons.append(" [").append(a.title).append("]");
            }
            System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + (text.length() > 0 ? ": " + text : "") + buttons);
        }
    }

    private void print(String title, View root) {
        System.out.println("[" + title + "]");
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            if (v instanceof WebView) {
                System.out.println("  [web page " + ((WebView) v).getUrl() + "]");
            } else if (v instanceof EditText) {
                CharSequence text = ((EditText) v).getText();
                if (((EditText) v).getTransformationMethod() instanceof PasswordTransformationMethod) {
                    text = "*".repeat(text.length());
                }
                System.out.println("  [" + idName(v) + ": " + text + "]");
            } else if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
                System.out.println("  " + ((TextView) v).getText().toString().trim());
            }
        }
    }

    /**
     * Chooses an item of the top activity's own options menu as a finger does: an action shown in the bar is
     * tapped, else the bar's overflow button opens the menu and the item is tapped there.
     */
    private String menu(String title) throws Exception {
        if (dialog() != null || popup() != null) return "a dialog or list covers the screen: close it first";
        View overflow = null;
        List<View> views = new ArrayList<>();
        collect(stack.getFirst().get().getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof ActionMenuItemView && title.equalsIgnoreCase(String.valueOf(((ActionMenuItemView) v).getItemData().getTitle()))) {
                touch(v, 0);
                return "chose menu item " + title;
            }
            if (v.getLayoutParams() instanceof ActionMenuView.LayoutParams && ((ActionMenuView.LayoutParams) v.getLayoutParams()).isOverflowButton) {
                overflow = v;
            }
        }
        if (overflow == null) return "the screen has no options menu with " + title;
        touch(overflow, 0);
        settle();
        View popup = popup();
        if (popup == null) return "the options menu did not open";
        View item = find(popup, title);
        if (item != null) {
            touch(item, 0);
            return "chose menu item " + title;
        }
        List<String> titles = new ArrayList<>();
        views.clear();
        collect(popup, views);
        for (View v : views) if (v instanceof TextView) titles.add(((TextView) v).getText().toString());
        close(popup);
        return "no menu item " + title + "; the menu has " + titles;
    }

    /** The back button on a popup window, which closes it. */
    private static void close(View popup) {
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Draws the screen into a PNG: the top activity (over the one below when it floats), the open dialog and popup. */
    private String shot(String file) throws Exception {
        if (stack.isEmpty()) return "the app is closed: the home screen shows none of it";
        Bitmap bitmap = Bitmap.createBitmap(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF000000); // where no window shows
        Window top = stack.getFirst().get().getWindow();
        if (top.isFloating() && stack.size() > 1) draw(canvas, stack.get(1).get().getWindow().getDecorView());
        draw(canvas, top.getDecorView());
        Dialog d = dialog();
        if (d != null) draw(canvas, d.getWindow().getDecorView());
        View popup = popup();
        if (popup != null) draw(canvas, popup);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "saved " + file;
    }

    /** Draws a window at its place: a popup where it was put, another window centred when smaller than the screen. */
    private static void draw(Canvas canvas, View window) {
        if (window.getWidth() == 0 || window.getHeight() == 0) return;
        canvas.save();
        if (subWindow(window)) {
            canvas.translate(((WindowManager.LayoutParams) window.getLayoutParams()).x, ((WindowManager.LayoutParams) window.getLayoutParams()).y);
        } else {
            canvas.translate((canvas.getWidth() - window.getWidth()) / 2f, (canvas.getHeight() - window.getHeight()) / 2f);
        }
        window.draw(canvas);
        canvas.restore();
    }

    // --- The phone and its system

    private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final UUID BUTTON_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID BUTTON_KEY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothDevice alarmButton;
    /** The permission request the system's dialog shows for each activity. */
    private final Map<Activity, PermissionsRequest> asked = new HashMap<>();
    private final Map<String, Integer> widgets = new HashMap<>();

    /** The permission request that the system's dialog shows, if any. */
    private PermissionsRequest pendingPermissions() {
        for (ActivityController<? extends Activity> c : stack) {
            if (asked.containsKey(c.get())) return asked.get(c.get());
        }
        return null;
    }

    /**
     * The system's permission dialog shows an activity's request when none of its requests shows; Android itself
     * answers a request made while one shows with empty arrays (a cancellation).
     */
    @Implements(Activity.class)
    public static class PermissionDialog extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void requestPermissions(String[] permissions, int requestCode, int deviceId) {
            boolean showing = ReflectionHelpers.getField(activity, "mHasCurrentPermissionsRequest");
            super.requestPermissions(permissions, requestCode, deviceId);
            if (!showing) phone.asked.put(activity, new PermissionsRequest(permissions, requestCode, deviceId));
        }
    }

    /** The permission dialog's answer: grants or refuses what it asks (granted ones stay) and tells the activity. */
    private String answerPermissions(boolean allow) {
        for (ActivityController<? extends Activity> c : stack) {
            PermissionsRequest shown = asked.remove(c.get());
            if (shown == null) continue;
            if (allow) shadowOf(app).grantPermissions(shown.requestedPermissions);
            int[] results = new int[shown.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(shown.requestedPermissions[i]);
            // The dialog's result comes back as the system delivers it (which also ends the activity's pending request).
            ReflectionHelpers.callInstanceMethod(Activity.class, c.get(), "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, shown.requestCode), ClassParameter.from(Intent.class, new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shown.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)));
            return (allow ? "allowed " : "denied ") + String.join(", ", shown.requestedPermissions);
        }
        return "no permission request";
    }

    /** The phone joins the Wi-Fi network (ssid, bssid) or leaves it ("off"), and says so to the app's receivers. */
    private String wifi(String[] a) {
        boolean on = !a[0].equals("off");
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (on) {
            shadowOf(info).setSSID(a[0]);
            shadowOf(info).setBSSID(a.length > 1 ? a[1] : "02:00:00:00:00:00");
        }
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiManager.EXTRA_BSSID, info.getBSSID()).putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        return on ? "connected to Wi-Fi " + info.getSSID() + " (" + info.getBSSID() + ")" : "left the Wi-Fi network";
    }

    /**
     * Play services' part: sends the PendingIntent the app registered its geofences with, as Play services fills
     * it in: the transition and each triggering geofence as a marshalled parcel.
     */
    private String geofence(String[] a) throws Exception {
        int transition = a[0].equals("exit") ? Geofence.GEOFENCE_TRANSITION_EXIT : Geofence.GEOFENCE_TRANSITION_ENTER;
        PendingIntent target = PendingIntent.getService(app, 0, new Intent(app, GeofenceTransitionsIntentService.class),
                PendingIntent.FLAG_NO_CREATE);
        Map<String, HashMap<String, Object>> fences = MultiGeofenceService.getCurrentMonitoredLocations();
        if (target == null || fences == null || fences.isEmpty()) return "the app has registered no geofences";
        ArrayList<byte[]> triggering = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Map.Entry<String, HashMap<String, Object>> fence : fences.entrySet()) {
            Map<String, Object> f = fence.getValue();
            ids.add(f.get(MultiGeofenceService.NAME_MAPPING_LOCATION_ID_FIELD));
            if (a.length < 2 || !a[1].equals(f.get(MultiGeofenceService.NAME_MAPPING_LOCATION_ID_FIELD))) continue;
            Parcel parcel = Parcel.obtain();
            ((Parcelable) new Geofence.Builder().setRequestId(fence.getKey()).setTransitionTypes(transition)
                    .setCircularRegion(Double.parseDouble(f.get("lat").toString()), Double.parseDouble(f.get("long").toString()),
                            Float.parseFloat(f.get("radius").toString()))
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build()).writeToParcel(parcel, 0);
            triggering.add(parcel.marshall());
            parcel.recycle();
        }
        if (triggering.isEmpty()) return "no geofence of location " + (a.length > 1 ? a[1] : "") + "; the app watches " + ids;
        Map<String, Object> fence = fences.values().stream()
                .filter(f -> a[1].equals(f.get(MultiGeofenceService.NAME_MAPPING_LOCATION_ID_FIELD))).findFirst().get();
        moveTo(transition == Geofence.GEOFENCE_TRANSITION_EXIT ? START
                : new double[]{Double.parseDouble(fence.get("lat").toString()), Double.parseDouble(fence.get("long").toString())});
        target.send(app, 0, new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", triggering));
        return "Play services: " + a[0] + " of " + triggering.size() + " geofence(s) of location " + a[1];
    }

    /** A beacon (uuid, major, minor, rssi) heard by the app's BLE scanner in its next scan window. */
    private String beacon(String[] a) throws Exception {
        BleScanService scanner = running(BleScanService.class);
        if (scanner == null) return "no BLE scan is running";
        int major = Integer.parseInt(a[1]), minor = Integer.parseInt(a[2]);
        BleDevice device = new BleDevice(String.format("C1:00:00:00:%02X:%02X", major & 0xff, minor & 0xff), "beacon",
                Integer.parseInt(a[3]), UUID.fromString(a[0]), major, minor);
        // The scanner hears only during its windows: the beacon keeps advertising until one opens (at most a minute).
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; slice()) {
            scanner.onDeviceFound(device);
            if (scanner.getDeviceMap().containsKey(device.getAddress())) {
                pump(2000); // the window closes
                return "the scanner heard beacon " + major + "/" + minor;
            }
        }
        return "the scanner opened no scan window";
    }

    /** A Meridian fix on that map (point 0,0), handed by the SDK to the app's location manager. */
    private String meridian(String map) throws Exception {
        Service service = running(MeridianBeaconScanService.class);
        if (service == null) return "no Meridian location service is running";
        for (Field f : service.getClass().getDeclaredFields()) {
            if (f.getType() != MeridianLocationManager.class) continue;
            f.setAccessible(true);
            ((MeridianLocationManager) f.get(service)).deliverLocation(new MeridianLocation(EditorKey.forApp(map), new PointF(0, 0)));
            return "Meridian: a fix on map " + map;
        }
        return "the service has no Meridian location manager";
    }

    /**
     * The paired alarm button comes in range (its GATT offers the button service with the key characteristic)
     * and is pressed: it notifies a key press once the app has switched its notifications on.
     */
    private String button() {
        List<BluetoothGatt> gatts = shadowOf(alarmButton).getBluetoothGatts();
        for (BluetoothGatt gatt : gatts) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (shadow.isClosed()) continue;
            if (!shadow.isConnected()) {
                BluetoothGattService service = new BluetoothGattService(BUTTON_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(BUTTON_KEY,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                key.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(key);
                shadow.addDiscoverableService(service);
                shadow.allowCharacteristicNotification(key);
                shadow.notifyConnection(alarmButton.getAddress());
            }
            BluetoothGattCharacteristic key = gatt.getService(BUTTON_SERVICE) == null ? null
                    : gatt.getService(BUTTON_SERVICE).getCharacteristic(BUTTON_KEY);
            if (key == null || !Arrays.equals(key.getDescriptor(CLIENT_CONFIG).getValue(),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) continue;
            key.setValue(new byte[]{1});
            shadow.getGattCallback().onCharacteristicChanged(gatt, key);
            return "pressed the alarm button";
        }
        return "the alarm button is in range, but the app " + (gatts.isEmpty() ? "has not connected to it" : "does not listen to its key");
    }

    /** The camera or gallery app returns this picture to the app's pending request for one. */
    private String photo(String file) throws Exception {
        Activity a = stack.getFirst().get();
        ShadowActivity.IntentForResult request = null;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            String action = r.intent.getAction();
            if (request == null && (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || Intent.ACTION_PICK.equals(action)
                    || Intent.ACTION_GET_CONTENT.equals(action))) request = r;
        }
        if (request == null) return "no app asked for a picture";
        Intent result = new Intent();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            try (FileInputStream in = new FileInputStream(file)) {
                result.putExtra("data", BitmapFactory.decodeStream(in)); // the camera's thumbnail
            }
        } else {
            Uri picture = Uri.parse("content://media/external/images/media/1");
            shadowOf(app.getContentResolver()).registerInputStream(picture, new FileInputStream(file));
            result.setData(picture);
        }
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result);
        return "returned " + file + " to the app";
    }

    /**
     * Puts the home-screen widget of this provider (class name, as in the manifest) on the home screen once, taps
     * the given view of it (its click intent is sent) and prints what the widget shows.
     */
    private String widget(String[] a) throws Exception {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        ActivityInfo provider = null;
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            if (r.activityInfo.name.endsWith("." + a[0]) || r.activityInfo.name.equals(a[0])) provider = r.activityInfo;
        }
        if (provider == null) return "no widget " + a[0];
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        Integer id = widgets.get(provider.name);
        if (id == null) {
            int layout = 0;
            XmlResourceParser info = app.getResources().getXml(provider.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            while (info.next() != XmlResourceParser.END_DOCUMENT) {
                if (info.getEventType() == XmlResourceParser.START_TAG && info.getName().equals("appwidget-provider")) {
                    layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
                }
            }
            id = home.createWidget(Class.forName(provider.name).asSubclass(AppWidgetProvider.class), layout);
            widgets.put(provider.name, id);
        }
        String did = "the widget " + a[0];
        if (a.length > 1) {
            View v = widgetView(home.getViewFor(id), a[1]);
            if (v == null) return "nothing to tap on the widget: " + a[1];
            v.performClick();
            settle();
            did = "tapped " + a[1] + " on the widget " + a[0];
        }
        StringBuilder shown = new StringBuilder(did + ":");
        List<View> views = new ArrayList<>();
        widgetViews(home.getViewFor(id), views);
        for (View v : views) {
            String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
            if (!text.isEmpty()) shown.append("\n  ").append(text);
            else if (v.hasOnClickListeners()) shown.append("\n  [").append(idName(v)).append("]");
        }
        return shown.toString();
    }

    /** A widget's visible views (the home screen lays out no widget here). */
    private static void widgetViews(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) widgetViews(((ViewGroup) v).getChildAt(i), out);
    }

    private static View widgetView(View root, String what) {
        List<View> views = new ArrayList<>();
        widgetViews(root, views);
        for (View v : views) {
            if (what.equals(idName(v)) || v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(what)) return v;
        }
        return null;
    }

    /**
     * A tap on the shown page's tile: calls that method of the page's "Android" JavaScript interface, on a thread
     * of its own as a browser does.
     */
    private String page(String[] a) throws Exception {
        WebView web = first(root(), WebView.class);
        Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface("Android");
        if (bridge == null) return "no page with an Android interface";
        List<String> names = new ArrayList<>();
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
            names.add(m.getName());
            if (!m.getName().equals(a[0])) continue;
            m.setAccessible(true);
            Object[] args = m.getParameterCount() == 0 ? new Object[0] : new Object[]{a.length > 1 ? a[1] : ""};
            Throwable[] failed = new Throwable[1];
            Thread bridgeThread = new Thread(() -> {
                try {
                    m.invoke(bridge, args);
                } catch (InvocationTargetException e) {
                    failed[0] = e.getCause();
                } catch (Exception e) {
                    failed[0] = e;
                }
            }, "JavaBridge");
            bridgeThread.start();
            while (bridgeThread.isAlive()) slice();
            return "the page called Android." + a[0] + "()" + (failed[0] != null ? "; it threw " + failed[0] : "");
        }
        return "the page's interface has no " + a[0] + "; it has " + names;
    }

    /** The running service of that type, if any. */
    private <T> T running(Class<T> type) {
        for (ServiceController<? extends Service> s : services.values()) if (type.isInstance(s.get())) return type.cast(s.get());
        return null;
    }

    /**
     * The browser engine Robolectric lacks, as far as the app sees it: a page load ends with the client's
     * onPageStarted and onPageFinished on the main thread, a reload loads the page again, and the scripts the
     * app runs in the page (javascript: URLs) are kept for the screen print.
     */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        @RealObject
        private WebView real;
        private String page;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url, headers);
            if (!url.startsWith("javascript:")) {
                load(url);
            } else {
                synchronized (scripts) {
                    scripts.add(url);
                }
            }
        }

        @Implementation
        @Override
        protected void reload() {
            super.reload();
            if (page != null) load(page);
        }

        @Implementation
        @Override
        protected String getUrl() {
            return page;
        }

        private void load(String url) {
            page = url;
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient client = getWebViewClient();
                if (client == null) return;
                client.onPageStarted(real, url, null);
                client.onPageFinished(real, url);
            });
        }
    }
}
