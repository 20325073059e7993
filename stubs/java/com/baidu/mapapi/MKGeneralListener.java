package com.baidu.mapapi;

/** Stand-in for the Baidu SDK interface MKGeneralListener: told the key state by BMapManager.init. */
public interface MKGeneralListener {
	/** 0 = granted, other values = refused. */
	void onGetPermissionState(int state);
}
