/*
 * Drives a dashboard page of four dial gauges (speed, engine speed, temperature, voltage) plus
 * text views for fuel figures and a detail block. onCreateView calls initWidget, which starts two
 * polling threads that wait for layout sizes and then post to the handler, which shows the wait
 * dialog and adds the first pointer views. Outside code delivers data through resultRequest, which
 * parses the text, updates the text views, fills the static realtimeResult array and posts a
 * refresh message. The handler then runs refreshMeter, which turns each value into a pointer
 * position and replaces the pointer view.
 */
package mc.activity.realtime;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mc.obd.baidu.ce18.R;
import mc.obd.interfas.RequestData;
import mc.obd.pointer.EnginPointer;
import mc.obd.pointer.SpeedPointer;
import mc.obd.pointer.TempPointer;
import mc.obd.pointer.VoltagePointer;
import mc.obd.pop.WaitDialog;
import mc.obd.resource.StringResource;
import mc.obd.tools.DateManager;
import mc.obd.tools.LogSwitch;

/**
 * 表盘功能页
 * */
public class MeterFragment extends Fragment {
	/** 设置请求数据接口 */
	public void callBack(RequestData requestData) {
		// onResume uses requestData from the second resume on, so callBack must have been called
		// before then.
		this.requestData = requestData;
	}

	private RequestData requestData;

	protected final String TAG = "MeterFragment";
	private View viewParent;
	private Context context;
	private TextView textViewVehicleNumber;// 首页 车牌号
	private TextView textViewLeft;// 首页 百公里油耗
	private TextView textViewRight;// 首页 瞬时油耗
	private TextView textViewDetail;// 首页 详情
	private RelativeLayout layoutSpeed;// 首页 速度
	private RelativeLayout layoutTemp;// 首页 温度
	private RelativeLayout layoutEngin;// 首页 转速
	private RelativeLayout layoutVoltage;// 首页 电压
	/**
	 * Static, so every instance shares it; resultRequest replaces it on each parse, and slots 0 to
	 * 3 are filled from ids 8 to 11 in that order.
	 */
	private static String[] realtimeResult = new String[4];// 实时数据结果：速度、转速、温度、电压
	private final int HANDLERINIT = 0;
	private final int HANDLERREFRESH = 1;
	private final int HANDLERSHOWPOP = 2;
	private int[] speedSize;
	private int[] tempSize;
	private int[] enginSize;
	private int[] voltageSize;
	/**
	 * Base positions for the pointer views; refreshMeter adds the scaled value to each one.
	 */
	private final int FINAL_SPEED = 330;
	private final int FINAL_TEMP = 0;
	private final int FINAL_ENGIN = 350;
	private final int FINAL_VOLTAGE = 0;

	/** 计数，首次显示时不刷新数据 */
	private int counter = 0;

	/** 构造方法 */
	public MeterFragment() {
	}

	/** 重写方法，Fragment与Activity关联 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogSwitch.w(TAG, "onAttach", "...");
	}

	/** 重写方法，创建Fragment */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogSwitch.w(TAG, "onCreate", "...");
		context = getActivity().getApplicationContext();
	}

	/** 重写方法，加载布局View */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogSwitch.w(TAG, "onCreateView", "...");
		View view = inflater.inflate(R.layout.fragment_meter, container, false);
		this.viewParent = view;
		initWidget(view);
		return view;
	}

	/** 重写方法 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogSwitch.w(TAG, "onActivityCreated", "...");
	}

	/** 重写方法 */
	@Override
	public void onStart() {
		super.onStart();
		LogSwitch.w(TAG, "onStart", "...");
	}

	/** 重写方法,活动可见状态时启动的方法 */
	@Override
	public void onResume() {
		super.onResume();
		LogSwitch.w(TAG, "onResume", "...");

		// 正常情况，此时请求数据
		if (counter > 0) {
			requestData.data(2);
			waitDialog = new WaitDialog(context, "正在刷新", viewParent);
			waitDialog.show(3000);
		}
		counter++;
	}

	/** 重写方法，活动暂停状态 */
	@Override
	public void onPause() {
		super.onPause();
		LogSwitch.w(TAG, "onPause", "...");

		// waitDialog is assigned in initWidget, so it is non-null once the view has been created.
		if (waitDialog != null) {
			waitDialog.dismiss(null);
		}
	}

	/** 重写方法，停止状态 */
	@Override
	public void onStop() {
		super.onStop();
		LogSwitch.w(TAG, "onStop", "...");
	}

	/** 重写方法，销毁视图 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogSwitch.w(TAG, "onDestroyView", "...");
	}

	/** 重写方法，Fragment销毁 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogSwitch.w(TAG, "onDestroy", "...");

		// resultRequest makes a new array, so parsing still works after this; refreshMeter needs
		// the array set first.
		realtimeResult = null;
	}

	/** 重写方法 */
	@Override
	public void onDetach() {
		super.onDetach();
		LogSwitch.w(TAG, "onDetach", "...");
	}

	/** 实时数据到位,处理数据 */
	public void resultRequest(String content) {
		// Text that does not start with "***" and end with "###" is ignored, and the wait dialog
		// stays up.
		if (!content.startsWith("***") || !content.endsWith("###")) {
			return;
		}

		// 请求到数据 时，隐藏等待框
		waitDialog.dismiss(null);

		// 文本处理
		content = content.substring(content.indexOf("@") + 1, content.length()
				- 3);// 去掉协议头包尾
		// Text before the first '@' and the trailing "###" were removed above, so
		// "***X@4=T:5.2|8=S:60###" leaves "4=T:5.2|8=S:60", which splits into two segments.
		String[] meters = content.split("\\|");

		// 命令编号=标题:数据|...
		String meterAll = "";
		// 4：百公里油耗:0.00
		// 5：瞬时油耗:0.00
		String meterTag = "";
		String meterTitle = "";
		String meterValues = "";
		int orderID = 0;
		realtimeResult = new String[4];
		for (int i = 0; i < meters.length; i++) {
			// Each segment must read id=title:value; an id that is not an integer makes parseInt
			// throw, and a missing '=' or ':' makes substring throw.
			orderID = Integer.parseInt(meters[i].substring(0,
					meters[i].indexOf("=")));
			meterTag = "";
			meterTitle = meters[i].substring(meters[i].indexOf("=") + 1,
					meters[i].indexOf(":"));
			// The value is everything after the first ':', so it may hold more colons.
			meterValues = meters[i].substring(meters[i].indexOf(":") + 1,
					meters[i].length());

			// Ids 4 and 5 go to the two fuel views, id 6 adds its value alone to the detail text,
			// ids 7 to 11 add "title:value" lines, and ids 8 to 11 also feed the gauges; other ids
			// are skipped.
			switch (orderID) {
			case 4:
				textViewLeft.setText(meterTitle + "\n" + meterValues);
				break;
			case 5:
				textViewRight.setText(meterTitle + "\n" + meterValues);
				break;
			case 6:
				meterTag = meterValues;
				meterAll += meterTag + "\n";
				break;
			case 7:
				meterTag = meterTitle + ":" + meterValues;
				meterAll += meterTag + "\n";
				break;
			case 8:
				realtimeResult[0] = meterValues;
				meterTag = meterTitle + ":" + meterValues;
				meterAll += meterTag + "\n";
				break;
			case 9:
				realtimeResult[1] = meterValues;
				meterTag = meterTitle + ":" + meterValues;
				meterAll += meterTag + "\n";
				break;
			case 10:
				realtimeResult[2] = meterValues;
				meterTag = meterTitle + ":" + meterValues;
				meterAll += meterTag + "\n";
				break;
			case 11:
				realtimeResult[3] = meterValues;
				meterTag = meterTitle + ":" + meterValues;
				meterAll += meterTag;
				break;
			default:
				break;
			}
		}

		// The detail text and the gauges change only if an id from 6 to 11 was present and the
		// text has no "ACC"; the fuel views may already have changed by then.
		if (meterAll.length() > 0 && !meterAll.contains("ACC")) {
			textViewDetail.setText(meterAll);
			Message msg = new Message();
			msg.what = HANDLERREFRESH;
			handler.sendMessage(msg);
		}
	}

	/** 初始化控件 */
	private void initWidget(final View view) {
		// Created here so that onPause, resultRequest and the handler can show or dismiss it.
		waitDialog = new WaitDialog(context, "正在请求数据", view);

		// 等待View加载完毕
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Checks every 200 ms until the root view has a width, then posts HANDLERSHOWPOP
				// so the dialog opens over a laid-out view; an interrupt just retries.
				while (true) {
					try {
						if (view.getWidth() != 0) {
							Message msg = new Message();
							msg.what = HANDLERSHOWPOP;
							handler.sendMessage(msg);
							return;
						}

						Thread.sleep(200L);
					} catch (final InterruptedException e) {
						continue;
					}
				}
			}
		}).start();

		// 首页 车牌号
		textViewVehicleNumber = (TextView) view
				.findViewById(R.id.fragment_meter_textview_vehiclenumber);

		// 首页 百公里油耗
		textViewLeft = (TextView) view
				.findViewById(R.id.fragment_meter_textview_left);

		// 首页 瞬时油耗
		textViewRight = (TextView) view
				.findViewById(R.id.fragment_meter_textview_right);

		// 首页 详情
		textViewDetail = (TextView) view
				.findViewById(R.id.fragment_meter_textview_detail);

		// 首页 速度
		layoutSpeed = (RelativeLayout) view
				.findViewById(R.id.fragment_meter_speed);

		// 首页 温度
		layoutTemp = (RelativeLayout) view
				.findViewById(R.id.fragment_meter_temp);

		// 首页 转速
		layoutEngin = (RelativeLayout) view
				.findViewById(R.id.fragment_meter_engin);

		// 首页 电压
		layoutVoltage = (RelativeLayout) view
				.findViewById(R.id.fragment_meter_voltage);

		speedSize = new int[2];
		tempSize = new int[2];
		enginSize = new int[2];
		voltageSize = new int[2];

		// 等待View加载完毕
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {
						// Only the voltage layout's width and height decide when the loop ends;
						// the other three sizes are whatever they measure at that same moment.
						if (voltageSize[0] == 0 || voltageSize[1] == 0) {
							Thread.sleep(200L);

							speedSize[0] = layoutSpeed.getWidth();
							speedSize[1] = layoutSpeed.getHeight();
							tempSize[0] = layoutTemp.getWidth();
							tempSize[1] = layoutTemp.getHeight();
							enginSize[0] = layoutEngin.getWidth();
							enginSize[1] = layoutEngin.getHeight();
							voltageSize[0] = layoutVoltage.getWidth();
							voltageSize[1] = layoutVoltage.getHeight();
							continue;
						}

						Message msg = new Message();
						msg.what = HANDLERINIT;
						handler.sendMessage(msg);
						return;
					} catch (final InterruptedException e) {
						continue;
					}
				}
			}
		}).start();

		// Placeholder text ("--") is shown until the first data arrives.
		initWidgetData();
	}

	/** 初始化数据 */
	private void initWidgetData() {
		textViewVehicleNumber.setText(StringResource.vehicleNumber);
		textViewLeft.setText("百公里油耗" + "\n" + "--升/百公里");
		textViewRight.setText("瞬时油耗" + "\n" + "--升/小时");

		// The detail text starts with the current date and time.
		String detail = new DateManager().getNormalDateAndTime();
		detail += "\n" + "车速:" + "--" + "公里/小时";
		detail += "\n" + "转速:" + "--" + "转/分";
		detail += "\n" + "电压:" + "--" + "伏";
		detail += "\n" + "总里程:" + "--" + "公里";
		detail += "\n" + "剩余油量:" + "--" + "升";
		detail += "\n" + "水温温度:" + "--" + "度";
		textViewDetail.setText(detail);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// The first pointers sit at 334 for speed, 30 for temperature, 330 for engine speed
			// and 30 for voltage.
			case HANDLERINIT:
				layoutSpeed.addView(new SpeedPointer(context, speedSize,
						(FINAL_SPEED + 4)));

				layoutTemp.addView(new TempPointer(context, tempSize,
						(FINAL_TEMP + 30)));

				layoutEngin.addView(new EnginPointer(context, enginSize,
						(FINAL_ENGIN - 20)));

				layoutVoltage.addView(new VoltagePointer(context, voltageSize,
						(FINAL_VOLTAGE + 30)));
				break;

			case HANDLERREFRESH:
				refreshMeter();
				break;

			case HANDLERSHOWPOP:
				// The first wait dialog stays up to 10 seconds, unless resultRequest or onPause
				// dismisses it first.
				waitDialog.show(10000);
				break;

			default:
				break;
			}
		}
	};
	private WaitDialog waitDialog;

	/** 刷新表盘 */
	private void refreshMeter() {
		for (int i = 0; i < realtimeResult.length; i++) {
			// A null or empty value becomes ""; otherwise every character except digits, '.' and
			// '(' is removed, so "60km/h" becomes "60".
			if (realtimeResult[i] == null || realtimeResult[i].length() < 1) {
				realtimeResult[i] = "";
			} else {
				realtimeResult[i] = realtimeResult[i].replaceAll(
						"[^(0-9\\.]", "");
			}
		}

		double[] pointer = new double[4];
		for (int i = 0; i < pointer.length; i++) {
			if (realtimeResult[i].length() > 0) {
				try {
					// If parsing fails, or the string is empty, the value stays 0.
					pointer[i] = Double.parseDouble(realtimeResult[i]);
				} catch (final Exception e) {
					LogSwitch.e(TAG, "refreshMeter", "转化数据类型", e);
				}
			}
		}

		// For speed, 60 gives 330 + 60 = 390, and a value of 0 gives 330.
		int sp = (int) (FINAL_SPEED + pointer[0] * 1.0);
		if (pointer[0] * 1.0 == 0) {
			sp = FINAL_SPEED;
		}
		// The old pointer is removed first, so each layout holds one pointer view.
		layoutSpeed.removeAllViews();
		layoutSpeed.addView(new SpeedPointer(context, speedSize, sp));

		// For engine speed, 3000 gives 350 + 3 * 20 = 410; anything above 10000 is fixed at 190.
		int en = (int) (FINAL_ENGIN + (pointer[1] / 1000) * 20);
		if (pointer[1] > 10000) {
			en = FINAL_ENGIN - 160;
		}
		layoutEngin.removeAllViews();
		layoutEngin.addView(new EnginPointer(context, enginSize, en));

		// For temperature, 90 gives 135 after truncation; anything above 120 is fixed at 180.
		int t = FINAL_TEMP + (int) (pointer[2] * 1.5);
		if (pointer[2] > 120) {
			t = FINAL_TEMP + 180;
		}
		layoutTemp.removeAllViews();
		layoutTemp.addView(new TempPointer(context, tempSize, t));

		// For voltage, 12.6 gives 113.4, truncated to 113; anything above 20 is fixed at 180.
		int vo = FINAL_VOLTAGE + (int) (pointer[3] * 9);
		if (pointer[3] > 20) {
			vo = FINAL_VOLTAGE + 180;
		}
		layoutVoltage.removeAllViews();
		layoutVoltage.addView(new VoltagePointer(context, voltageSize, vo));
	}
}
