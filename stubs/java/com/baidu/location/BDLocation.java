package com.baidu.location;

/** Stand-in for the Baidu SDK class BDLocation: one position from LocationClient. */
public class BDLocation {
	private final double latitude, longitude;
	private final float radius, derect;

	BDLocation(double latitude, double longitude, float radius, float derect) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.derect = derect;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** accuracy in metres */
	public float getRadius() {
		return radius;
	}

	/** bearing in degrees */
	public float getDerect() {
		return derect;
	}
}
