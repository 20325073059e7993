package com.baidu.mapapi.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu SDK class CoordinateConvert: WGS-84 -> GCJ-02 -> BD-09 with the public
 * formulas. Outside China the GCJ-02 step leaves the point unchanged; the BD-09 step always applies.
 */
public class CoordinateConvert {
	private static final double A = 6378245.0, EE = 0.00669342162296594323;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	public static GeoPoint fromWgs84ToBaidu(GeoPoint point) {
		double lat = point.getLatitudeE6() / 1E6, lon = point.getLongitudeE6() / 1E6;
		// WGS-84 -> GCJ-02
		if (lon >= 72.004 && lon <= 137.8347 && lat >= 0.8293 && lat <= 55.8271) {
			double dLat = transformLat(lon - 105.0, lat - 35.0);
			double dLon = transformLon(lon - 105.0, lat - 35.0);
			double radLat = lat / 180.0 * Math.PI;
			double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
			double sqrtMagic = Math.sqrt(magic);
			lat += dLat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * Math.PI);
			lon += dLon * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		}
		// GCJ-02 -> BD-09
		double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
		return new GeoPoint((int) Math.round((z * Math.sin(theta) + 0.006) * 1E6),
				(int) Math.round((z * Math.cos(theta) + 0.0065) * 1E6));
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
