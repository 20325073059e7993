package com.baidu.mapapi.search;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;

/**
 * Stand-in for the Baidu SDK class MKSearch: reverseGeocode and the place search ask Android's
 * Geocoder on a background thread and report to the listener on the main thread.
 */
public class MKSearch {
	private static final int ERROR_NOT_FOUND = 100, MAX_POIS = 10;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private volatile MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.context = manager.getContext();
		this.listener = listener;
		return true;
	}

	public int reverseGeocode(final GeoPoint point) {
		new Thread(new Search<MKAddrInfo>() {
			MKAddrInfo find() throws Exception {
				List<Address> list = new Geocoder(context).getFromLocation(
						point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, 1);
				if (list == null || list.isEmpty())
					return null;
				Address a = list.get(0);
				MKAddrInfo info = new MKAddrInfo();
				info.geoPt = point;
				info.strAddr = a.getAddressLine(0);
				info.addressComponents.city = a.getLocality();
				info.addressComponents.district = a.getSubLocality();
				info.addressComponents.street = a.getThoroughfare();
				return info;
			}

			void report(MKSearchListener l, MKAddrInfo result) {
				l.onGetAddrResult(result, result == null ? ERROR_NOT_FOUND : 0);
			}
		}).start();
		return 0;
	}

	/**
	 * Places named "city key" (an empty city searches everywhere): the Geocoder's addresses, each
	 * point converted from WGS-84 to BD-09. Reported with type 0, the stand-in's only search type.
	 */
	public int poiSearchInCity(final String city, final String key) {
		new Thread(new Search<MKPoiResult>() {
			MKPoiResult find() throws Exception {
				List<Address> list = new Geocoder(context).getFromLocationName((city + " " + key).trim(), MAX_POIS);
				if (list == null || list.isEmpty())
					return null;
				MKPoiResult result = new MKPoiResult();
				for (Address a : list) {
					MKPoiInfo info = new MKPoiInfo();
					info.name = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
					info.address = a.getAddressLine(0);
					info.pt = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) Math.round(a.getLatitude() * 1E6),
							(int) Math.round(a.getLongitude() * 1E6)));
					result.getAllPoi().add(info);
				}
				return result;
			}

			void report(MKSearchListener l, MKPoiResult result) {
				l.onGetPoiResult(result, 0, result == null ? ERROR_NOT_FOUND : 0);
			}
		}).start();
		return 0;
	}

	/** Drops the listener, so results still on their way are not reported. */
	public void destory() {
		listener = null;
	}

	/** A lookup on a background thread; its result (null when nothing was found) is reported on the main thread. */
	private abstract class Search<T> implements Runnable {
		abstract T find() throws Exception;

		abstract void report(MKSearchListener l, T result);

		public void run() {
			T found = null;
			try {
				found = find();
			} catch (Exception e) {
				// no geocoder service or no network: reported as not found
			}
			final T result = found;
			handler.post(new Runnable() {
				public void run() {
					MKSearchListener l = listener;
					if (l != null)
						report(l, result);
				}
			});
		}
	}
}
