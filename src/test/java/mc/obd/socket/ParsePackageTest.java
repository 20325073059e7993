/*
 * Unit tests for ParsePackage.classifyType on frames built by hand, recording each callback as
 * "state result" in calls. frame() lays out the header, big-endian length and command word,
 * payload and end byte, and join() concatenates frames into one buffer so multi-frame replies can
 * be parsed. The tests cover reassembling split payloads, result codes, a length that runs past
 * the buffer, short buffers, unknown commands, parser reuse and what is stored or left unchanged.
 */
package mc.obd.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mc.obd.database.Query;
import mc.obd.interfas.SocketResult;
import mc.obd.resource.StringResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TCP应答帧的规则: 多帧拼接、长度越界、过短、结果码、未知命令字 */
@RunWith(RobolectricTestRunner.class)
public class ParsePackageTest {
	/**
	 * A fresh list for each test, because JUnit creates a new instance per test method.
	 */
	private final List<String> calls = new ArrayList<String>();
	private final SocketResult record = new SocketResult() {
		public void result(int state, String result) {
			calls.add(state + " " + result);
		}
	};

	/** 一个应答帧: "))" 0xFF 长度 命令字 ... 载荷 校验 13 */
	private static byte[] frame(int cmd, String payload) {
		byte[] p = payload.getBytes(StandardCharsets.UTF_8);
		// 53 bytes come before the payload and two after it, e.g. a 7-byte payload gives 62 bytes
		// with length field 57 (payload + 50); bytes 9 to 52 and the checksum byte stay zero.
		byte[] f = new byte[p.length + 55];
		f[0] = f[1] = ')';
		f[2] = (byte) 0xFF;
		// Big-endian 16-bit length: high byte first, then low.
		f[3] = (byte) ((p.length + 50) >> 8);
		f[4] = (byte) (p.length + 50);
		// The command word is stored big-endian in bytes 5 to 8.
		f[5] = (byte) (cmd >> 24);
		f[6] = (byte) (cmd >> 16);
		f[7] = (byte) (cmd >> 8);
		f[8] = (byte) cmd;
		System.arraycopy(p, 0, f, 53, p.length);
		f[f.length - 1] = 13;
		return f;
	}

	private static byte[] join(byte[]... frames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] f : frames) {
			out.write(f, 0, f.length);
		}
		return out.toByteArray();
	}

	private void parse(byte[] buff) {
		new ParsePackage(RuntimeEnvironment.getApplication()).classifyType(buff, record);
	}

	@Test
	public void framesJoinInOrderAndResultOneHandsOnTheJson() {
		String json = "{\"Result\":1,\"Path\":\"甲乙丙\"}";
		// The cuts at 7 and 20 fall between characters, so each piece is valid UTF-8 and the
		// multi-byte text lands whole in the last frame.
		parse(join(frame(0x60000005, json.substring(0, 7)), frame(0x60000005, json.substring(7, 20)),
				frame(0x60000005, json.substring(20))));
		parse(frame(0x6000000A, "{\"Result\":3,\"Path\":\"x\"}"));
		// Result 3 is reported with a null result, while result 1 passes on the whole joined JSON.
		assertEquals(Arrays.asList("1 " + json, "3 null"), calls);
	}

	/** 同一个解析对象先后解析两个应答: 第二个只含自己的载荷; 空图片列表不崩溃, 也不记版本 */
	@Test
	public void eachResponseStandsAloneAndAnEmptyImageIsNotStored() {
		ParsePackage parser = new ParsePackage(RuntimeEnvironment.getApplication());
		parser.classifyType(frame(0x60000004, "{\"Result\":1,\"Id\":1}"), record);
		parser.classifyType(frame(0x60000004, "{\"Result\":1,\"Id\":2}"), record);
		// The second callback holds only the second payload, so a reused parser carries nothing
		// over.
		assertEquals(Arrays.asList("1 {\"Result\":1,\"Id\":1}", "1 {\"Result\":1,\"Id\":2}"), calls);
		parse(frame(0x60000002, "{\"Result\":1,\"Version\":\"2\",\"Logo\":\"[]\",\"Image1\":\"[1]\",\"Image2\":\"[1]\","
				+ "\"Image3\":\"[1]\",\"Image4\":\"[1]\",\"Image5\":\"[1]\"}"));
		// An empty Logo list stores no image row.
		assertNull(new Query(RuntimeEnvironment.getApplication()).select("ad", "image"));
	}

	@Test
	public void frameRunningPastTheEndIsRejected() {
		byte[] bad = frame(0x60000003, "}");
		// The second frame now claims 10 more bytes than the buffer holds, so the whole buffer
		// gives one -2 callback and nothing for the first frame.
		bad[4] += 10;
		parse(join(frame(0x60000003, "{\"Result\":1"), bad));
		assertEquals(Arrays.asList("-2 null"), calls);
	}

	@Test
	public void shortBufferAndUnknownCommandGiveNoCallback() {
		// Eight bytes, shorter than a full header, give no callback; the next two frames use
		// commands the parser does not handle.
		parse(new byte[] { ')', ')', (byte) 0xFF, 0, 52, 0x60, 0, 0 });
		parse(frame(0x6000000B, "{\"Result\":1}"));
		parse(frame(0x50000001, "{\"Result\":1}"));
		assertTrue(calls.isEmpty());
	}

	@Test
	public void failedLoginLeavesAddressesUntouched() {
		StringResource.addressGPS = "10.0.0.1:1";
		StringResource.addressOBD = "10.0.0.2:2";
		parse(frame(0x60000001, "{\"TerminalNo\":\"13800138000\",\"Result\":1,\"DataServerAddr\":\"127.0.0.9\","
				+ "\"DataServerPort\":9,\"ChatAddr\":\"127.0.0.9\",\"ChatPort\":9}"));
		// The reply still gives callback state 1 with a null result, while both server addresses
		// keep the values set above.
		assertEquals(Arrays.asList("1 null"), calls);
		assertEquals("10.0.0.1:1", StringResource.addressGPS);
		assertEquals("10.0.0.2:2", StringResource.addressOBD);
	}
}
