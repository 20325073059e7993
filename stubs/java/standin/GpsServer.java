package standin;

/*
 * 替身(stand-in): 代替GPS/数据UDP服务器(A1仪表, A2地图, A3数据, A4防盗, A5围栏/取消报警, A7心跳),只在本机回环地址上应答。
 * 数据文件(UTF-8, 每个命令一行): "A1 4=百公里油耗:8.5升/百公里|5=..." ; 每次请求重新读取。
 */

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GpsServer {
	private static final Charset GBK = Charset.forName("GBK");
	/** 收到的请求原文 */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final DatagramSocket socket;
	private final File dataFile;

	public GpsServer(int port, File dataFile) throws IOException {
		this.socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		this.dataFile = dataFile;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[8192];
				while (!socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						String reply = answer(new String(p.getData(), 0, p.getLength(), GBK));
						if (reply != null) {
							byte[] out = reply.getBytes(GBK);
							socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
						}
					} catch (IOException e) {
						if (socket.isClosed()) {
							return;
						}
						System.out.println("GpsServer " + e);
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void close() {
		socket.close();
	}

	/** "***A<n>U<终端号>xx###" 或 "***A5U<终端号>@<围栏>xx###" */
	private String answer(String req) throws IOException {
		System.out.println("GpsServer " + req);
		requests.add(req);
		int u = req.indexOf('U');
		if (!req.startsWith("***A") || u < 0 || !req.endsWith("xx###")) {
			return null;
		}
		String cmd = req.substring(3, u);
		int at = req.indexOf('@');
		String terminal = req.substring(u + 1, at > 0 ? at : req.length() - 5);
		String head = "***" + cmd + "U" + terminal + "@";
		if (cmd.equals("A5")) {
			System.out.println("GpsServer fence " + (at > 0 ? req.substring(at + 1, req.length() - 5) : ""));
			return head + "1=围栏:OK###";
		}
		for (String l : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			if (l.startsWith(cmd + " ")) {
				return head + l.substring(cmd.length() + 1).trim() + "###";
			}
		}
		return null;
	}

	/** 参数: 端口 数据文件 */
	public static void main(String[] args) throws Exception {
		GpsServer s = new GpsServer(Integer.parseInt(args[0]), new File(args[1]));
		s.start();
		System.out.println("GpsServer on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
