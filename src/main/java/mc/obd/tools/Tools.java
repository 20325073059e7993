/*
 * Context-bound helpers. netState reads the active network from ConnectivityManager, writes its
 * type name into the shared static StringResource.state_net, and returns it. checkAddressIsRight
 * validates "host:port" text, and screenSize reports the display size in pixels.
 */
package mc.obd.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import mc.obd.resource.StringResource;

/**
 * 常用工具
 */
public class Tools {
	protected final String TAG = "Tools";
	/**
	 * Source of the system service and resources used by all three helpers.
	 */
	private Context context;

	public Tools(Context context) {
		this.context = context;
	}

	/**
	 * 当前网络类型,同时写入StringResource.state_net
	 * 
	 * @return 网络类型名称,无网络时为null
	 */
	public String netState() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// 有网络而没有类型名时(如Robolectric的默认网络)也不为null
		StringResource.state_net = info == null ? null : info.getTypeName() != null ? info.getTypeName() : "TYPE" + info.getType();
		LogSwitch.i(TAG, "netState", StringResource.state_net);
		return StringResource.state_net;
	}

	/**
	 * 检查地址格式 IP:端口
	 * 
	 * @return 有效时返回地址,否则为null
	 */
	public String checkAddressIsRight(String address) {
		// A colon must exist and must not be the first character, so the host part is non-empty;
		// the host itself is not checked.
		if (address == null || address.indexOf(":") <= 0) {
			return null;
		}
		try {
			int port = Integer.parseInt(address.substring(address.indexOf(":") + 1));
			return (port >= 1 && port <= 65535) ? address : null;
		} catch (NumberFormatException e) {
			LogSwitch.e(TAG, "checkAddressIsRight", address);
			return null;
		}
	}

	/**
	 * 屏幕尺寸
	 * 
	 * @return {宽, 高}
	 */
	public int[] screenSize() {
		// Sizes come from the resources' DisplayMetrics in physical pixels.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		LogSwitch.i(TAG, "screenSize", metrics.widthPixels + "x" + metrics.heightPixels);
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
