package com.baidu.mapapi.search;

/** Stand-in for the Baidu SDK interface MKSearchListener: only the reverse-geocode result. */
public interface MKSearchListener {
	/** error 0 with a result; non-zero with null when nothing was found or the lookup failed. */
	void onGetAddrResult(MKAddrInfo result, int error);
}
