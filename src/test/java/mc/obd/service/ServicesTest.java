/*
 * Robolectric tests for ChatService, HeartService and the socket and parsing classes they use, run
 * against the gps and platform servers inherited from TestSupport. start() builds each service
 * with the same intent the menu sends and can preset its missed-reply counter before onCreate
 * runs. The assertions look at toasts, alert dialogs, notifications, the request strings the
 * servers recorded and rows in the msg table. Heartbeat tests wait until local port 7010 is free
 * again before starting the next service run.
 */
package mc.obd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mc.obd.TestSupport;
import mc.obd.database.DataBaseHelper;
import mc.obd.database.QueryMsg;
import mc.obd.resource.StringResource;
import mc.obd.socket.MakePackage;
import mc.obd.socket.ParseJson;
import mc.obd.socket.SocketGPS;
import mc.obd.socket.SocketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends TestSupport {
	private Context app;

	@Before
	public void init() {
		app = RuntimeEnvironment.getApplication();
		HeartService.alarmState = true; // 菜单每次创建时也这样复位
	}

	/** 菜单发出的启动意图(MenuActivity.onStart) */
	private <T extends Service> ServiceController<T> start(Class<T> cls, int counter) {
		// Explicit action and package, matching the intent used to start the service.
		ServiceController<T> c = Robolectric.buildService(cls, new Intent().setAction(cls.getName()).setPackage(app.getPackageName()));
		// A negative counter keeps the service's own initial value; any other value must be set
		// before create() so that onCreate already sees it.
		if (counter >= 0) {
			ReflectionHelpers.setField(c.get(), "counterHeartPkgNoteReceive", new AtomicInteger(counter));
		}
		return c.create();
	}

	/** 平台消息: 先以MsgID 0询问, 存下两条并提示, 下一次以最大ID询问 */
	@Test
	public void chatServiceStoresMessagesThenAsksFromLargestId() throws Exception {
		ServiceController<ChatService> chat = start(ChatService.class, -1);
		assertTrue(waitFor(() -> "收到新消息".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(platform.requests.contains("PlatformServer 0x50000003 {\"MsgID\":\"0\"}"));
		// Rows come back ordered by id, so the two stored messages appear as ids 1 and 2.
		assertEquals("1 保养提醒 您的爱车即将到达保养里程。 2026-12-15 09:00:00|2 系统通知 平台将于今晚维护。 2026-12-16 10:00:00|", messages());
		chat.destroy();
		// Clears earlier toasts so the check below sees only the second run.
		ShadowToast.reset();
		chat = start(ChatService.class, -1);
		// The second run asks from id 2, the largest stored, and no toast follows because no newer
		// message exists.
		assertTrue(waitFor(() -> platform.requests.contains("PlatformServer 0x50000003 {\"MsgID\":\"2\"}"), 5000));
		assertFalse(waitFor(() -> ShadowToast.shownToastCount() > 0, 1000)); // 没有更新的消息
		chat.destroy();
	}

	/** 同一连接对象收到应答(连接随之关闭)后再发: 重新连接, 第二次也有应答 */
	@Test
	public void secondSendAfterAReplyReconnects() throws Exception {
		List<Integer> results = new ArrayList<Integer>();
		// The callback records only the reply type of each response.
		SocketServer server = new SocketServer(StringResource.addressOBD, app, 1000, (type, response) -> results.add(type));
		byte[] ask = new MakePackage().makeMessage("{\"MsgID\":\"0\"}");
		server.sendPackage(ask);
		assertTrue(waitFor(() -> results.size() == 1, 5000));
		server.sendPackage(ask);
		assertTrue(waitFor(() -> results.size() == 2, 5000));
		// Both the first reply and the one after reconnecting report type 1.
		assertEquals(Arrays.asList(1, 1), results);
	}

	/** 同一ID不重复保存; 最大ID按数值比较(10大于9) */
	@Test
	public void storedMessageNotStoredTwiceAndMaxIdIsNumeric() {
		new ParseJson().message(app, "{\"Result\":1,\"Messages\":[{\"MsgID\":9,\"Title\":\"a\",\"Content\":\"b\",\"Time\":\"t\"},"
				+ "{\"MsgID\":10,\"Title\":\"c\",\"Content\":\"d\",\"Time\":\"t\"}]}");
		// A second message reusing id 9 with different text leaves the original row in place.
		new ParseJson().message(app, "{\"Result\":1,\"Messages\":[{\"MsgID\":9,\"Title\":\"x\",\"Content\":\"y\",\"Time\":\"t\"}]}");
		assertEquals("9 a b t|10 c d t|", messages());
		// A string comparison would pick "9"; the numeric maximum is 10.
		assertEquals("10", new QueryMsg(app).selectTypeMaxID());
	}

	/** 心跳: 两个报警字段都为1且本应用在前台时弹出围栏报警, "取消报警"发出A5取消并不再弹出 */
	@Test
	public void heartbeatAlarmDialogAndCancel() throws Exception {
		setGps("A7", "1=位移报警:1|2=移动报警:1");
		// Makes the app's own package the top running task, so the alarm is shown as a dialog.
		onTop(app.getPackageName());
		ServiceController<HeartService> heart = start(HeartService.class, -1);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		assertTrue(gps.requests.contains("***A7U13800138000xx###"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("驶出围栏报警", shadowOf(dialog).getTitle().toString());
		assertEquals("取消报警", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Also waits for port 7010 to be free so the next heartbeat run can bind it.
		assertTrue(waitFor(() -> gps.requests.contains("***A5U13800138000@1|0+37.48147+121.44788xx###") && portFree(), 5000));
		heart.destroy();

		ShadowAlertDialog.reset();
		heart = start(HeartService.class, -1);
		// Three requests in all (A7, the A5 cancel, A7 again), and the cancel keeps the dialog
		// from returning within this test.
		assertTrue(waitFor(() -> gps.requests.size() == 3, 5000));
		assertFalse(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1000));
		heart.destroy();
	}

	/** 另一应用在前台时发通知; 有一个报警字段为0时什么也不显示 */
	@Test
	public void alarmNotifiesWhenAnotherAppOnTopAndNothingWhenAFieldIs0() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		setGps("A7", "1=位移报警:1|2=移动报警:1");
		onTop("com.other.app");
		ServiceController<HeartService> heart = start(HeartService.class, -1);
		assertTrue(waitFor(() -> shadowOf(nm).size() == 1, 5000));
		// The next run needs port 7010, so the test waits for the first run to release it.
		assertTrue(waitFor(() -> portFree(), 3000));
		heart.destroy();

		setGps("A7", "1=位移报警:1|2=移动报警:0");
		onTop(app.getPackageName());
		heart = start(HeartService.class, -1);
		assertTrue(waitFor(() -> gps.requests.size() == 2, 5000));
		assertFalse(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(nm).size() > 0, 1000));
		heart.destroy();
	}

	/** 漏掉多于5次应答后再收到应答提示恢复; 无网络时第3次漏掉应答提示连接失败 */
	@Test
	public void heartbeatRecoveryAndFailureToasts() throws Exception {
		// Six missed replies is more than five, so the next reply that arrives brings the recovery
		// toast.
		ServiceController<HeartService> heart = start(HeartService.class, 6);
		assertTrue(waitFor(() -> "网络连接已恢复".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(waitFor(() -> portFree(), 3000));
		heart.destroy();

		gps.close();
		StringResource.state_net = null;
		heart = start(HeartService.class, 2); // 已漏掉2次, 这一轮(20秒)是第3次
		// The 25 s wait covers the 20 s round that ends with the third missed reply.
		assertTrue(waitFor(() -> "网络连接失败,请重新登录".equals(ShadowToast.getTextOfLatestToast()), 25000));
		heart.destroy();
		// Runs main-thread tasks still pending after destroy.
		idle(0);
		// 三次都超时后应用不关闭这个套接字, 这里关闭以释放7010
		((SocketGPS) ReflectionHelpers.getField(heart.get(), "socketGPS")).closeSocket();
	}

	/** 心跳的本地端口7010已释放(上一次收发结束) */
	private static boolean portFree() {
		// Binding succeeds only if nothing holds 7010; try-with-resources releases it at once, and
		// any exception means the port is busy.
		try (DatagramSocket s = new DatagramSocket(7010)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void onTop(String pkg) {
		// A single task whose top activity belongs to pkg; the shadow ActivityManager returns it
		// as the running task.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** 已存的消息 "id 标题 内容 时间|..." */
	private String messages() {
		// Reads the msg table directly; the database and helper are closed in finally even if the
		// query throws.
		DataBaseHelper helper = new DataBaseHelper(app);
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder b = new StringBuilder();
		try (Cursor c = db.rawQuery("SELECT id, title, content, time FROM msg ORDER BY id", null)) {
			while (c.moveToNext()) {
				// Each row ends with '|', so an empty table gives "".
				b.append(c.getLong(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(' ').append(c.getString(3)).append('|');
			}
		} finally {
			db.close();
			helper.close();
		}
		return b.toString();
	}
}
