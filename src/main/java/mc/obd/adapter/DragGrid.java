/*
 * Grid whose items can be dragged after a long press. The long-click listener records the item and
 * its position, dims it and stops parent views from intercepting touches. onTouchEvent then moves
 * the item with the finger, and on release it reports the start and drop positions to the listener
 * before resetting. Before any long press, touches go to GridView as usual. The grid never
 * reorders its own data; the listener has to do that.
 */
package mc.obd.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import mc.obd.tools.LogSwitch;

/**
 * 可拖动的菜单格：长按拿起菜单项，松手处的菜单项位置通过OnChanageListener回调
 */
public class DragGrid extends GridView {

	protected final String TAG = "DragGrid";

	/** 位置交换回调 */
	public interface OnChanageListener {
		void onChange(int from, int to);
	}

	private OnChanageListener onChanageListener;

	/** 拖动中的位置 */
	private int dragPosition = INVALID_POSITION;

	/** 拖动中的菜单项 */
	private View dragView;

	/** 按下的坐标 */
	private float downX, downY;

	public DragGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 长按拿起菜单项
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				LogSwitch.d(TAG, "onItemLongClick", "position=" + position);
				dragPosition = position;
				dragView = view;
				view.setAlpha(0.5f);
				if (getParent() != null) {
					// Without this, a scrolling parent could take the move events and the drag
					// would stop following the finger.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}
		});
	}

	/** 设置位置交换回调 */
	public void setOnChangeListener(OnChanageListener onChanageListener) {
		this.onChanageListener = onChanageListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		if (dragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// 菜单项跟随手指
			dragView.setTranslationX(ev.getX() - downX);
			dragView.setTranslationY(ev.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
			int from = dragPosition;
			stopDrag();// 先放下(去掉平移), 否则松手处会命中被拖的菜单项自身
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			LogSwitch.d(TAG, "onTouchEvent", "from=" + from + " to=" + to);
			// A callback fires only when the drop lands on a different item. Dropping outside
			// every item, or back on the dragged item, reports nothing.
			if (to != INVALID_POSITION && to != from && onChanageListener != null) {
				onChanageListener.onChange(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view while an item is being
		// dragged.
		return true;
	}

	/** 放下菜单项 */
	private void stopDrag() {
		if (dragView != null) {
			dragView.setAlpha(1f);
			dragView.setTranslationX(0);
			dragView.setTranslationY(0);
		}
		dragView = null;
		dragPosition = INVALID_POSITION;
	}
}
