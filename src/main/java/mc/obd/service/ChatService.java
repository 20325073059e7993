/*
 * Polls a server for new messages every 30 seconds while the service is alive. A background thread
 * posts a request message to the handler each cycle. The handler opens a SocketServer to the
 * configured address and sends a packet carrying the highest locally stored message ID. On a reply
 * of type 1 it hands the response to ParseJson and shows a toast, then closes the socket.
 * serviceState gates the loop: onCreate sets it before starting the thread, and onDestroy clears
 * it and closes any open socket.
 */
package mc.obd.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import mc.obd.database.QueryMsg;
import mc.obd.interfas.SocketResult;
import mc.obd.resource.StringResource;
import mc.obd.socket.MakePackage;
import mc.obd.socket.ParseJson;
import mc.obd.socket.SocketServer;
import mc.obd.tools.LogSwitch;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends Service {
	protected final String TAG = "ChatService";
	protected String dx;

	/**
	 * Milliseconds between polls: 30 * 1000 = 30 000 ms, so 30 seconds.
	 */
	private final int SLEEPTIME = 30 * 1000;// 消息扫描间隔
	private boolean serviceState = false;
	private final int HANDLERREQUEST = 0;
	private Context context;
	private SocketServer socketServer;
	// 消息请求线程
	Thread threadRequest = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// The flag is only re-read after each sleep, so the thread ends up to 30 s after
				// onDestroy clears it.
				while (serviceState) {
					Message msg = new Message();
					msg.what = HANDLERREQUEST;
					handler.sendMessage(msg);
					Thread.sleep(SLEEPTIME);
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
		// Must be set before the thread starts, or the loop exits at once.
		serviceState = true;
		// 启动线程
		threadRequest.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogSwitch.w(TAG, "onDestroy", null);
		serviceState = false;
		if (socketServer != null) {
			socketServer.closeSocket();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Runs on the looper of the thread that built the service, so toasts and socket setup
			// happen there rather than on the polling thread.
			case HANDLERREQUEST:
				// 启动线程请求
				socketServer = new SocketServer(StringResource.addressOBD, context,
						2000, new SocketResult() {

							@Override
							public void result(int type, String response) {
								// Any other type skips parsing but still closes the socket below.
								if (type == 1) {// 返回成功
									new ParseJson().message(context, response);
									Toast.makeText(context, "收到新消息", Toast.LENGTH_SHORT).show();
								}
								if (socketServer != null) {
									socketServer.closeSocket();
								}
							}
						});
				JSONObject jsonObject = new JSONObject();
				try {
					String maxID = new QueryMsg(context).selectTypeMaxID();
					// With no stored message the query yields null, and the request asks from ID
					// "0".
					if (maxID == null) {
						maxID = "0";
					}
					jsonObject.put("MsgID", maxID);
					byte[] send = new MakePackage().makeMessage(jsonObject
							.toString());
					// If packing fails and returns null, no request is sent this cycle.
					if (send != null) {
						socketServer.sendPackage(send);
					}
				} catch (JSONException e) {
					LogSwitch.e(TAG, "onCreate", "添加JSON数据", e);
					Toast.makeText(context, "查询参数错误", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
}
