/*
 * Splits GPS server reply text of the form "***...@id=title:value|...###" into its fields. rows
 * goes on to drop the id and keeps only "title:value". Both return null when the markers are
 * absent.
 */
package mc.obd.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * GPS服务器应答的字段解析："***A<n>U<终端号>@<id>=<标题>:<值>|...###"
 */
public class ReplyFields {

	/** 取出各字段"id=标题:值"，没有***和###包头包尾时返回null */
	public static String[] fields(String reply) {
		if (reply == null || !reply.startsWith("***") || !reply.endsWith("###") || !reply.contains("@")) {
			return null;
		}
		// Takes the text between the first "@" and the trailing "###" and splits it on a literal
		// "|" (escaped because split takes a regex). For example, "***A4U1@1=经度:1|2=纬度:2###" gives
		// ["1=经度:1", "2=纬度:2"].
		return reply.substring(reply.indexOf("@") + 1, reply.length() - 3).split("\\|");
	}

	/** 取出各字段的"标题:值"，没有包头包尾时返回null */
	public static List<String> rows(String reply) {
		String[] fields = fields(reply);
		if (fields == null) {
			return null;
		}
		List<String> rows = new ArrayList<String>();
		for (String field : fields) {
			// Fields without "=" are skipped, and only the text after the first "=" is kept.
			if (field.contains("=")) {
				rows.add(field.substring(field.indexOf("=") + 1));
			}
		}
		return rows;
	}
}
