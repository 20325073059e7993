package com.baidu.mapapi;

import android.content.Context;

/** Stand-in for the Baidu SDK class BMapManager: holds the context for the map search; checks no key. */
public class BMapManager {
	private final Context context;

	public BMapManager(Context context) {
		this.context = context;
	}

	/** No key is checked: the listener is told the state 0 (granted) at once. */
	public boolean init(String key, MKGeneralListener listener) {
		listener.onGetPermissionState(0);
		return true;
	}

	public boolean start() {
		return true;
	}

	/** The stand-in runs no engine, so there is nothing to stop or release. */
	public boolean stop() {
		return true;
	}

	public void destroy() {
	}

	/** For the stand-in's MKSearch, which needs a context for Android's Geocoder. */
	public Context getContext() {
		return context;
	}
}
