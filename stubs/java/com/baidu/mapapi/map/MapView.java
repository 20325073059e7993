package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu SDK class MapView: no map tiles, a plain view that keeps its overlays,
 * centre, zoom and traffic flag, and draws a background with a dot for each marked position.
 */
public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	GeoPoint center;
	int zoom = 12;
	private boolean traffic;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public boolean isTraffic() {
		return traffic;
	}

	public void setTraffic(boolean traffic) {
		this.traffic = traffic;
	}

	public void showScaleControl(boolean show) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void refresh() {
		invalidate();
	}

	public void destroy() {
		overlays.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(236, 232, 222));
		if (center == null)
			return;
		// 256 px tiles: 2^zoom tiles span 360 degrees
		double pxPerDegree = 256 * Math.pow(2, zoom) / 360;
		paint.setColor(Color.RED);
		for (Overlay overlay : overlays) {
			LocationData d = overlay instanceof MyLocationOverlay ? ((MyLocationOverlay) overlay).getData() : null;
			if (d == null)
				continue;
			float x = (float) (getWidth() / 2 + (d.longitude - center.getLongitudeE6() / 1E6) * pxPerDegree);
			float y = (float) (getHeight() / 2 - (d.latitude - center.getLatitudeE6() / 1E6) * pxPerDegree);
			canvas.drawCircle(x, y, 8, paint);
		}
	}
}
