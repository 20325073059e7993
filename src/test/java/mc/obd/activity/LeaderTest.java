/*
 * Tests the navigation screen, with geocoding served by the RealtimeTest.Addresses shadow. The
 * first test opens the realtime map and waits for the address, then clicks the map tab again to
 * capture the navigation intent. It builds LeaderActivity from that intent, searches a place,
 * checks that a blank search is rejected, and picks a result to check the markers and centre of
 * the route map. The second test opens with no intent and checks the empty message and the
 * not-found toast.
 */
package mc.obd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.Arrays;
import java.util.Locale;

import mc.obd.TestSupport;
import mc.obd.baidu.ce18.R;
import mc.obd.rewrite.FixedPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** 导航: 从实时地图子菜单打开, 列表有车辆位置; 搜索目的地, 选中找到的地点后显示起点到它的地图 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealtimeTest.Addresses.class)
public class LeaderTest extends TestSupport {

	@Test
	public void fromTheRealtimeMapToASearchedPlace() throws Exception {
		RealtimeTest.Addresses.set("南大街", RealtimeTest.ADDRESS);
		// Results the shadow returns for the query text "烟台山"; the list below shows them in this
		// order.
		RealtimeTest.Addresses.places.put("烟台山", Arrays.asList(place("烟台山公园", "山东省烟台市芝罘区历新路", 37.5453, 121.4066),
				place("烟台山医院", "山东省烟台市莱山区观海路91号", 37.4733, 121.4471)));
		ActivityController<RealtimeActivity> realtime = Robolectric.buildActivity(RealtimeActivity.class).setup();
		RealtimeActivity r = realtime.get();
		r.findViewById(R.id.activity_realtime_textview_menu_map).performClick();
		// Waits up to 8 s of wall time for the address text to appear.
		assertTrue(waitFor(() -> text(r, R.id.fragment_map_textview_address).equals(RealtimeTest.ADDRESS), 8000));
		// The first click showed the map page; a second click on the same tab starts navigation,
		// captured as the next started intent.
		r.findViewById(R.id.activity_realtime_textview_menu_map).performClick(); // 导航
		Intent nav = shadowOf(r).getNextStartedActivity();
		// The intent is already captured, so the realtime screen can be torn down before the
		// navigation screen is built.
		realtime.pause().stop().destroy();

		LeaderActivity a = Robolectric.buildActivity(LeaderActivity.class, nav).setup().get();
		ListView list = a.findViewById(R.id.fragment_leader_listview);
		// With a stored position the list starts with the single "车辆位置" entry.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("车辆位置", list.getAdapter().getItem(0));
		EditText place = a.findViewById(R.id.fragment_leader_edittext_place);
		place.setText("烟台山");
		a.findViewById(R.id.fragment_leader_button_search).performClick();
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 3, 5000));
		assertEquals("车辆位置", list.getAdapter().getItem(0));
		// Each found place shows its feature name, a newline, then its first address line.
		assertEquals("烟台山公园\n山东省烟台市芝罘区历新路", list.getAdapter().getItem(1));
		assertEquals("烟台山医院\n山东省烟台市莱山区观海路91号", list.getAdapter().getItem(2));

		// A single space counts as empty: a toast appears, no search runs, and the list still has
		// 3 entries after 500 ms.
		place.setText(" ");
		a.findViewById(R.id.fragment_leader_button_search).performClick();
		assertEquals("请输入目的地", ShadowToast.getTextOfLatestToast());
		waitFor(() -> false, 500);
		assertEquals(3, list.getAdapter().getCount());

		// Position 0 is the vehicle, so position 2 is the second found place.
		list.performItemClick(null, 2, 2);
		idle(0);
		assertEquals(1, ((FixedPager) a.findViewById(R.id.activity_leader_fragment)).getCurrentItem());
		assertEquals("起点:南大街  终点:烟台山医院", text(a, R.id.fragment_leadmap_textview_place));
		MapView map = a.findViewById(R.id.fragment_leadmap_mapview);
		// The start point comes from the LAT and LON extras, which are integer E6 coordinates.
		GeoPoint start = new GeoPoint(Integer.parseInt(nav.getStringExtra("LAT")), Integer.parseInt(nav.getStringExtra("LON")));
		// The chosen place at 37.4733, 121.4471 degrees is 37473300, 121447100 in E6, converted
		// from WGS84 to Baidu coordinates before comparing.
		GeoPoint end = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint(37473300, 121447100));
		assertEquals(2, map.getOverlays().size());
		assertEquals(RealtimeTest.e6(start), mark(map, 0));
		assertEquals(RealtimeTest.e6(end), mark(map, 1));
		// The map is centred on the integer midpoint of the start and end E6 coordinates.
		GeoPoint middle = new GeoPoint((start.getLatitudeE6() + end.getLatitudeE6()) / 2, (start.getLongitudeE6() + end.getLongitudeE6()) / 2);
		assertEquals(RealtimeTest.e6(middle), RealtimeTest.e6(map.getMapCenter()));
	}

	@Test
	public void noStoredPositionAndNothingFound() throws Exception {
		LeaderActivity a = Robolectric.buildActivity(LeaderActivity.class).setup().get();
		ListView list = a.findViewById(R.id.fragment_leader_listview);
		// Without an intent there is no stored position, so the list is empty and the empty-text
		// view is shown.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_leader_textview_empty).getVisibility());
		assertEquals("没有保存的车辆位置", text(a, R.id.fragment_leader_textview_empty));
		((EditText) a.findViewById(R.id.fragment_leader_edittext_place)).setText("无名之地");
		a.findViewById(R.id.fragment_leader_button_search).performClick();
		assertTrue(waitFor(() -> "未找到相关地点".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * Builds one search result for the shadow, with name, first address line and position in
	 * degrees.
	 */
	private static Address place(String name, String line, double lat, double lon) {
		Address a = new Address(Locale.CHINA);
		a.setFeatureName(name);
		a.setAddressLine(0, line);
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	/** 地图上第i个标记的位置(E6) */
	private static String mark(MapView map, int i) {
		LocationData d = ((MyLocationOverlay) map.getOverlays().get(i)).getData();
		// Degrees are rounded to millionths so small floating-point differences do not break the
		// comparison.
		return Math.round(d.latitude * 1E6) + "," + Math.round(d.longitude * 1E6);
	}
}
