package nl.dorvonex.bluenet.ble.extended.structs;

import java.util.HashMap;

/**
 * Stand-in for Bluenet's map of scanned devices by address (no registry serves Bluenet).
 */
public class BleDeviceMap extends HashMap<String, BleDevice> {

    /**
     * Strongest signal (closest device) first.
     */
    public BleDeviceList getRssiSortedList() {
        BleDeviceList list = new BleDeviceList();
        list.addAll(values());
        list.sort((a, b) -> Integer.compare(b.getRssi(), a.getRssi()));
        return list;
    }
}
