package nl.dorvonex.bluenet.ble.extended.structs;

import java.util.UUID;

/**
 * Stand-in for Bluenet's scanned BLE device (no registry serves Bluenet): an iBeacon advertisement
 * as a scanner reports it. The proximity UUID is null and major/minor 0 when it carries none.
 */
public class BleDevice {

    private final String mAddress;
    private final String mName;
    private final int mRssi;
    private final UUID mProximityUuid;
    private final int mMajor;
    private final int mMinor;

    public BleDevice(String address, String name, int rssi, UUID proximityUuid, int major, int minor) {
        mAddress = address;
        mName = name;
        mRssi = rssi;
        mProximityUuid = proximityUuid;
        mMajor = major;
        mMinor = minor;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public int getRssi() {
        return mRssi;
    }

    public UUID getProximityUuid() {
        return mProximityUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }
}
