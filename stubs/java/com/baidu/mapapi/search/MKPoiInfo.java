package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/** Stand-in for the Baidu SDK class MKPoiInfo: one place found, with its BD-09 point. */
public class MKPoiInfo {
	public String name, address;
	public GeoPoint pt;
}
