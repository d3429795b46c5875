/*
 * Service that connects to every paired device that is not Classic-only and turns button presses
 * into silent alarms. Each connection goes through the same callback: on connect it discovers
 * services, then on a device with the button characteristic it enables notifications both locally
 * and on the device. Each notification from such a device then posts a TriggerSilentAlarmEvent on
 * the bus. The open connections are kept so that onDestroy can close each one.
 */
package com.velrovia.standby_vanilla.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.util.BusProvider;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Alarm by a Bluetooth (LE) panic button: connects to the paired LE devices and sends the silent
 * alarm when one notifies a key press on the common button characteristic (0xFFE1 in 0xFFE0).
 */
public class BluetoothAlarmButtonService extends Service {

    private static final String TAG = BluetoothAlarmButtonService.class.getCanonicalName();

    private static final UUID BUTTON_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID BUTTON_KEY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor whose write tells the device to send notifications for the characteristic.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Every connection opened in onCreate, kept only so onDestroy can close them.
     */
    private final ArrayList<BluetoothGatt> mGatts = new ArrayList<>();

    /**
     * Shared by all connections; the gatt argument tells which device called.
     */
    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery is asynchronous; its result arrives in onServicesDiscovered.
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(BUTTON_SERVICE);
            BluetoothGattCharacteristic key = service == null ? null : service.getCharacteristic(BUTTON_KEY);
            // Paired devices without the button characteristic are no alarm buttons.
            if (key == null) {
                return;
            }
            // Enables delivery on the phone side only; the descriptor write below makes the button
            // itself send.
            gatt.setCharacteristicNotification(key, true);
            BluetoothGattDescriptor config = key.getDescriptor(CLIENT_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Logged as a warning with the device address so a press can be traced to its button.
            Log.w(TAG, "Alarm button pressed: " + gatt.getDevice().getAddress());
            // Each notification from any connected button posts one alarm event, whatever the
            // characteristic value.
            BusProvider.getBus().post(new TriggerSilentAlarmEvent("BluetoothAlarmButtonService"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // autoConnect: each button is connected again whenever it comes in range.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            // GATT needs LE, so Classic-only devices are skipped; LE, dual-mode and unknown types
            // are tried.
            if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                mGatts.add(device.connectGatt(this, true, mCallback));
            }
        }
    }

    @Override
    public void onDestroy() {
        for (BluetoothGatt gatt : mGatts) {
            gatt.close();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started and stopped.
        return null;
    }
}
