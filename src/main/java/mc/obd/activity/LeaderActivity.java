/*
 * Shows a two-page route screen with a list fragment on page 0 and a map fragment on page 1, and
 * keeps the screen on while it is open. onCreate starts the map manager, builds both pages, and
 * passes a start point and place from the intent to the map fragment. A callback from the list
 * fragment gives the map fragment its destination and then turns the pager to the requested page.
 * Both the back key and the back text finish the activity, and onDestroy releases the map manager.
 */
package mc.obd.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import mc.activity.leader.LeadMapFragment;
import mc.activity.leader.LeaderFragment;
import mc.obd.adapter.FragmentAdapter;
import mc.obd.baidu.ce18.R;
import mc.obd.baidumap.MapKeyListener;
import mc.obd.interfas.PagerContent;
import mc.obd.resource.StringResource;
import mc.obd.rewrite.FixedPager;
import mc.obd.tools.LogSwitch;

/**
 * 线路导航类
 * : 界面逻辑；组织数据与访问数据；
 */
public class LeaderActivity extends FragmentActivity implements View.OnClickListener {

	// ******数据成员******

	protected final String TAG = "LeaderActivity";

	private Context context;

	/**
	 * Public field, created and initialised in onCreate and destroyed in onDestroy after
	 * super.onDestroy.
	 */
	public BMapManager mapManager; // 地图管理类

	// ---数据数据
	private GeoPoint geoPointStart;

	// ---layout控件
	private TextView textViewBack;

	private FixedPager viewPager;// fragment所在的容器

	private List<Fragment> fragmentsList;
	private FragmentAdapter adapter;

	// ******方法******

	/** Activity初始化函数 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 保持屏幕键亮
		this.getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 初始化百度地图
		mapManager = new BMapManager(getApplicationContext());
		// The manager is created and initialised before the layout is inflated and before either
		// fragment is built.
		mapManager.init(StringResource.keyDebug_baiduMap, new MapKeyListener(
				context));

		// 加载依赖的布局文件
		setContentView(R.layout.activity_leader);

		// 传入对象
		context = this;

		// Must run after setContentView because it looks up views, and before the adapter is built
		// at the next step because it assigns viewPager.
		initWidget();

		fragmentsList = new ArrayList<Fragment>();
		LeaderFragment leaderFragment = new LeaderFragment();
		LeadMapFragment leadMapFragment = new LeadMapFragment();

		// The order of adding sets the page indexes: 0 is the list fragment and 1 is the map
		// fragment, and the callback's index picks between them.
		fragmentsList.add(leaderFragment);
		fragmentsList.add(leadMapFragment);
		adapter = new FragmentAdapter(getSupportFragmentManager(), viewPager,
				fragmentsList);
		adapter.notifyDataSetChanged();

		// ---获取Intent中的数据
		try {
		    Intent intent = this.getIntent();
        // Both extras are strings parsed as int. A missing extra makes parseInt throw, which is
        // caught below, so geoPointStart stays null and the map fragment's start fields are left
        // unset. For example, LAT "39915000" becomes the int 39915000.
        int lat = Integer.parseInt(intent.getStringExtra("LAT"));
        int lon = Integer.parseInt(intent.getStringExtra("LON"));
        // The point is only built after both parses succeed, so a bad LON never leaves a half-set
        // start.
        geoPointStart = new GeoPoint(lat, lon);
        leadMapFragment.geoPointStart = geoPointStart;
        // STARTPLACE is not checked and may be null.
        leadMapFragment.placeStart = intent.getStringExtra("STARTPLACE");
    } catch (Exception e) {
        LogSwitch.e(TAG, "onCreate", "获取intent数据");
    }

		// 接口回调获取数据
		leaderFragment.callBack(new PagerContent() {
			@Override
			public void index(int index, GeoPoint geoPoint, String place) {
				// 将奔赴目的地通过回调方法传送给地图类
				leadMapFragment.geoPointEnd = geoPoint;
				leadMapFragment.placeEnd = place;
				// The destination fields are assigned before the page switch, so the map page
				// already holds them when it is shown.
				viewPager.setCurrentItem(index);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LogSwitch.w (TAG, "onDestroy", "...");
		// 页面已随super.onDestroy释放,再释放地图管理类
		mapManager.destroy();
	}

	/** 强制规定Menu按钮无实际功能 */;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/** 屏蔽系统返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogSwitch.d(TAG, "onKeyDown", "...");
		// Back finishes the activity and returns false. Every other key goes to super.onKeyDown.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			((Activity) context).finish();

			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/** 按钮事件监听器 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.activity_history_textview_back:
			((Activity) context).finish();

			break;
		default:
		}
	}

	/** 初始化控件对象 */
	private void initWidget() {
		// ---获取控件对象
		textViewBack = (TextView) this
				.findViewById(R.id.activity_history_textview_back);
		// ---添加监听器
		textViewBack.setOnClickListener(this);

		viewPager = (FixedPager) findViewById(R.id.activity_leader_fragment);
		// During a move, the pager and its ancestors are told not to intercept touches, and this
		// is undone on up or cancel. Returning true consumes every event before the pager's own
		// touch handling runs, so pages change only through setCurrentItem in the callback.
		viewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					viewPager.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					viewPager.requestDisallowInterceptTouchEvent(false);
					break;

				default:
					break;
				}
				return true;
			}
		});

		initWidgetData();
	}

	/** 初始化控件数据或显示 */
	private void initWidgetData() {

	}

}
