package com.baidu.location;

/** Stand-in for the Baidu SDK class LocationClientOption: the settings LocationClient reads. */
public class LocationClientOption {
	String coorType;
	int scanSpan;

	/** LocationClient always asks the GPS provider. */
	public void setOpenGps(boolean openGps) {
	}

	/** "bd09ll" makes LocationClient hand on BD-09 points; anything else leaves them as the GPS gives them. */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** interval between positions in ms */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
