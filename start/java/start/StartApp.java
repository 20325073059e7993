/*
 * Launches the app by hand rather than testing it: it starts a GpsServer and a PlatformServer on
 * free local ports, points StringResource.addressServer at the platform, builds LoginActivity and
 * runs the main looper for about three seconds. It then prints the visible texts and any activity
 * that was started, renders the window at 480x800 into target/start-screen.png and prints the
 * requests each server received. Both servers are closed in finally, whether or not the run
 * succeeds.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import mc.obd.activity.LoginActivity;
import mc.obd.resource.StringResource;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.GpsServer;
import standin.PlatformServer;

/**
 * 启动命令(不是测试): mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * 在本机起两个替身服务器, 打开登录界面, 运行主循环一段时间, 打印前台界面的可见文字, 并保存截图 target/start-screen.png。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		File data = new File("stubs/data");
		// Port 0 lets the OS choose a free port; getPort() reports the one bound.
		GpsServer gps = new GpsServer(0, new File(data, "gps.txt"));
		gps.start();
		// The platform server is given the GPS server's port.
		PlatformServer platform = new PlatformServer(0, data, gps.getPort());
		platform.start();
		System.out.println("GPS stand-in 127.0.0.1:" + gps.getPort() + ", platform stand-in 127.0.0.1:" + platform.getPort());
		// Must be set before the activity is built, so the login screen talks to the local
		// platform server.
		StringResource.addressServer = "127.0.0.1:" + platform.getPort();
		try {
			Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
			// Each round advances looper time by 100 ms and also sleeps 100 ms of real time, so
			// replies from the server threads can arrive and be handled, about 3 s in all.
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			System.out.println("Activity in front: " + activity.getClass().getName());
			View decor = activity.getWindow().getDecorView();
			printTexts(decor);
			// peek leaves the intent queued; it is only reported.
			Intent next = shadowOf(activity).peekNextStartedActivity();
			if (next != null) {
				System.out.println("It started: " + next.getComponent());
			}
			// Measured and laid out explicitly, so the drawing has a fixed 480x800 size whatever
			// the window did.
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			// Creates target/ if it does not exist yet.
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen saved: " + png.getAbsolutePath());
			System.out.println("Platform requests: " + platform.requests);
			System.out.println("GPS requests: " + gps.requests);
		} finally {
			platform.close();
			gps.close();
		}
	}

	/** 打印显示中的文字(输入框也打印提示) */
	private static void printTexts(View v) {
		// isShown() is false if this view or any ancestor is hidden, so whole hidden subtrees are
		// skipped.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// EditText is a TextView, so it prints its text and also its hint when one is set.
			String hint = v instanceof EditText && t.getHint() != null ? "  (hint: " + t.getHint() + ")" : "";
			System.out.println("  " + v.getClass().getSimpleName() + ": " + t.getText() + hint);
		}
		// Children are visited depth-first in index order, so output follows layout order.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	public static void main(String[] args) {
		// Exit code 0 on success and 1 otherwise, so the launch can also be run from a plain
		// main().
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}
}
