package nl.dorvonex.bluenet.service.callbacks;

import nl.dorvonex.bluenet.ble.extended.structs.BleDevice;

/**
 * Stand-in for Bluenet's per-device scan callback (no registry serves Bluenet).
 */
public interface ScanDeviceListener {

    void onDeviceScanned(BleDevice device);
}
