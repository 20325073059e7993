/*
 * Thin static wrappers over android.util.Log that write "method: msg" under the given tag. All
 * output is dropped while the shared, mutable isOpen flag is false, and changing the flag affects
 * every caller in the process.
 */
package mc.obd.tools;

import android.util.Log;

/**
 * 日志开关
 */
public class LogSwitch {
	/** 是否输出日志 */
	public static boolean isOpen = true;

	public static void d(String tag, String method, String msg) {
		if (isOpen) {
			Log.d(tag, method + ": " + msg);
		}
	}

	public static void i(String tag, String method, String msg) {
		if (isOpen) {
			Log.i(tag, method + ": " + msg);
		}
	}

	public static void w(String tag, String method, String msg) {
		if (isOpen) {
			Log.w(tag, method + ": " + msg);
		}
	}

	public static void e(String tag, String method, String msg) {
		if (isOpen) {
			Log.e(tag, method + ": " + msg);
		}
	}

	/**
	 * This variant passes the Throwable through, so its stack trace is logged as well.
	 */
	public static void e(String tag, String method, String msg, Throwable e) {
		if (isOpen) {
			Log.e(tag, method + ": " + msg, e);
		}
	}
}
