package com.baidu.mapapi.search;

/** Stand-in for the Baidu SDK interface MKSearchListener: the reverse-geocode and place search results. */
public interface MKSearchListener {
	/** error 0 with a result; non-zero with null when nothing was found or the lookup failed. */
	void onGetAddrResult(MKAddrInfo result, int error);

	/** As onGetAddrResult, for poiSearchInCity; type tells the kind of search. */
	void onGetPoiResult(MKPoiResult result, int type, int error);
}
