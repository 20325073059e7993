/*
 * Shows a text popup centred over an anchor view and hides it after a delay. show places the popup
 * and schedules the hide runnable on a main-looper handler. dismiss cancels that runnable, hides
 * the popup at once and can show a toast. Both paths end in hide, which catches the exception
 * thrown when the popup's window is already gone.
 */
package mc.obd.pop;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import mc.obd.tools.LogSwitch;

/**
 * 等待提示框，显示在指定View的中央
 */
public class WaitDialog {

	protected final String TAG = "WaitDialog";

	private Context context;

	/** 所在的View */
	private View anchor;

	/** 提示文字 */
	private TextView textView;

	private PopupWindow popupWindow;

	private Handler handler = new Handler(Looper.getMainLooper());

	/** 定时隐藏 */
	private Runnable hide = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public WaitDialog(Context context, String text, View anchor) {
		this.context = context;
		this.anchor = anchor;
		textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundColor(0xAA000000);
		textView.setPadding(30, 20, 30, 20);
		popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** 显示，ms毫秒后隐藏；所在的View还没有窗口时不显示 */
	public void show(int ms) {
		// Does nothing while the anchor has no window token or the popup is already showing. A
		// repeated call therefore neither stacks popups nor restarts the timer.
		if (anchor == null || anchor.getWindowToken() == null || popupWindow.isShowing()) {
			LogSwitch.d(TAG, "show", "不显示");
			return;
		}
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		// Measuring with UNSPECIFIED gives the text's natural size before it is shown, which the
		// centring needs.
		textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// For example, an anchor at x 100 with width 400 and a popup 200 wide gives x = 100 + 100
		// = 200.
		int x = location[0] + (anchor.getWidth() - textView.getMeasuredWidth()) / 2;
		int y = location[1] + (anchor.getHeight() - textView.getMeasuredHeight()) / 2;
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
		// Removing any earlier hide first leaves only one pending.
		handler.removeCallbacks(hide);
		handler.postDelayed(hide, ms);
	}

	/** 隐藏，text不为null时提示text */
	public void dismiss(String text) {
		// Cancels the scheduled hide so it cannot run again after this dismiss.
		handler.removeCallbacks(hide);
		hide();
		if (text != null) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	/** 隐藏提示框 */
	private void hide() {
		try {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		} catch (Exception e) {
			// 所在窗口已关闭
			LogSwitch.e(TAG, "hide", "隐藏提示框", e);
		}
	}
}
