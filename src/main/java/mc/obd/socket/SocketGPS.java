/*
 * Sends one UDP datagram to the server in StringResource.addressGPS and reports the reply to a
 * SocketResult from a background thread. sendPackage resolves host:port and makes sure a socket
 * bound to the given local port is open. A new thread then sends, waits up to 2 seconds for a
 * reply of at most 8192 bytes and reports it as GBK text with code 1. The socket is closed after
 * each reply, so the next send binds a new one.
 */
package mc.obd.socket;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import mc.obd.interfas.SocketResult;
import mc.obd.resource.StringResource;
import mc.obd.tools.LogSwitch;

/** 
 * @文件名：SocketGPS.java
 * @描述：UDP发送数据
 */
public class SocketGPS {
	protected final String TAG = "SocketGPS";
	/** 上下文对象 */
	private Context context;
	/** 服务器IP地址 */
	private InetAddress serverAddress;
	/** 服务器端口 */
	private int serverPort;
	/** 套接字 */
	private DatagramSocket socket;
	/** 发送包尝试次数 */
	private int counterSender = 0;

	public SocketGPS(Context context) {
		this.context = context;
	}

	/**
	 * 创建带参数的UDP连接
	 * 
	 * @param localPort
	 *            本地主机端口
	 * @return 是否创建成功
	 */
	private boolean createSocket(int localPort) {
		 // StrictMode exists from API 9; the thread policy only logs disk and network use, while
		 // the VM policy ends the process on a leaked SQLite object.
		 if (Build.VERSION.SDK_INT > 8) {
			 StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork() .penaltyLog().build());         
			 StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
			 }
		boolean flag = true;
		try {
			// A socket still holding localPort would make the new bind fail, so any old one is
			// closed first.
			if (socket != null) {
				socket.close();
				closeSocket();
			}
			socket = new DatagramSocket(localPort);
		} catch (SocketException e) {
			flag = false;
			LogSwitch.e(TAG, "createSocket", "创建UDP连接", e);
		}
		return flag;
	}

	/**
	 * 发送数据包
	 * 
	 * @param localPort
	 *            本地主机UDP端口
	 * @param pkg
	 *            需要发送的包
	 * @param socketResult
	 *            结果回调
	 */
	public void sendPackage(final int localPort, final byte[] pkg,final SocketResult socketResult) {
		// The text before the first colon is resolved and the rest read as the port; a failed
		// lookup is only logged, with no callback.
		if (StringResource.addressGPS == null) {
			Toast.makeText(context, "GPS服务器地址错误", Toast.LENGTH_SHORT).show();
			return;
		} else {
			try {
				String serverURL = StringResource.addressGPS;
				serverAddress = InetAddress.getByName(serverURL.substring(0,
						serverURL.indexOf(":")));
				serverPort = Integer.parseInt(serverURL.substring(
						serverURL.indexOf(":") + 1, serverURL.length()));
			} catch (UnknownHostException e) {
				LogSwitch.e(TAG, "createSocket", "网络不通", e);
				return;
			}
		}
		if (socket == null || socket.isClosed()) {
			if (!createSocket(localPort)) {
				return;
			}
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 发送数据包;每次收发用自己的数据报,同时进行的收发互不影响
					DatagramPacket sendData = new DatagramPacket(pkg, pkg.length,
							serverAddress, serverPort);
					socket.send(sendData);
					// 设置超时时间为2秒
					socket.setSoTimeout(2000);
					// 接收服务器信息
					byte[] receiveOrignal = new byte[8192];
					DatagramPacket receiveData = new DatagramPacket(receiveOrignal,
							receiveOrignal.length);
					// Only the first datagram is kept, and getLength trims the 8192-byte buffer to
					// what arrived.
					socket.receive(receiveData);
					int intSize = receiveData.getLength();
					byte[] receiveBuff = new byte[intSize];
					System.arraycopy(receiveOrignal, 0, receiveBuff, 0,
							receiveBuff.length);
					String receive = new String(receiveBuff, "GBK");
					if (intSize > 0) {
						socketResult.result(1, receive);
					} else {
						socketResult.result(-1, null);
					}
					counterSender = 0;
					closeSocket();
				} catch (SocketException e) {
					LogSwitch.e(TAG, "createSocket", "SocketException", e);
					closeSocket();
					// counterSender allows two resends, so at most three tries, before -1 is
					// reported. It is reset after a reply arrives and when -1 is reported.
					if (counterSender < 2) {
						counterSender++;
						sendPackage(localPort, pkg, socketResult);
					} else {
						counterSender = 0;
						socketResult.result(-1, null);
					}
				} catch (IOException e) {
					// A receive timeout lands here, being an IOException but not a
					// SocketException; the socket stays open, so the resend reuses it.
					LogSwitch.e(TAG, "createSocket", "UDP接收数据超时");
					if (counterSender < 2) {
						counterSender++;
						sendPackage(localPort, pkg, socketResult);
					} else {
						counterSender = 0;
						socketResult.result(-1, null);
					}
				}
			}
		}).start();
	}

	/**
	 * 关闭UDP连接
	 */
	public void closeSocket() {
		try {
			socket.close();
		} catch (Exception e) {
			LogSwitch.e(TAG, "closeSocket", "关闭UDP连接", e);
		}
	}

}
