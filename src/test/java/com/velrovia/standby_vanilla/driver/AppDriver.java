package com.velrovia.standby_vanilla.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * Runs the app as a phone would (run-app.sh, README "Start the app"): the backend stand-in on a free
 * port as the stored server, the launcher activity, the services the app starts or binds, and the
 * steps read from the file named by -Dsteps or from standard input. Not a test: surefire skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppDriver.SystemBind.class)
public class AppDriver {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The activity stack, top first. */
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /** The binder each service gave its first bind. */
    private final Map<ComponentName, IBinder> binders = new HashMap<>();
    /** Binds, which Robolectric lists with the starts. */
    private final List<Intent> binds = new ArrayList<>();
    private static AppDriver phone;
    private Intent main;
    private int startId, toasts;
    private long lastSlice = System.nanoTime();
    private Bitmap frame;

    @Test
    public void run() throws Exception {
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
                if (d != null) d.onBackPressed();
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
            case "menu": {
                // The options menu as the phone builds it (the activity's inflater makes the action views).
                Activity a = stack.getFirst().get();
                MenuBuilder menu = new MenuBuilder(a);
                menu.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
                        return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    }

                    @Override
                    public void onMenuModeChange(MenuBuilder m) {
                    }
                });
                a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
                a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
                List<String> titles = new ArrayList<>();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (!item.isVisible()) continue;
                    if (String.valueOf(item.getTitle()).equalsIgnoreCase(arg)) {
                        menu.performItemAction(item, 0);
                        return "chose menu item " + item.getTitle();
                    }
                    titles.add(String.valueOf(item.getTitle()));
                }
                return "no menu item " + arg + "; the menu has " + titles;
            }
            case "wait":
                pump(Math.round(Double.parseDouble(arg) * 1000));
                return "waited " + arg + " s";
            case "alarms": {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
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
                for (boolean top = true; !stack.isEmpty(); top = false) {
                    ActivityController<? extends Activity> c = stack.removeFirst();
                    (top ? c.pause().stop() : c).destroy();
                }
                ShadowDialog.reset(); // its windows go with it
                for (ServiceController<? extends Service> s : services.values()) s.destroy();
                services.clear();
                binders.clear();
                binds.clear();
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
            default:
                return "unknown step; steps: tap, longtap, scroll, type, back, drawer, menu, wait, alarms, notification, launch,"
                        + " restart, broadcast, screen, shot";
        }
    }

    /** Lets the phone run for the given real time: the main looper's clock follows it, worker threads run. */
    private void pump(long millis) throws Exception {
        long end = System.nanoTime() + millis * 1_000_000;
        while (System.nanoTime() < end) slice();
    }

    /** Lets the phone run until the main looper has had nothing to do for a second (at most 20 s). */
    private void settle() throws Exception {
        long end = System.nanoTime() + 20_000_000_000L, quiet = System.nanoTime() + 1_000_000_000L;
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
        // The display: what animates while drawn (drawers, scrolling) moves on when the screen is drawn.
        View screen = stack.isEmpty() ? null : stack.getFirst().get().getWindow().getDecorView();
        if (screen != null && screen.isDirty() && screen.getWidth() > 0 && screen.getHeight() > 0) {
            if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight()) {
                frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            }
            screen.draw(new Canvas(frame));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) {
            if (!binds.remove(i)) startService(i);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; busy = true) startActivity(i);
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) continue;
            boolean top = c == stack.getFirst();
            stack.remove(c);
            (top ? c.pause().stop() : c).destroy();
            if (top && !stack.isEmpty()) stack.getFirst().restart().resume();
            busy = true;
        }
        return busy;
    }

    /** Creates the service on its first start or bind, then runs the start. */
    private void startService(Intent intent) throws Exception {
        service(intent).withIntent(intent).startCommand(0, ++startId);
    }

    /** Opens an activity of the app, honouring CLEAR_TOP and single top; others leave the app. */
    private void startActivity(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("(leaves the app: " + intent + ")");
            return;
        }
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        boolean present = stack.stream().anyMatch(c -> c.get().getClass() == cls);
        if (present && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.getFirst().get().getClass() != cls) stack.removeFirst().pause().stop().destroy();
        }
        ActivityController<? extends Activity> top = stack.peekFirst();
        if (top != null && top.get().getClass() == cls && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
            top.newIntent(intent);
            return;
        }
        if (top != null) top.pause();
        stack.addFirst(Robolectric.buildActivity(cls, intent).setup());
        if (top != null) top.stop();
    }

    /** The running service, created (without a start) if it does not run yet. */
    private ServiceController<? extends Service> service(Intent intent) throws Exception {
        ComponentName name = intent.getComponent() != null ? intent.getComponent()
                : app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        return service;
    }

    /** A bind: creates the service if need be and asks it once for the binder its connections get. */
    private void bind(Intent intent) throws Exception {
        ServiceController<? extends Service> service = service(intent);
        ComponentName name = new ComponentName(app, service.get().getClass());
        if (!binders.containsKey(name)) binders.put(name, service.get().onBind(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binders.get(name));
        binds.add(intent);
    }

    /** The system's side of bindService, which Robolectric leaves to the test. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class SystemBind extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            try {
                phone.bind(intent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return super.bindService(intent, connection, flags);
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

    /** What takes touches: the open dialog, else the top activity. */
    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : stack.getFirst().get().getWindow().getDecorView();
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
        if (ShadowToast.shownToastCount() > toasts) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications()) {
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
                System.out.println("  [web page " + shadowOf((WebView) v).getLastLoadedUrl() + "]");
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

    /** Draws the top activity and the open dialog into a PNG. */
    private String shot(String file) throws Exception {
        View screen = stack.getFirst().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View v = d.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - v.getWidth()) / 2f, (screen.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "saved " + file;
    }
}
