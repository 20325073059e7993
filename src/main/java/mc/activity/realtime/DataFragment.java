/*
 * Reuses GuardFragment's row list for live data. From the second onResume onward it asks
 * requestData for type 3, and resultRequest shows the reply through parseGPS. callBack must be set
 * before that second resume.
 */
package mc.activity.realtime;

import mc.activity.guard.GuardFragment;
import mc.obd.interfas.RequestData;
import mc.obd.tools.LogSwitch;

/**
 * 实时数据页: 与车辆监控页一样把应答字段列为"标题:值", 再次显示时请求数据
 */
public class DataFragment extends GuardFragment {

	protected final String TAG = "DataFragment";

	/** 请求数据接口 */
	private RequestData requestData;

	/** 计数，首次显示时不请求数据 */
	private int counter = 0;

	/** 设置请求数据接口 */
	public void callBack(RequestData requestData) {
		this.requestData = requestData;
	}

	@Override
	public void onResume() {
		super.onResume();
		LogSwitch.w(TAG, "onResume", "...");
		if (counter > 0) {
			requestData.data(3);
		}
		counter++;
	}

	/** 实时数据到位，显示"标题:值" */
	public void resultRequest(String reply) {
		parseGPS(reply);
	}
}
