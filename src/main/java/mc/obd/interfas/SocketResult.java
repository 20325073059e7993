/*
 * Callback that receives a network request's state code and reply text.
 */
package mc.obd.interfas;

/** 网络请求结果回调 */
public interface SocketResult {
	void result(int state, String result);
}
