package com.baidu.location;

/** Stand-in for the Baidu SDK interface BDLocationListener: receives LocationClient's positions. */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
