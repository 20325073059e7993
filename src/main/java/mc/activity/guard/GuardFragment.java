/*
 * Shows a reply as a list of text rows. onCreateView binds an ArrayAdapter to listData. parseGPS
 * replaces the contents of listData and refreshes the adapter when there is one. Rows parsed
 * before the view exists are kept in listData and appear once onCreateView builds the adapter over
 * it.
 */
package mc.activity.guard;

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
import mc.obd.tools.LogSwitch;
import mc.obd.tools.ReplyFields;

/**
 * 车辆监控页
 */
public class GuardFragment extends Fragment {

	protected final String TAG = "GuardFragment";

	/** 监控数据列表 */
	private ListView listView;
	private ArrayAdapter<String> adapter;
	/**
	 * The adapter wraps this same list object, so the list has to be changed in place with clear
	 * and addAll. Assigning a new list would leave the screen showing the old one.
	 */
	private List<String> listData = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogSwitch.w(TAG, "onCreateView", "...");
		View view = inflater.inflate(R.layout.fragment_guard, container, false);
		listView = (ListView) view.findViewById(R.id.fragment_guard_listview);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listData);
		listView.setAdapter(adapter);
		return view;
	}

	/** 监控数据到位，显示"标题:值" */
	public void parseGPS(String reply) {
		List<String> rows = ReplyFields.rows(reply);
		// When ReplyFields.rows returns null, the rows already on screen stay unchanged.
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
