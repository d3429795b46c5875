package nl.dorvonex.bluenet.ble.base;

/**
 * Stand-in for the Bluenet BLE base, which no registry serves; BleBaseState only holds one.
 */
public class BleBase {
}
