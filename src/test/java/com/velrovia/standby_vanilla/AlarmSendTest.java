/*
 * Drives each way the app can raise an alarm and checks the result against the backend's
 * recent-alarm list, read through RestApi once a logged-in session exists. Most tests count that
 * list before the trigger, poll until it grows, and then compare the newest entry's title, so they
 * rely on getRecentAlarms returning the newest alarm first. Countdown paths advance the main
 * Looper's virtual clock with idleFor rather than sleeping. Cases that must not alarm instead
 * check the presence-events log for the default-alarm message. The Bluetooth tests prepare the
 * adapter, a bonded LE device and the button preference before login, because login is what starts
 * the button service.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.velrovia.standby_vanilla.app.AlarmComposeActivity;
import com.velrovia.standby_vanilla.app.AlarmPresetSelectorActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.receivers.AlarmNotificationReceiver;
import com.velrovia.standby_vanilla.receivers.RemoteControlReceiver;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.BluetoothAlarmButtonService;
import com.velrovia.standby_vanilla.service.MediaButtonMonitorService;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.widgets.AlarmWidget;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Alarms reach the backend stand-in: composed on AlarmComposeActivity, chosen in the classic template
 * wizard or the preset picker (the default alarm when their countdown ends), and by a headset button
 * press, a Bluetooth panic button or a headset unplug; the quick alarm of the service notification
 * posts "alarm sent" on the alarm channel; the home-screen widget shows that it cannot alarm.
 */
public class AlarmSendTest extends StandByTestCase {

    /**
     * Fetched afresh on every call, so each polled condition sees the backend's current list,
     * capped at 100 entries.
     */
    private List<Incident_row> recentAlarms() {
        return RestApi.getInstance().getStandByApi().getRecentAlarms(100);
    }

    /** Waits for a new alarm at the backend and checks its title; "Brandalarm" is the default template's. */
    private void waitForNewAlarm(String title, int before) {
        // Growth past the count taken before the trigger marks the new alarm; index 0 is then read
        // as that alarm, which holds only if the list is ordered newest first.
        waitUntil(() -> recentAlarms().size() > before, 30);
        assertEquals(title, recentAlarms().get(0).getTitle());
    }

    /**
     * Success is matched by message text rather than by a count, so alarms sent earlier in the run
     * do not affect this test.
     */
    @Test
    public void aComposedAlarmReachesTheBackend() {
        loggedIn("anna", "1111");
        AlarmComposeActivity activity = start(AlarmComposeActivity.class, null).get();

        activity.findViewById(R.id.alarm_compose_receiver).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView receivers = (ListView) shadowOf(dialog).getView();
        // The receiver list fills asynchronously, so clicking before it has rows would select
        // nothing.
        waitUntil(() -> receivers.getCount() > 0, 30);
        // Selects row 0; the positive button then confirms that choice back to the compose screen.
        receivers.performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) activity.findViewById(R.id.alarm_compose_message)).setText("Rook in de garage");
        shadowOf(activity).clickMenuItem(R.id.action_message_send);

        waitUntil(() -> recentAlarms().stream().anyMatch(i -> "Rook in de garage".equals(i.getText())), 30);
    }

    /**
     * The media-button path needs the alarm-with-button preference on and the monitor service
     * started; the broadcast is addressed explicitly to RemoteControlReceiver and carries a
     * headset-hook key-down event.
     */
    @Test
    public void aHeadsetButtonPressSendsTheAlarm() {
        loggedIn("anna", "1111");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.setting_alarm_with_button_key), true).commit();
        startService(MediaButtonMonitorService.class, new Intent());
        // Counted after all setup, so only an alarm raised by the broadcast below can end the
        // wait.
        int before = recentAlarms().size();

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(context, RemoteControlReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));

        waitUntil(() -> recentAlarms().size() > before, 30);
    }

    /**
     * Besides finding the success notification, the test requires it to be posted on the "alarm"
     * channel and that channel to have been created.
     */
    @Test
    public void quickAlarmPostsAlarmSentOnTheAlarmChannel() {
        loggedIn("anna", "1111");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager nm = shadowOf(manager);
        context.sendBroadcast(new Intent(context, AlarmNotificationReceiver.class).setAction(AlarmNotificationReceiver.SEND_QUICK_ALARM));
        waitUntil(() -> alarmSent(nm) != null, 30);
        assertEquals("alarm", alarmSent(nm).getChannelId());
        assertNotNull(manager.getNotificationChannel("alarm"));
    }

    /**
     * Identifies the notification by its text, which must equal alarm_send_success, not by an id;
     * returns null until one is posted, which is what the wait above polls for.
     */
    private Notification alarmSent(ShadowNotificationManager nm) {
        for (Notification n : nm.getAllNotifications()) {
            if (context.getString(R.string.alarm_send_success).equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        }
        return null;
    }

    /** Taps the dashboard's alarm tile: its page calls Android.triggerPresetAlarm(). */
    private void tapAlarmTile(MainActivity main) throws Exception {
        // Takes the object registered under the JavaScript name "Android" on the dashboard WebView
        // and calls triggerPresetAlarm by reflection, as the page would; setAccessible lets the
        // call go through even if the bridge class is not public.
        Object tile = shadowOf((WebView) main.findViewById(R.id.wv)).getJavascriptInterface("Android");
        Method open = tile.getClass().getMethod("triggerPresetAlarm");
        open.setAccessible(true);
        open.invoke(tile);
    }

    /** The alarm tile with redesigned_alarm_flow off: the wizard's template list, once loaded. */
    private androidx.appcompat.app.AlertDialog openTemplateWizard(MainActivity main) throws Exception {
        tapAlarmTile(main);
        // Waits until the newest dialog is an appcompat AlertDialog, the type the wizard uses;
        // dialogs of other types shown before it do not end the wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 30);
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theTemplateWizardSendsTheChosenTemplate() throws Exception {
        loggedIn("anna", "1111");
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        androidx.appcompat.app.AlertDialog wizard = openTemplateWizard(main.get());
        // Counted after the wizard is open, so the wait that follows sees only the alarm from the
        // click.
        int before = recentAlarms().size();
        assertEquals(2, wizard.getListView().getCount()); // the system template is left out
        wizard.getListView().performItemClick(null, 0, 0); // sorted by name: "Alle ploegen" first
        waitForNewAlarm("Alle ploegen", before);
        assertFalse(wizard.isShowing());
        main.close();
    }

    @Test
    public void theTemplateWizardSendsTheDefaultAlarmWhenItsCountdownEnds() throws Exception {
        loggedIn("anna", "1111");
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        androidx.appcompat.app.AlertDialog wizard = openTemplateWizard(main.get());
        int before = recentAlarms().size();
        // Ten virtual seconds with no click let the wizard's countdown run out, which must send
        // the default template, titled "Brandalarm".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitForNewAlarm("Brandalarm", before);
        assertFalse(wizard.isShowing());
        main.close();
    }

    @Test
    public void theTemplateWizardLogsInAgainWhenTheSessionHasExpired() throws Exception {
        loggedIn("anna", "1111");
        // Dropping the session before the dashboard starts means the template request runs against
        // an expired session.
        RestApi.getInstance().getStandByApi().logout("android", "test"); // the backend drops the session
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        // Two rows show that the templates loaded despite the dropped session.
        assertEquals(2, openTemplateWizard(main.get()).getListView().getCount());
        main.close();
    }

    @Test
    public void theTemplateWizardTellsWhenTheTemplatesCannotBeLoaded() throws Exception {
        loggedIn("anna", "1111");
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        // Stopping the backend after the dashboard has started makes only the template request
        // fail, not the page load.
        backend.stop();
        tapAlarmTile(main.get());
        ArrayList<View> error = new ArrayList<>();
        // findViewsWithText appends to the same list on each poll, so a match anywhere in the
        // content frame ends the wait.
        waitUntil(() -> {
            main.get().getContentFrame().findViewsWithText(error, context.getString(R.string.error_no_result), View.FIND_VIEWS_WITH_TEXT);
            return !error.isEmpty();
        }, 30);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the spinner is gone
        main.close();
    }

    @Test
    public void cancellingTheTemplateWizardStopsItsCountdown() throws Exception {
        loggedIn("anna", "1111");
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        androidx.appcompat.app.AlertDialog wizard = openTemplateWizard(main.get());
        // Cancelling and then running the same 10 virtual seconds that fire the default alarm in
        // the countdown test shows that the timer was stopped: no "Sending silent alarm" entry is
        // logged.
        wizard.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(wizard.isShowing());
        assertFalse(defaultAlarmLogged());
        main.close();
    }

    @Test
    public void thePresetPickerSendsThePickedPreset() {
        loggedIn("anna", "1111");
        int before = recentAlarms().size();
        ActivityController<AlarmPresetSelectorActivity> picker = start(AlarmPresetSelectorActivity.class, null);
        // The picker shows its dialog only once the presets have loaded.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30);
        // Row 0 is expected to be "Alle ploegen", the same first choice the template wizard lists.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitForNewAlarm("Alle ploegen", before);
        waitUntil(picker.get()::isFinishing, 30); // the dialog's dismiss listener finishes it
        picker.close();
    }

    @Test
    public void thePresetPickerSendsTheDefaultAlarmAfterTheTriggerDelay() {
        loggedIn("anna", "1111");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AppSettings.getAppSettingSharedPrefname(AppSettings.APP_DASHBOARD__ALARM_TRIGGER_DELAY), "15").commit();
        int before = recentAlarms().size();
        ActivityController<AlarmPresetSelectorActivity> picker = start(AlarmPresetSelectorActivity.class, null);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30);
        // At 14 of the 15 seconds no alarm may exist yet; the further second reaches 14 + 1 = 15,
        // which must send the default alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(before, recentAlarms().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForNewAlarm("Brandalarm", before);
        waitUntil(picker.get()::isFinishing, 30); // the dialog's dismiss listener finishes it
        picker.close();
    }

    @Test
    public void aBluetoothButtonPressSendsTheDefaultAlarm() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.setting_alarm_with_bluetooth_button_key), true).commit();
        // The adapter must be enabled and the device bonded before login; the test with the
        // adapter off shows that login then clears the setting instead.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice button = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(button).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(adapter).setBondedDevices(Set.of(button));
        loggedIn("anna", "1111"); // the login starts the button service
        // Re-delivers the exact start intent that login issued, so the service runs with the same
        // extras; findFirst().get() throws if login started no such service.
        Intent started = shadowOf((Application) context).getAllStartedServices().stream()
                .filter(i -> BluetoothAlarmButtonService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        startService(BluetoothAlarmButtonService.class, started);

        // The service connected to the bonded device, which yields this first GATT object. The
        // test then offers a discoverable service ffe0 with a notify characteristic ffe1 and its
        // 2902 descriptor.
        BluetoothGatt gatt = shadowOf(button).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(uuid("ffe1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        key.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(key);
        shadowOf(gatt).addDiscoverableService(service);
        // A successful connection lets the service discover the characteristic and enable
        // notifications; the assert checks that ENABLE_NOTIFICATION_VALUE was the last bytes
        // written.
        shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        int before = recentAlarms().size();
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key); // the button notifies a press
        waitForNewAlarm("Brandalarm", before);
    }

    @Test
    public void withBluetoothOffTheLoginTurnsTheButtonSettingOff() {
        String setting = context.getString(R.string.setting_alarm_with_bluetooth_button_key);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(setting, true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        loggedIn("anna", "1111");
        // The default of true makes the assert pass only if false was actually stored, not if the
        // key were simply absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(setting, true));
        assertTrue(shadowOf((Application) context).getAllStartedServices().stream()
                .noneMatch(i -> BluetoothAlarmButtonService.class.getName().equals(i.getComponent().getClassName())));
    }

    private static UUID uuid(String shortId) {
        // Expands a 16-bit short id onto the Bluetooth base UUID: for example, "ffe1" becomes
        // 0000ffe1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** What the app logs (app logs screen) when it starts sending the default alarm. */
    private boolean defaultAlarmLogged() {
        // The empty default makes this false when nothing has been logged yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(StandByService.PRESENCE_EVENTS_LOG, "")
                .contains("Sending silent alarm");
    }

    @Test
    public void unpluggingTheHeadsetSendsTheDefaultAlarm() {
        loggedIn("anna", "1111");
        int before = recentAlarms().size();
        // The state extra 1 means plugged in and 0 means unplugged; idling the main Looper lets
        // any handling of the plug-in run before checking that nothing was logged.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(defaultAlarmLogged()); // plugging in does not alarm
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitForNewAlarm("Brandalarm", before);
    }

    @Test
    public void aBluetoothHeadsetAlarmsOnlyWhenItDisconnects() {
        loggedIn("anna", "1111");
        int before = recentAlarms().size();
        // Connecting, connected and disconnecting must all be ignored; only the STATE_DISCONNECTED
        // broadcast that follows may raise the default alarm.
        for (int state : new int[] {BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTING}) {
            context.sendBroadcast(new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
                    .putExtra("android.bluetooth.profile.extra.STATE", state));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(defaultAlarmLogged());
        context.sendBroadcast(new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra("android.bluetooth.profile.extra.STATE", BluetoothProfile.STATE_DISCONNECTED));
        waitForNewAlarm("Brandalarm", before);
    }

    @Test
    public void theAlarmWidgetShowsThatItCannotAlarm() {
        // No user is logged in here, so even with alarm creation allowed the widget renders its
        // disabled state.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.DASHBOARD_CREATE_ALARM), true).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        View widget = widgets.getViewFor(widgets.createWidget(AlarmWidget.class, R.layout.alarm_widget));
        assertEquals(View.GONE, widget.findViewById(R.id.alarm_button).getVisibility());
        TextView disabled = widget.findViewById(R.id.alarm_disabled_text);
        assertEquals(View.VISIBLE, disabled.getVisibility());
        assertEquals(context.getString(R.string.alarm_widget_disabled), disabled.getText().toString());

        // The explicit SEND_ALARM broadcast must yield only the not-logged-in toast; idle()
        // delivers it before the toast text is read.
        context.sendBroadcast(new Intent(AlarmWidget.SEND_ALARM).setComponent(new ComponentName(context, AlarmWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.widget_not_logged_in), ShadowToast.getTextOfLatestToast());
    }
}
