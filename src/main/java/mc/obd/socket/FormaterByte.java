/*
 * Big-endian byte helpers. They join four or two bytes into an int and format a byte array as
 * space-separated uppercase hex for logging.
 */
package mc.obd.socket;

/**
 * 字节格式转换
 */
public class FormaterByte {

	/** 4字节转整数(高位在前) */
	public int byteToInteger(byte b0, byte b1, byte b2, byte b3) {
		// Masking with 0xFF stops sign extension; the bytes 0x00 0x00 0x01 0xF4 give 500.
		return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
	}

	/** 2字节转整数(高位在前) */
	public int byteToInteger(byte b0, byte b1) {
		return ((b0 & 0xFF) << 8) | (b1 & 0xFF);
	}

	/** 发送包的十六进制形式,如"29 29 01" */
	public String sendPkgFormat(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Every byte becomes two hex digits; a null array gives the text "null".
			builder.append(i == 0 ? "" : " ").append(String.format("%02X", bytes[i] & 0xFF));
		}
		return builder.toString();
	}

	/** 标题加十六进制形式 */
	public String toString(String title, byte[] bytes) {
		return title + ": " + sendPkgFormat(bytes);
	}
}
