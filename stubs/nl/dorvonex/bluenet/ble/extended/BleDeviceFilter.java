package nl.dorvonex.bluenet.ble.extended;

/**
 * Stand-in for Bluenet's scan filter (no registry serves Bluenet). The stand-in scanner reports
 * every device handed to it, so anyStone lets all of them through.
 */
public enum BleDeviceFilter {
    anyStone
}
