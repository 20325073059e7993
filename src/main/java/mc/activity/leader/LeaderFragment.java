package mc.activity.leader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import mc.obd.baidu.ce18.R;
import mc.obd.database.Query;
import mc.obd.interfas.PagerContent;

/** 目的地列表: 目前只有保存的车辆位置 */
public class LeaderFragment extends Fragment {

	private static final String PLACE_CAR = "车辆位置";
	private PagerContent pagerContent;

	public void callBack(PagerContent pagerContent) {
		this.pagerContent = pagerContent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_leader, container, false);
		ListView listView = (ListView) view.findViewById(R.id.fragment_leader_listview);
		listView.setEmptyView(view.findViewById(R.id.fragment_leader_textview_empty));
		// 车辆位置由实时地图保存为 "latE6,lonE6"
		String car = new Query(getActivity()).select("location", "car");
		if (car != null) {
			String[] latLon = car.split(",");
			final GeoPoint geoPointCar = new GeoPoint(Integer.parseInt(latLon[0]), Integer.parseInt(latLon[1]));
			listView.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, new String[] { PLACE_CAR }));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					pagerContent.index(1, geoPointCar, PLACE_CAR);
				}
			});
		}
		return view;
	}
}
