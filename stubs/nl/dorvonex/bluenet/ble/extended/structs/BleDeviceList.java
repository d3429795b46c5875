package nl.dorvonex.bluenet.ble.extended.structs;

import java.util.ArrayList;

/**
 * Stand-in for Bluenet's device list (no registry serves Bluenet).
 */
public class BleDeviceList extends ArrayList<BleDevice> {
}
