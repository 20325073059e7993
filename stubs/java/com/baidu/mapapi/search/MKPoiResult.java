package com.baidu.mapapi.search;

import java.util.ArrayList;

/** Stand-in for the Baidu SDK class MKPoiResult: the places a place search found. */
public class MKPoiResult {
	private final ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

	public ArrayList<MKPoiInfo> getAllPoi() {
		return pois;
	}
}
