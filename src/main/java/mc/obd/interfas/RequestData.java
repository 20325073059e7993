/*
 * Callback a page uses to ask its host for data of a numbered type.
 */
package mc.obd.interfas;

/** 页面请求数据回调 */
public interface RequestData {
	void data(int type);
}
