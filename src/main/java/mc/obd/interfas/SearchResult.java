/*
 * Callback that receives a search outcome as a state code and text.
 */
package mc.obd.interfas;

/** 地址搜索结果回调 */
public interface SearchResult {
	void result(int state, String result);
}
