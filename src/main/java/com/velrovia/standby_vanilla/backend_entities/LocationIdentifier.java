/*
 * Holds the identifiers that describe one location: SSIDs, BSSIDs, MAC addresses, geofences,
 * beacons and map polygons, along with its name, id, colour, address and an index string. The add,
 * remove and contains methods work on the live lists the getters return, so changes made either
 * way share the same state. The deprecated uuid/major/minor accessors read and write only the
 * first beacon in the list. hasData reports whether any identifier is present, and
 * MeridianPoint.isInside tests a point against a polygon.
 */
package com.velrovia.standby_vanilla.backend_entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocationIdentifier implements Serializable {

	private static final long serialVersionUID = -8726512079486068982L;

	/**
	 * These lists keep insertion order and allow duplicates. ArrayList.add always returns true,
	 * and remove drops only the first equal element.
	 */
	private List<String>		_ssids = new ArrayList<String>();
	private List<String>		_bssids = new ArrayList<String>();
	private List<String>		_macs = new ArrayList<String>();
	private List<GeofenceData>	_geos = new ArrayList<GeofenceData>();
	private List<IBeacon>		_beacons = new ArrayList<IBeacon>();
	private List<MeridianPolygon>	_polygons = new ArrayList<MeridianPolygon>();
	private String				_locationName;
	private String				_locationId;
	private String				_locationColor;
	private LocationAddress		_locationAddress;
	private String				index;
	
	/**
	 * A non-static inner class: each instance needs an enclosing LocationIdentifier to be created
	 * and keeps a reference to it, which Java serialization writes along with it.
	 */
	public class LocationAddress implements Serializable
	{
		private static final long	serialVersionUID	= 1L;
		
		public String	country,
						province,
						district,
						zipcode,
						streetname,
						number,
						numberAddition,
						addressAddition,
						buildingName,
						latLong;
		
		
		public LocationAddress()
		{
		}
		
		
		public LocationAddress(String country, String province, String district, String zipcode, String streetname,
				String number, String numberAddition, String addressAddition, String buildingName, String latLong)
		{
			this.country = country;
			this.province = province;
			this.district = district;
			this.zipcode = zipcode;
			this.streetname = streetname;
			this.number = number;
			this.numberAddition = numberAddition;
			this.addressAddition = addressAddition;
			this.buildingName = buildingName;
			this.latLong = latLong;
		}

		
		public String getCountry()
		{
			return country;
		}


		public void setCountry( String country )
		{
			this.country = country;
		}


		public String getProvince()
		{
			return province;
		}


		public void setProvince( String province )
		{
			this.province = province;
		}


		public String getDistrict()
		{
			return district;
		}


		public void setDistrict( String district )
		{
			this.district = district;
		}


		public String getZipcode()
		{
			return zipcode;
		}


		public void setZipcode( String zipcode )
		{
			this.zipcode = zipcode;
		}


		public String getStreetname()
		{
			return streetname;
		}


		public void setStreetname( String streetname )
		{
			this.streetname = streetname;
		}


		public String getNumber()
		{
			return number;
		}


		public void setNumber( String number )
		{
			this.number = number;
		}


		public String getNumberAddition()
		{
			return numberAddition;
		}


		public void setNumberAddition( String numberAddition )
		{
			this.numberAddition = numberAddition;
		}


		public String getAddressAddition()
		{
			return addressAddition;
		}


		public void setAddressAddition( String addressAddition )
		{
			this.addressAddition = addressAddition;
		}


		public String getBuildingName()
		{
			return buildingName;
		}


		public void setBuildingName( String buildingName )
		{
			this.buildingName = buildingName;
		}


		public String getLatLong()
		{
			return latLong;
		}


		public void setLatLong( String latLong )
		{
			this.latLong = latLong;
		}

	}
	
	public static enum LOCATION_IDENTIFIER_TYPES {
		SSID,
		BSSID,
		MAC,
		NAME
	}

	/**
	 * A map polygon stored as an ordered list of vertices. isInside treats the last vertex as
	 * joined back to the first.
	 */
	public static class MeridianPolygon implements Serializable {
		public String			mapId = null;
		public List<MeridianPoint> points = new ArrayList<MeridianPoint>();
		
		public void addPoint( double x, double y ) {
			points.add( new MeridianPoint( x, y ));
		}
		
		/**
		 * Replaces any existing vertices with the four rectangle corners in the order (left, top),
		 * (right, top), (right, bottom), (left, bottom), where x is horizontal and y is vertical.
		 */
		@JsonIgnore
		public void setRectangle( double top, double left, double bottom, double right ) {
			points.clear();
			addPoint( left, top );
			addPoint( right, top );
			addPoint( right, bottom );
			addPoint( left, bottom );
		}
	}
	
	public static class MeridianPoint implements Serializable {
		public double x = 0, y = 0;
		
		public MeridianPoint() {
			
		}
		
		public MeridianPoint( double x, double y ) {
			this.x = x;
			this.y = y;
		}
		
		@JsonIgnore
		public void set( double x, double y ) {
			this.x = x;
			this.y = y;
		}
		
		/*
		 * @purpose check if point is inside polygon
		 */
		@JsonIgnore
		public boolean isInside( MeridianPolygon p ) {
			// Fewer than three vertices cannot enclose an area, so a null or degenerate polygon
			// reports outside.
			if( p == null || p.points.size() < 3 ) { return false; }
			
			// odd-even raycasting algorithm (starting from the end)
			boolean c = false;
			
			// start with previous point = last element
			MeridianPoint end = p.points.get( p.points.size() - 1 );
			
			// for each point in the polygon
			for( int i = 0; i < p.points.size(); i++ )
			{
				// current point
				MeridianPoint start = p.points.get( i );

				// horizontal line so not possible that we find a intersection in here
				if( start.y == end.y ) { end = start; continue; }
				
				// if the y of our horizontal vector is less then the minimum y of the current line
				// or more then the maximum y of the current line bail out
				if( y <= start.y && y <= end.y ) { end = start; continue; }
				// With the check above, only edges where min y < y <= max y reach the crossing
				// test. A vertex shared by two edges is therefore counted once.
				if( y >  start.y && y >  end.y ) { end = start; continue; }
				
				// toggle when the point lies on or to the right of the edge at this height
				if (x - end.x >= (y - end.y) * (start.x - end.x) / (start.y - end.y)) {
					// Example with setRectangle(0, 0, 10, 10) and point (5, 5): the edge from (0,
					// 10) to (0, 0) crosses at x = 0, and 5 >= 0 toggles c to true. The edge from
					// (10, 0) to (10, 10) crosses at x = 10 and does not toggle, so the result is
					// true. Point (15, 5) toggles on both edges and ends outside.
					end = start; c = !c; continue;
				}
				
				// update ending point
				end = start;
			}
			
			// An odd number of crossings at or left of the point means inside.
			return c;
		}
	}
	
	public static class IBeacon implements Serializable {
		public String uuid;
		public String major;
		public String minor;

		public IBeacon() {
			
		}

		public IBeacon(String uuid, String major, String minor) {
			this.uuid = uuid;
			this.major = major;
			this.minor = minor;
		}

		/**
		 * A null argument acts as a wildcard. A non-null argument must match the stored field
		 * ignoring case, and a null stored field never matches it. For example, hasFields with
		 * uuid "ABC" and null major and minor matches a beacon whose uuid is "abc", whatever its
		 * major and minor.
		 */
		public boolean hasFields(String uuid, String major, String minor) {
			if (uuid != null && (this.uuid == null || !this.uuid.equalsIgnoreCase(uuid))) {
				return false;
			}
			
			if (major != null && (this.major == null || !this.major.equalsIgnoreCase(major))) {
				return false;
			}
			
			if (minor != null && (this.minor == null || !this.minor.equalsIgnoreCase(minor))) {
				return false;
			}
			
			return true;
		}

		@Override
		public String toString() {
			return uuid + " Major " + major + " Minor " + minor;
		}
	}
	
	public LocationIdentifier() {
	}

	public LocationIdentifier(String name) {
		_locationName = name;
	}

	public void setLocationName(String name) {
		_locationName = name;
	}
	
	public String getLocationColor()
	{
		return _locationColor;
	}

	
	public void setLocationColor( String colour )
	{
		this._locationColor = colour;
	}

	
	public LocationAddress getLocationAddress()
	{
		return _locationAddress;
	}

	
	public void setLocationAddress( LocationAddress address )
	{
		this._locationAddress = address;
	}

	public boolean addSsid(String ssid) {
		return addSsid(ssid, false);
	}
	
	/**
	 * When truncate is true, ssid must be non-null. Double quotes are stripped and letters
	 * lowercased, so a quoted "HomeNet" is stored as homenet.
	 */
	public boolean addSsid(String ssid, boolean truncate) {
		if (truncate) {
			ssid = ssid.replace("\"", "").toLowerCase();
		}
		return getSsids().add(ssid);
	}

	/**
	 * Matches by exact equals, so an SSID added with truncation must be removed in its lowercased,
	 * unquoted form.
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

	public boolean addMacAddress(String mac) {
		return getMacAddresses().add(mac);
	}

	public boolean removeMacAddress(String mac) {
		return getMacAddresses().remove(mac);
	}

	public boolean addGeolocation(GeofenceData gd) {
		return getGeolocations().add(gd);
	}
	
	public boolean addGeolocation(double lat, double lng, float radius) {
		return getGeolocations().add(new GeofenceData(lat, lng, radius));
	}

	public boolean removeGeolocation(GeofenceData gd) {
		return getGeolocations().remove(gd);
	}

	public boolean containsSsid(String ssid) {
		return getSsids().contains(ssid);
	}

	public boolean containsBssid(String bssid) {
		return getBssids().contains(bssid);
	}

	public boolean containsMac(String mac) {
		return getMacAddresses().contains(mac);
	}

	/**
	 * Builds a new GeofenceData and looks it up with contains, so it finds a stored entry only
	 * through GeofenceData's equals.
	 */
	public boolean containsGeofence(double lat, double lng, float radius) {
		return getGeolocations().contains(new GeofenceData(lat, lng, radius));
	}
	
	public boolean containsGeofence(GeofenceData geofence)
	{
		return getGeolocations().contains(geofence);
	}

	public String getLocationName() {
		return _locationName;
	}

	public String getLocationId() {
		return _locationId;
	}

	public void setLocationId(String locationId) {
		_locationId = locationId;
	}

	/**
	 * Returns the live list, not a copy. The add, remove and contains methods all go through these
	 * getters.
	 */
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
	
	public void setBeacons(List<IBeacon> beacons) {
		_beacons = beacons;
	}

	/**
	 * In these deprecated single-beacon accessors, the setters create an empty IBeacon when the
	 * list is empty and then write the first beacon. The getters return null when the list is
	 * empty.
	 */
	@Deprecated
	public void setUuid(String uuid) {
		if (_beacons.size() == 0) {
			_beacons.add(new IBeacon());
		}
		_beacons.get(0).uuid = uuid;
	}

	@Deprecated
	public String getUuid() {
		if (_beacons.size() == 0) {
			return null;
		}
		
		return _beacons.get(0).uuid;
	}

	@Deprecated
	public void setMajor(String major) {
		if (_beacons.size() == 0) {
			_beacons.add(new IBeacon());
		}
		_beacons.get(0).major = major;
	}

	@Deprecated
	public String getMajor() {
		if (_beacons.size() == 0) {
			return null;
		}
		
		return _beacons.get(0).major;
	}

	@Deprecated
	public void setMinor(String minor) {
		if (_beacons.size() == 0) {
			_beacons.add(new IBeacon());
		}
		_beacons.get(0).minor = minor;
	}

	@Deprecated
	public String getMinor() {
		if (_beacons.size() == 0) {
			return null;
		}
		
		return _beacons.get(0).minor;
	}
	
	public void setIndex( String index ) {
		this.index = index;
	}
	
	public String getIndex() {
		return index;
	}
	
	/**
	 * Returns only the first polygon, or null when there are none.
	 */
	public MeridianPolygon getPolygon() {
		if( _polygons == null || _polygons.size() == 0 ) {
			return null;
		}
		
		return _polygons.get( 0 );
	}
	
	/**
	 * Name, id, colour and address do not count toward this. A non-null index alone is enough to
	 * return true.
	 */
	public boolean hasData() {
		return _ssids.size() != 0 || _bssids.size() != 0 || _macs.size() != 0 || _geos.size() != 0 || _beacons.size() != 0 || index != null ||
		( _polygons != null && _polygons.size() > 0 );
	}
}
