/*
 * Returns the current local time as "yyyy-MM-dd HH:mm:ss" text, using a new formatter on each
 * call.
 */
package mc.obd.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间
 */
public class DateManager {

	/** 当前时间 yyyy-MM-dd HH:mm:ss */
	public String getNormalDateAndTime() {
		// A fresh SimpleDateFormat per call means no formatter instance is shared, since the class
		// is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}
}
