/*
 * Tests the guard screen after a real login against the local servers. It waits for the A4 reply
 * to fill the status list and the fence position, switches tabs, sets a fence radius after an
 * empty-radius toast, and rewrites the A4 reply data. It then presses refresh to check for exactly
 * one immediate extra request, and finally checks that repeated pause and resume do not multiply
 * the polling.
 */
package mc.obd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import mc.obd.TestSupport;
import mc.obd.baidu.ce18.R;
import mc.obd.resource.StringResource;
import mc.obd.rewrite.FixedPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuardTest extends TestSupport {
	/**
	 * Exact A4 request expected for the terminal number that the login reply sets.
	 */
	private static final String A4 = "***A4U13800138000xx###";

	/** 防盗: 登录后两页由A4应答填充, 两个标签切换页面/标题/高亮, 围栏半径50带车辆位置发出, 空半径提示, 刷新立即请求 */
	@Test
	public void guardPagesTabsAndFence() throws Exception {
		// Login first, because the terminal number and GPS address used below come from the login
		// reply.
		login();
		ActivityController<GuradActivity> controller = Robolectric.buildActivity(GuradActivity.class).setup();
		GuradActivity a = controller.get();
		final ListView list = (ListView) a.findViewById(R.id.fragment_guard_listview);
		final TextView position = (TextView) a.findViewById(R.id.fragment_pen_textview_position);
		// The five list rows and the position text both come from the A4 line in the copied
		// gps.txt.
		assertTrue(waitFor(() -> list.getCount() == 5 && position.getText().toString().startsWith("车辆位置"), 5000));
		assertTrue(gps.requests.contains(A4));
		assertEquals("经度:121.44788", list.getItemAtPosition(0));
		assertEquals("车速:0公里/小时", list.getItemAtPosition(4));
		assertEquals("车辆位置:37.48147,121.44788", position.getText().toString());

		FixedPager pager = (FixedPager) a.findViewById(R.id.activity_guard_fragment);
		TextView title = (TextView) a.findViewById(R.id.activity_guard_textview_title);
		TextView stateTab = (TextView) a.findViewById(R.id.activity_guard_textview_menu_state);
		TextView penTab = (TextView) a.findViewById(R.id.activity_guard_textview_menu_pen);
		penTab.performClick();
		idle(0);
		assertPage(pager, title, 1, "围栏设置", penTab, stateTab);

		a.findViewById(R.id.fragment_pen_button_set).performClick();
		assertEquals("请输入围栏半径", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.fragment_pen_edittext_radius)).setText("50");
		a.findViewById(R.id.fragment_pen_button_set).performClick();
		assertTrue(waitFor(() -> "围栏设置成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The fence request carries radius 50 and the vehicle position from the A4 reply, latitude
		// before longitude.
		assertTrue(gps.requests.contains("***A5U13800138000@1|50+37.48147+121.44788xx###"));

		stateTab.performClick();
		idle(0);
		assertPage(pager, title, 0, "防盗状态", stateTab, penTab);

		// 刷新: 立即多发一个A4, 两页都显示新的应答, 不等10秒的轮询
		int asked = asked(A4);
		setGps("A4", "1=经度:121.5|2=纬度:37.5|5=车速:30公里/小时");
		a.findViewById(R.id.activity_guard_textview_refresh).performClick();
		// The new reply has three fields, so the list shrinks to 3 and the position shows the new
		// 纬度 and 经度 values.
		assertTrue(waitFor(() -> list.getCount() == 3 && position.getText().toString().equals("车辆位置:37.5,121.5"), 3000));
		assertEquals("车速:30公里/小时", list.getItemAtPosition(2));
		assertEquals(asked + 1, asked(A4));

		// 暂停再恢复两次: 轮询线程不叠加, 恢复后一秒多只发一个A4
		controller.pause().resume().pause().resume();
		int resumed = asked(A4);
		// A never-true condition turns waitFor into a 1.8 s pause that keeps running the main
		// looper.
		waitFor(() -> false, 1800);
		assertEquals(resumed + 1, asked(A4));
		controller.pause().stop().destroy();
	}

	/**
	 * The active tab has a non-colour background, while the inactive tab has a transparent
	 * ColorDrawable.
	 */
	private static void assertPage(FixedPager pager, TextView title, int page, String text, TextView on, TextView off) {
		assertEquals(page, pager.getCurrentItem());
		assertEquals(text, title.getText().toString());
		assertTrue(!(on.getBackground() instanceof ColorDrawable));
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) off.getBackground()).getColor());
	}

	/** 新用户在登录界面登录替身平台, 终端号与GPS地址来自登录应答 */
	private void login() throws Exception {
		// Cleared so the asserts below prove that the login reply filled them, rather than the
		// defaults from TestSupport.
		StringResource.terminalNumber = null;
		StringResource.addressGPS = null;
		LoginingActivity logining = logIn("demo", "123456", 5000);
		// Login succeeded only if LoginingActivity started MenuActivity.
		assertEquals(MenuActivity.class.getName(), shadowOf(logining).getNextStartedActivity().getComponent().getClassName());
		assertEquals("127.0.0.1:" + gps.getPort(), StringResource.addressGPS);
	}
}
