/*
 * Draws both ends of a route on a Baidu map. The caller fills the public points and place names.
 * On each onResume that has an end point, the map centres between the two points, or on the end
 * point alone. It then replaces all overlays with one marker per point and shows the names. The
 * fields must be set before the page resumes, or nothing is drawn.
 */
package mc.activity.leader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import mc.obd.baidu.ce18.R;

/** 导航地图: 标出起点与目的地, 地图居中于两点之间 */
public class LeadMapFragment extends Fragment {

	public GeoPoint geoPointStart, geoPointEnd;
	public String placeStart, placeEnd;
	private MapView mapView;
	private TextView textViewPlace;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_leadmap, container, false);
		textViewPlace = (TextView) view.findViewById(R.id.fragment_leadmap_textview_place);
		mapView = (MapView) view.findViewById(R.id.fragment_leadmap_mapview);
		mapView.getController().setZoom(14);
		return view;
	}

	/** 页面显示时(适配器恢复此页)画出路线两端 */
	@Override
	public void onResume() {
		super.onResume();
		if (geoPointEnd == null) {
			return;
		}
		GeoPoint center = geoPointEnd;
		if (geoPointStart != null) {
			// Takes the midpoint of the integer E6 coordinates. For example, latitudes 22500000
			// and 22600000 give 22550000. The sum of two valid E6 values stays well inside the int
			// range.
			center = new GeoPoint((geoPointStart.getLatitudeE6() + geoPointEnd.getLatitudeE6()) / 2,
					(geoPointStart.getLongitudeE6() + geoPointEnd.getLongitudeE6()) / 2);
		}
		mapView.getController().animateTo(center);
		// Clearing the overlays first stops markers from earlier resumes from piling up on the
		// map.
		mapView.getOverlays().clear();
		if (geoPointStart != null) {
			addMark(geoPointStart);
		}
		addMark(geoPointEnd);
		textViewPlace.setText("起点:" + (placeStart == null ? "未知" : placeStart) + "  终点:" + placeEnd);
		mapView.refresh();
	}

	private void addMark(GeoPoint geoPoint) {
		LocationData data = new LocationData();
		// Dividing E6 units by 1E6 gives degrees, so 22550000 becomes 22.55.
		data.latitude = geoPoint.getLatitudeE6() / 1E6;
		data.longitude = geoPoint.getLongitudeE6() / 1E6;
		MyLocationOverlay overlay = new MyLocationOverlay(mapView);
		overlay.setData(data);
		mapView.getOverlays().add(overlay);
	}
}
