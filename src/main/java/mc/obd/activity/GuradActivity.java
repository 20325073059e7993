/*
 * Shows a two-page screen, vehicle guard state and electronic fence, and keeps both pages fed with
 * GPS replies requested from a server for the current terminal. onCreate binds views, creates the
 * SocketGPS and the GBK request packet, then hands GuardFragment and PenFragment to
 * FragmentAdapter. Each onResume starts a polling thread that posts HANDLERSEND to the main-thread
 * handler. The handler sends the packet through SocketGPS. A reply with result 1 is stored in
 * resultRequest and posted back as HANDLERREFRESH, which passes it to parseGPS on both fragments.
 * onPause interrupts the thread, and onDestroy marks the state destroyed and closes the socket.
 */
package mc.obd.activity;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import mc.activity.guard.GuardFragment;
import mc.activity.guard.PenFragment;
import mc.obd.adapter.FragmentAdapter;
import mc.obd.baidu.ce18.R;
import mc.obd.interfas.SocketResult;
import mc.obd.resource.StringResource;
import mc.obd.rewrite.FixedPager;
import mc.obd.socket.SocketGPS;
import mc.obd.tools.LogSwitch;

public class GuradActivity extends FragmentActivity implements View.OnClickListener {

	/** LOG TAG */
	protected final String TAG = "GuradActivity";

	/** 上下文 */
	private Context context;

	/** 返回按钮 */
	private TextView textViewBack;

	/** 刷新按钮 */
	private TextView textViewRefresh;

	/** 标题 */
	private TextView textViewTitle;

	/** 车辆监控 */
	private TextView textViewState;

	/** 电子围栏 */
	private TextView textViewPen;

	/** Fragment */
	private FixedPager viewPager;

	/** Adapter */
	private FragmentAdapter adapter;

	/** List */
	private List<Fragment> listFragments;

	/** GuardFragment */
	private GuardFragment guardFragment;

	/** PenFragment */
	private PenFragment penFragment;

	/** Socket */
	private SocketGPS socketGPS;

	/** 获取GPS的包 */
	private byte sendPkg[];

	/** 请求的结果 */
	private String resultRequest;

	/** activity状态 */
	private String stateActivity;

	/** 轮询线程 */
	private Thread threadPoll;

	/** 请求时间间隔 */
	private final int SLEEPTIME = 10000;

	/** 状态销毁 */
	private final String ONDESTROY = "onDestroy";

	/** 状态运行 */
	private final String ONRESUME = "onResume";

	/** 发送请求 */
	private final int HANDLERSEND = 0;

	/** 刷新界面 */
	private final int HANDLERREFRESH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guard);
		context = GuradActivity.this;
		initWidget();

		// List order is the page index: 0 is the guard page and 1 is the fence page, matching
		// setCurrentItem(0) and setCurrentItem(1) in onClick.
		listFragments = new ArrayList<Fragment>();
		guardFragment = new GuardFragment();
		listFragments.add(guardFragment);
		penFragment = new PenFragment();
		listFragments.add(penFragment);

		// The pager itself is given to FragmentAdapter together with the page list; this class
		// never sets an adapter on the pager directly.
		adapter = new FragmentAdapter(getSupportFragmentManager(), viewPager,
				listFragments);
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onStart() {
		super.onStart();
		LogSwitch.w(TAG, "onStart", "...");
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogSwitch.w(TAG, "onResume", "...");
		// Set before the thread starts so the loop's first check already sees ONRESUME and sends.
		stateActivity = ONRESUME;
		// A new polling thread is started on each resume, and onPause interrupts it.
		threadPoll = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The loop runs until onPause interrupts it or the state is ONDESTROY. Each pass
					// waits 1 s, asks the handler to send one request if the screen is resumed, then
					// waits the rest of SLEEPTIME. With 10000 ms, that is about one request every 10 s.
					while (true) {
						if (stateActivity.equals(ONDESTROY)) {
							break;
						}
						if (stateActivity != null) {
							Thread.sleep(1000);
							if (stateActivity.equals(ONRESUME)) {
								Message message = new Message();
								message.what = HANDLERSEND;
								handler.sendMessage(message);
							}
							Thread.sleep(SLEEPTIME - 1000);
						}
					}
				} catch (InterruptedException e) {
				}
			}
		});
		threadPoll.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogSwitch.w(TAG, "onPause", "...");
		// Interrupting a sleeping loop throws InterruptedException, which ends run; messages
		// already queued on the handler are still delivered.
		threadPoll.interrupt();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogSwitch.w(TAG, "onRestart", "...");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogSwitch.w(TAG, "onStop", "...");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogSwitch.w(TAG, "onDestroy", "...");
		// If a polling thread is still alive, it leaves its loop at the next check once it sees
		// this value.
		stateActivity = ONDESTROY;
		// The socket is created once in initWidget and reused by every request, so it is closed
		// only here.
		socketGPS.closeSocket();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogSwitch.d(TAG, "onKeyDown", "...");
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			((Activity) context).finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_guard_textview_back:
			((Activity) context).finish();
			break;
		case R.id.activity_guard_textview_refresh:
			// Sends a request at once through the same handler path as polling, independent of the
			// thread's 10 s cycle.
			handler.sendEmptyMessage(HANDLERSEND);
			break;
		// Title, visible page and highlighted tab are changed together so they stay in step.
		case R.id.activity_guard_textview_menu_state:
			textViewTitle.setText(getResources().getString(
					R.string.menu_guardstate));
			viewPager.setCurrentItem(0);
			setButtonBackground(textViewState);
			break;
		case R.id.activity_guard_textview_menu_pen:
			textViewTitle.setText(getResources().getString(
					R.string.menu_pensetting));
			viewPager.setCurrentItem(1);
			setButtonBackground(textViewPen);
			break;
		}
	}

	private void initWidget() {

		textViewBack = (TextView) findViewById(R.id.activity_guard_textview_back);
		textViewBack.setOnClickListener(this);

		textViewRefresh = (TextView) findViewById(R.id.activity_guard_textview_refresh);
		textViewRefresh.setOnClickListener(this);

		textViewTitle = (TextView) findViewById(R.id.activity_guard_textview_title);
		textViewTitle.setText(getResources()
				.getString(R.string.menu_guardstate));

		viewPager = (FixedPager) findViewById(R.id.activity_guard_fragment);
		// While a finger moves, parent views are asked not to intercept, and that is released on
		// up or cancel. Returning true marks every event as consumed by this listener, so the
		// pager's own onTouchEvent does not receive it.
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

		textViewState = (TextView) findViewById(R.id.activity_guard_textview_menu_state);
		textViewState.setOnClickListener(this);

		textViewPen = (TextView) findViewById(R.id.activity_guard_textview_menu_pen);
		textViewPen.setOnClickListener(this);

		// The initial highlight matches the initial title, which is guard state on page 0.
		setButtonBackground(textViewState);

		socketGPS = new SocketGPS(context);

		// The request is built once, with the terminal number from StringResource placed between a
		// fixed prefix and suffix, and is resent unchanged on every poll.
		String pkgSend = "***A4U" + StringResource.terminalNumber + "xx###";
		try {
			// If GBK encoding fails, the error is only logged and sendPkg keeps its previous
			// value, null on first creation.
			sendPkg = pkgSend.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			LogSwitch.e(TAG, "initWidgetData", "转化GBK出错", e);
		}
	}

	/**
	 * Clears both tabs before highlighting the given one, so exactly one tab shows bg_selected.
	 */
	private void setButtonBackground(TextView textView) {
		textViewState.setBackgroundColor(Color.TRANSPARENT);
		textViewPen.setBackgroundColor(Color.TRANSPARENT);
		textView.setBackgroundResource(R.drawable.bg_selected);
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there even when the polling thread or the socket callback posts to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLERSEND:
				// The packet is sent with 7071 as the first argument; the callback only acts on
				// result 1, so any other result leaves the fragments showing their last data.
				socketGPS.sendPackage(7071, sendPkg, new SocketResult() {
					@Override
					public void result(int result, String response) {
						if (result == 1) {
							// The reply travels through this field rather than inside the message,
							// and HANDLERREFRESH reads whatever value the field holds when the
							// message is handled.
							resultRequest = response;
							Message message = new Message();
							message.what = HANDLERREFRESH;
							handler.sendMessage(message);
						}
					}
				});
				break;
			case HANDLERREFRESH:
				// Both pages parse the same reply string, even though only one is visible at a
				// time.
				guardFragment.parseGPS(resultRequest);
				penFragment.parseGPS(resultRequest);

				break;
			default:
				break;
			}
		}
	};
}
