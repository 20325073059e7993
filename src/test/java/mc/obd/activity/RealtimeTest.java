/*
 * Robolectric tests for the realtime monitoring screen: the meter, data and map pages, the map
 * submenu (traffic, follow lock, location, navigation, nearby search), and how meter replies are
 * turned into text and pointer angles. Each test calls open(), which stores the plate, address and
 * polling interval, builds the activity and waits for the first meter reply; close() tears the
 * activity down afterwards. Replies are steered with setGps and observed through view text, the
 * dial angles read by dials(), the stored "location"/"car" value and the intents the activity
 * starts. The Geocoder shadow returns fixed addresses so that map and navigation results can be
 * predicted.
 */
package mc.obd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mc.activity.realtime.MapFragment;
import mc.activity.realtime.MeterFragment;
import mc.obd.TestSupport;
import mc.obd.baidu.ce18.R;
import mc.obd.database.Query;
import mc.obd.resource.StringResource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** 实时监控: 仪表、数据、地图页及地图子菜单; 仪表应答的解析规则 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealtimeTest.Addresses.class)
public class RealtimeTest extends TestSupport {
	/**
	 * Full address line returned by the geocoder shadow; the map page must show it verbatim in its
	 * address view.
	 */
	static final String ADDRESS = "山东省烟台市芝罘区南大街1号";
	/**
	 * Kept so close() can finish the lifecycle; it stays null in any test where open() fails
	 * before the activity is built.
	 */
	ActivityController<RealtimeActivity> controller;

	/** 反地理编码的地址与按名称找到的地点: 替身MKSearch每次新建Geocoder, ShadowGeocoder的地址设不到它上面 */
	@Implements(Geocoder.class)
	public static class Addresses {
		/**
		 * Static, so every Geocoder instance, wherever it is created, sees the same list; set()
		 * fills it.
		 */
		static final List<Address> list = new ArrayList<Address>();
		static final Map<String, List<Address>> places = new HashMap<String, List<Address>>();

		@Implementation
		protected static boolean isPresent() {
			// Reporting a geocoder as present lets the app go on to call the lookups below.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// Ignores the coordinates and max count, so every reverse lookup yields the one
			// address from set().
			return list;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// An unknown name yields a new empty list rather than null.
			return places.containsKey(name) ? places.get(name) : new ArrayList<Address>();
		}

		static void set(String street, String line) {
			Address a = new Address(Locale.CHINA);
			a.setThoroughfare(street);
			a.setAddressLine(0, line);
			list.clear();
			list.add(a);
		}
	}

	/** 登录后(车牌已设, 轮询间隔存为500毫秒)打开实时监控, 等第一个仪表应答 */
	RealtimeActivity open() throws Exception {
		// Set directly, so the meter page can show the plate that realtimePagesAndMapMenu asserts.
		StringResource.vehicleNumber = "鲁F12345";
		Addresses.set("南大街", ADDRESS);
		new Query(RuntimeEnvironment.getApplication()).update("time", "request", "500");
		// setup() runs create, start and resume, so polling has already begun when this returns.
		controller = Robolectric.buildActivity(RealtimeActivity.class).setup();
		RealtimeActivity a = controller.get();
		// Fails the test if no meter reply reaches the detail text within 8000 ms.
		assertTrue(waitFor(() -> text(a, R.id.fragment_meter_textview_detail).contains("车速:60公里/小时"), 8000));
		waitFor(() -> false, 1000); // 表盘量出尺寸, 画上初始指针
		return a;
	}

	@After
	public void close() {
		if (controller != null) {
			// Pause, stop and destroy, in lifecycle order, so the activity is gone before the next
			// test starts.
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Exact request string passed to asked() to count how often it has been sent.
	 */
	static final String A2 = "***A2U13800138000xx###";

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Prints microdegrees so points compare as strings and failures stay readable; 37.6° appears
	 * as 37600000.
	 */
	static String e6(GeoPoint p) {
		return p.getLatitudeE6() + "," + p.getLongitudeE6();
	}

	/** 四个表盘(速度,转速,水温,电压)上各指针的角度 */
	static String dials(Activity a) throws Exception {
		// Each child of a dial is read as a Pointer; a child of any other class makes angle.get
		// throw IllegalArgumentException.
		Field angle = Class.forName("mc.obd.pointer.Pointer").getDeclaredField("angle");
		angle.setAccessible(true);
		String s = "";
		for (int id : new int[] { R.id.fragment_meter_speed, R.id.fragment_meter_engin, R.id.fragment_meter_temp, R.id.fragment_meter_voltage }) {
			ViewGroup dial = a.findViewById(id);
			// Dials are separated by commas and pointers within one dial by slashes, giving four
			// single-pointer dials "430,390,120,126".
			s += s.isEmpty() ? "" : ",";
			for (int i = 0; i < dial.getChildCount(); i++) {
				s += (i > 0 ? "/" : "") + angle.get(dial.getChildAt(i));
			}
		}
		return s;
	}

	@Test
	public void realtimePagesAndMapMenu() throws Exception {
		RealtimeActivity a = open();
		View refresh = a.findViewById(R.id.activity_realtime_textview_refresh), progress = a.findViewById(R.id.activity_realtime_progressbar_refresh);
		// The click swaps the refresh text for the progress bar; both swap back once the refresh
		// completes.
		refresh.performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.GONE, refresh.getVisibility());
		assertTrue(waitFor(() -> progress.getVisibility() == View.GONE && refresh.getVisibility() == View.VISIBLE, 5000));
		assertEquals("鲁F12345", text(a, R.id.fragment_meter_textview_vehiclenumber));
		assertEquals("百公里油耗\n8.5升/百公里", text(a, R.id.fragment_meter_textview_left));
		assertEquals("瞬时油耗\n2.1升/小时", text(a, R.id.fragment_meter_textview_right));
		// Changes the A1 reply fields; clicking the meter tab afterwards makes the page request
		// and show them.
		setGps("A1", "8=车速:100公里/小时|9=转速:2000转/分|10=水温:80度|11=电压:14伏");
		click(a, R.id.activity_realtime_textview_menu_meter);
		assertTrue(waitFor(() -> text(a, R.id.fragment_meter_textview_detail).contains("车速:100"), 5000));
		// In these expectations speed 100 gives 430, which is 330 plus the km/h value (330 is the
		// speed angle for an unreadable value in meterReplyRules).
		assertEquals("430,390,120,126", dials(a));

		click(a, R.id.activity_realtime_textview_menu_data);
		ListView list = a.findViewById(R.id.fragment_guard_listview);
		// The data page lists six items; the first is engine load.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 6, 5000));
		assertEquals("发动机负荷:35%", list.getAdapter().getItem(0));

		click(a, R.id.activity_realtime_textview_menu_map);
		assertTrue(waitFor(() -> text(a, R.id.fragment_map_textview_address).equals(ADDRESS), 5000));
		// The reverse-geocoded address and the car position saved in the database, in
		// microdegrees, appear together.
		assertEquals("37488732,121459517", new Query(a).select("location", "car"));
		ImageView traffic = a.findViewById(R.id.fragment_map_imageview_traffic), lock = a.findViewById(R.id.fragment_map_imageview_lock);
		// One click each turns traffic on and unlocks following; each state is read from the
		// drawable resource its background was created from.
		traffic.performClick();
		lock.performClick();
		assertEquals(R.drawable.icon_traffic_1, shadowOf(traffic.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.location_free, shadowOf(lock.getBackground()).getCreatedFromResId());
		// 不跟随: 两个新位置都保存, 地图中心不动; 再开跟随, 中心随车
		MapView map = a.findViewById(R.id.fragment_map_mapview);
		String held = e6(map.getMapCenter());
		String car = "";
		// Two positions, so the held centre is checked after more than one stored update.
		for (String lat : new String[] { "37.5", "37.6" }) {
			setGps("A2", "1=经度:121.4|2=纬度:" + lat + "|3=方向:0");
			// The stored value is the WGS84 fix converted to map coordinates, e.g. 37.5 becomes
			// GeoPoint(37500000, 121400000) before conversion.
			car = e6(CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) (Double.parseDouble(lat) * 1E6), 121400000)));
			// A copy is needed because car is reassigned and a lambda may only capture effectively
			// final locals.
			String stored = car;
			assertTrue(waitFor(() -> stored.equals(new Query(a).select("location", "car")), 5000));
			assertEquals(held, e6(map.getMapCenter()));
		}
		// The second click turns following back on, and the centre must move to the last converted
		// car point.
		lock.performClick();
		String followed = car;
		assertTrue(waitFor(() -> followed.equals(e6(map.getMapCenter())), 5000));
		// 没有纬度的地图应答不改最后的车辆位置: 下面导航的起点仍是37.6
		setGps("A2", "1=经度:121.4|3=方向:0");
		int asked = asked(A2);
		// Waiting for at least two further requests makes sure a reply without latitude has been
		// processed before navigating.
		assertTrue(waitFor(() -> asked(A2) >= asked + 2, 5000));

		// With the map submenu open, Back closes the submenu and restores the tab label instead of
		// finishing the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		assertEquals("监控地图", text(a, R.id.activity_realtime_textview_menu_map));

		// The first click opens the map submenu; the second, on the same view, is navigation.
		click(a, R.id.activity_realtime_textview_menu_map);
		click(a, R.id.activity_realtime_textview_menu_map); // 导航
		Intent nav = shadowOf(a).getNextStartedActivity();
		assertEquals(LeaderActivity.class.getName(), nav.getComponent().getClassName());
		// LAT and LON are the raw WGS84 microdegrees of the last reply that had a latitude, not
		// converted map coordinates.
		assertEquals("37600000", nav.getStringExtra("LAT"));
		assertEquals("121400000", nav.getStringExtra("LON"));
		assertEquals("南大街", nav.getStringExtra("STARTPLACE"));
	}

	@Test
	public void mapMenuBeforeThePositionAndPersonMode() throws Exception {
		RealtimeActivity a = open();
		click(a, R.id.activity_realtime_textview_menu_map);
		// No map reply has been handled yet, so navigation starts nothing and only shows a toast.
		click(a, R.id.activity_realtime_textview_menu_map); // 导航, 还没处理地图应答
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("正在确定位置,请稍后", ShadowToast.getTextOfLatestToast());

		// The location button switches the map to the phone's own position.
		click(a, R.id.fragment_map_imageview_location);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5);
		here.setLongitude(121.4);
		here.setTime(System.currentTimeMillis());
		// Delivers the fix through the shadow LocationManager to whatever listeners the fragment
		// registered.
		shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(here);
		// The condition is never true, so this only lets 500 ms pass while the main looper runs.
		waitFor(() -> false, 500);
		GeoPoint want = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint(37500000, 121400000));
		assertEquals(e6(want), e6(((MapView) a.findViewById(R.id.fragment_map_mapview)).getMapCenter()));

		// 人员模式下又来一个车辆应答: 导航的起点仍是手机的位置
		MapFragment map = (MapFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.activity_realtime_fragment + ":1");
		setGps("A2", "1=经度:121.3|2=纬度:37.3|3=方向:0");
		// geoPointLastCar holds the raw latitude of the car reply (37300000 for 37.3).
		assertTrue(waitFor(() -> map.geoPointLastCar != null && map.geoPointLastCar.getLatitudeE6() == 37300000, 5000));
		// Inside the map submenu the data tab opens nearby search instead of the data page.
		click(a, R.id.activity_realtime_textview_menu_data); // 周边搜索
		assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.activity_realtime_textview_menu_map); // 导航
		Intent nav = shadowOf(a).getNextStartedActivity();
		// In this mode navigation starts from the converted phone position, not from the newer car
		// position.
		assertEquals(e6(want), nav.getStringExtra("LAT") + "," + nav.getStringExtra("LON"));
	}

	@Test
	public void meterReplyRules() throws Exception {
		RealtimeActivity a = open();
		// Baseline text and angles, compared after the replies that must leave them unchanged.
		String detail = text(a, R.id.fragment_meter_textview_detail), dials = dials(a);
		// 含"ACC"的应答: 油耗照常, 详情与指针不变
		setGps("A1", "4=百公里油耗:9.9升/百公里|6=时间:ACC OFF|8=车速:80公里/小时");
		click(a, R.id.activity_realtime_textview_menu_meter);
		// Only the fuel figure is waited for; the detail and dials are checked against the
		// baseline below.
		assertTrue(waitFor(() -> text(a, R.id.fragment_meter_textview_left).contains("9.9"), 5000));
		// 没有包头包尾的应答不处理
		((MeterFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.activity_realtime_fragment + ":0"))
				.resultRequest("A1U13800138000@8=车速:99公里/小时");
		// Runs any work the rejected reply might have posted before the comparison.
		idle(0);
		assertEquals(detail, text(a, R.id.fragment_meter_textview_detail));
		assertEquals(dials, dials(a));

		// 读不出的值指针在0位(速度330, 电压0); 转速、水温超限时封顶
		setGps("A1", "8=车速:--|9=转速:20000转/分|10=水温:200度|11=电压:1.2.3伏");
		click(a, R.id.activity_realtime_textview_menu_meter);
		assertTrue(waitFor(() -> text(a, R.id.fragment_meter_textview_detail).contains("转速:20000"), 5000));
		// The capped rpm and temperature appear as 190 and 180 in these expectations.
		assertEquals("330,190,180,0", dials(a));
	}
}
