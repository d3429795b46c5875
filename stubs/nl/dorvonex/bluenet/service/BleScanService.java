package nl.dorvonex.bluenet.service;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import nl.dorvonex.bluenet.ble.extended.BleDeviceFilter;
import nl.dorvonex.bluenet.ble.extended.structs.BleDevice;
import nl.dorvonex.bluenet.ble.extended.structs.BleDeviceMap;
import nl.dorvonex.bluenet.service.callbacks.EventListener;
import nl.dorvonex.bluenet.service.callbacks.IntervalScanListener;
import nl.dorvonex.bluenet.service.callbacks.ScanDeviceListener;

/**
 * Stand-in for Bluenet's interval BLE scan service, which no registry serves and whose radio does
 * not exist here. It scans nothing itself: it reports only the devices handed to onDeviceFound
 * during a scan window. Windows of scanInterval ms alternate with pauses of scanPause ms on the
 * main looper; each window starts with an empty device map.
 */
public abstract class BleScanService extends Service {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BleDeviceMap mDeviceMap = new BleDeviceMap();
    private final List<IntervalScanListener> mIntervalScanListeners = new ArrayList<>();
    private int mScanInterval;
    private int mScanPause;
    private boolean mInWindow = false;

    @Override
    public void onDestroy() {
        stopIntervalScan();
        super.onDestroy();
    }

    /**
     * The stand-in's bluetooth is always on and never changes, so a new listener hears
     * BLUETOOTH_INITIALIZED at once and nothing after.
     */
    public void registerEventListener(EventListener listener) {
        listener.onEvent(EventListener.Event.BLUETOOTH_INITIALIZED);
    }

    public void unregisterEventListener(EventListener listener) {
    }

    public void registerIntervalScanListener(IntervalScanListener listener) {
        mIntervalScanListeners.add(listener);
    }

    public void unregisterIntervalScanListener(IntervalScanListener listener) {
        mIntervalScanListeners.remove(listener);
    }

    public void setScanInterval(int scanInterval) {
        mScanInterval = scanInterval;
    }

    public void setScanPause(int scanPause) {
        mScanPause = scanPause;
    }

    /**
     * Opens the first scan window at once.
     */
    public void startIntervalScan(BleDeviceFilter filter) {
        stopIntervalScan();
        startWindow();
    }

    public void stopIntervalScan() {
        mHandler.removeCallbacksAndMessages(null);
        mInWindow = false;
    }

    public BleDeviceMap getDeviceMap() {
        return mDeviceMap;
    }

    public void clearDeviceMap() {
        mDeviceMap.clear();
    }

    /**
     * Hands the scanner a device it "received" (the hook for a driver or test). Outside a scan
     * window it is ignored, as a radio that is not scanning hears nothing.
     */
    public void onDeviceFound(BleDevice device) {
        if (!mInWindow) return;
        mDeviceMap.put(device.getAddress(), device);
        if (this instanceof ScanDeviceListener) {
            ((ScanDeviceListener) this).onDeviceScanned(device);
        }
    }

    private void startWindow() {
        mDeviceMap.clear();
        mInWindow = true;
        for (IntervalScanListener listener : new ArrayList<>(mIntervalScanListeners)) {
            listener.onScanStart();
        }
        mHandler.postDelayed(this::endWindow, mScanInterval);
    }

    private void endWindow() {
        mInWindow = false;
        for (IntervalScanListener listener : new ArrayList<>(mIntervalScanListeners)) {
            listener.onScanEnd();
        }
        mHandler.postDelayed(this::startWindow, mScanPause);
    }
}
