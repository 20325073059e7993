/*
 * Keeps a periodic heartbeat with the backend and raises alarm reminders from its replies. A
 * background thread posts a heartbeat message every 20 seconds and bumps a miss counter. The
 * handler sends the prebuilt packet through SocketGPS. A reply framed by "***" and "###" resets
 * the counter, is stored, and queues a reminder. A count of three or more posts a disconnect
 * message, and a reply after more than five misses posts a reconnected toast. showRemind parses
 * the stored reply and shows either a status-bar notification or a system alert dialog. The
 * dialog's cancel button clears alarmState and sends a cancel packet.
 */
package mc.obd.service;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mc.obd.interfas.SocketResult;
import mc.obd.resource.StringResource;
import mc.obd.socket.SocketGPS;
import mc.obd.tools.LogSwitch;

public class HeartService extends Service {
	protected final String TAG = "HeartService";

	private Context context;
	/**
	 * Static, so it is shared by every instance; it is only ever set to false in this class, and
	 * after that no more dialogs appear.
	 */
	public static boolean alarmState = true;
	/**
	 * Built once in onCreate as GBK bytes; if GBK is unsupported it stays null.
	 */
	private byte[] heaartPkg;
	private final int SLEEPTIME = 20 * 1000;// 心跳包计数休眠的时间 20秒

	private boolean serviceState = false;
	private SocketGPS socketGPS;
	private Vibrator vibrator;
	private final int HANDLERHEART = 0;
	private final int HANDLEDISCONNECT = 1;
	private final int HANDLECONNECTED = 2;
	// 收到后台的回应了后提示的message
	private final int HANDLEREMIND = 3;
	// 当接收不到心跳包应答的次数(发送线程加一,应答回调清零)
	private AtomicInteger counterHeartPkgNoteReceive = new AtomicInteger();

	private final String appName = "OBD车管家";
	/**
	 * Written by the socket callback, then read and cleared by the HANDLEREMIND case.
	 */
	private String recevieResult;

	// 心跳包发送线程,20秒一次
	Thread threadRequest = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				while (serviceState) {
					Message msg = new Message();
					msg.what = HANDLERHEART;
					handler.sendMessage(msg);
					Thread.sleep(SLEEPTIME);
					// The counter rises after each sleep and is reset only by a valid reply. If
					// replies stop, the third increment (about 60 s) posts a disconnect, and so
					// does every later cycle.
					if (counterHeartPkgNoteReceive.incrementAndGet() >= 3) {
						Message msg1 = new Message();
						msg1.what = HANDLEDISCONNECT;
						handler.sendMessage(msg1);
					}
				}
			} catch (Exception e) {

			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		LogSwitch.w(TAG, "onBind", null);
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogSwitch.w(TAG, "onCreate", null);
		this.context = this;
		serviceState = true;
		socketGPS = new SocketGPS(context);
		vibrator = (Vibrator) getApplication().getSystemService(
				Service.VIBRATOR_SERVICE);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any leftover alarm notification, which showRemind posts under the same ID 0.
		notificationManager.cancel(0);
		// 封装心跳包
		String hString = "***A7U" + StringResource.terminalNumber
				+ "xx###";
		try {
			heaartPkg = hString.getBytes("GBK");
		} catch (UnsupportedEncodingException e1) {
		}
		// 启动线程
		threadRequest.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogSwitch.w(TAG, "onDestroy", null);
		serviceState = false;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLERHEART:
				socketGPS.sendPackage(7010, heaartPkg, new SocketResult() {

					@Override
					public void result(int type, String response) {
						if (type == 1) {// 返回成功
							// Replies without this framing are ignored and do not reset the miss
							// counter.
							if (response.startsWith("***")
									&& response.endsWith("###")) {
								LogSwitch.i(TAG, "handler", "收到UDP心跳包应答");
								recevieResult = response;
								// 长时间未收到应答后重新收到应答，提示连接已恢复;应答照常检查报警
								if (counterHeartPkgNoteReceive.get() > 5) {
									Message msg = new Message();
									msg.what = HANDLECONNECTED;
									handler.sendMessage(msg);
								}
								Message msg = new Message();
								msg.what = HANDLEREMIND;
								handler.sendMessage(msg);
								// Reset only after the check above, so that check still sees the
								// miss count.
								counterHeartPkgNoteReceive.set(0);
							}
						}
					}
				});
				break;
			case HANDLEDISCONNECT:// 提示后台连接失败
				// The disconnect toast only appears while StringResource.state_net is null.
				if (StringResource.state_net == null) {
					Toast.makeText(context, "网络连接失败,请重新登录", Toast.LENGTH_LONG).show();
				}
				break;
			case HANDLECONNECTED:// 提示连接已恢复
				Toast.makeText(context, "网络连接已恢复", Toast.LENGTH_LONG).show();
				break;

			case HANDLEREMIND:
				// Guards against a second reminder arriving after the first already consumed the
				// stored reply.
				if (recevieResult != null) {
					showRemind(recevieResult);
					recevieResult = null;
				}
				break;
			}
		}
	};

	private void showRemind(String content) {
		String body;
		try {
			// Drops the first 17 characters and the trailing "###". A reply shorter than 20
			// characters throws here and no reminder is shown.
			body = content.substring(17, content.length() - 3);
		} catch (Exception e) {
			return;
		}
		// Fields are "name:value" pairs split on "|". For example, "位移报警:0" yields "0" and
		// suppresses the reminder. A body without "|" always goes on to the reminder.
		if (body.contains("|")) {
			String[] fields = body.split("\\|");
			for (int i = 0; i < fields.length; i++) {
				// 是否有移动报警或位移报警
				if (fields[i].contains("位移报警") || fields[i].contains("移动报警")) {
					String value = fields[i].substring(fields[i].indexOf(":") + 1,
							fields[i].length());
					if (!value.equals("1")) {
						return;
					}
				}
			}
		}
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is checked; an empty list shows nothing.
		List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
		if (!runningTasks.isEmpty()) {
			ComponentName topActivity = runningTasks.get(0).topActivity;
			String packageName = topActivity.getPackageName();
			// When another app is in front, an auto-cancelling notification with ID 0 is posted
			// instead of a dialog.
			if (!packageName.equals(context.getPackageName())) {
				// 不属于本应用程序的
				NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				Notification n = new Notification(
						android.R.drawable.ic_dialog_email, "位移报警",
						System.currentTimeMillis());
				n.flags = Notification.FLAG_AUTO_CANCEL;
				n.setLatestEventInfo(context, appName, "位移报警", null);
				nManager.notify(0, n);
			} else {
				// 判断是否有窗口显示
				if (alarmState) {
					// A new dialog is created only when none exists or the last one was dismissed,
					// so dialogs never stack.
					if (alertDialog == null) {
						showAlert("驶出围栏报警","您的爱车驶出围栏,如不是您本人的操作,请及时处理");
					} else if (!alertDialog.isShowing()) {
						showAlert("驶出围栏报警","您的爱车驶出围栏,如不是您本人的操作,请及时处理");
					}
				}
			}
		}
	}

	private AlertDialog.Builder builder;
	private AlertDialog alertDialog;

	private void showAlert(String title, String content) {
		builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(content).setPositiveButton("取消报警",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the dialog branch checks alarmState, so notifications are still
						// posted while the app is in the background.
						alarmState = false;
						// 立即取消报警
						String content = "***A5U"
								+ StringResource.terminalNumber
								+ "@1|0+37.48147+121.44788xx###";
						try {
							byte[] sendSetPkg = content.getBytes("GBK");
							// The reply to the cancel packet is not used.
							socketGPS.sendPackage(7010, sendSetPkg, new SocketResult() {

								@Override
								public void result(int type, String response) {

								}
							});
						} catch (UnsupportedEncodingException e) {
						}
					}
				}).setNegativeButton("暂不处理",

				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog = builder.create();
		// A dialog built from a service context needs a system window type to be shown.
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// Touching outside does not close it, so one of the two buttons must be pressed.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
}
