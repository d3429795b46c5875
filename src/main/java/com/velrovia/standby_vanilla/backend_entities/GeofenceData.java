package com.velrovia.standby_vanilla.backend_entities;

import java.io.Serializable;
import java.util.Objects;

/**
 * A geofence circle: {"latitude","longitude","radius"} (radius in metres). Equal when all three
 * match, so lists can be searched with a freshly built instance.
 */
public class GeofenceData implements Serializable {

	private double latitude;
	private double longitude;
	private float radius;

	public GeofenceData() {
	}

	public GeofenceData(double latitude, double longitude, float radius) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeofenceData)) {
			return false;
		}
		GeofenceData other = (GeofenceData) o;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0
				&& Float.compare(radius, other.radius) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(latitude, longitude, radius);
	}
}
