/*
 * Sets an electronic fence around the vehicle. parseGPS takes longitude and latitude from a reply
 * and keeps them, and showPosition writes them to the position text once both the view and a
 * position exist. The button sends the typed radius and that position to SocketGPS as a
 * GBK-encoded text package. The result toast is shown through a main-looper handler. A click does
 * nothing but show a hint until a radius is typed and a position has arrived.
 */
package mc.activity.guard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import mc.obd.baidu.ce18.R;
import mc.obd.interfas.SocketResult;
import mc.obd.resource.StringResource;
import mc.obd.socket.SocketGPS;
import mc.obd.tools.LogSwitch;
import mc.obd.tools.ReplyFields;

/**
 * 电子围栏设置页
 */
public class PenFragment extends Fragment implements View.OnClickListener {

	protected final String TAG = "PenFragment";

	/** 车辆位置 */
	private TextView textViewPosition;

	/** 围栏半径 */
	private EditText editTextRadius;

	/** 车辆经纬度，未确定时为null */
	private String lat, lon;

	/** 主线程消息 */
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogSwitch.w(TAG, "onCreateView", "...");
		View view = inflater.inflate(R.layout.fragment_pen, container, false);
		textViewPosition = (TextView) view.findViewById(R.id.fragment_pen_textview_position);
		editTextRadius = (EditText) view.findViewById(R.id.fragment_pen_edittext_radius);
		Button buttonSet = (Button) view.findViewById(R.id.fragment_pen_button_set);
		buttonSet.setOnClickListener(this);
		showPosition();
		return view;
	}

	/** 从应答中取车辆位置：id 1 经度，id 2 纬度 */
	public void parseGPS(String reply) {
		String[] fields = ReplyFields.fields(reply);
		if (fields == null) {
			return;
		}
		String latNew = null, lonNew = null;
		// Each field is read as "id=...:value". The id is the text before the first '=', and the
		// value is everything after the first ':' with all characters other than digits and dots
		// removed. For example, "1=经度:E113.25" gives id "1" and value "113.25".
		for (String field : fields) {
			if (!field.contains("=")) {
				continue;
			}
			String id = field.substring(0, field.indexOf("="));
			String value = field.substring(field.indexOf(":") + 1).replaceAll("[^0-9.]", "");
			if (value.length() == 0) {
				continue;
			}
			if (id.equals("1")) {
				lonNew = value;
			} else if (id.equals("2")) {
				latNew = value;
			}
		}
		// The position is replaced only when one reply carries both ids. A reply that has just one
		// of them keeps the previous position.
		if (latNew != null && lonNew != null) {
			lat = latNew;
			lon = lonNew;
			showPosition();
		}
	}

	/** 显示车辆位置 */
	private void showPosition() {
		if (textViewPosition != null && lat != null) {
			textViewPosition.setText("车辆位置:" + lat + "," + lon);
		}
	}

	/** 设置围栏 */
	@Override
	public void onClick(View v) {
		final Context context = getActivity().getApplicationContext();
		String radius = editTextRadius.getText().toString().trim();
		if (radius.length() == 0) {
			Toast.makeText(context, "请输入围栏半径", Toast.LENGTH_SHORT).show();
			return;
		}
		if (lat == null) {
			Toast.makeText(context, "正在确定车辆位置", Toast.LENGTH_SHORT).show();
			return;
		}
		// Builds the package text. For a radius of 500, latitude 22.5 and longitude 113.9 it reads
		// "***A5U" + terminal number + "@1|500+22.5+113.9xx###". The radius is sent exactly as
		// typed after trimming.
		String content = "***A5U" + StringResource.terminalNumber + "@1|" + radius + "+" + lat + "+" + lon + "xx###";
		byte[] send;
		try {
			send = content.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			LogSwitch.e(TAG, "onClick", "转化GBK出错", e);
			return;
		}
		LogSwitch.i(TAG, "onClick", content);
		new SocketGPS(getActivity()).sendPackage(7072, send, new SocketResult() {
			@Override
			public void result(final int state, String result) {
				// Posting to the main-looper handler lets the toast show even when result is
				// called off the main thread. A state of 1 counts as success and any other value
				// as failure.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, state == 1 ? "围栏设置成功" : "围栏设置失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
