/*
 * Joins an int array into comma-separated text, for example {0,1,2} to "0,1,2"; an empty array
 * gives "".
 */
package mc.obd.tools;

/**
 * 数据格式转换
 */
public class FormaterDate {

	/** 数组转为"0,1,2"形式 */
	public String arrayToString(int[] array) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			builder.append(i == 0 ? "" : ",").append(array[i]);
		}
		return builder.toString();
	}
}
