/*
 * Tests MenuActivity on a 480x800dp screen. It covers the ad switcher (swipes with wrap-around, a
 * roughly 5-second auto-advance and the pointer image), the two services started on create and
 * stopped on destroy, the bottom-bar links, and tile names and targets. It also checks that a drag
 * reorder survives into a new visit through the database, and tests GuideActivity's list and back
 * button. The helpers synthesise touch gestures and check that every opened screen resolves in the
 * manifest.
 */
package mc.obd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import mc.obd.TestSupport;
import mc.obd.adapter.DragGrid;
import mc.obd.baidu.ce18.R;
import mc.obd.resource.StringResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** 主界面(菜单格、拖动排序、广告、底部栏、服务)与软件指引 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class MenuTest extends TestSupport {
	/**
	 * Tile names in default order, indexed by tile number; SCREENS uses the same index.
	 */
	private static final List<String> NAMES = Arrays.asList("实时信息", "行驶记录", "4S服务", "企业文化", "历史轨迹", "一键求助",
			"防盗功能", "维修模式", "报表统计");
	private static final List<Class<?>> SCREENS = Arrays.asList(RealtimeActivity.class, DriveActivity.class,
			S4Activity.class, CompanyActivity.class, HistoryActivity.class, HelpActivity.class, GuradActivity.class,
			RepairActivity.class, FormActivity.class);

	/** 静态数据跨测试保留: 前后都恢复新用户(库中无顺序)的默认界面 */
	@Before
	@After
	public void defaultScreens() throws Exception {
		// Refills the static StringResource.menuActivity with a fresh instance of each screen in
		// default order, so a reorder in one test does not carry over.
		for (int i = 0; i < 9; i++) {
			StringResource.menuActivity[i] = (Activity) SCREENS.get(i).getDeclaredConstructor().newInstance();
		}
	}

	@Test
	public void menuShowsTilesAdsBarAndServices() throws Exception {
		// visible() attaches the window, so views get laid out with real positions for the touch
		// events.
		ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup().visible();
		MenuActivity menu = c.get();
		ImageSwitcher ads = (ImageSwitcher) menu.findViewById(R.id.activity_main_imageswitcher);
		ImageView pointer = (ImageView) menu.findViewById(R.id.activity_main_imageview_pointer);
		// No images are saved, so the ads show FileManager's placeholder colours: ad1 is blue, ad5
		// is cyan and ad2 is green.
		assertAd(ads, pointer, Color.BLUE, R.drawable.pointer_1);
		// Moving x from 150 to 300 is a rightward swipe.
		swipe(ads, 150, 300);// 右滑: 上一张(从第1张绕到第5张)
		assertAd(ads, pointer, Color.CYAN, R.drawable.pointer_5);
		swipe(ads, 300, 150);// 左滑: 下一张(绕回第1张)
		assertAd(ads, pointer, Color.BLUE, R.drawable.pointer_1);
		long swiped = System.currentTimeMillis();
		assertTrue(waitFor(() -> pointerRes(pointer) == R.drawable.pointer_2, 8000));// 5秒后自动切换
		// Checks that the auto-advance did not happen within 4 s of the last swipe.
		assertTrue(System.currentTimeMillis() - swiped >= 4000);
		assertAd(ads, pointer, Color.GREEN, R.drawable.pointer_2);

		// Services are recorded in start order: chat first, then heart.
		Intent chat = shadowOf(menu).getNextStartedService(), heart = shadowOf(menu).getNextStartedService();
		assertService("ChatService", chat);
		assertService("HeartService", heart);
		// Default order, since TestSupport resets menuInt to 0 to 8.
		assertTiles(menu, "0,1,2,3,4,5,6,7,8");

		int[] bar = { R.id.activity_main_textview_search, R.id.activity_main_textview_communication,
				R.id.activity_main_textview_setting, R.id.activity_main_textview_guide };
		Class<?>[] barScreens = { SearchActivity.class, ChatActivity.class, SettingActivity.class, GuideActivity.class };
		for (int i = 0; i < bar.length; i++) {
			menu.findViewById(bar[i]).performClick();
			assertEquals(barScreens[i].getName(), opened(menu));
		}

		c.pause().stop().destroy();
		// On destroy both services are stopped, in the same order they were started.
		assertEquals("mc.obd.service.ChatService", shadowOf(menu).getNextStoppedService().getAction());
		assertEquals("mc.obd.service.HeartService", shadowOf(menu).getNextStoppedService().getAction());
	}

	@Test
	public void draggedOrderIsShownAgainOnTheNextVisit() {
		ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup().visible();
		// Dropping tile 0 on cell 5 shifts tiles 1 to 5 left, giving 1,2,3,4,5,0,6,7,8.
		drag(c.get(), 0, 5);// 跨过多格
		// Tile 7, at cell 7, dropped on cell 2 gives 1,2,7,3,4,5,0,6,8.
		drag(c.get(), 7, 2);
		assertTiles(c.get(), "1,2,7,3,4,5,0,6,8");
		c.pause().stop().destroy();

		// The static order is reset, so the second visit can only take the dragged order from the
		// database.
		StringResource.menuInt = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };// 如新进程: 顺序只能来自数据库
		ActivityController<MenuActivity> again = Robolectric.buildActivity(MenuActivity.class).setup().visible();
		assertTiles(again.get(), "1,2,7,3,4,5,0,6,8");
		again.pause().stop().destroy();
	}

	@Test
	public void guideListsItsLinesAndBackClosesIt() {
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().visible().get();
		assertEquals("欢迎您使用", ((TextView) guide.findViewById(R.id.activity_guide_textview_title)).getText().toString());
		ListView list = (ListView) guide.findViewById(R.id.activity_guide_listview);
		assertEquals(18, list.getAdapter().getCount());
		TextView first = (TextView) list.getChildAt(0).findViewById(R.id.list_singleline_textview_title);
		assertTrue(first.getText().toString().startsWith("当用户进入到主界面后"));
		guide.findViewById(R.id.activity_guide_textview_back).performClick();
		assertTrue(guide.isFinishing());
	}

	/** 菜单格按order显示名字, 点每一格打开它的界面 */
	private void assertTiles(MenuActivity menu, String order) {
		// Runs pending looper work first, so the grid reflects the latest order.
		idle(0);
		DragGrid grid = (DragGrid) menu.findViewById(R.id.activity_main_gridview);
		assertEquals(9, grid.getChildCount());
		String[] tiles = order.split(",");
		for (int i = 0; i < 9; i++) {
			int tile = Integer.parseInt(tiles[i]);
			View child = grid.getChildAt(i);
			assertEquals(NAMES.get(tile), ((TextView) child.findViewById(R.id.item_text)).getText().toString());
			// Each click's intent is consumed at once, so the next check reads its own tile's
			// intent.
			grid.performItemClick(child, i, i);
			assertEquals(SCREENS.get(tile).getName(), opened(menu));
		}
	}

	/** 长按from格, 移动, 在to格上松手 */
	private void drag(MenuActivity menu, int from, int to) {
		DragGrid grid = (DragGrid) menu.findViewById(R.id.activity_main_gridview);
		View a = grid.getChildAt(from), b = grid.getChildAt(to);
		// Centre of each cell, in the grid's coordinates.
		float ax = a.getLeft() + a.getWidth() / 2f, ay = a.getTop() + a.getHeight() / 2f;
		float bx = b.getLeft() + b.getWidth() / 2f, by = b.getTop() + b.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ax, ay, 0));
		// Moving virtual time past the long-press timeout turns the press into a long press that
		// starts the drag.
		idle(ViewConfiguration.getLongPressTimeout() + 200);
		t = SystemClock.uptimeMillis();
		// The move passes through the midpoint before reaching the target cell.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (ax + bx) / 2, (ay + by) / 2, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bx, by, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bx, by, 0));
		idle(0);
	}

	private static void swipe(View ads, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		ads.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		// The swipe is only a down and an up 100 ms apart, with no move events in between.
		ads.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 50, 0));
	}

	/** 刚打开的界面(须在清单中声明) */
	private static String opened(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A non-null resolve proves the manifest declares the opened activity.
		assertTrue(from.getPackageManager().resolveActivity(intent, 0) != null);
		return intent.getComponent().getClassName();
	}

	private static void assertService(String name, Intent intent) {
		assertEquals("mc.obd.service." + name, intent.getAction());
		// The service action must also resolve to a declared service of the same name.
		assertEquals("mc.obd.service." + name,
				RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name);
	}

	/** Robolectric的ViewAnimator影子不更新mWhichChild, 新图总放在第2个子视图: 查两个子视图 */
	private static void assertAd(ImageSwitcher ads, ImageView pointer, int color, int pointerRes) {
		boolean shown = false;
		for (int i = 0; i < ads.getChildCount(); i++) {
			Drawable d = ((ImageView) ads.getChildAt(i)).getDrawable();
			// The ad counts as shown if either child holds a ColorDrawable of that colour.
			shown |= d instanceof ColorDrawable && ((ColorDrawable) d).getColor() == color;
		}
		assertTrue(shown);
		assertEquals(pointerRes, pointerRes(pointer));
	}

	private static int pointerRes(ImageView pointer) {
		// The shadow reports which resource id the pointer background was created from.
		return shadowOf(pointer.getBackground()).getCreatedFromResId();
	}
}
