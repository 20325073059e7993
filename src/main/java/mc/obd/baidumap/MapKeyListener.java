/*
 * Receives the Baidu map authorization result. It logs every state and shows a toast with the code
 * whenever the state is nonzero, treating 0 as success.
 */
package mc.obd.baidumap;

import android.content.Context;
import android.widget.Toast;

import com.baidu.mapapi.MKGeneralListener;

import mc.obd.tools.LogSwitch;

/** 地图授权结果监听 */
public class MapKeyListener implements MKGeneralListener {

	protected final String TAG = "MapKeyListener";
	private final Context context;

	public MapKeyListener(Context context) {
		this.context = context;
	}

	@Override
	public void onGetPermissionState(int state) {
		LogSwitch.i(TAG, "onGetPermissionState", "state=" + state);
		if (state != 0) {
			Toast.makeText(context, "地图授权失败:" + state, Toast.LENGTH_SHORT).show();
		}
	}
}
