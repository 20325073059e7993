package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

/** Stand-in for the Baidu SDK class MyLocationOverlay: one marked position, drawn as a dot by MapView. */
public class MyLocationOverlay extends Overlay {
	private LocationData data;
	private Drawable marker;

	public MyLocationOverlay(MapView mapView) {
	}

	public void enableCompass() {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public LocationData getData() {
		return data;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public Drawable getMarker() {
		return marker;
	}

	/** Called on a tap on the mark; the stand-in's view does not dispatch taps. */
	protected boolean dispatchTap() {
		return false;
	}
}
