/*
 * Shows three pages, meter, map and data, in a pager that changes page only from the bottom
 * buttons, and polls a server for the page in view. Each onResume starts a thread that posts
 * HANDLERSEND about every 1 s plus SLEEPTIME. The handler picks the command string for
 * viewPagerIndex and sends it through socketGPS. A good reply is posted back as HANDLERREFRESH and
 * routed by classifyData to the matching fragment. The map button turns the bottom menu into a
 * sub-menu (switchMap, childMenu) whose buttons open other activities or return to the meter page.
 */
package mc.obd.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import mc.activity.realtime.DataFragment;
import mc.activity.realtime.MapFragment;
import mc.activity.realtime.MeterFragment;
import mc.obd.adapter.FragmentAdapter;
import mc.obd.baidu.ce18.R;
import mc.obd.database.Query;
import mc.obd.interfas.RequestData;
import mc.obd.interfas.SocketResult;
import mc.obd.resource.StringResource;
import mc.obd.rewrite.FixedPager;
import mc.obd.socket.SocketGPS;
import mc.obd.tools.LogSwitch;

/**
 * 主功能界面/实时指针/实时数据
 */
public class RealtimeActivity extends FragmentActivity implements
		View.OnClickListener {

	protected final String TAG = "RealtimeActivity";

	private Context context;
	private List<Fragment> fragmentsList;
	private FixedPager viewPager;
	private FragmentAdapter adapter;
	private MeterFragment meterFragment;
	private MapFragment mapFragment;
	private DataFragment dataFragment;
	private TextView textViewBack, textViewRefresh, textViewTitle, textViewMeter, textViewMap, textViewData;
	private ProgressBar progressBar;
	private SocketGPS socketGPS;
	private String cmMeter, cmMap, cmReal;
	/**
	 * Poll wait in ms; starts at 3000 and becomes sleepTimeSaved once the first reply arrives, so
	 * the first polls come faster than the rest.
	 */
	private int SLEEPTIME = 3000, sleepTimeSaved;
	private boolean switchMap = false, childMenu = false;
	/**
	 * Chooses the command the handler sends: 0 sends cmMeter, 1 cmMap, 2 cmReal.
	 */
	private int viewPagerIndex = 0;

	private final String RESUME = "OnResume", PAUSE = "OnPause", DESTROY = "OnDestroy";
	/**
	 * Volatile because the poll thread reads it while the main thread's lifecycle methods write
	 * it.
	 */
	private volatile String stateActivity;
	private final int HANDLERSEND = 0, HANDLERREFRESH = 1;
	/**
	 * Set by the main thread on a page button, cleared by the poll thread, which then sends at
	 * once for the new page.
	 */
	private volatile boolean isViewPagerChanged = false;
	private Thread threadPoll;// 轮询线程

	/** onCreate **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realtime);
		context = RealtimeActivity.this;
		initWidget();

		fragmentsList = new ArrayList<Fragment>();

		meterFragment = new MeterFragment();
		mapFragment = new MapFragment();
		dataFragment = new DataFragment();

		fragmentsList.add(meterFragment);
		fragmentsList.add(mapFragment);
		fragmentsList.add(dataFragment);

		adapter = new FragmentAdapter(getSupportFragmentManager(), viewPager,
				fragmentsList);
		adapter.notifyDataSetChanged();

		// Lets each fragment ask for an immediate send; the meter callback also resets
		// viewPagerIndex to 0, while the other two keep the current index.
		meterFragment.callBack(new RequestData() {

			@Override
			public void data(int type) {
				Message message = new Message();
				message.what = HANDLERSEND;
				handler.sendMessage(message);
				viewPagerIndex = 0;
			}
		});

		mapFragment.callBack(new RequestData() {

			@Override
			public void data(int type) {
				Message message = new Message();
				message.what = HANDLERSEND;
				handler.sendMessage(message);
			}
		});

		dataFragment.callBack(new RequestData() {

			@Override
			public void data(int type) {
				Message message = new Message();
				message.what = HANDLERSEND;
				handler.sendMessage(message);
			}
		});
	}
	
	/**onStart**/
	@Override
	protected void onStart() {
		super.onStart();
		LogSwitch.w(TAG, "onStart", "...");
	}
	
	
	/**onResume**/
	@Override
	protected void onResume() {
		super.onResume();
		LogSwitch.w(TAG, "onResume", "...");
		stateActivity = RESUME;
		// A fresh thread per resume, since onPause interrupts and ends the previous one.
		threadPoll = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {
						// Waits 1 s first, so each cycle lasts about 1 s plus SLEEPTIME.
						Thread.sleep(1000);
						
						// Each onResume starts a new polling thread and onPause interrupts it, so it
						// ends at once; this check also ends it when the state is no longer RESUME.
						if (stateActivity.equals(RESUME) == false) {
							return;
						}
						
						Message message = new Message();
						message.what = HANDLERSEND;
						handler.sendMessage(message);

						// wait SLEEPTIME in ten steps, cut short by a page switch
						for (int counter = 0; counter < 10 && stateActivity.equals(RESUME); counter++) {
							if (isViewPagerChanged == true) {
								isViewPagerChanged = false;
								break;
							}
							// With SLEEPTIME 3000 each step is 300 ms; with the default saved
							// value of 10000 each step is 1000 ms.
							Thread.sleep(SLEEPTIME / 10);
						}
							
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		threadPoll.start();
	}
	
	/**onPause**/
	@Override
	protected void onPause() {
		super.onPause();
		LogSwitch.w(TAG, "onPause", "...");
		// Set before the interrupt so the thread also stops if it is between sleeps when the
		// interrupt arrives.
		stateActivity = PAUSE;
		threadPoll.interrupt();
	}
	
	/**onRestart**/
	@Override
	protected void onRestart() {
		super.onRestart();
		LogSwitch.w(TAG, "onRestart", "...");
	}
	
	/**onStop**/
	@Override
	protected void onStop() {
		super.onStop();
		LogSwitch.w(TAG, "onStop", "...");
	}

	/**onDestroy**/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogSwitch.w(TAG, "onDestroy", "...");
		stateActivity = DESTROY;
		// Closes whichever SocketGPS the field holds at this point, including one made by the
		// map-mode back button.
		socketGPS.closeSocket();
	}

	/** onCreateOptionsMenu **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/** onKeyDown **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogSwitch.d(TAG, "onKeyDown", "...");
		boolean returnValue = false;
		switch (keyCode) {
		// In the sub-menu, back returns to the main menu and meter page instead of closing.
		case KeyEvent.KEYCODE_BACK:
			if (childMenu == true) {
				changeBottomMenu(false);
				switchMap = false;
				viewPagerIndex = 0;
			} else {
				((Activity) context).finish();
			}

			break;
		default:
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	/** onClick Widget **/
	@Override
	public void onClick(View view) {
		// Normal menu: buttons switch pages; in map mode the same buttons take the sub-menu
		// meanings handled in the else branch.
		if (switchMap == false) {
			switch (view.getId()) {
			case R.id.activity_realtime_textview_back:
				((Activity) context).finish();
				break;
			case R.id.activity_realtime_textview_refresh:
				textViewRefresh.setVisibility(View.GONE);
				// Swaps the refresh text for the progress bar; the HANDLERREFRESH branch swaps
				// them back when a reply arrives.
				progressBar.setVisibility(View.VISIBLE);
				break;

			case R.id.activity_realtime_textview_menu_meter:
				viewPagerIndex = 0;
				viewPager.setCurrentItem(0);
				textViewTitle.setText(getResources().getString(
						R.string.menu_realtimemeter));
				setButtonBackground(textViewMeter);
				isViewPagerChanged = true;
				break;
			case R.id.activity_realtime_textview_menu_map:
				viewPagerIndex = 1;
				viewPager.setCurrentItem(1);
				textViewTitle.setText(getResources().getString(
						R.string.menu_realtimemap));
				// Switching to map mode also relabels the bottom buttons through changeBottomMenu.
				switchMap = true;
				changeBottomMenu(true);
				isViewPagerChanged = true;
				break;
			case R.id.activity_realtime_textview_menu_data:
				viewPagerIndex = 2;
				viewPager.setCurrentItem(2);
				textViewTitle.setText(getResources().getString(
						R.string.menu_realtimedata));
				setButtonBackground(textViewData);
				isViewPagerChanged = true;
				break;
			}

			// Runs after every button in this branch, including back and refresh, so a send
			// follows at once.
			Message message = new Message();
			message.what = HANDLERSEND;
			handler.sendMessage(message);

		} else {
			switch (view.getId()) {
			// Leaves map mode, then sends the meter command through a new SocketGPS with 7083, not
			// 7003, as the first argument; a reply with resultCode 1 reaches the same
			// HANDLERREFRESH path.
			case R.id.activity_realtime_textview_back:
				switchMap = false;
				changeBottomMenu(false);
				textViewTitle.setText(getResources().getString(
						R.string.menu_realtimemeter));
				byte[] send = null;
				try {
					send = cmMeter.getBytes("GBK");
				} catch (UnsupportedEncodingException e) {}
				socketGPS = new SocketGPS(context);
				socketGPS.sendPackage(7083, send, new SocketResult() {

					public void result(int resultCode, String result) {
						if (resultCode == 1) {
							Message message = new Message();
							message.what = HANDLERREFRESH;
							message.obj = result;
							handler.sendMessage(message);
						}
					}
				});
				break;
			case R.id.activity_realtime_textview_menu_meter:
				textViewTitle.setText(getResources().getString(
						R.string.menu_currentlocation));
				setButtonBackground(textViewMeter);
				break;
			case R.id.activity_realtime_textview_menu_map:
				textViewTitle.setText(getResources().getString(
						R.string.menu_leader));
				Intent intent = new Intent(context, LeaderActivity.class);
				// Coordinates go out as strings of the E6 integer values, and this activity
				// closes; without a current point only a toast is shown and the mode stays.
				if (mapFragment.geoPointCurrent != null) {
					intent.putExtra("LAT", mapFragment.geoPointCurrent.getLatitudeE6()+"");
					intent.putExtra("LON", mapFragment.geoPointCurrent.getLongitudeE6()+"");
					intent.putExtra("STARTPLACE", mapFragment.placeStart);
					startActivity(intent);
					setButtonBackground(textViewMap);
					((Activity) context).finish();
				} else {
					Toast.makeText(context, "正在确定位置,请稍后", Toast.LENGTH_SHORT).show();
				}
				
				break;
			case R.id.activity_realtime_textview_menu_data:
				textViewTitle.setText(getResources().getString(
						R.string.menu_nearbysearch));
				setButtonBackground(textViewData);
				intent = new Intent(context, SearchActivity.class);
				startActivity(intent);
				((Activity) context).finish();
				break;
			}
		}
	}

	/** 初始化widget **/
	private void initWidget() {
		textViewBack = (TextView) this
				.findViewById(R.id.activity_realtime_textview_back);
		textViewBack.setOnClickListener(this);
		textViewTitle = (TextView) this
				.findViewById(R.id.activity_realtime_textview_title);
		textViewRefresh = (TextView) this
				.findViewById(R.id.activity_realtime_textview_refresh);
		textViewRefresh.setOnClickListener(this);
		progressBar = (ProgressBar) this
				.findViewById(R.id.activity_realtime_progressbar_refresh);
		viewPager = (FixedPager) this
				.findViewById(R.id.activity_realtime_fragment);
		// Returning true skips the pager's own onTouchEvent, so swipes don't change pages; MOVE
		// asks parents not to intercept, UP and CANCEL release it.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					viewPager.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					viewPager.requestDisallowInterceptTouchEvent(false);
					break;
				default:
					break;
				}
				return true;
			}
		});
		textViewMeter = (TextView) this
				.findViewById(R.id.activity_realtime_textview_menu_meter);
		textViewMeter.setOnClickListener(this);
		// Starts with the meter button highlighted to match page 0.
		textViewMeter.setBackgroundResource(R.drawable.bg_selected);
		textViewMap = (TextView) this
				.findViewById(R.id.activity_realtime_textview_menu_map);
		textViewMap.setOnClickListener(this);
		textViewData = (TextView) this
				.findViewById(R.id.activity_realtime_textview_menu_data);
		textViewData.setOnClickListener(this);

		initWidgetData();
	}

	/** 初始化widget data **/
	private void initWidgetData() {
		socketGPS = new SocketGPS(context);
		// Each command is "***A" + page digit + "U" + terminal number + "xx###"; the digit at
		// index 4 is what classifyData later reads from replies.
		cmMeter = "***A1U" + StringResource.terminalNumber + "xx###";
		cmMap = "***A2U" + StringResource.terminalNumber + "xx###";
		cmReal = "***A3U" + StringResource.terminalNumber + "xx###";
		// A stored value that is not an integer makes parseInt throw NumberFormatException; with
		// none stored the wait after the first reply is 10000 ms.
		String resultTemp = new Query(context).select("time",
				"request");
		if (resultTemp != null) {
			sleepTimeSaved = Integer.parseInt(resultTemp);
		} else {
			sleepTimeSaved = 10000;
		}
		SLEEPTIME = 3000;
	}

	/**
	 * True shows the map sub-menu labels, false restores the main labels and page 0; either way
	 * the first button is highlighted.
	 */
	private void changeBottomMenu(boolean sw) {
		if (sw == true) {
			childMenu = true;
			textViewTitle.setText(getResources().getString(
					R.string.menu_currentlocation));
			textViewMeter.setText(getResources().getString(
					R.string.menu_currentlocation));
			textViewMap.setText(getResources().getString(R.string.menu_leader));
			textViewData.setText(getResources().getString(
					R.string.menu_nearbysearch));
		} else {
			childMenu = false;
			viewPager.setCurrentItem(0);
			textViewTitle.setText(getResources().getString(
					R.string.menu_realtimemeter));
			textViewMeter.setText(getResources().getString(
					R.string.menu_realtimemeter));
			textViewMap.setText(getResources().getString(R.string.menu_realtimemap));
			textViewData.setText(getResources().getString(
					R.string.menu_realtimedata));
		}
		setButtonBackground(textViewMeter);
	}

	/** 设置底部按钮的背景色 **/
	private void setButtonBackground(TextView textView) {
		// Clears all three before highlighting one, so only one button shows selected.
		textViewMeter.setBackgroundColor(Color.TRANSPARENT);
		textViewMap.setBackgroundColor(Color.TRANSPARENT);
		textViewData.setBackgroundColor(Color.TRANSPARENT);
		textView.setBackgroundResource(R.drawable.bg_selected);
	}

	/** 分类显示数据 **/
	private void classifyData(String contet) {
		// Text without both the "***" start and "###" end is dropped, as is any code other than 1
		// to 3.
		if (contet.startsWith("***") && contet.endsWith("###")) {
			// For "***A1U...xx###", substring(4, 5) is "1", so the meter fragment gets the text; a
			// non-digit there makes parseInt throw NumberFormatException.
			int code = Integer.parseInt(contet.substring(4, 5));
			switch (code) {
			case 1:
				meterFragment.resultRequest(contet);
				break;
			case 2:
				mapFragment.resultRequest(contet);
				break;
			case 3:
				dataFragment.resultRequest(contet);
				break;
			}

		}
	}

	/**
	 * Created with the activity, so messages are handled on the main thread, where the views can
	 * be changed.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLERSEND:
				try {
					byte[] send = null;
					switch (viewPagerIndex) {
					case 0:
						// The command bytes are GBK-encoded; an UnsupportedEncodingException is
						// caught and ends this send.
						send = cmMeter.getBytes("GBK");
						break;
					case 1:
						send = cmMap.getBytes("GBK");
						break;
					case 2:
						send = cmReal.getBytes("GBK");
						break;
					}

					socketGPS.sendPackage(7003, send, new SocketResult() {

						// Only resultCode 1 is posted as a reply; other codes are ignored and the
						// poll simply repeats.
						public void result(int resultCode, String result) {
							if (resultCode == 1) {
								Message message = new Message();
								message.what = HANDLERREFRESH;
								message.obj = result;
								handler.sendMessage(message);
							}
						}
					});
				} catch (UnsupportedEncodingException e) {}

				break;
			case HANDLERREFRESH:
				// The first reply switches polling from 3000 ms to the saved interval.
				SLEEPTIME = sleepTimeSaved;
				progressBar.setVisibility(View.GONE);
				textViewRefresh.setVisibility(View.VISIBLE);
				// Each message carries its own reply, so two quick replies are each classified once.
				classifyData((String) msg.obj);
				break;
			}
		}
	};
}
