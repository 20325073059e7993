/*
 * Shows a map that follows either a car whose position arrives as text, or the phone's own
 * position, chosen by the location button. resultRequest parses latitude, longitude and heading
 * from a report, and addMark converts that WGS84 point to map coordinates, draws a rotated car
 * icon on the shared overlay, reverse-geocodes it and saves it through Query. In person mode the
 * LocationListenner places the phone's fixes on the same overlay instead. Reverse-geocode answers
 * from either path reach the SearchAddress callback, which fills placeStart and the address label.
 * onCreate must set up mapManager before onCreateView, because initWidgetData passes it to
 * MKSearch.init.
 */
package mc.activity.realtime;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import mc.obd.baidu.ce18.R;
import mc.obd.baidumap.MapKeyListener;
import mc.obd.database.Query;
import mc.obd.interfas.RequestData;
import mc.obd.interfas.SearchResult;
import mc.obd.map.SearchAddress;
import mc.obd.resource.StringResource;
import mc.obd.tools.LogSwitch;

public class MapFragment extends Fragment implements View.OnClickListener
{

	protected final String TAG = "MapFragment";
	private RequestData requestData;
	private Context context;
	private TextView textViewAddress;
	private ImageView imageViewTraffic, imageViewLocation, imageViewLock;
	/**
	 * switchTraffic mirrors the traffic layer; isPeopleLocation false means car mode; isFreeMove
	 * true makes each new position re-center the map.
	 */
	private boolean switchTraffic = false, isPeopleLocation = false,
			isFreeMove = true;
	/**
	 * Heading last drawn by addMark, reused when the user switches back to car mode.
	 */
	private int angleLast;
	private BMapManager mapManager;
	private MapView mapView;
	private MapController mapController;
	private MKSearch mkSearch;// 地址搜索对象、定位对象
	private LocationClient locationClient;// 百度定位SDK
	private LocationListenner locationListenner;
	private LocationData locationData;
	private LocationOverlay locationOverlay;
	private LocationClientOption option;// 百度定位SDK
	private SearchAddress searchAddress;
	/**
	 * geoPointLastCar holds the last parsed car point in unconverted WGS84 E6; geoPointCurrent is
	 * whichever point the active mode tracks.
	 */
	public GeoPoint geoPointCurrent, geoPointLastCar;
	public String placeStart;
	/**
	 * Set to "destroy" in onDestroy so location fixes that arrive late are ignored.
	 */
	private String stateActivity = "";
	/**
	 * Counts resumes so the first one, right after creation, sends no request.
	 */
	private int counter = 0;

	/**
	 * Must be called before the fragment resumes a second time, since onResume calls requestData
	 * from then on.
	 */
	public void callBack(RequestData requestData)
	{
		this.requestData = requestData;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		LogSwitch.w(TAG, "onAttach", "...");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogSwitch.w(TAG, "onCreate", "...");
		context = this.getActivity().getApplicationContext();
		mapManager = new BMapManager(context);
		// Runs before onCreateView, so the manager exists when initWidgetData hands it to
		// MKSearch.init.
		mapManager.init(StringResource.keyDebug_baiduMap, new MapKeyListener(
				context));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		LogSwitch.w(TAG, "onCreateView", "...");
		View view = inflater
				.inflate(R.layout.fragment_map, container, false);
		initWidget(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		LogSwitch.w(TAG, "onActivityCreated", "...");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		LogSwitch.w(TAG, "onStart", "...");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		LogSwitch.w(TAG, "onResume", "...");
		// Paired with stop in onPause, so the map engine only runs while the fragment is resumed.
		mapManager.start();
		// From the second resume on, for example when returning to this screen, asks the holder
		// for data with code 1.
		if (counter > 0)
		{
			requestData.data(1);
		}
		counter++;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		LogSwitch.w(TAG, "onPause", "...");
		mapManager.stop();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		LogSwitch.w(TAG, "onStop", "...");
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		LogSwitch.w(TAG, "onDestroyView", "...");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LogSwitch.w(TAG, "onDestroy", "...");
		// A non-null locationClient shows initWidgetData ran, which also means mapView was found.
		if (locationClient != null)
		{
			locationClient.stop();
			mapView.destroy();
		}
		mkSearch.destory();
		mapManager.destroy();
		// Checked by the location listener to drop fixes after teardown.
		stateActivity = "destroy";
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		LogSwitch.w(TAG, "onDetach", "...");
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Flips the flag, icon and traffic layer together; refresh redraws the map with the
			// new layer state.
			case R.id.fragment_map_imageview_traffic :
				if (switchTraffic)
				{
					switchTraffic = false;
					imageViewTraffic
							.setBackgroundResource(R.drawable.icon_traffic_0);
					mapView.setTraffic(false);
				} else
				{
					switchTraffic = true;
					imageViewTraffic
							.setBackgroundResource(R.drawable.icon_traffic_1);
					mapView.setTraffic(true);
				}
				mapView.refresh();
				break;
			case R.id.fragment_map_imageview_location :
				textViewAddress.setText("正在查询...");
				textViewAddress.setVisibility(View.GONE);
				// Leaving person mode makes the last car point current again and redraws it with
				// angleLast; with no car report yet, geoPointCurrent becomes null and nothing is
				// drawn.
				if (isPeopleLocation)
				{
					isPeopleLocation = false;
					imageViewLocation
							.setBackgroundResource(R.drawable.location_car);
					geoPointCurrent = geoPointLastCar;
					if (geoPointLastCar != null)
					{
						addMark(geoPointLastCar, angleLast);
					}
				} else
				{
					// Entering person mode only sets the flag; the listener draws the phone at its
					// next fix, about one second later.
					isPeopleLocation = true;
					imageViewLocation
							.setBackgroundResource(R.drawable.location_people);
				}
				break;
			case R.id.fragment_map_imageview_lock :
				// Only flips the follow flag and icon; resultRequest, addMark and the listener
				// read isFreeMove on their next update.
				if (isFreeMove)
				{
					isFreeMove = false;
					imageViewLock
							.setBackgroundResource(R.drawable.location_free);
				} else
				{
					isFreeMove = true;
					imageViewLock
							.setBackgroundResource(R.drawable.location_follow);
				}
				break;
		}
	}

	private void initWidget(View view)
	{
		textViewAddress = (TextView) view
				.findViewById(R.id.fragment_map_textview_address);
		mapView = (MapView) view.findViewById(R.id.fragment_map_mapview);
		mapView.showScaleControl(true);

		imageViewTraffic = (ImageView) view
				.findViewById(R.id.fragment_map_imageview_traffic);
		imageViewTraffic.setOnClickListener(this);

		imageViewLocation = (ImageView) view
				.findViewById(R.id.fragment_map_imageview_location);
		imageViewLocation.setOnClickListener(this);

		imageViewLock = (ImageView) view
				.findViewById(R.id.fragment_map_imageview_lock);
		imageViewLock.setOnClickListener(this);

		// This single overlay shows both the car and the phone; each mode replaces its data and
		// marker.
		locationOverlay = new LocationOverlay(mapView);
		mapView.getOverlays().add(locationOverlay);
		locationOverlay.enableCompass();
		initWidgetData();
	}

	private void initWidgetData()
	{
		locationClient = new LocationClient(context);
		locationData = new LocationData();
		locationListenner = new LocationListenner();
		locationClient.registerLocationListener(locationListenner);// 注册定位监听接口

		option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		// Fixes come in bd09ll, which is already the map's coordinate system, so the listener uses
		// them without conversion, unlike the car points in addMark.
		option.setCoorType("bd09ll");// 设置坐标类型
		// A scan span of 1000 ms makes the listener receive a fix about once a second.
		option.setScanSpan(1000);// 设置多久发一个请求
		locationClient.setLocOption(option);
		locationClient.start();

		mapController = mapView.getController();
		mapController.setZoom(16);
		mapView.getController().enableClick(true);
		mapView.setBuiltInZoomControls(true);

		searchAddress = new SearchAddress();
		mkSearch = new MKSearch();
		// Registers searchAddress for MKSearch results, so every reverseGeocode answer reaches the
		// callback below.
		mkSearch.init(mapManager, searchAddress);
		searchAddress.callBack(new SearchResult()
		{

			@Override
			public void result(int state, String result)
			{
				textViewAddress.setVisibility(View.VISIBLE);
				textViewAddress.setVisibility(View.GONE);
				// A result such as "A|B" sets placeStart to "A" and shows "B"; a nonzero state or
				// a missing '|' shows the failure text.
				if (state == 0&&result.contains("|"))
				{
					System.out.println("------MapFragment----placeStart="+placeStart);
					placeStart = result.substring(0, result.indexOf("|"));
					textViewAddress.setText(result.substring(result.indexOf("|") + 1, result.length()));
				} else
					textViewAddress.setText("查询失败");
			}
		});
	}

	public void resultRequest(String result)
	{
		// Keeps the text after the first '@' and drops the last three characters; with no '@',
		// indexOf gives -1 and parsing starts at index 0.
		String str = result.substring(result.indexOf("@") + 1,
				result.length() - 3);
		String data[] = str.split("\\|");
		// Slots are latitude, longitude and heading; 0 means the report had no value for that
		// slot.
		double gps[] = new double[3];

		for (int i = 0; i < data.length; i++)
		{
			// Each field has the form "id=...:value", for example "2=x:31.234567" gives id 2 and
			// value "31.234567".
			int id = Integer.parseInt(data[i].substring(0,
					data[i].indexOf("=")));
			// Removes every character other than digits, '.' and '(' from the value; a value left
			// empty keeps its slot at 0.
			String value = data[i].substring(data[i].indexOf(":") + 1,
					data[i].length()).replaceAll("[^(0-9\\.]", "");
			// Ids 2, 1 and 3 fill latitude, longitude and heading; any other id is ignored.
			if (id == 2)
			{// 纬度
				if (value.length() > 0)
				{
					gps[0] = Double.parseDouble(value);
				}
			} else if (id == 1)
			{// 经度
				if (value.length() > 0)
				{
					gps[1] = Double.parseDouble(value);
				}
			} else if (id == 3)
			{// 方向角
				if (value.length() > 0)
				{
					gps[2] = Double.parseDouble(value);
				}
			}
		}
		// Points are stored in E6 integers, so 31.234567 becomes 31234567. In person mode the
		// phone's position stays current (the navigation start). A report without latitude keeps
		// the last car position.
		if (gps[0] != 0)
		{
			geoPointLastCar = new GeoPoint((int) ((gps[0] * 1E6)),
					(int) ((gps[1] * 1E6)));
		}
		// In car mode the tracked point follows the car, even when this report had no latitude.
		if ((!isPeopleLocation))
		{
			geoPointCurrent = geoPointLastCar;
			if (isFreeMove&&gps[0]!=0)
			{
				mapController.animateTo(geoPointCurrent);
			}
		}

		// The heading is cut to whole degrees, so 45.7 becomes 45.
		if ((!isPeopleLocation)&&gps[0]!=0)
		{
			addMark(geoPointCurrent, (int) (gps[2]));
		}
	}

	private void addMark(GeoPoint geoPoint, int angle)
	{
		// The green car icon is scaled to 40 by 80 pixels before it is rotated.
		Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.car_green), 40, 80, true);
		Matrix matrix = new Matrix();
		matrix.setRotate(angle, 0, 0);
		// Stored so the location button can redraw the car with the same heading.
		angleLast = angle;

		// The converted point is the one geocoded, centered on, shown and saved.
		GeoPoint convertGpsToBd = CoordinateConvert.fromWgs84ToBaidu(geoPoint);
		mkSearch.reverseGeocode(convertGpsToBd);
		if (isFreeMove)
		{
			mapController.animateTo(convertGpsToBd);
		}

		// Applying the rotation matrix yields a new bitmap sized to hold the rotated icon.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);

		LocationData locData = new LocationData();
		// E6 back to degrees, for example 31234567 becomes 31.234567.
		locData.latitude = convertGpsToBd.getLatitudeE6() / 1E6;
		locData.longitude = convertGpsToBd.getLongitudeE6() / 1E6;
		BitmapDrawable marker = new BitmapDrawable(getResources(), bitmap);
		Query query = new Query(context);
		// Saves the converted point as "latE6,lonE6" under the keys location and car.
		query.update("location", "car", new StringBuilder().append(convertGpsToBd.getLatitudeE6())
						.append(",").append(convertGpsToBd.getLongitudeE6())
						.toString());
		locationOverlay.setData(locData);
		locationOverlay.setMarker(marker);

		// Redraws the map so the new marker and position appear.
		mapView.refresh();
	}

	/**
	 * 构造定位图层
	 * 
	 */
	private class LocationOverlay extends MyLocationOverlay
	{

		public LocationOverlay(MapView mapView)
		{
			super(mapView);
		}

		@Override
		protected boolean dispatchTap()
		{
			if (textViewAddress.getVisibility() == View.VISIBLE)
			{
				textViewAddress.setVisibility(View.GONE);
			} else
			{
				textViewAddress.setVisibility(View.VISIBLE);
				textViewAddress.setVisibility(View.GONE);
			}
			// Returning true marks the tap on the location marker as handled.
			return true;
		}
	}

	/**
	 * 
	 * 监听器
	 * 
	 */
	private class LocationListenner implements BDLocationListener
	{

		@Override
		public void onReceiveLocation(BDLocation location)
		{
			// An update with no location is ignored.
			if (location == null)
			{
				return;
			}
			// In car mode fixes are ignored, although the client keeps requesting them.
			if (isPeopleLocation )
			{
				if( stateActivity.equals("destroy")){
					return;
				}
				locationData.latitude = location.getLatitude();
				locationData.longitude = location.getLongitude();
				locationData.accuracy = location.getRadius();
				locationData.direction = location.getDerect();
				locationOverlay.setData(locationData);
				locationOverlay.setMarker(getResources().getDrawable(
						R.drawable.lt_people));
				// Degrees to E6 integers, for example 31.234567 becomes 31234567, as GeoPoint
				// expects.
				GeoPoint geoPointPeople = new GeoPoint(
						(int) (locationData.latitude * 1E6),
						(int) (locationData.longitude * 1E6));
				geoPointCurrent = geoPointPeople;
				// Geocodes the phone point directly, since it is already in map coordinates; the
				// answer updates placeStart and the label.
				mkSearch.reverseGeocode(geoPointCurrent);
				if (isPeopleLocation&&isFreeMove)
				{
					mapController.animateTo(geoPointCurrent);
				}
				mapView.refresh();
			}
		}

		@Override
		public void onReceivePoi(BDLocation location)
		{

		}

	}
}
