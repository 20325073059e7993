package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/** Stand-in for the Baidu SDK class MKAddrInfo: the address found for a point. */
public class MKAddrInfo {
	public GeoPoint geoPt;
	/** the full address line */
	public String strAddr;
	public Component addressComponents = new Component();

	public static class Component {
		public String city, district, street;
	}
}
