/*
 * Describes a named location by the signals that identify it: lists of SSIDs, BSSIDs, MAC
 * addresses, geofences and beacons, plus an index string. The add, remove and contains methods
 * work on the lists returned by the getters, which are the object's own lists, so any caller that
 * edits a returned list changes this object. hasData tells whether any identifier is present. The
 * deprecated uuid, major and minor accessors treat the first beacon as a single legacy beacon and
 * create it on the first write.
 */
package com.velrovia.standby_vanilla.model;

import com.velrovia.standby_vanilla.backend_entities.GeofenceData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocationIdentifier implements Serializable {

    /**
     * A fixed serial id lets stored instances deserialize across builds. Changing it makes earlier
     * serialized objects unreadable.
     */
    private static final long serialVersionUID = -8726512079486068982L;

    public enum LOCATION_IDENTIFIER_TYPES {

        SSID, BSSID, MAC, NAME
    }

    public LocationIdentifier() {
        super();
    }

    public LocationIdentifier(String name) {
        super();
        _locationName = name;
    }

    public void setLocationName(String name) {
        _locationName = name;
    }

    public void setLocationId(String _locationId) {
        this._locationId = _locationId;
    }

    public boolean addSsid(String ssid) {
        return addSsid(ssid, false);
    }

    /**
     * With beSmart, every double quote is removed and the text is lowercased, so "\"Office\"" is
     * stored as office. Without it the string is kept as given. containsSsid does no such step, so
     * lookups must pass the stored form. ArrayList.add always returns true, so duplicates pile up.
     */
    public boolean addSsid(String ssid, boolean beSmart) {
        if (beSmart) {
            ssid = ssid.replace("\"", "");
            ssid = ssid.toLowerCase();
        }
        return getSsids().add(ssid);
    }

    /**
     * Removes only the first matching entry when duplicates exist.
     */
    public boolean removeSsid(String ssid) {
        return getSsids().remove(ssid);
    }

    public boolean addBssid(String bssid) {
        return getBssids().add(bssid);
    }

    public boolean removeBssid(String bssid) {
        return getBssids().remove(bssid);
    }

    public boolean addMacAddress(String macAddress) {
        return getMacAddresses().add(macAddress);
    }

    public boolean removeMacAddress(String macAddress) {
        return getMacAddresses().remove(macAddress);
    }

    public boolean addGeolocation(GeofenceData geoloc) {
        return getGeolocations().add(geoloc);
    }

    /**
     * Wraps the coordinates in a new GeofenceData. The coordinate form of containsGeofence finds
     * it later only if GeofenceData's equals compares by value.
     */
    public boolean addGeolocation(double latitude, double longitude, float radius) {
        return getGeolocations().add(new GeofenceData(latitude, longitude, radius));
    }

    public boolean removeGeolocation(GeofenceData geoloc) {
        return getGeolocations().remove(geoloc);
    }

    public boolean containsSsid(String ssid) {
        return getSsids().contains(ssid);
    }

    public boolean containsBssid(String bssid) {
        return getBssids().contains(bssid);
    }

    public boolean containsMac(String macAddress) {
        return getMacAddresses().contains(macAddress);
    }

    public boolean containsGeofence(double latitude, double longitude, float radius) {
        return getGeolocations().contains(new GeofenceData(latitude, longitude, radius));
    }

    public boolean containsGeofence(GeofenceData geoloc) {
        return getGeolocations().contains(geoloc);
    }


    public String getLocationName() {
        return _locationName;
    }

    public String getLocationId() {
        return _locationId;
    }

    public List<String> getSsids() {
        return _ssids;
    }

    public List<String> getBssids() {
        return _bssids;
    }

    public List<String> getMacAddresses() {
        return _macs;
    }

    public List<GeofenceData> getGeolocations() {
        return _geos;
    }

    public List<IBeacon> getBeacons() {
        return _beacons;
    }

    /**
     * With no beacons yet, an empty one is created first. Only index 0 is written, and any further
     * beacons are left untouched.
     */
    @Deprecated
    public void setUuid(String uuid) {
        if (_beacons.size() == 0)
            _beacons.add(new IBeacon());
        _beacons.get(0).uuid = uuid;
    }

    /**
     * Returns null when the list is empty and does not create a beacon, unlike the setter.
     */
    @Deprecated
    public String getUuid() {
        if (_beacons.size() == 0)
            return null;
        return _beacons.get(0).uuid;
    }

    @Deprecated
    public void setMajor(String major) {
        if (_beacons.size() == 0)
            _beacons.add(new IBeacon());
        _beacons.get(0).major = major;
    }

    @Deprecated
    public String getMajor() {
        if (_beacons.size() == 0)
            return null;
        return _beacons.get(0).major;
    }

    @Deprecated
    public void setMinor(String minor) {
        if (_beacons.size() == 0)
            _beacons.add(new IBeacon());
        _beacons.get(0).minor = minor;
    }

    @Deprecated
    public String getMinor() {
        if (_beacons.size() == 0)
            return null;
        return _beacons.get(0).minor;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * True if any identifier list is non-empty or index is set. Name and id alone do not count as
     * data.
     */
    public boolean hasData() {
        if (_ssids.size() != 0)
            return true;
        if (_bssids.size() != 0)
            return true;
        if (_macs.size() != 0)
            return true;
        if (_geos.size() != 0)
            return true;
        if (_beacons.size() != 0)
            return true;
        if (index != null)
            return true;
        return false;
    }

    private String _locationName;
    private String _locationId;

    private List<String> _ssids = new ArrayList<String>();
    private List<String> _bssids = new ArrayList<String>();
    private List<String> _macs = new ArrayList<String>();
    private List<GeofenceData> _geos = new ArrayList<GeofenceData>();
    private List<IBeacon> _beacons = new ArrayList<IBeacon>();
    private String index;


    public static class IBeacon implements Serializable {
        public String uuid, major, minor;

        public IBeacon() {
        }

        public IBeacon(String uuid, String major, String minor) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
        }


        /**
         * A null argument acts as a wildcard. A non-null argument must equal the field ignoring
         * case, and a null field fails it. For example, with uuid "abc" and minor "5",
         * hasFields("ABC", null, "5") is true and hasFields(null, "2", null) is false.
         */
        public boolean hasFields(String uuid, String major, String minor) {
            if (uuid != null && (this.uuid == null || !this.uuid.equalsIgnoreCase(uuid)) || major != null && (this.major == null || !this.major.equalsIgnoreCase(major)) || minor != null && (this.minor == null || !this.minor.equalsIgnoreCase(minor)))
                return false;
            return true;
        }

        @Override
        public String toString() {
            // Unset fields print as "null".
            return uuid + " Major " + this.major + " Minor " + this.minor;
        }
    }

}
