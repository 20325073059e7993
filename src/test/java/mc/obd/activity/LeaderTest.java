package mc.obd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;

import mc.obd.TestSupport;
import mc.obd.baidu.ce18.R;
import mc.obd.rewrite.FixedPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** 导航: 从实时地图子菜单打开, 选车辆位置后显示起点到车辆的地图 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealtimeTest.Addresses.class)
public class LeaderTest extends TestSupport {

	@Test
	public void fromTheRealtimeMapToTheCar() throws Exception {
		RealtimeTest.Addresses.set("南大街", RealtimeTest.ADDRESS);
		ActivityController<RealtimeActivity> realtime = Robolectric.buildActivity(RealtimeActivity.class).setup();
		RealtimeActivity r = realtime.get();
		r.findViewById(R.id.activity_realtime_textview_menu_map).performClick();
		assertTrue(waitFor(() -> text(r, R.id.fragment_map_textview_address).equals(RealtimeTest.ADDRESS), 8000));
		r.findViewById(R.id.activity_realtime_textview_menu_map).performClick(); // 导航
		Intent nav = shadowOf(r).getNextStartedActivity();
		realtime.pause().stop().destroy();

		LeaderActivity a = Robolectric.buildActivity(LeaderActivity.class, nav).setup().get();
		ListView list = a.findViewById(R.id.fragment_leader_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("车辆位置", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		idle(0);
		assertEquals(1, ((FixedPager) a.findViewById(R.id.activity_leader_fragment)).getCurrentItem());
		assertEquals("起点:南大街  终点:车辆位置", text(a, R.id.fragment_leadmap_textview_place));
		MapView map = a.findViewById(R.id.fragment_leadmap_mapview);
		assertEquals(2, map.getOverlays().size());
		LocationData car = ((MyLocationOverlay) map.getOverlays().get(1)).getData();
		assertEquals("37.488732,121.459517", car.latitude + "," + car.longitude);
	}

	@Test
	public void opensWithNoStoredPositionAndNoExtras() throws Exception {
		LeaderActivity a = Robolectric.buildActivity(LeaderActivity.class).setup().get();
		ListView list = a.findViewById(R.id.fragment_leader_listview);
		assertNull(list.getAdapter());
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_leader_textview_empty).getVisibility());
		assertEquals("没有保存的车辆位置", text(a, R.id.fragment_leader_textview_empty));
	}
}
