package mc.activity.realtime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mc.obd.baidu.ce18.R;
import mc.obd.interfas.RequestData;
import mc.obd.tools.LogSwitch;
import mc.obd.tools.ReplyFields;

/**
 * 实时数据页
 */
public class DataFragment extends Fragment {

	protected final String TAG = "DataFragment";

	/** 请求数据接口 */
	private RequestData requestData;

	/** 数据列表 */
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private List<String> listData = new ArrayList<String>();

	/** 计数，首次显示时不请求数据 */
	private int counter = 0;

	/** 设置请求数据接口 */
	public void callBack(RequestData requestData) {
		this.requestData = requestData;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogSwitch.w(TAG, "onCreateView", "...");
		View view = inflater.inflate(R.layout.fragment_data, container, false);
		listView = (ListView) view.findViewById(R.id.fragment_data_listview);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listData);
		listView.setAdapter(adapter);
		return view;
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

	@Override
	public void onPause() {
		super.onPause();
		LogSwitch.w(TAG, "onPause", "...");
	}

	/** 实时数据到位，显示"标题:值" */
	public void resultRequest(String reply) {
		List<String> rows = ReplyFields.rows(reply);
		if (rows == null) {
			return;
		}
		listData.clear();
		listData.addAll(rows);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
