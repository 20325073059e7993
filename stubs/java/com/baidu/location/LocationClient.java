package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu SDK class LocationClient: asks Android's LocationManager for GPS
 * positions at the option's interval and hands each on as a BDLocation (BD-09 for "bd09ll").
 */
public class LocationClient {
	private final LocationManager manager;
	private BDLocationListener bdListener;
	private LocationClientOption option = new LocationClientOption();
	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location l) {
			double lat = l.getLatitude(), lon = l.getLongitude();
			if ("bd09ll".equals(option.coorType)) {
				GeoPoint p = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6)));
				lat = p.getLatitudeE6() / 1E6;
				lon = p.getLongitudeE6() / 1E6;
			}
			if (bdListener != null)
				bdListener.onReceiveLocation(new BDLocation(lat, lon, l.getAccuracy(), l.getBearing()));
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		bdListener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, listener, Looper.getMainLooper());
	}

	public void stop() {
		manager.removeUpdates(listener);
	}
}
