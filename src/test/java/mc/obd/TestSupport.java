/*
 * Shared base for the Robolectric tests. Before each test it copies the files in stubs/data into a
 * fresh temporary directory and starts a local GPS server and a platform server on free ports. It
 * then points the static StringResource addresses and settings at them, and closes both servers
 * after the test. The helpers keep the main looper running while waiting, drive a full login
 * through LoginActivity and LoginingActivity, count requests seen by the GPS server, and rewrite
 * lines of its reply data.
 */
package mc.obd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import mc.obd.activity.LoginActivity;
import mc.obd.activity.LoginingActivity;
import mc.obd.baidu.ce18.R;
import mc.obd.resource.StringResource;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.GpsServer;
import standin.PlatformServer;

/** 测试公共部分: 本机替身服务器(数据复制到临时目录,测试可改), 以及边运行主循环边等待 */
public abstract class TestSupport {
	/**
	 * Per-test copy of the server data, so setGps edits never touch stubs/data and never leak into
	 * later tests.
	 */
	protected File data;
	protected GpsServer gps;
	protected PlatformServer platform;
	/** logIn打开的登录界面 */
	protected LoginActivity login;

	@Before
	public void startServers() throws Exception {
		data = Files.createTempDirectory("obd").toFile();
		for (File f : new File("stubs/data").listFiles()) {
			Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Port 0 lets the OS choose a free port; getPort returns the port actually bound.
		gps = new GpsServer(0, new File(data, "gps.txt"));
		gps.start();
		// The platform server is given the GPS port, and after a login StringResource.addressGPS
		// points at this GPS server.
		platform = new PlatformServer(0, data, gps.getPort());
		platform.start();
		// StringResource fields are static and survive between tests in one JVM, so each test
		// resets them.
		StringResource.addressServer = "127.0.0.1:" + platform.getPort();
		StringResource.addressOBD = StringResource.addressServer;
		StringResource.addressGPS = "127.0.0.1:" + gps.getPort();
		StringResource.terminalNumber = "13800138000";
		StringResource.state_net = "WIFI";
		StringResource.menuInt = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	}

	@After
	public void stopServers() {
		platform.close();
		gps.close();
	}

	/** 运行主循环直到条件成立, 超时返回false */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		// The deadline uses wall-clock time. idle(0) runs due main-looper tasks without moving the
		// virtual clock, and the 20 ms sleep gives server and worker threads real time to
		// progress.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle(0);
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// counts.
		idle(0);
		return condition.getAsBoolean();
	}

	/** 运行主循环, 并让虚拟时钟前进ms */
	public static void idle(long ms) {
		// Runs the main looper's queued tasks that fall due within ms of virtual time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** 控件的文字 */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 在登录界面输入账号密码并按登录, 运行LoginingActivity直到它关闭, 再结束它的登录计时线程 */
	protected LoginingActivity logIn(String account, String pwd, long ms) throws Exception {
		// Kept in the inherited field so tests can inspect the login screen afterwards.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.activity_login_edittext_account)).setText(account);
		((TextView) login.findViewById(R.id.activity_login_edittext_password)).setText(pwd);
		login.findViewById(R.id.activity_login_imageview_login).performClick();
		// Robolectric does not launch the started intent itself, so LoginingActivity is built from
		// the intent the click recorded.
		ActivityController<LoginingActivity> c = Robolectric
				.buildActivity(LoginingActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		// Fails the test if LoginingActivity has not finished within ms.
		assertTrue(waitFor(() -> c.get().isFinishing(), ms));
		c.destroy();
		// The destroyed instance is still returned, so callers can read which activity it started
		// next.
		return c.get();
	}

	/** GPS替身收到某个请求的次数 */
	protected int asked(String request) {
		// Counts over a copy of the request list rather than iterating it directly.
		return Collections.frequency(new ArrayList<String>(gps.requests), request);
	}

	/** 修改GPS替身数据中某个命令的应答字段 */
	protected void setGps(String command, String fields) throws Exception {
		File f = new File(data, "gps.txt");
		// (?m) makes ^ and $ match at each line, so the whole line that begins with the command
		// and a space is replaced. Command and fields go into a regex and a replacement string, so
		// characters such as "$" or "\" in them are not literal.
		String text = new String(Files.readAllBytes(f.toPath()), "UTF-8").replaceAll("(?m)^" + command + " .*$", command + " " + fields);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}
}
