/*
 * Main menu screen with a nine-item draggable grid whose order is read from and saved to the local
 * database, an advert ImageSwitcher that cycles through indices 0 to 4, and four shortcut buttons.
 * initWidgetData builds the grid from the stored order and mirrors it in StringResource.menuInt
 * and StringResource.menuActivity. Drags reorder both the adapter list and menuInt, and onPause
 * writes menuInt back. A background thread counts time in threadTime and posts to handler to
 * advance the advert every five seconds, swipes reset that count, and stateActivity makes the
 * thread hold while paused and exit after destroy. onStart and onDestroy start and stop two
 * services.
 */
package mc.obd.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mc.obd.adapter.DragGrid;
import mc.obd.baidu.ce18.R;
import mc.obd.database.Query;
import mc.obd.resource.StringResource;
import mc.obd.service.HeartService;
import mc.obd.tools.FileManager;
import mc.obd.tools.FormaterDate;
import mc.obd.tools.LogSwitch;

/**
 * 主界面
 * 
 */
public class MenuActivity extends Activity implements View.OnClickListener, ViewSwitcher.ViewFactory {

	protected final String TAG = "MenuActivity";// 查找标记
	/**
	 * Written by lifecycle callbacks and read by threadImageSwitcher, so it is volatile to let the
	 * thread see the latest value. It stays PAUSE through onStop, so a stopped activity also holds
	 * the advert timer.
	 */
	protected volatile String stateActivity = "";//活动状态

	protected final String CREATE = "onCreate";
	protected final String START = "onStart";
	protected final String RESUME = "onResume";
	protected final String PAUSE = "onPause";
	protected final String DESTROY = "onDestroy";
	
	/**
	 * Static and set to null in onDestroy; onKeyDown finishes the activity through it.
	 */
	public static Context context;//上下文
	protected final int HANDLERAD = 0;// 定时器

	private DragGrid gridSelect;// 菜单菜格
	private ImageSwitcher imageSwitcher;// 图片转换器
	private ImageView imageViewPointer;// 图片指针
	private LinearLayout linearLayoutSearch;// 搜索
	private LinearLayout linearLayoutCommunication;// 交流
	private LinearLayout linearLayoutSetting;// 设置
	private LinearLayout linearLayoutGuide;// 导购

	/**
	 * Index of the shown advert, kept in 0..4 by slideImageSwitcher.
	 */
	private int currentImage;// 图片指针
	/**
	 * [0] holds x at finger down and [1] x at finger up; it is replaced by a fresh zeroed array
	 * after each up.
	 */
	private int[] imageAdX = new int[2];// 图片转换
	private int[] imagePointer;// 图片指针数据
	private AtomicInteger threadTime = new AtomicInteger();// 线程图片时间(计时线程累加,滑动时清零)
	private Drawable[] bitmapAd;// 位图广告

	private SimpleAdapter menuAdapter;// 菜单适配器
	private List<Map<String, Object>> menuImage = new ArrayList<Map<String, Object>>();// 菜单数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stateActivity = CREATE;
		setContentView(R.layout.activity_main);
		context = this;
		LogSwitch.w(TAG, CREATE, "...");

		initWidget();

		// 写入二进制到图片
		FileManager fileManager = new FileManager(context);
		fileManager.saveByteToImage(null);
		
		// Static flag on HeartService, set here before onStart starts that service.
		HeartService.alarmState = true;
	}

	/**
	 * 启动开始
	 */
	protected void onStart() {
		super.onStart();
		stateActivity = START;
		LogSwitch.w(TAG, START, "...");

		// Both services are started by action, limited to this app's package; onDestroy stops the
		// same two.
		startService(new Intent().setAction("mc.obd.service.ChatService").setPackage(getPackageName()));
		startService(new Intent().setAction("mc.obd.service.HeartService").setPackage(getPackageName()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		stateActivity = RESUME;
		LogSwitch.w(TAG, RESUME, "...");
	}

	@Override
	protected void onPause() {
		super.onPause();
		stateActivity = PAUSE;
		LogSwitch.w(TAG, PAUSE, "...");

		Query query = new Query(context);
		FormaterDate formaterDate = new FormaterDate();
		// Persists the order that saveTurn keeps in StringResource.menuInt so drag changes
		// survive; initWidgetData reads this row back.
		query.update("menu", "menu", formaterDate.arrayToString(StringResource.menuInt));
	}

	protected void onRestart() {
		super.onRestart();
		LogSwitch.w(TAG, "onRestart", "...");
	}

	protected void onStop() {
		super.onStop();
		LogSwitch.w(TAG, "onStop", "...");

	}

	/** 活动释放 */
	protected void onDestroy() {
		super.onDestroy();
		stateActivity = DESTROY;
		LogSwitch.w(TAG, DESTROY, "...");

		stopService(new Intent().setAction("mc.obd.service.ChatService").setPackage(getPackageName()));
		stopService(new Intent().setAction("mc.obd.service.HeartService").setPackage(getPackageName()));
		context = null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogSwitch.d(TAG, "onKeyDown", "...");
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 返回按键
			((Activity) context).finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * 初始化组件
	 */
	private void initWidget() {
		gridSelect = (DragGrid) findViewById(R.id.activity_main_gridview);
		imageSwitcher = (ImageSwitcher) findViewById(R.id.activity_main_imageswitcher);
		imageSwitcher.setFactory(this);
		imageViewPointer = (ImageView) findViewById(R.id.activity_main_imageview_pointer);
		linearLayoutSearch = (LinearLayout) findViewById(R.id.activity_main_textview_search);
		linearLayoutSearch.setOnClickListener(this);
		linearLayoutCommunication = (LinearLayout) findViewById(R.id.activity_main_textview_communication);
		linearLayoutCommunication.setOnClickListener(this);
		linearLayoutSetting = (LinearLayout) findViewById(R.id.activity_main_textview_setting);
		linearLayoutSetting.setOnClickListener(this);
		linearLayoutGuide = (LinearLayout) findViewById(R.id.activity_main_textview_guide);
		linearLayoutGuide.setOnClickListener(this);
	
		// 等待菜单格完成布局
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(100);
						if (gridSelect.getWidth() != 0) {
							break;
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();

		 initWidgetData();
	}

	/**
	 * 初始化菜单
	 */
	private void initWidgetData() {

		gridSelect.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

		// 读取广告图
		FileManager fileManager = new FileManager(context);
		// slideImageSwitcher indexes bitmapAd with values 0..4, so it must hold at least five
		// drawables.
		bitmapAd = fileManager.readImageAdToDrawadble();
		imageSwitcher.setImageDrawable(bitmapAd[currentImage]);
		imageSwitcher.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					imageAdX[0] = (int) event.getX();
					break;
				case MotionEvent.ACTION_UP:
					imageAdX[1] = (int) event.getX();
					// A swipe needs more than 100 px of horizontal travel. For example, down at
					// 400 and up at 250 gives 150, so the next image slides in; up at 550 gives
					// -150 and the previous one. Smaller moves change nothing, and either swipe
					// resets threadTime so the automatic switch waits a full period again.
					if (imageAdX[0] - imageAdX[1] > 100) {
						slideImageSwitcher(1);
						threadTime.set(0);
					} else if (imageAdX[0] - imageAdX[1] < -100) {
						slideImageSwitcher(-1);
						threadTime.set(0);
					}
					imageAdX = new int[2];
					break;
				}
				// Returning true on down keeps the move and up events coming to this listener.
				return true;
			}
		});
		// 小图标数据
		imagePointer = new int[] { R.drawable.pointer_1, R.drawable.pointer_2, R.drawable.pointer_3,
				R.drawable.pointer_4, R.drawable.pointer_5 };

		// 菜单数据
		int[] imageTemp = { R.drawable.menu_realtime, R.drawable.menu_drive, R.drawable.menu_4s,
				R.drawable.menu_company, R.drawable.menu_history, R.drawable.menu_help, R.drawable.menu_guard,
				R.drawable.menu_repair, R.drawable.menu_form };
		String[] nameTemp = { "实时信息", "行驶记录", "4S服务", "企业文化", "历史轨迹", "一键求助", "防盗功能", "维修模式", "报表统计" };
		String[] menuOrder;
		int[] menuInt;
		int[] imageOrdered;
		String[] nameOrdered;
		try {
			Query query = new Query(context);
			// The stored order lists item ids by position. For example, "8,0,1,2,3,4,5,6,7" puts
			// default item 8 (menu_form, FormActivity) at position 0 and shifts the rest one
			// place.
			menuOrder = query.select("menu", "menu").split(",");// 读取菜单顺序
			menuInt = new int[menuOrder.length];
			imageOrdered = new int[menuOrder.length];
			nameOrdered = new String[nameTemp.length];
			for (int i = 0; i < menuOrder.length; i++) {
				menuInt[i] = Integer.parseInt(menuOrder[i]);
				imageOrdered[i] = imageTemp[menuInt[i]];
				nameOrdered[i] = nameTemp[menuInt[i]];
				// menuActivity[i] holds an instance only so onItemClick can take its class; the
				// index is position i, not the item id.
				switch (menuInt[i]) {
				case 0:
					StringResource.menuActivity[i] = new RealtimeActivity();
					break;
				case 1:
					StringResource.menuActivity[i] = new DriveActivity();
					break;
				case 2:
					StringResource.menuActivity[i] = new S4Activity();
					break;
				case 3:
					StringResource.menuActivity[i] = new CompanyActivity();
					break;
				case 4:
					StringResource.menuActivity[i] = new HistoryActivity();
					break;
				case 5:
					StringResource.menuActivity[i] = new HelpActivity();
					break;
				case 6:
					StringResource.menuActivity[i] = new GuradActivity();
					break;
				case 7:
					StringResource.menuActivity[i] = new RepairActivity();
					break;
				case 8:
					StringResource.menuActivity[i] = new FormActivity();
					break;
				}
			}
		} catch (Exception e) {
			LogSwitch.e(TAG, "initWidgetData", "获取菜单顺序错误", e);
			imageOrdered = imageTemp;
			nameOrdered = nameTemp;
			menuInt = StringResource.menuInt;
		}
		StringResource.menuInt = menuInt;

		String menu = "";
		for (int i : StringResource.menuInt) {
			menu = menu + i + ",";
		}

		// Exactly nine cells are built, so the order in use must have at least nine entries or
		// this loop throws.
		for (int i = 0; i < 9; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("IMAGE", imageOrdered[i]);
			// TITLE records the cell's starting position. It travels with the map through drags
			// and is the index into StringResource.menuActivity, which drags do not reorder.
			map.put("TITLE", i + "");
			map.put("NAME", nameOrdered[i]);
			menuImage.add(map);
		}
		menuAdapter = new SimpleAdapter(this, menuImage, R.layout.grid_item, new String[] { "IMAGE", "NAME" },
				new int[] { R.id.item_image, R.id.item_text });
		gridSelect.setAdapter(menuAdapter);

		gridSelect.setOnChangeListener(new DragGrid.OnChanageListener() {
			public void onChange(int from, int to) {
				// saveTurn mirrors the same move on StringResource.menuInt before the list
				// changes.
				saveTurn(from, to);
				Map<String, Object> temp = menuImage.get(from);
				// 直接交互item
				if (from < to) {
					for (int i = from; i < to; i++) {
						Collections.swap(menuImage, i, i + 1);
					}
				} else if (from > to) {
					for (int i = from; i > to; i--) {
						Collections.swap(menuImage, i, i - 1);
					}
				}
				menuImage.set(to, temp);
				menuAdapter.notifyDataSetChanged();
			}
		});
		gridSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				int position = Integer.parseInt((String) menuImage.get(index).get("TITLE"));
				startActivity(new Intent(context, StringResource.menuActivity[position].getClass()));				
			}
		});

		// The timer starts only after bitmapAd and imagePointer exist, since its messages index
		// both.
		threadImageSwitcher.start();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.activity_main_textview_search:
			intent = new Intent(context, SearchActivity.class);
			break;
		case R.id.activity_main_textview_communication:
			intent = new Intent(context, ChatActivity.class);
			break;
		case R.id.activity_main_textview_setting:
			intent = new Intent(context, SettingActivity.class);
			break;
		case R.id.activity_main_textview_guide:
			intent = new Intent(context, GuideActivity.class);
			break;
		default:
			break;
		}
		startActivity(intent);
	}

	@Override
	public View makeView() {
		// 透明、填满的图片视图
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.TRANSPARENT);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	/**
	 * 图片转换器
	 * 
	 * @param direction
	 */
	private void slideImageSwitcher(int direction) {

		// 1 moves forward with the new image entering from the right; any other value moves
		// backward.
		if (direction == 1) {
			imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_come_right));
			imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_go_left));
		} else {
			imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_come_left));
			imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_go_right));
		}

		currentImage = currentImage + direction;
		// Wraps within five slots: 4+1 gives 5, and %5 turns that into 0; 0-1 gives -1, which is
		// replaced by 4.
		currentImage = currentImage < 0 ? 4 : currentImage;
		currentImage = currentImage % 5;
		imageSwitcher.setImageDrawable(bitmapAd[currentImage]);
		// The pointer drawables use the same index, one per advert.
		imageViewPointer.setBackgroundResource(imagePointer[currentImage]);
	}

	// 定时线程切换图片
	private Thread threadImageSwitcher = new Thread(new Runnable() {
		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(1000);
					// The count is checked each second before it is increased. It goes 0, 1000,
					// ... 5000, and the sixth wake-up sees 5000, resets it to 0 and posts; the add
					// then makes it 1000, so later switches come every five seconds. While paused,
					// continue skips the add, so the count stays at 5000 and the switch fires
					// within a second of resuming. The thread exits only when the count is at 5000
					// and stateActivity is DESTROY.
					if ((threadTime.get() / 1000) == 5) {
						// 暂停时保持计时，恢复后立即切换
						if (stateActivity.equals(PAUSE)) {
							continue;
						}
						if (stateActivity.equals(DESTROY)) {
							break;
						}
						threadTime.set(0);
						Message msg = new Message();
						msg.what = HANDLERAD;
						// Posting to handler runs the slide on the UI thread.
						handler.sendMessage(msg);
					}
					threadTime.addAndGet(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	});

	/*
	 * 定义handler处理消息
	 */
	private Handler handler = new Handler() {
		// 处理信息
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLERAD:
				slideImageSwitcher(1);
				break;
			default:
				break;
			}
		}
	};

	private void saveTurn(int before, int after) {
		// Edits the shared array in place, so StringResource.menuInt changes even before the
		// reassignment below.
		int[] menuOrder = StringResource.menuInt;
		// 与onChange相同：before位置的菜单移到after位置，其间的菜单依次顺移
		int temp = menuOrder[before];
		// Example 1 to 4: entries 2..4 copy down to 1..3 and temp lands at 4. Example 4 to 1:
		// entries 1..3 copy up to 2..4 and temp lands at 1. Equal positions copy nothing and leave
		// the order unchanged.
		if (before < after) {
			System.arraycopy(menuOrder, before + 1, menuOrder, before, after - before);
		} else {
			System.arraycopy(menuOrder, after, menuOrder, after + 1, before - after);
		}
		menuOrder[after] = temp;
		StringResource.menuInt = menuOrder;
	}
}
