package com.baidu.mapapi.search;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;

/**
 * Stand-in for the Baidu SDK class MKSearch: reverseGeocode asks Android's Geocoder on a
 * background thread and reports to the listener on the main thread.
 */
public class MKSearch {
	private static final int ERROR_NOT_FOUND = 100;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private volatile MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.context = manager.getContext();
		this.listener = listener;
		return true;
	}

	public int reverseGeocode(final GeoPoint point) {
		new Thread(new Runnable() {
			public void run() {
				MKAddrInfo info = null;
				try {
					List<Address> list = new Geocoder(context).getFromLocation(
							point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, 1);
					if (list != null && !list.isEmpty()) {
						Address a = list.get(0);
						info = new MKAddrInfo();
						info.geoPt = point;
						info.strAddr = a.getAddressLine(0);
						info.addressComponents.city = a.getLocality();
						info.addressComponents.district = a.getSubLocality();
						info.addressComponents.street = a.getThoroughfare();
					}
				} catch (Exception e) {
					// no geocoder service or no network: reported as not found
				}
				final MKAddrInfo result = info;
				handler.post(new Runnable() {
					public void run() {
						MKSearchListener l = listener;
						if (l != null)
							l.onGetAddrResult(result, result == null ? ERROR_NOT_FOUND : 0);
					}
				});
			}
		}).start();
		return 0;
	}

	/** Drops the listener, so results still on their way are not reported. */
	public void destory() {
		listener = null;
	}
}
