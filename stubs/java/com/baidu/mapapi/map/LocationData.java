package com.baidu.mapapi.map;

/** Stand-in for the Baidu SDK class LocationData: the position (degrees) a MyLocationOverlay marks. */
public class LocationData {
	public double latitude, longitude;
	public float accuracy, direction;
}
