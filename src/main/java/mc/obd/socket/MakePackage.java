/*
 * Builds binary TCP request frames for the platform server. The login builder wraps account and
 * password in JSON, and the image and message builders take JSON from the caller. All three hand a
 * command word and the JSON text to makeFrame, which lays out the header, length, command,
 * reserved area, UTF-8 payload, XOR check byte and terminator. A null result means no frame could
 * be built, so callers must check for it before sending.
 */
package mc.obd.socket;

import java.io.UnsupportedEncodingException;

import mc.obd.tools.LogSwitch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组TCP请求包
 */
public class MakePackage {
	protected final String TAG = "MakePackage";
	/** 登录命令字 */
	private static final int LOGIN = 0x50000001;
	/** 下载图片命令字 */
	private static final int IMAGE = 0x50000002;
	/** 消息命令字 */
	private static final int MESSAGE = 0x50000003;

	/** 登录包 */
	public byte[] makeLoginServer(String account, String pwd) {
		try {
			JSONObject json = new JSONObject();
			json.put("Account", account);
			json.put("Pwd", pwd);
			// A JSONException from put leads to a null frame instead of a thrown error.
			return makeFrame(LOGIN, json.toString());
		} catch (JSONException e) {
			LogSwitch.e(TAG, "makeLoginServer", "JSONException", e);
			return null;
		}
	}

	/** 下载图片包,json如{"Version":v} */
	public byte[] makeImagePkg(String json) {
		return makeFrame(IMAGE, json);
	}

	/** 消息请求包,json如{"MsgID":"n"} */
	public byte[] makeMessage(String json) {
		return makeFrame(MESSAGE, json);
	}

	/**
	 * 组包: "))" 类型 长度(2) 命令字(4) 保留至53字节 内容 校验 13
	 * 
	 * @return 包,无法组包时为null
	 */
	private byte[] makeFrame(int order, String json) {
		// A null body gives a null frame, just like an encoding or length failure.
		if (json == null) {
			return null;
		}
		byte[] payload;
		try {
			payload = json.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// The length field counts every byte after the five-byte header: 48 bytes of command and
		// reserved area, then the payload, the check byte and the terminator. For example, a
		// 10-byte payload gives 60 (0x003C) and a 65-byte frame.
		int length = payload.length + 50;
		// The field is two bytes wide, so any length over 65535 cannot be encoded and the frame is
		// refused.
		if (length > 0xFFFF) {
			LogSwitch.e(TAG, "makeFrame", "包太长");
			return null;
		}
		// New byte arrays start zeroed, so bytes 9 to 52 stay zero as the reserved area before the
		// payload at offset 53.
		byte[] frame = new byte[length + 5];
		frame[0] = ')';
		frame[1] = ')';
		frame[2] = 0x01;
		// The length is written big-endian, high byte first; the command word below is written the
		// same way over four bytes.
		frame[3] = (byte) (length >> 8);
		frame[4] = (byte) length;
		frame[5] = (byte) (order >> 24);
		frame[6] = (byte) (order >> 16);
		frame[7] = (byte) (order >> 8);
		frame[8] = (byte) order;
		System.arraycopy(payload, 0, frame, 53, payload.length);
		byte check = 0;
		// The check byte is the XOR of the payload bytes only; header and reserved bytes are not
		// included.
		for (byte b : payload) {
			check ^= b;
		}
		frame[frame.length - 2] = check;
		// The frame ends with byte 13, a carriage return.
		frame[frame.length - 1] = 13;
		return frame;
	}
}
