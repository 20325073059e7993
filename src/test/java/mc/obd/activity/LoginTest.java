/*
 * Tests the login flow. LoginActivity fills its fields from stored accounts in the Query database,
 * rejects short input, and opens Wi-Fi settings when there is no network; picking an account from
 * ManageAccount fills the screen. LoginingActivity is run against the local platform server for
 * good, unknown, wrong-password and unreachable cases, and the downloaded images are checked in
 * the menu and on the next login screen. Tests write to the database before opening a screen, so
 * its onCreate sees that state.
 */
package mc.obd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;

import mc.activity.login.ForgetPwd;
import mc.activity.login.ManageAccount;
import mc.obd.TestSupport;
import mc.obd.baidu.ce18.R;
import mc.obd.database.Query;
import mc.obd.resource.StringResource;
import mc.obd.tools.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {
	/**
	 * Application context shared with the activities, so Query and FileManager see the same
	 * database and files.
	 */
	private Context app;

	@Before
	public void app() {
		// Fetched again before each test because Robolectric creates a fresh application per test.
		app = RuntimeEnvironment.getApplication();
	}

	private LoginActivity open() {
		// Also sets the inherited login field used by the shared helpers.
		return login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void set(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static Intent next(Activity a) {
		// Removes and returns the next started intent, or null when nothing was started;
		// assertNull(next(...)) therefore means no screen was opened.
		return shadowOf(a).getNextStartedActivity();
	}

	/** 正确账号登录, 并等广告图片下载完 */
	private LoginingActivity goodLogin() throws Exception {
		LoginingActivity a = logIn("demo", "123456", 5000);
		// Images arrive after login finishes, so the test waits until the ad/image record exists.
		assertTrue(waitFor(() -> new Query(app).select("ad", "image") != null, 5000));
		return a;
	}

	@Test
	public void job1LoginScreenStartsLogining() {
		// A "rem" entry fills both account and password, and its state is passed on as the STATE
		// extra.
		new Query(app).updateAccount("login", "rem", "demo/123456");
		// Ad text stored before opening is shown on the login screen.
		new Query(app).update("ad", "login", "本周保养八折");
		open();
		assertEquals("本周保养八折", text(login, R.id.activity_login_textview_ad));
		assertEquals("demo", text(login, R.id.activity_login_edittext_account));
		assertEquals("123456", text(login, R.id.activity_login_edittext_password));
		login.findViewById(R.id.activity_login_imageview_login).performClick();
		Intent i = next(login);
		assertEquals(LoginingActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("demo", i.getStringExtra("ACCOUNT"));
		assertEquals("123456", i.getStringExtra("PWD"));
		assertEquals("rem", i.getStringExtra("STATE"));
		// The login screen hands itself to LoginingActivity through this static field.
		assertSame(login, LoginingActivity.contextLogin);
	}

	@Test
	public void storedAccountFillsOnlyAccountAndAutoLogsInAtOnce() {
		// An "account" entry fills only the account name and starts nothing.
		new Query(app).updateAccount("login", "account", "demo/123456");
		open();
		assertEquals("demo", text(login, R.id.activity_login_edittext_account));
		assertEquals("", text(login, R.id.activity_login_edittext_password));
		assertNull(next(login));

		// An "auto" entry ticks the checkbox and starts LoginingActivity during setup, without any
		// click.
		new Query(app).updateAccount("login", "auto", "demo/123456");
		open();
		assertTrue(((CheckBox) login.findViewById(R.id.activity_login_checkbox_auto)).isChecked());
		Intent i = next(login);
		assertEquals(LoginingActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("auto", i.getStringExtra("STATE"));
	}

	@Test
	public void shortInputToastsClearIconsEmptyAndLinksOpen() {
		open();
		set(login, R.id.activity_login_edittext_account, "ab");
		set(login, R.id.activity_login_edittext_password, "123456");
		View button = login.findViewById(R.id.activity_login_imageview_login);
		// Two-character account and password values are each refused with a toast, and the button
		// stays enabled.
		button.performClick();
		assertEquals("账号长度不正确", ShadowToast.getTextOfLatestToast());
		set(login, R.id.activity_login_edittext_account, "demo");
		set(login, R.id.activity_login_edittext_password, "12");
		button.performClick();
		assertEquals("密码长度不正确", ShadowToast.getTextOfLatestToast());
		assertNull(next(login));
		assertTrue(button.isEnabled());

		View delAcc = login.findViewById(R.id.activity_login_imageview_deleteaccount);
		assertEquals(View.VISIBLE, delAcc.getVisibility());
		// The delete icons clear their fields, and the account icon hides once the account is
		// empty.
		delAcc.performClick();
		login.findViewById(R.id.activity_login_imageview_deletepwd).performClick();
		assertEquals("", text(login, R.id.activity_login_edittext_account));
		assertEquals("", text(login, R.id.activity_login_edittext_password));
		assertEquals(View.GONE, delAcc.getVisibility());

		login.findViewById(R.id.activity_login_textview_forgetpwd).performClick();
		assertEquals(ForgetPwd.class.getName(), next(login).getComponent().getClassName());
	}

	@Test
	public void noNetworkOpensWifiSettings() {
		// With no active network, the click opens Wi-Fi settings instead of logging in.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		set(login, R.id.activity_login_edittext_account, "demo");
		set(login, R.id.activity_login_edittext_password, "123456");
		login.findViewById(R.id.activity_login_imageview_login).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, next(login).getAction());
		// TestSupport set "WIFI", so null shows that netState ran on the click and overwrote it.
		assertNull(StringResource.state_net);
	}

	@Test
	public void job2PickedAccountFillsLoginScreen() {
		new Query(app).updateAccount("login", "rem", "old/111111");
		// Two remembered accounts; the newest is listed first, so list position 1 is "old".
		new Query(app).updateAccount("login", "rem", "demo/123456");
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		c.get().findViewById(R.id.activity_login_textview_manageacc).performClick();
		Intent i = next(c.get());
		assertEquals(ManageAccount.class.getName(), i.getComponent().getClassName());
		// The login screen is paused and stopped while the picker is in front, then restarted, so
		// the picked account must be applied on restart or resume.
		c.pause().stop();
		ManageAccount m = Robolectric.buildActivity(ManageAccount.class, i).setup().get();
		ListView list = (ListView) m.findViewById(R.id.activity_manage_account_listview);
		assertEquals("demo", list.getAdapter().getItem(0));
		list.performItemClick(null, 1, 1);
		assertTrue(m.isFinishing());
		c.restart().resume();
		assertEquals("old", text(c.get(), R.id.activity_login_edittext_account));
		assertEquals("111111", text(c.get(), R.id.activity_login_edittext_password));
		c.pause();
	}

	@Test
	public void job3GoodAccountOpensMenuAndStoresLogin() throws Exception {
		// Cleared so the asserts below prove that the login reply filled each field.
		StringResource.terminalNumber = StringResource.vehicleNumber = StringResource.addressGPS = StringResource.addressOBD = null;
		LoginingActivity a = goodLogin();
		assertEquals(MenuActivity.class.getName(), next(a).getComponent().getClassName());
		assertTrue(login.isFinishing());
		Query q = new Query(app);
		// Stored login entries read as state/account/password.
		assertEquals("rem/demo/123456", q.selectOnAmount("login", 5)[0]);
		assertEquals("欢迎使用车辆监控平台", q.select("ad", "login"));
		assertEquals("13800138000", StringResource.terminalNumber);
		assertEquals("鲁F12345", StringResource.vehicleNumber);
		assertEquals("127.0.0.1:" + gps.getPort(), StringResource.addressGPS);
		assertEquals("127.0.0.1:" + platform.getPort(), StringResource.addressOBD);
		assertEquals(3, StringResource.listVehicle.size());
		assertEquals("示例汽车服务有限公司", StringResource.listCompany.get(0).get("NAME"));
		assertEquals("2027-03-01", StringResource.listServer.get(0).get("CONTENT"));
		assertEquals("示例保险", StringResource.listInsurance.get(0).get("CONTENT"));
	}

	@Test
	public void unknownAccountAndWrongPasswordToastAndStoreNothing() throws Exception {
		assertNull(next(logIn("nobody", "123456", 5000)));
		assertEquals("账号不存在", ShadowToast.getTextOfLatestToast());
		assertNull(next(logIn("demo", "654321", 5000)));
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// Null means neither failed login stored an account.
		assertNull(new Query(app).selectOnAmount("login", 5));
	}

	@Test
	public void noReplyInTimeToastsSlowNetwork() throws Exception {
		// Binding and then closing a socket gives a port with no listener, so the connection fails
		// and the slow-network toast is expected; the 15 s wait covers the activity's own timeout.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		StringResource.addressServer = "127.0.0.1:" + closed.getLocalPort();
		assertNull(next(logIn("demo", "123456", 15000)));
		assertEquals("网速不给力", ShadowToast.getTextOfLatestToast());
	}

	/** 原生图形(启动命令的模式)下: 菜单的广告切换器显示下载的第1张广告, 下一个登录界面显示下载的Logo */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void job4ImagesArriveAndShowInMenuAndOnNextLoginScreen() throws Exception {
		goodLogin();
		// The ad/image record holds "1" once the downloads are done.
		assertEquals("1", new Query(app).select("ad", "image"));
		// All six image files are now present.
		assertTrue(new FileManager(app).fileExits());
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
		// Robolectric的ViewAnimator影子不换当前子视图, 新图在第2个子视图
		ImageSwitcher ads = (ImageSwitcher) menu.get().findViewById(R.id.activity_main_imageswitcher);
		assertShows("image1.png", ((ImageView) ads.getChildAt(1)).getDrawable());
		menu.pause().stop().destroy();
		assertShows("logo.png", ((ImageView) open().findViewById(R.id.activity_login_imageview_logo)).getDrawable());
	}

	/** 显示的是替身发来的那张图: 宽高与中心像素相同 */
	private void assertShows(String file, Drawable shown) {
		// Only size and centre pixel are compared, not every pixel.
		Bitmap sent = BitmapFactory.decodeFile(new File(data, file).getPath()), got = ((BitmapDrawable) shown).getBitmap();
		assertEquals(sent.getWidth() + "x" + sent.getHeight(), got.getWidth() + "x" + got.getHeight());
		assertEquals(sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2), got.getPixel(got.getWidth() / 2, got.getHeight() / 2));
	}
}
