/*
 * Keeps one TCP connection, sends a request on it and gathers the whole reply before parsing. The
 * constructor parses IP:port and connects at once. sendPackage writes the bytes and starts a
 * reader thread that fills a 5 MiB buffer until the stream ends or a read times out, then posts to
 * handler so parsePackage runs on the thread that built this object. A valid frame of type 0xFF
 * closes the connection and goes to ParsePackage. Codes -100 and -99 come from here, the rest from
 * ParsePackage.
 */
package mc.obd.socket;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import mc.obd.interfas.SocketResult;
import mc.obd.resource.StringResource;
import mc.obd.tools.LogSwitch;

/** 
 * @文件名：SocketServer.java
 * @描述：TCP发送和接收数据包
 */
public class SocketServer {
	protected final String TAG = "SocketServer";

	/** 连接需要的IP地址 */
	private String socketIP;
	/** 连接需要的端口 */
	private int socketPort;
	/** 连接 */
	private Socket socket;
	/** 获取图片,文字命令,上传数据的输出流对象 */
	private OutputStream outputStream;
	/** 获取图片,文字命令,上传数据的输入流对象 */
	private InputStream inputStream;
	String pkgTemp;
	/** 接受到的数据包 */
	private byte[] buff = new byte[10240]; 
	/** 数据缓存区 */
	private byte[] bufferArea = null;
	private int arrayIndex = 0;
	/** Socket连接失败重连次数 */
	int reconnectionTimtes = 0;
	/** 数据回调 */
	private SocketResult socketResult;
	/** 上下文对象 */
	private Context context;
	/** Socket超时时间 */
	private int timeOut;
	/** 循环次数测试 */
	private int counter = 0;

	/**
	 * 初始化
	 * @param socketIP Socket连接地址,格式为IP:端口(必须)
	 */
	public SocketServer(String socketIP, Context context,
			int timeOut,SocketResult socketResult) {
		// The address must contain a colon; without one substring throws before any connect.
		this.socketIP = socketIP.substring(0, socketIP.indexOf(":"));
		this.socketPort = Integer.parseInt(socketIP.substring(
				socketIP.indexOf(":") + 1, socketIP.length()));
		this.socketResult = socketResult;
		this.context = context;
		this.timeOut = timeOut;
		// The connect runs on the constructing thread with a 2-second limit; a failure is only
		// logged and shows up on the first send.
		createSocket();
	}

	/**
	 * 创建Socket连接
	 * 
	 * @return 是否创建成功
	 */
	private boolean createSocket() {
		 if (Build.VERSION.SDK_INT > 8) {
			 StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork() .penaltyLog().build());         
			 StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
			 }
		try {
			if (this.socket != null) {
				this.socket.close();
				bufferArea = null;
			}
			this.socket = new Socket();
			this.socket.connect(new InetSocketAddress(this.socketIP,
					this.socketPort), 2000);
			this.socket.setSoTimeout(timeOut);
			this.outputStream = socket.getOutputStream();
			this.inputStream = socket.getInputStream();
		} catch (UnknownHostException e) {
			LogSwitch.e(TAG, "createSocket", "UnknownHostException", e);
			return false;
		} catch (IOException e) {
			LogSwitch.e(TAG, "createSocket", "IOException", e);
			return false;
		}
		// A failed connect returns false and leaves the stream fields null, which sendPackage
		// meets as a NullPointerException.
		return true;
	}

	/**
	 * 发送包函数
	 * 
	 * @param buff
	 *            发送的包
	 */
	public void sendPackage(byte[] buff) {
		if (StringResource.state_net == null) {
			// -100 is reported, and nothing is sent.
			socketResult.result(-100, null);
			return;
		}
		try {
			// The reply is read by the thread receivePackage starts, so this method returns before
			// any callback.
			outputStream.flush();
			outputStream.write(buff);
			receivePackage();
			reconnectionTimtes = 0;
		} catch (IOException e) {
			// A write failure is logged, with no callback and no reconnect.
			LogSwitch.e(TAG, "createSocket", "IOException", e);
		} catch (NullPointerException e) {
			// Reached when no stream exists, also after closeSocket. One reconnect and resend is
			// made, only when the connect succeeds and timeOut is at most 1000 ms; the counter is
			// reset only by a successful write.
			reconnectionTimtes++;
			if (createSocket()) {
				if (reconnectionTimtes < 2 && timeOut <= 1000) {
					sendPackage(buff);
				}
			}
		}
	}

	/** Handler */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The Handler is bound to the looper of the thread that created this object, so
			// parsePackage runs there.
			switch (msg.what) {
			case 0:
				parsePackage();
				break;
			}
		}
	};

	/**
	 * 接收包函数
	 */
	private void receivePackage() {
		// Both are reset for each request, so bytes left from an earlier reply are dropped.
		arrayIndex = 0;
		bufferArea = new byte[5 * 1024 * 1024];
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// A read of -1 ends the loop at end of stream; a read waiting longer than
						// timeOut ends it through the catch, so each reply takes at least timeOut
						// after its last byte.
						Thread.sleep(100);
						int thisBuffLenth = inputStream.read(buff, 0,
								buff.length);
						if (thisBuffLenth > 0) {
							LogSwitch.i(TAG, "receivePackage", "下载循环"
									+ counter++ + "次");
							append(buff, 0, thisBuffLenth);
						} else {
							return;
						}
					}
				} catch (Exception e) {
					LogSwitch.e(TAG, "receivePackage",
							"接收包超时或者已经接收完成");
				} finally {
					// Message 0 is posted on every exit, so parsing follows each reply, timeout or
					// error alike.
					Message message = new Message();
					message.what = 0;
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	private void append(byte[] buff, int off, int len) {
		try {
			for (int i = 0; i < len; i++) {
				// Past 5,242,880 bytes the index error is caught and arrayIndex does not advance,
				// so that chunk is left out of the count.
				bufferArea[arrayIndex + i] = buff[i+off];
			}
			arrayIndex = arrayIndex + len;
		} catch (Exception e) {
			LogSwitch.e(TAG, "append", "空数组", e);
		}
	}

	/**
	 * 解析包函数
	 */
	private void parsePackage() {
		if (bufferArea == null) {
			// bufferArea is null only if it was cleared after receivePackage set it, as
			// createSocket and a handled 0xFF frame do.
			socketResult.result(-99, null);
		} else {
			byte[] orignalBuff = new byte[arrayIndex];
			System.arraycopy(bufferArea, 0, orignalBuff, 0,
					orignalBuff.length);
			// 检查包的正确性
			if (arrayIndex > 2 && orignalBuff != null && orignalBuff[0] == ')' && orignalBuff[1] == ')' && orignalBuff[orignalBuff.length-1] == 13) {
				// 查看包的种类
				switch (orignalBuff[2]) {
				// Only type 0xFF is handled, and other types make no callback; the socket is
				// closed before parsing, so the next send reconnects.
				case -1:// 0xFF
					bufferArea = null;
					closeSocket();
					new ParsePackage(context).classifyType(orignalBuff,
							socketResult);
					break;
				}
			} else {
				LogSwitch.e(TAG, "parsePackage", "接收到的包不符合规则");
				if (socketResult != null) {
					socketResult.result(-99, null);
				}
			}
		}

	}

	/**
	 * 关闭Socket连接
	 */
	public void closeSocket() {
		// A null socket throws at the first line, is only logged and leaves both stream fields as
		// they were.
		try {
			// 关闭
			this.socket.close();
			if (outputStream != null) {
				this.outputStream.close();
			}
			if (inputStream != null) {
				this.inputStream.close();
			}
			// 下次发送时重新连接
			outputStream = null;
			inputStream = null;
		} catch (IOException e) {
			LogSwitch.e(TAG, "createSocket", "IOException", e);
		} catch (NullPointerException e) {
			LogSwitch.e(TAG, "createSocket", "NullPointerException", e);
		}

	}

}
