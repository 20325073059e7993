/*
 * Picks a navigation destination. onCreateView reads the saved car position, builds the list and
 * binds a Baidu POI search to the activity's map manager. search() sends the typed keyword, and
 * onGetPoiResult refills the list. Tapping a row passes that row's point and name to page 1
 * through pagerContent. places and the adapter rows are filled in the same order, so a row
 * position indexes places directly.
 */
package mc.activity.leader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import mc.obd.activity.LeaderActivity;
import mc.obd.baidu.ce18.R;
import mc.obd.database.Query;
import mc.obd.interfas.PagerContent;

/** 目的地列表: 保存的车辆位置在前, 然后是按输入的目的地搜索到的地点 */
public class LeaderFragment extends Fragment implements MKSearchListener {

	private static final String PLACE_CAR = "车辆位置";
	private PagerContent pagerContent;
	private EditText editTextPlace;
	private ArrayAdapter<String> adapter;
	private MKSearch mkSearch;
	/** 保存的车辆位置, 没有时为null */
	private MKPoiInfo car;
	/** 列表各行的地点 */
	private final List<MKPoiInfo> places = new ArrayList<MKPoiInfo>();

	/**
	 * Must be called before any row is tapped, because the click handler calls pagerContent
	 * directly.
	 */
	public void callBack(PagerContent pagerContent) {
		this.pagerContent = pagerContent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_leader, container, false);
		editTextPlace = (EditText) view.findViewById(R.id.fragment_leader_edittext_place);
		view.findViewById(R.id.fragment_leader_button_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		ListView listView = (ListView) view.findViewById(R.id.fragment_leader_listview);
		listView.setEmptyView(view.findViewById(R.id.fragment_leader_textview_empty));
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				pagerContent.index(1, places.get(position).pt, places.get(position).name);
			}
		});
		// 车辆位置由实时地图保存为 "latE6,lonE6"
		String location = new Query(getActivity()).select("location", "car");
		if (location != null) {
			String[] latLon = location.split(",");
			car = new MKPoiInfo();
			car.name = PLACE_CAR;
			car.pt = new GeoPoint(Integer.parseInt(latLon[0]), Integer.parseInt(latLon[1]));
		}
		// Before any search, the list holds only the car row, or it is empty and shows the empty
		// view.
		showPlaces(new ArrayList<MKPoiInfo>());

		// LeaderActivity已创建并初始化地图管理类
		mkSearch = new MKSearch();
		// The cast requires the host activity to be a LeaderActivity.
		mkSearch.init(((LeaderActivity) getActivity()).mapManager, this);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the search that onCreateView created.
		mkSearch.destory();
	}

	/** 搜索输入的目的地, 空时只提示 */
	private void search() {
		String key = editTextPlace.getText().toString().trim();
		if (key.length() == 0) {
			Toast.makeText(getActivity(), "请输入目的地", Toast.LENGTH_SHORT).show();
			return;
		}
		// The results arrive later in onGetPoiResult, not from this call.
		mkSearch.poiSearchInCity("", key);
	}

	/** 列出车辆位置(已保存时)和找到的地点(名称与地址) */
	private void showPlaces(List<MKPoiInfo> found) {
		places.clear();
		if (car != null) {
			places.add(car);
		}
		places.addAll(found);
		adapter.clear();
		for (MKPoiInfo place : places) {
			// A place that has an address takes two lines, its name then the address. Otherwise
			// only the name is shown.
			adapter.add(place.address == null ? place.name : place.name + "\n" + place.address);
		}
	}

	@Override
	public void onGetPoiResult(MKPoiResult result, int type, int error) {
		// Any nonzero error shows a hint and resets the list to the car row alone.
		if (error != 0) {
			Toast.makeText(getActivity(), "未找到相关地点", Toast.LENGTH_SHORT).show();
			showPlaces(new ArrayList<MKPoiInfo>());
			return;
		}
		showPlaces(result.getAllPoi());
	}

	/** 只搜索地点, 不做反地理编码 */
	@Override
	public void onGetAddrResult(MKAddrInfo result, int error) {
	}
}
